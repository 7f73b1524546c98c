/*
 * Builds the launch Intent for the Aviary FeatherActivity photo editor, and reads back whether the
 * editor changed the picture. The editor opens contentUri and writes a JPEG at quality 100 to
 * tempUri. External effect, frame and sticker packs are turned off, and only the five listed tools
 * are offered.
 */
package com.obtazo.nemo.aviary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.aviary.android.feather.FeatherActivity;

public class AviaryUtil {

    public static Intent createFeatherActivityIfSupport(Activity activity, Uri contentUri, Uri tempUri) {
        Intent newIntent = new Intent(activity, FeatherActivity.class);
        newIntent.setData(contentUri);
        newIntent.putExtra("output", tempUri);
        newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG);
        newIntent.putExtra("output-quality", 100);
        newIntent.putExtra("effect-enable-external-pack", false);
        newIntent.putExtra("frames-enable-external-pack", false);
        newIntent.putExtra("stickers-enable-external-pack", false);

        String packages[] = new String[] {
                "EFFECTS",
                "ENHANCE",
                "TILT_SHIFT",
                "CROP",
                "BLEMISH"
        };
        newIntent.putExtra("tools-list", packages);
        return newIntent;
    }

    /**
     * Reads the editor's result Intent; a missing bitmap-changed extra counts as unchanged.
     */
    public static boolean isWithEffect(Intent intent) {
        return intent.getBooleanExtra("bitmap-changed", false);
    }
}
