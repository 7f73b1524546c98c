/*
 * Large video tile shared by sent and received bubbles. It shows the thumbnail, the file size as
 * text, and a download, stop, or play control chosen from whether the video file is on disk and
 * the message's transfer state. The owning bubble sets this view's tag to the bound message and
 * calls update. A tap reads that tag and then downloads, cancels, or opens the local file,
 * depending on which control update left visible.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.message.model.AbstractMediaMessage;
import com.obtazo.nemo.message.model.VideoMessage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.widget.TransferProgressBar;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class VideoMessageBigView extends MessageBigView<VideoMessage> {
	private final TransferProgressBar transferProgressBar;
	private final View downloadBtn;
	private final View stopDownloadBtn;
	private final View playButton;	

	public VideoMessageBigView(Context context, ImageLoader imageLoader, View.OnLongClickListener onLongClickListener, boolean isSentByMe) {
		super(context, imageLoader, onLongClickListener, isSentByMe);
		transferProgressBar = (TransferProgressBar) findViewById(R.id.transferProgressBar);
		downloadBtn = findViewById(R.id.downloadBtn);
		stopDownloadBtn = findViewById(R.id.stopDownloadBtn);
		playButton = findViewById(R.id.playButton);
		
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked view is this tile, so its tag is the message the owning bubble set;
				// a null tag means nothing is bound and the tap is ignored.
				VideoMessage videoMessage = (VideoMessage) v.getTag();
				if (videoMessage != null) {
					// Visibility set in update serves as the state here: a shown download button
					// starts a download, a shown stop button cancels, and otherwise the video is
					// expected to exist locally.
					if (downloadBtn.getVisibility() == VISIBLE) {
						NemoManagers.chattingManager.downloadMedia(videoMessage);
					} else if (stopDownloadBtn.getVisibility() == VISIBLE) {
						NemoManagers.chattingManager.cancelDownloadMedia(videoMessage);
					} else {
						File mediaFile = videoMessage.getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService);
						// If the local file is missing, the tap does nothing.
						if (Files.exists(mediaFile)) {
							ChattingActivity.dispatchMediaMessageIntent(context, videoMessage, mediaFile);
						}
					}
				}
			}
		});
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.item_message_video_big;
	}

	@Override
	protected String getText(VideoMessage videoMessage) {
		// Converts the byte count to a readable size, for example 5,242,880 bytes becomes "5 MB".
		String videoSize = FileUtils.byteCountToDisplaySize(videoMessage.getFileLength());
		return videoSize;
	}

	@Override
	public void update(VideoMessage videoMessage) {
		super.update(videoMessage);
		
		File imageFile = videoMessage.getLocalKeyPath(false).toFile(NemoManagers.nemoFileService);
		File thumbFile = videoMessage.getLocalKeyPath(true).toFile(NemoManagers.nemoFileService);
		// A thumbnail on disk is shown directly; otherwise a 1x1 transparent placeholder fills the
		// image while a thumbnail download may be started.
		if (Files.exists(thumbFile)) {
			imageLoader.loadImage(bigMessageImage, new BigPictureImage(getContext(), thumbFile));
		} else {
			if (videoMessage.isThumbnailExists()) {
				// Received videos always fetch the thumbnail, but the sender's own video waits
				// until its thumbnail is marked complete.
				if (!isSentByMe || videoMessage.isThumbnailComplete()) {
					//we have to download
					NemoManagers.chattingManager.downloadWithoutProgress(videoMessage, videoMessage.getRemoteKeyPathWithS3EndPoint(true), videoMessage.getLocalKeyPath(true));
				}
			}
			imageLoader.loadImage(bigMessageImage, new TransparentDrawable(getContext(), 1, 1));
		}
		
		// The non-thumbnail local path is the full video, and its presence decides between the
		// play control and the transfer controls.
		boolean imageDownloaded = Files.exists(imageFile);
		// A received video can always be downloaded, and a sent one only after it is marked
		// complete.
		boolean downloadable = videoMessage.isVideoComplete() || !isSentByMe;
		
		downloadBtn.setTag(videoMessage);
		// Download and stop never show together: both need the video missing and downloadable, and
		// they differ only in PENDING versus TRANSFERING, so a received missing video in PENDING
		// shows download.
		downloadBtn.setVisibility(!imageDownloaded && downloadable && videoMessage.getTransferState() == AbstractMediaMessage.TransferState.PENDING ? View.VISIBLE : View.GONE);
		
		stopDownloadBtn.setTag(videoMessage);
		stopDownloadBtn.setVisibility(!imageDownloaded && downloadable && videoMessage.getTransferState() == AbstractMediaMessage.TransferState.TRANSFERING ? View.VISIBLE : View.GONE);
		
		playButton.setVisibility(imageDownloaded ? VISIBLE : GONE);

		transferProgressBar.update(videoMessage);
	}
}
