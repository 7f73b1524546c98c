/*
 * Composes a 640x640 profile image in layers, each painted over the ones before: the cover scaled
 * to full width, a frame, a white disc, the user's icon masked by a drawable, a logo, the nickname
 * and the Pal+ ID text. The icon is the locally stored file for the current uid, with a default
 * drawable used when that file is missing, empty or cannot be decoded. All coordinates are fixed
 * pixels within the 640-pixel square.
 */
package com.obtazo.nemo.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.Files;

import java.io.File;

public class PromoteProfileBitmapGenerator {
    public static Bitmap create(Context context, Bitmap coverBitmap) {
        // 新しくBitmapを作成する
        Bitmap createBitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        // Marks the bitmap as high density (240 dpi), which affects how Android scales it when it
        // is later drawn.
        createBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
        Canvas canvas = new Canvas(createBitmap);
        // Scales the cover to width 640 and keeps its aspect ratio with integer math, for example
        // 1280x720 gives a height of 720*640/1280 = 360. Covers taller than they are wide run past
        // 640 and are clipped.
        canvas.drawBitmap(coverBitmap, null, new Rect(0, 0, 640, coverBitmap.getHeight() * 640 / coverBitmap.getWidth()), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        drawBitmapFromResource(canvas, context, R.drawable.promote_profile_frame, 0);

        Paint circleColor = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        circleColor.setColor(Color.WHITE);
        // The disc spans 238..401 (163 px); the icon is drawn at 247..392 (145 px), which leaves a
        // 9-pixel white ring around it.
        canvas.drawOval(new RectF(238, 227, 401, 390), circleColor);

        // create and draw circular user icon
        Bitmap iconBitmap = getUserIcon(context);

        // The mask is drawn first and the icon is drawn over it with SRC_IN, so icon pixels
        // survive only where the mask is opaque.
        Bitmap round = Bitmap.createBitmap(iconBitmap.getWidth(), iconBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas roundCanvas = new Canvas(round);

        Drawable drawable = context.getResources().getDrawable(R.drawable.promote_profile_mask);
        drawable.setBounds(new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()));
        drawable.draw(roundCanvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        roundCanvas.drawBitmap(iconBitmap, new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()), new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()), paint);
        // The masked icon is stretched into a fixed 145x145 square whatever its own size or aspect
        // ratio.
        canvas.drawBitmap(round, new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()), new Rect(247, 236, 392, 381), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        drawBitmapFromResource(canvas, context, R.drawable.promote_profile_logo, 112);

        String nickname = NemoManagers.pref.getNickname();
        // Text is centred at x 320 and its baseline sits at the given y.
        drawTextOnBitmap(canvas, nickname, Color.WHITE, 32, 440);

        String palPlusId = "Pal+ ID : " + NemoManagers.pref.getPalPlusId();
        drawTextOnBitmap(canvas, palPlusId, Color.BLACK, 24, 600);

        return createBitmap;
    }

    private static void drawBitmapFromResource(Canvas canvas, Context context, int resource, int y) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inScaled off, the resource is decoded at its stored pixel size rather than scaled
        // by screen density, so the fixed 640-pixel layout stays consistent.
        opts.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource, opts);
        // Centred horizontally with integer division, for example width 500 gives x = 70.
        canvas.drawBitmap(bitmap, (640 - bitmap.getWidth()) / 2, y, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }

    private static void drawTextOnBitmap(Canvas canvas, String text, int color, int fontSize, int y) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(text, canvas.getWidth() / 2, y, paint);
    }

    private static Bitmap getUserIcon(Context context) {
        LocalKeyPath iconLocalKeyPath = Account.createIconLocalKeyPath(NemoManagers.pref.getUid());
        File file = iconLocalKeyPath.toFile(NemoManagers.nemoFileService);

        // A zero-length file is skipped before decoding, and a null result from decodeFile also
        // falls through to the default icon.
        if (Files.exists(file) && file.length() != 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                return bitmap;
            }
        }

        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_member_icon_large);
    }
}
