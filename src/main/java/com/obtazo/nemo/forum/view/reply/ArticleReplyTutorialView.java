/*
 * Tutorial overlay that inflates its layout and starts two looping animations as soon as it is
 * created. reset and resetCreateArticle switch between two modes. Each sets the hint text, which
 * icon animation is visible, whether the board banner is gone or invisible, and a click listener
 * on the whole overlay. Only the timeline mode moves the creator icon to a given point.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.nineoldandroids.view.ViewHelper;

public class ArticleReplyTutorialView extends LinearLayout {
    private View creatorIconAnim;
    private View createArticleIconAnim;
    private TextView tutorialTextView;

    public ArticleReplyTutorialView(Context context) {
        super(context);
        init();
    }

    public ArticleReplyTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_go_to_timeline_tutorial, this);
        this.creatorIconAnim = findViewById(R.id.creatorIconAnimView);
        this.createArticleIconAnim = findViewById(R.id.createArticleIconAnim);
        this.tutorialTextView = (TextView) findViewById(R.id.tutorialTextView);

        creatorIconAnim.setBackgroundResource(R.drawable.go_to_timeline_tutorial_creator_icon_anim);

        // The cast assumes the background resource is a frame animation.
        AnimationDrawable frameAnimation = (AnimationDrawable) creatorIconAnim.getBackground();
        frameAnimation.start();

        // Two frames of 500 ms each, looping because one-shot is off, give a full cycle of one
        // second.
        AnimationDrawable roleAnimation = new AnimationDrawable();
        roleAnimation.addFrame(getResources().getDrawable(R.drawable.go_to_timeline_peanut_01), 500);
        roleAnimation.addFrame(getResources().getDrawable(R.drawable.go_to_timeline_peanut_02), 500);
        roleAnimation.setOneShot(false);

        ImageView role = (ImageView) findViewById(R.id.roleimageView);
        role.setBackgroundDrawable(roleAnimation);
        roleAnimation.start();
    }

    public void reset(boolean isFromBoard, Point iconPoint, OnClickListener onIconClickListener) {
        // GONE frees the banner's space, while INVISIBLE keeps the space but hides it.
        if (isFromBoard) {
            findViewById(R.id.boardBanner).setVisibility(GONE);
        } else {
            findViewById(R.id.boardBanner).setVisibility(INVISIBLE);
        }

        tutorialTextView.setText(getContext().getString(R.string.go_to_timeline_tutorial_desc));

        // The listener is on the whole overlay, so a tap anywhere triggers it.
        this.setOnClickListener(onIconClickListener);
        setPoint(iconPoint);

        creatorIconAnim.setVisibility(VISIBLE);
        createArticleIconAnim.setVisibility(GONE);
    }

    /**
     * Does not call setPoint, so the creator icon keeps its last translation while hidden.
     */
    public void resetCreateArticle(boolean isFromBoard, OnClickListener onIconClickListener) {
        if (isFromBoard) {
            findViewById(R.id.boardBanner).setVisibility(GONE);
        } else {
            findViewById(R.id.boardBanner).setVisibility(INVISIBLE);
        }

        tutorialTextView.setText(getContext().getString(R.string.go_to_create_article_tutorial_desc));

        this.setOnClickListener(onIconClickListener);

        creatorIconAnim.setVisibility(GONE);
        createArticleIconAnim.setVisibility(VISIBLE);
    }

    public void setPoint(Point point) {
        // Translation offsets the icon from its laid-out position and does not change the layout
        // itself.
        ViewHelper.setTranslationX(creatorIconAnim, point.x);
        ViewHelper.setTranslationY(creatorIconAnim, point.y);
    }
}
