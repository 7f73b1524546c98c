/*
 * Shows call quality as a row of five signal images inflated from a layout, coloured red, yellow
 * or green by level, with the remaining slots painted black.
 */
package com.obtazo.nemo.voip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.voip.session.VoipQualityLevel;

import java.util.ArrayList;
import java.util.List;

public class VoipQualityView extends LinearLayout {

	private final List<ImageView> imageViews = new ArrayList<ImageView>();
	
	public VoipQualityView(Context context) {
		super(context);
		init();
	}
	
	public VoipQualityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.view_voip_quality, this);
		// The order of adds fixes which image is slot 0; setQuality addresses slots by this
		// position.
		this.imageViews.add((ImageView) root.findViewById(R.id.imageView1));
		this.imageViews.add((ImageView) root.findViewById(R.id.imageView2));
		this.imageViews.add((ImageView) root.findViewById(R.id.imageView3));
		this.imageViews.add((ImageView) root.findViewById(R.id.imageView4));
		this.imageViews.add((ImageView) root.findViewById(R.id.imageView5));
	}
	
	public void setQuality(VoipQualityLevel voipQualityLevel) {
		switch (voipQualityLevel) {
			case LV_1:
				// Only the first slot is coloured here, while the other levels fill their first
				// getCount() slots.
				this.imageViews.get(0).setImageResource(R.drawable.voip_quality_red);
				break;
			case LV_2:
			case LV_3:
				for (int i = 0; i < voipQualityLevel.getCount(); i++) {
					this.imageViews.get(i).setImageResource(R.drawable.voip_quality_yellow);
				}
				break;
			case LV_4:
			case LV_5:
				for (int i = 0; i < voipQualityLevel.getCount(); i++) {
					this.imageViews.get(i).setImageResource(R.drawable.voip_quality_green);
				}
				break;
		}
		// Slots from getCount() up to the last are blackened after colouring, so colour left by an
		// earlier, higher level is cleared; a level counting 3 leaves slots 3 and 4 black.
		for (int i = this.imageViews.size() - 1; i >= voipQualityLevel.getCount(); i--) {
			this.imageViews.get(i).setImageResource(R.drawable.voip_quality_black);
		}
	}

}
