/*
 * Activity for priced sticker items. It shows the paid fragment and owns an in-app billing helper,
 * which is created at logged-in start and destroyed with the activity. The fragment reaches
 * billing through the package-private methods, whose futures are added to the activity session.
 * Activity results are passed to the helper's handleActivityResult.
 */
package com.obtazo.nemo.sticker;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.model.sticker.StickerItemDto;

import java.lang.reflect.Method;

public class PaidStickerItemActivity extends BaseStickerItemActivity {
	private StickerInAppBilling stickerInAppBilling;
	private Method mStartIntentSender;
	
	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return PaidStickerItemFragment.class;
	}

	/**
	 * Looks up startIntentSender by reflection; if the lookup is refused or finds no such method,
	 * the field is set to null.
	 */
	private void initCompatibilityLayer() {
		try {
			mStartIntentSender = getClass().getMethod("startIntentSender",
					IntentSender.class, Intent.class, int.class, int.class, int.class);
		} catch (SecurityException e) {
			mStartIntentSender = null;
		} catch (NoSuchMethodException e) {
			mStartIntentSender = null;
		}
		
	}
	
	protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
		BaseStickerItemFragment.debugLogger.debug("onLoggedInActivityResult(" + requestCode + "," + resultCode + "," + data);
		stickerInAppBilling.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		super.onLoggedInCreate(savedInstanceState);
		initCompatibilityLayer();
		// Built with the application context rather than the activity itself.
		stickerInAppBilling = new StickerInAppBilling(getApplicationContext());
	}
	
	protected void onDestroy() {
		stickerInAppBilling.destroy();
		super.onDestroy();
	}

	IFuture<Boolean> checkInAppBillingSupport() {
		return addToSession(stickerInAppBilling.checkInAppBillingSupport());
	}

	IFuture<Void> launchPurchaseFlow(StickerItemDto dto) {
		return addToSession(stickerInAppBilling.launchPurchaseFlow(this, dto));
	}

	/**
	 * Passes the item straight to the billing helper, without adding anything to the session.
	 */
	public void tryRecoverPurchase(StickerItemDto dto) {
		stickerInAppBilling.tryRecoverPurchasedStickerItem(dto);
	}

}
