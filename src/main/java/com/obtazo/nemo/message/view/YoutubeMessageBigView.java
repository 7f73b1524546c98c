/*
 * Large tile for a YouTube link message. It loads the video thumbnail at a fixed 4:3 size derived
 * from the target width, shows the title as text, and shows either a play button or a playing
 * mask. If the host is the chat activity and that video is already playing, the tag is cleared so
 * taps do nothing. Otherwise the tag holds the message, and a tap dispatches it for playback.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.message.model.YoutubeMessage;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.nemo.util.urlimage.UrlLoadableImage;

public class YoutubeMessageBigView extends MessageBigView<YoutubeMessage> {

	private View playButton;
	private View playingMask;

	public YoutubeMessageBigView(final Context context, ImageLoader imageLoader, View.OnLongClickListener onLongClickListener, boolean isSentByMe) {
		super(context, imageLoader, onLongClickListener, isSentByMe);
		playButton = findViewById(R.id.playButton);
		playingMask = findViewById(R.id.playingMask);
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					ChattingActivity.dispatchMediaMessageIntent(context, (YoutubeMessage) v.getTag());
				}
			}
		});
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.item_message_youtube_big;
	}

	@Override
	protected String getText(YoutubeMessage youtubeMessage) {
		return youtubeMessage.getTitle();
	}

	private boolean showPlayButton(YoutubeMessage youtubeMessage) {
		boolean showPlayButton;
		// Outside the chat activity there is no player to ask, so the play button always shows.
		if (getContext() instanceof ChattingActivity) {
			ChattingActivity chattingActivity = (ChattingActivity) getContext();
			showPlayButton = !chattingActivity.youtubeIsPlaying(youtubeMessage);
		} else {
			showPlayButton = true;
		}
		return showPlayButton;
	}

	@Override
	public void update(YoutubeMessage youtubeMessage) {
		super.update(youtubeMessage);
		int playerWidth = BigPictureImage.getTargetWidth(getContext());
		// Height keeps 480 by 360 proportions, so a target width of 320 gives 320 / 480 * 360 =
		// 240.
		int playerHeight = (int) (BigPictureImage.getTargetWidth(getContext()) * 1f / 480f * 360f);
		imageLoader.loadImage(bigMessageImage, UrlLoadableImage.createFixedSize(youtubeMessage.getThumbnailUrl(), UrlFileType.YOUTUBE_THUMBNAIL, NemoUIs.getDp(getContext(), playerWidth), NemoUIs.getDp(getContext(), playerHeight), false));
		if (showPlayButton(youtubeMessage)) {
			// The tag gates clicks, because the listener acts only when the tag is non-null.
			setTag(youtubeMessage);
			playButton.setVisibility(VISIBLE);
			playingMask.setVisibility(GONE);
		} else {
			setTag(null);
			playButton.setVisibility(GONE);
			playingMask.setVisibility(VISIBLE);
		}
	}
}
