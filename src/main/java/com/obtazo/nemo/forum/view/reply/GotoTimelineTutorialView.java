/*
 * Builds a tutorial overlay that plays two looping frame animations when it is constructed. reset
 * configures the board banner, the click handler and the animated icon's position. setPoint shifts
 * that icon by a translation.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;
import com.nineoldandroids.view.ViewHelper;

public class GotoTimelineTutorialView extends LinearLayout {
    /**
     * Assigned only in reset, so setPoint must not be called before reset.
     */
    private View iconAnim;

    public GotoTimelineTutorialView(Context context) {
        super(context);
        init();
    }

    public GotoTimelineTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_go_to_timeline_tutorial, this);

        View creatorIconAnim = findViewById(R.id.creatorIconAnimView);
        // The background resource is set before getBackground is called, so the cast gets the
        // animation drawable built from that resource.
        creatorIconAnim.setBackgroundResource(R.drawable.go_to_timeline_tutorial_creator_icon_anim);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) creatorIconAnim.getBackground();
        frameAnimation.start();

        // Built in code: two frames of 500 ms each that alternate once a second, endlessly because
        // one-shot is off.
        AnimationDrawable role = new AnimationDrawable();
        role.addFrame(this.getResources().getDrawable(R.drawable.go_to_timeline_peanut_01), 500);
        role.addFrame(this.getResources().getDrawable(R.drawable.go_to_timeline_peanut_02), 500);
        role.setOneShot(false);
        ImageView roleFrame = (ImageView) this.findViewById(R.id.roleimageView);
        roleFrame.setBackgroundDrawable(role);
        role.start();
    }

    public void reset(boolean isFromBoard, Point iconPoint, OnClickListener onIconClickListener) {
        if (isFromBoard) {
            // From a board the banner is removed from the layout (GONE). Otherwise it is
            // INVISIBLE, which keeps its space so the rest of the layout does not shift.
            findViewById(R.id.boardBanner).setVisibility(GONE);
        } else {
            findViewById(R.id.boardBanner).setVisibility(INVISIBLE);
        }
        this.iconAnim = findViewById(R.id.creatorIconAnimView);
        setOnClickListener(onIconClickListener);
        setPoint(iconPoint);
    }

    public void setPoint(Point point) {
        // The point is used as an x/y translation offset in pixels, applied relative to the icon's
        // laid-out position.
        ViewHelper.setTranslationX(iconAnim, point.x);
        ViewHelper.setTranslationY(iconAnim, point.y);
    }
}
