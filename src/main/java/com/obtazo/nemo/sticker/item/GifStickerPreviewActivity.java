/*
 * A full-screen preview of one sticker from a sticker package, with no action bar. createIntent
 * packs the sticker and its package as extras, and onLoggedInCreate reads them back under the same
 * keys. If either extra is missing, the activity closes at once; otherwise the preview layout
 * renders the sticker, and tapping the root view closes it.
 */
package com.obtazo.nemo.sticker.item;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.widget.emoji.StickerPreviewInShopLayout;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.model.sticker.StickerPackageDto;

public class GifStickerPreviewActivity extends BaseActivity {

    public static Intent createIntent(Context context, StickerPackageDto stickerPackage, StickerDto sticker){
        Intent i = new Intent(context, GifStickerPreviewActivity.class);
        // These extra keys must match the getSerializableExtra calls in onLoggedInCreate, or both
        // casts yield null and the activity finishes.
        i.putExtra("sticker", sticker);
        i.putExtra("stickerPackage", stickerPackage);
        return i;
    }

    @Override
    protected ActionBarStyle getActionBarStyle() {
        return ActionBarStyle.NO;
    }

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_gif_sticker_preview);

        StickerDto sticker = (StickerDto) getIntent().getSerializableExtra("sticker");
        StickerPackageDto stickerPackage = (StickerPackageDto) getIntent().getSerializableExtra("stickerPackage");

        // If either extra is absent, the activity finishes without rendering anything.
        if (sticker != null && stickerPackage != null) {
            // A tap anywhere on the root view dismisses the preview.
            findViewById(R.id.self).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GifStickerPreviewActivity.this.finish();
                }
            });

            StickerPreviewInShopLayout stickerPreviewLayout = (StickerPreviewInShopLayout) findViewById(R.id.stickerPreviewLayout);
            stickerPreviewLayout.preview(stickerPackage, sticker);
        } else {
            finish();
        }
    }
}
