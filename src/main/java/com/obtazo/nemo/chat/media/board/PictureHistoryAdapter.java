/*
 * Feeds a list with rows of picture thumbnails, columnCount cells per row, for the photo tab of
 * the media board. A picture gets a cell only once the file at getLocalKeyPath(true) exists, and
 * that same file is what the thumbnail is drawn from. Each cell shows downloading, downloaded or
 * can-download, based on the activity's downloading list and the asset file on disk. Tapping a
 * cell requests the asset's download when it is absent and opens ImageViewerActivity when it is
 * present.
 */
package com.obtazo.nemo.chat.media.board;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ImageViewerActivity;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.message.view.TransparentDrawable;
import com.obtazo.nemo.share.ChatGroupMediaShareThumbnail;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;
import java.util.List;

public class PictureHistoryAdapter
	extends AbstractMediaHistoryAdapter<PictureMessage>
{
    /**
     * The side of the square thumbnail and of the empty-cell placeholder, in dp, converted with
     * the activity's density.
     */
    private static final int THUMBNAIL_SIDE_DP = 72;

    public PictureHistoryAdapter(MediaShareBoardActivity activity,
                                 int columnCount,
                                 ImageLoader imageLoader)
    {
        super(activity, columnCount, imageLoader);
    }

    @Override
    protected boolean canBeDisplayed(PictureMessage media)
    {
        // Unlike the paint adapter, a full asset on disk is not enough: without the
        // getLocalKeyPath(true) file the picture is left out. The sender's own picture is also
        // left out until its upload completes.
        if(media.isSender(NemoManagers.pref.getUid()) && ! media.isUploadComplete())
            return false;

        LocalKeyPath thumbCacheLocalKeyPath = media.getLocalKeyPath(true);
        return Files.exists(thumbCacheLocalKeyPath.toFile(NemoManagers.nemoFileService));
    }

    @Override
    public Class<PictureMessage> getMessageType()
	{
		return PictureMessage.class;
	}

	@Override
	protected View getMediaView(int position, View row, ViewGroup parent, final boolean loadSync)
	{
		MediaBoardViewHolder viewHolder = null;
		// The holder is created once per inflated row and stored in its tag; recycled rows reuse
		// it and only rebind their cells.
		if (row == null)
		{
			row = layoutInflater.inflate(R.layout.item_show_shared_pics,
										 parent,
										 false);
            LinearLayout mediaRowLayout = (LinearLayout)row.findViewById(R.id.showSharedPicsRow);
			viewHolder = new MediaBoardViewHolder(mediaRowLayout,
												  columnCount,
												  layoutInflater,
												  R.layout.view_shared_pic_thumbnail,
												  new View.OnClickListener()
													{
														@Override
                                                        public void onClick(View view)
														{
                                                            PictureMessage picture = (PictureMessage) view.getTag();
                                                            // Clicks on cells with no message tag, such as empty
                                                            // slots, are ignored.
                                                            if (picture != null)
                                                                onMediaClicked(picture);
														}
													});
			row.setTag(viewHolder);
		}
		else
		{
			viewHolder = (MediaBoardViewHolder)row.getTag();
		}

		for (int i = 0; i < columnCount; i ++)
		{
			PictureMessage picture = getMediaMessage(position, i);
			if (picture == null)
			{
				viewHolder.setEmpty(i,
                                    imageLoader,
                                    new TransparentDrawable(NemoUIs.getDensity(activity), THUMBNAIL_SIDE_DP, THUMBNAIL_SIDE_DP));
				continue;
			}
			//Check download first
            List<RemoteKeyPath> downloadingList = activity.getDownloadingList();
            // Downloading takes precedence over downloaded: an asset on the downloading list shows
            // as downloading even if a local file exists.
            if(downloadingList.contains(picture.getAssetRemoteKeyPath())) {
                viewHolder.setDownloading(i);
            } else if(Files.exists(picture.getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService))) {
                viewHolder.setDownloadded(i);
            } else {
                viewHolder.setCanDownloadd(i);
            }
			viewHolder.setThumbnail(i,
									imageLoader,
									new ChatGroupMediaShareThumbnail(activity,
                                                                     picture.getLocalKeyPath(true),
									                                 R.drawable.file_missing_icon,
									                                 THUMBNAIL_SIDE_DP),
									picture);
		}
		return row;
	}

    protected void onMediaClicked(PictureMessage picture)
    {
        LocalKeyPath assetLocalKeyPath = picture.getAssetLocalKeyPath();
        File assetFile = assetLocalKeyPath.toFile(NemoManagers.nemoFileService);
        // The viewer opens only when the full asset is on disk; the thumbnail file alone is not
        // enough.
        if (!Files.exists(assetFile)) {
            NemoManagers.chattingManager.downloadMedia(picture);
        } else {
            activity.startActivity(ImageViewerActivity.createIntent(activity, picture));
        }
    }

}
