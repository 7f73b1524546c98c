/*
 * Shows a two-step tutorial overlay whose character image loops a two-frame animation. The first
 * tap anywhere on the overlay moves the character, swaps in the second description and reveals the
 * check button. A second tap, or a tap on the check button, hides the whole overlay with GONE.
 * setRoleY places the character vertically and shifts it right, relative to where the overlay
 * starts on screen.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;
import com.nineoldandroids.view.ViewHelper;

public class AddPalTutorialView extends RelativeLayout {
	
	private ImageView role;
	private TextView addPalTextView;
	private Button checkBtn;
	/**
	 * False until the first tap on the overlay; once true, the next tap hides the overlay instead
	 * of advancing.
	 */
	private boolean isLastStep;

	public AddPalTutorialView(Context context) {
		super(context);
		init();

	}

	public AddPalTutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public AddPalTutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();

	}

	private void init() {
		inflate(getContext(), R.layout.view_add_pal_tutorial, this);

		//set role animation
		AnimationDrawable rolAnimation = new AnimationDrawable();
		// Each of the two frames shows for 500 ms, and setOneShot(false) repeats the pair, so one
		// cycle lasts one second.
		rolAnimation.addFrame(getResources().getDrawable(R.drawable.add_pal_tutorial_01), 500);
		rolAnimation.addFrame(getResources().getDrawable(R.drawable.add_pal_tutorial_02), 500);
		rolAnimation.setOneShot(false);
		role = (ImageView)findViewById(R.id.roleimageView);
		addPalTextView= (TextView)findViewById(R.id.addPalTextView);
		role.setBackgroundDrawable(rolAnimation);
		rolAnimation.start();
		
		checkBtn = (Button)findViewById(R.id.checkBtn);
		checkBtn.setOnClickListener(v -> {
			setVisibility(View.GONE);
		});
		// Hidden in the first step so that only the second step offers the button.
		checkBtn.setVisibility(View.GONE);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLastStep) {
					setVisibility(View.GONE);
				} else {
					isLastStep = true;
					showFollowPalTutorial();
				}
			}
		});
		
	}
	
	private void showFollowPalTutorial() {
		// Sets the absolute x of the character to a quarter of the screen width, for example 270
		// px on a 1080 px screen.
		ViewHelper.setX(role, NemoUIs.getScreenWidth(getContext())/4);
		addPalTextView.setText(R.string.add_pal_tutorial_desc_2);
		checkBtn.setVisibility(View.VISIBLE);
	}
	
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system dimension is not found, and the height then
        // stays 0.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
	
	/**
	 * 
	 * @param tutorialViewStartY is the Y position where this tutorial view start on screen
	 */
	public void setRoleY(int tutorialViewStartY) {
		ImageView image = (ImageView)findViewById(R.id.roleimageView);
	    LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
	    // The top margin is the given start y minus the status bar height, for example 500 - 75 =
	    // 425.
	    layoutParams.setMargins(0, tutorialViewStartY - getStatusBarHeight(), 0, 0);
	    image.setLayoutParams(layoutParams);
	    // Half plus a fifth of the screen width, for example 540 + 216 = 756 px on a 1080 px
	    // screen.
	    int x = (NemoUIs.getScreenWidth(getContext()) / 2) + (NemoUIs.getScreenWidth(getContext()) / 5);
	    com.nineoldandroids.view.ViewHelper.setTranslationX(role, x);
	}
}
