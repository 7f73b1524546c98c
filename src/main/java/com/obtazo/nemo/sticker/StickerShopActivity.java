/*
 * Hosts the sticker shop fragment in a single-fragment activity, with the sticker settings string
 * as its title. When the fragment reports a free item, it opens the item screen.
 * createIntentForStickerCode puts a sticker code in the intent. resolveGotoItemByStickerCode reads
 * that code back from a bundle and returns null when the bundle or the extra is missing.
 */
package com.obtazo.nemo.sticker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.sticker.item.StickerItemActivity;

public class StickerShopActivity extends SingleFragmentActivity implements StickerShopFragment.StickerShopCallback {

    private final static String KEY_GOTO_IT_BY_STICKER_CODE = "goToStickerItemByStickerCode";

    public static Intent createIntentForStickerCode(Context context, String stickerCode) {
        Intent intent =  new Intent(context, StickerShopActivity.class);
        intent.putExtra(KEY_GOTO_IT_BY_STICKER_CODE, stickerCode);
        return intent;
    }

    static String resolveGotoItemByStickerCode(Bundle bundle) {
        return bundle != null ? bundle.getString(KEY_GOTO_IT_BY_STICKER_CODE) : null;
    }

    @Override
	protected Class<? extends BaseFragment> getFragment() {
		return StickerShopFragment.class;
	}

	@Override
	protected int getTitleId() {
		return R.string.sticker_setting_and_download;
	}

	@Override
	public void goToFreeItem(StickerItemDto item) {
		startActivity(new StickerItemActivity.CreateIntent(this, item));
	}

	@Override
	public boolean hasImageLoader() {
		return true;
	}
}
