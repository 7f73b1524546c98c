/*
 * Compound view for an audio message: title, transfer progress bar and thumbnail. update refreshes
 * all three. The thumbnail is the locally saved album art when that file exists. Otherwise a music
 * icon placeholder is shown, and a download of the art may be started.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.AudioMessage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.RoundedPhotoThumbnail;
import com.obtazo.nemo.widget.TransferProgressBar;

import java.io.File;

public class AudioMessageView extends RelativeLayout {

  private final ImageLoader imageLoader;

  private final TextView audioTitle;
  private final TransferProgressBar transferProgressBar;
  private final ImageView thumbnailImageView;

  public AudioMessageView(Context context, ImageLoader imageLoader) {
    super(context);
    this.imageLoader = imageLoader;
    LayoutInflater.from(getContext()).inflate(R.layout.item_message_audio_view, this);

    audioTitle = (TextView) findViewById(R.id.audioTitleTextView);
    transferProgressBar = (TransferProgressBar) findViewById(R.id.transferProgressBar);
    thumbnailImageView = (ImageView) findViewById(R.id.thumbnailImageView);
  }

  public void update(AudioMessage audioMessage) {
    updateThumbnail(audioMessage);
    audioTitle.setText(audioMessage.getTitle());
    transferProgressBar.update(audioMessage);
  }

  private void updateThumbnail(AudioMessage message) {
    thumbnailImageView.setTag(message);

    // Starts from a 150 by 150 box. When both thumbnail dimensions are known, the longer side
    // becomes 150 and the other scales with integer division. For example, 300x200 gives 150x100
    // and 200x400 gives 75x150. Square or unknown sizes stay 150x150.
    int width = 150;
    int height = 150;
    // Zero or negative dimensions skip scaling, which also avoids dividing by zero.
    if (message.getThumbnailWidth() > 0 && message.getThumbnailHeight() > 0) {
      if (message.getThumbnailWidth() > message.getThumbnailHeight()) {
        width = 150;
        height = (message.getThumbnailHeight() * 150) / message.getThumbnailWidth();
      } else if (message.getThumbnailWidth() < message.getThumbnailHeight()) {
        width = (message.getThumbnailWidth() * 150) / message.getThumbnailHeight();
        height = 150;
      }
    }

    // The same local path is the download target below, so a completed download is picked up on a
    // later update.
    File albumArtFile = message.getLocalKeyPath(true).toFile(NemoManagers.nemoFileService);
    if(Files.exists(albumArtFile)){
      imageLoader.loadImage(thumbnailImageView, new RoundedPhotoThumbnail(albumArtFile, width, height));
    } else {
      // A download is requested only when the message says album art exists; otherwise the
      // placeholder is all that is shown.
      if(message.isAlbumArtExists()){
        NemoManagers.chattingManager.downloadWithoutProgress(message, message.getRemoteKeyPathWithS3EndPoint(true),
            message.getLocalKeyPath(true));
      }
      // The placeholder uses the same box as a real thumbnail would.
      imageLoader.loadImage(thumbnailImageView,new ResourceDrawable(R.drawable.music_icon_normal, width, height));
      
    }

  }

}
