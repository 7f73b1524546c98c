/*
 * A tutorial overlay that plays a frame animation of a finger and hides itself once the user taps
 * the check button. All three constructors inflate the same layout and wire it up through init.
 * Dismissing the overlay also records completion through NemoManagers.pref.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;

public class SwitchCountryTutorialView extends RelativeLayout {
    public SwitchCountryTutorialView(Context context) {
        super(context);
        init();
    }

    public SwitchCountryTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchCountryTutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // This form of inflate attaches the layout to this view as its root.
        inflate(getContext(), R.layout.view_switch_country_tutorial, this);

        ImageView fingerAnim = (ImageView) findViewById(R.id.finger_anim);
        // The finger view's background must be an AnimationDrawable in the layout, or this cast
        // fails when the view is built.
        AnimationDrawable animationDrawable = (AnimationDrawable) fingerAnim.getBackground();
        animationDrawable.start();

        Button checkBtn = (Button) findViewById(R.id.checkBtn);
        checkBtn.setOnClickListener(v -> {
            // Hides the overlay and then saves the completed flag.
            setVisibility(View.GONE);
            NemoManagers.pref.setSwitchCountryTutorialComplete(true);
        });
    }
}
