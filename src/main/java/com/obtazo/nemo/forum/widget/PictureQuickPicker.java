/*
 * Shows up to six recent device pictures in two rows of three equal square cells, with a "more"
 * cell when further pictures exist. Attaching to a window starts an asynchronous query for seven
 * recent pictures. Its result, or null on error, goes to initialPictureTable, which rebuilds both
 * rows. Picture cells report the chosen PictureInfo through OnPictureSelectListener, and "more"
 * cells forward their click to the more-click listener. Both listeners are read at click time, so
 * they can be set before or after the table is built.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.provider.Medias;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.share.PictureMediaThumbnail;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

public class PictureQuickPicker extends LinearLayout {
    /**
     * The grid shape: TOTAL_COUNT (6) is how many cells the table can hold, and TOTAL_COUNT + 1 is
     * how many pictures are requested.
     */
    public static final int ROW_COUNT = 2;
    public static final int COLUMN_COUNT = 3;
    public static final int TOTAL_COUNT = ROW_COUNT * COLUMN_COUNT;

    public interface OnPictureSelectListener {
        public void onPictureSelected(PictureInfo result);
    }

    private OnClickListener onMoreClickListener;
    private OnPictureSelectListener onPictureSelectListener;
    private LinearLayout row1;
    private LinearLayout row2;
    /**
     * Pending recent-picture request; it is set on each attach and read on detach, so detach
     * assumes an attach ran first.
     */
    private IFuture<List<PictureInfo>> listRecentPicturesAsync;

    public PictureQuickPicker(Context context) {
        this(context, null);
    }

    public PictureQuickPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PictureQuickPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public void setOnPictureSelectListener(OnPictureSelectListener onPictureSelectListener) {
        this.onPictureSelectListener = onPictureSelectListener;
    }

    public void setOnMoreClickListener(OnClickListener onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
    }

    /**
     * Builds the two horizontal row containers that initialPictureTable fills; cells 0 to 2 go
     * into row1 and cells 3 to 5 into row2.
     */
    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        row1 = new LinearLayout(getContext());
        row1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams row1LayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(row1, row1LayoutParams);
        row2 = new LinearLayout(getContext());
        row2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams row2LayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(row2, row2LayoutParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // one extra picture is requested to know whether the "more" cell is needed
        listRecentPicturesAsync = Medias.listRecentPicturesAsync(getContext(), TOTAL_COUNT + 1);
        listRecentPicturesAsync.consume(
                recentPictures -> initialPictureTable(recentPictures)).
                consumeError(Exception.class, e -> initialPictureTable(null));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Calls skipAll on the request started at attach before the view leaves the window.
        listRecentPicturesAsync.skipAll();
        super.onDetachedFromWindow();
    }

    final void initialPictureTable(List<PictureInfo> result) {
        Context ctx = getContext();
        // Both rows are cleared first, so a repeated attach replaces the cells rather than adding
        // to them.
        row1.removeAllViews();
        row2.removeAllViews();
        int screenWidth = NemoUIs.getScreenWidth(ctx) - NemoUIs.toPixel(ctx, 20);
        // Each cell side is a third of the width left after the 20, 32 and 16 toPixel offsets,
        // rounded by adding 0.5 before truncation; the 32 equals the left margins 16 + 8 + 8 given
        // to one row below. For example, 1000 px left after the first offset, with offsets of 96
        // and 48 px, gives (1000 - 144) / 3 + 0.5 = 285.83, so w = 285.
        int w = (int) ((screenWidth - NemoUIs.toPixel(ctx, 32) - NemoUIs.toPixel(ctx, 16)) / 3.f + 0.5);
        // A null result (query failure) and an empty list both show a single "more" cell in row1
        // with no margin.
        if (result == null || result.isEmpty()) {
            LinearLayout.LayoutParams moreLayoutParam = new LinearLayout.LayoutParams(w, w);
            View moreView = LayoutInflater.from(ctx).inflate(R.layout.item_more_picutre, row1, false);
            moreView.setLayoutParams(moreLayoutParam);
            moreView.setOnClickListener(v -> {
                if (this.onMoreClickListener != null) {
                    this.onMoreClickListener.onClick(v);
                }
            });
            row1.addView(moreView);
        } else {
            for (int i = 0; i < TOTAL_COUNT; i++) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, w);
                // The first cell of each row gets a 16 left margin and the other two get 8.
                layoutParams.setMargins(NemoUIs.toPixel(ctx, i % COLUMN_COUNT == 0 ? 16 : 8), 0, 0, 0);
                View child;
                // Only the last cell can become "more", and only when the seventh requested
                // picture came back, meaning more than six exist; exactly six pictures show six
                // plain cells.
                if (i == (TOTAL_COUNT - 1) && result.size() > TOTAL_COUNT) {
                    View moreView = LayoutInflater.from(ctx).inflate(R.layout.item_more_picutre, row2, false);
                    moreView.setLayoutParams(layoutParams);
                    moreView.setOnClickListener(v -> {
                        if (PictureQuickPicker.this.onMoreClickListener != null) {
                            PictureQuickPicker.this.onMoreClickListener.onClick(v);
                        }
                    });
                    if (result.size() >= 6) {
                        // The more cell shows the sixth picture under a color filter as its
                        // background.
                        ImageView iv = (ImageView) moreView.findViewById(R.id.background);
                        PictureInfo info = result.get(i);
                        PictureMediaThumbnail pictureMediaThumbnail = new PictureMediaThumbnail(Long.parseLong(info.getId()), 1);
                        Bitmap bitmap = pictureMediaThumbnail.load(ctx);
                        iv.setImageBitmap(bitmap);
                        iv.setColorFilter(0xb2373738);
                    }
                    child = moreView;
                } else if (i < result.size()) {
                    ImageView iv = new ImageView(ctx);
                    iv.setLayoutParams(layoutParams);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    PictureInfo info = result.get(i);
                    // Thumbnails are loaded synchronously on this call; a non-numeric id makes
                    // Long.parseLong throw NumberFormatException.
                    PictureMediaThumbnail pictureMediaThumbnail = new PictureMediaThumbnail(Long.parseLong(info.getId()), 1);
                    Bitmap bitmap = pictureMediaThumbnail.load(ctx);
                    iv.setImageBitmap(bitmap);
                    iv.setOnClickListener(v -> {
                        if (PictureQuickPicker.this.onPictureSelectListener != null) {
                            PictureQuickPicker.this.onPictureSelectListener.onPictureSelected(info);
                        }
                    });
                    child = iv;
                } else {
                    // Fewer than six pictures stop the loop at the first index past the list; for
                    // example, four pictures fill row1 and place one cell in row2.
                    break;
                }

                if (i < COLUMN_COUNT) {
                    row1.addView(child);
                } else {
                    row2.addView(child);
                }
            }
        }
    }
}
