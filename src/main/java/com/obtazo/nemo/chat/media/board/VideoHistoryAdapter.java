/*
 * Feeds a list with rows of video thumbnails, columnCount cells per row, for the video tab of the
 * media board, using the same row-and-cell scheme as the picture adapter. A video gets a cell only
 * when the file at getLocalKeyPath(true) exists, and the sender's own video only once
 * isVideoComplete is true; that same file is drawn as the thumbnail. Each cell's state comes first
 * from the activity's downloading list and then from the asset file on disk. A tap either requests
 * the asset's download or opens VideoViewerActivity.
 */
package com.obtazo.nemo.chat.media.board;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.VideoViewerActivity;
import com.obtazo.nemo.message.model.VideoMessage;
import com.obtazo.nemo.message.view.TransparentDrawable;
import com.obtazo.nemo.share.ChatGroupMediaShareThumbnail;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;
import java.util.List;

public class VideoHistoryAdapter
    extends AbstractMediaHistoryAdapter<VideoMessage>
{
    /**
     * The side of the square thumbnail and of the transparent placeholder used for empty slots, in
     * dp, converted with the activity's density.
     */
    private static final int THUMBNAIL_SIDE_DP = 72;

    public VideoHistoryAdapter(MediaShareBoardActivity activity,
                               int columnCount,
                               ImageLoader imageLoader)
    {
        super(activity, columnCount, imageLoader);
    }

    @Override
    protected boolean canBeDisplayed(VideoMessage media)
    {
        // For videos the sender check uses isVideoComplete, not the upload-complete flag that the
        // picture and paint adapters test.
        if(media.isSender(NemoManagers.pref.getUid()) && ! media.isVideoComplete())
            return false;

        LocalKeyPath thumbCacheLocalKeyPath = media.getLocalKeyPath(true);
        return Files.exists(thumbCacheLocalKeyPath.toFile(NemoManagers.nemoFileService));
    }

    @Override
    public Class<VideoMessage> getMessageType()
    {
        return VideoMessage.class;
    }

    @Override
    protected View getMediaView(int position, View row, ViewGroup parent, final boolean loadSync)
    {
        MediaBoardViewHolder viewHolder = null;
        // The first use of a row inflates it and builds its MediaBoardViewHolder with columnCount
        // cells, all sharing one click listener. The holder is kept in the row's tag, so recycled
        // rows skip inflation.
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
                                                            VideoMessage video = (VideoMessage) view.getTag();
                                                            if (video != null)
                                                                onMediaClicked(video);
                                                        }
                                                    });
            row.setTag(viewHolder);
        }
        else
        {
            viewHolder = (MediaBoardViewHolder)row.getTag();
        }

        // getMediaMessage(position, i) gives the message for cell i of this row, or null, in which
        // case the cell gets the transparent placeholder and no download state.
        for (int i = 0; i < columnCount; i ++)
        {
            VideoMessage video = getMediaMessage(position, i);
            if (video == null)
            {
                viewHolder.setEmpty(i,
                                    imageLoader,
                                    new TransparentDrawable(NemoUIs.getDensity(activity), THUMBNAIL_SIDE_DP, THUMBNAIL_SIDE_DP));
                continue;
            }
            //Check download first
            List<RemoteKeyPath> downloadingList = activity.getDownloadingList();
            // The downloading list is checked before the local file, so an asset still being
            // fetched shows as downloading even if its file already exists.
            if(downloadingList.contains(video.getAssetRemoteKeyPath())) {
                viewHolder.setDownloading(i);
            } else if(Files.exists(video.getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService))) {
                viewHolder.setDownloadded(i);
            } else {
                viewHolder.setCanDownloadd(i);
            }
            viewHolder.setThumbnail(i,
                                    imageLoader,
                                    new ChatGroupMediaShareThumbnail(activity,
                                                                    video.getLocalKeyPath(true),
                                                                    R.drawable.file_missing_icon,
                                                                    THUMBNAIL_SIDE_DP),
                                    video);
        }
        return row;
    }

    protected void onMediaClicked(VideoMessage video)
    {
        LocalKeyPath assetLocalKeyPath = video.getAssetLocalKeyPath();
        File assetFile = assetLocalKeyPath.toFile(NemoManagers.nemoFileService);
        // Playback opens only when the full video asset is on disk. Otherwise the tap asks
        // chattingManager to download it, and a later tap opens the viewer.
        if (!Files.exists(assetFile)) {
            NemoManagers.chattingManager.downloadMedia(video);
        } else {
            activity.startActivity(VideoViewerActivity.createIntent(activity, video));
        }
    }

}
