/*
 * Feeds a list with rows of paint-message thumbnails, columnCount cells per row, for the paint tab
 * of the media board. createAdapter derives the column count from the available width,
 * canBeDisplayed decides which messages get a cell, and getMediaView fills each cell with a
 * thumbnail and a download state taken from the activity's downloading list. Tapping a cell
 * downloads the paint's asset if it is not on disk yet, or opens it in ImageViewerActivity once it
 * is.
 */
package com.obtazo.nemo.chat.media.board;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ImageViewerActivity;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.message.view.TransparentPaintDrawable;
import com.obtazo.nemo.share.PaintMediaShareCache;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;

import java.io.File;
import java.util.List;

public class PaintHistoryAdapter
extends AbstractMediaHistoryAdapter<PaintMessage>
{
    /**
     * Each column is the 74dp image plus 2dp of margin on both sides, 78dp in all.
     */
    private static final int MARGIN_IN_DP = 2;
    private static final int IMAGE_SIZE_IN_DP = 74;

    static public PaintHistoryAdapter createAdapter(MediaShareBoardActivity activity,
                                                    int widthPx,
                                                    ImageLoader imageLoader) {
        final float density = activity.getResources().getDisplayMetrics().density;
        // Converts the width to dp, then integer-divides by the 78dp column. For example, 1080px
        // at density 3.0 gives 360dp / 78 = 4 columns, and the remainder is left unused; a width
        // under 78dp gives 0 columns.
        final int columnCount = (int)(widthPx / density) / (IMAGE_SIZE_IN_DP + MARGIN_IN_DP * 2);
        return new PaintHistoryAdapter(activity, columnCount, imageLoader);
    }

    private final int columnWidthPx;

    public PaintHistoryAdapter(MediaShareBoardActivity activity,
                               int columnCount,
                               ImageLoader imageLoader) {
        super(activity, columnCount, imageLoader);
        // The image width in pixels, e.g. 74dp * 3.0 = 222px; it sizes both the empty-cell
        // placeholder and the thumbnail cache.
        columnWidthPx = (int)(IMAGE_SIZE_IN_DP * activity.getResources().getDisplayMetrics().density);
    }

    @Override
    public Class<PaintMessage> getMessageType() {
        return PaintMessage.class;
    }

    @Override
    protected boolean canBeDisplayed(PaintMessage media) {
        // The sender's own paint stays hidden until its upload finishes. Otherwise it is shown if
        // either the cached thumbnail or the full asset exists locally.
        if (media.isSender(NemoManagers.pref.getUid()) && !media.isUploadComplete()) {
            return false;
        }
        LocalKeyPath thumbCacheLocalKeyPath = media.getThumbCacheLocalKeyPath();
        if (Files.exists(thumbCacheLocalKeyPath.toFile(NemoManagers.nemoFileService))) {
            return true;
        }
        LocalKeyPath assetLocalKeyPath = media.getAssetLocalKeyPath();
        return Files.exists(assetLocalKeyPath.toFile(NemoManagers.nemoFileService));
    }

    @Override
    protected View getMediaView(int position, View row, ViewGroup parent, final boolean loadSync) {
        final MediaBoardViewHolder viewHolder;
        // Rows are recycled: the holder is built once per inflated row and kept in the row's tag,
        // so later calls only rebind the cells.
        if (row == null) {
            row = layoutInflater.inflate(R.layout.item_show_shared_pics, parent, false);
            final LinearLayout mediaRowLayout = (LinearLayout)row.findViewById(R.id.showSharedPicsRow);
            viewHolder = new MediaBoardViewHolder(mediaRowLayout,
                                                  columnCount,
                                                  layoutInflater,
                                                  R.layout.view_shared_paint_thumbnail,
                                                  new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          PaintMessage paint = (PaintMessage) view.getTag();
                                                          if (paint != null) {
                                                              onMediaClicked(paint);
                                                          }
                                                      }
                                                  });
            row.setTag(viewHolder);
        } else {
            viewHolder = (MediaBoardViewHolder) row.getTag();
        }
        for (int i = 0; i < columnCount; i++) {
            PaintMessage paint = getMediaMessage(position, i);
            // Slots past the end of the data in the last row get a transparent placeholder built
            // from the thumbnail width instead of a thumbnail.
            if (paint == null) {
                viewHolder.setEmpty(i, imageLoader, new TransparentPaintDrawable(columnWidthPx));
                continue;
            }
            List<RemoteKeyPath> downloadingList = activity.getDownloadingList();
            // An asset on the downloading list is shown as downloading even if a local file
            // already exists, because this check comes before the file check.
            if(downloadingList.contains(paint.getAssetRemoteKeyPath())) {
                viewHolder.setDownloading(i);
            } else if(Files.exists(paint.getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService))) {
                viewHolder.setDownloadded(i);
            } else {
                viewHolder.setCanDownloadd(i);
            }
            viewHolder.setThumbnail(i, imageLoader, new PaintMediaShareCache(paint, columnWidthPx, R.drawable.file_missing_icon), paint);
        }
        return row;
    }

    /**
     * Only the full asset file counts here; a cached thumbnail alone still leads to a download
     * request rather than the viewer.
     */
    protected void onMediaClicked(PaintMessage paint) {
        LocalKeyPath assetLocalKeyPath = paint.getAssetLocalKeyPath();
        File assetFile = assetLocalKeyPath.toFile(NemoManagers.nemoFileService);
        if (!Files.exists(assetFile)) {
            NemoManagers.chattingManager.downloadMedia(paint);
        } else {
            activity.startActivity(ImageViewerActivity.createIntent(activity, paint));
        }
    }

}
