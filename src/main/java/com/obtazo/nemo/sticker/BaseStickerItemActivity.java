/*
 * Hosts the sticker item detail screen as a single-fragment activity and builds the intent that
 * opens it. CreateIntent sends a blank package code to this class and any other code to
 * PaidStickerItemActivity. It stores the item code and the reactivation flag as extras, under the
 * same keys the fragment reads from its arguments.
 */
package com.obtazo.nemo.sticker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;

import org.apache.commons.lang3.StringUtils;

public class BaseStickerItemActivity extends SingleFragmentActivity {

	public static final String ITEM = "ITEM";
	static final String ITEM_CODE = "ITEM_CODE";
	static final String FROM_REACTIVATION = "FROM_REACTIVATION";
	
	public static class CreateIntent extends Intent { 

		public static boolean isFromReactivation(Bundle extras) {
			// A missing flag reads as false, so intents built without it count as normal launches.
			return extras.getBoolean(FROM_REACTIVATION, false);
		}
		
		public CreateIntent(Context ctx, String itemCode, String packageCode) {
			this(ctx, itemCode, packageCode, false);
		}
				
		public CreateIntent(Context ctx, String itemCode, String packageCode, boolean fromReactivation) {
			if (StringUtils.isBlank(packageCode)) {
				setClass(ctx, BaseStickerItemActivity.class);
			} else {
				setClass(ctx, PaidStickerItemActivity.class);
			}
			putExtra(ITEM_CODE, itemCode);
			putExtra(FROM_REACTIVATION, fromReactivation);
		}

	}

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return BaseStickerItemFragment.class;
	}

	@Override
	protected int getTitleId() {
		return R.string.sticker_setting_and_download;
	}

	@Override
	public boolean hasImageLoader() {
		return true;
	}

}
