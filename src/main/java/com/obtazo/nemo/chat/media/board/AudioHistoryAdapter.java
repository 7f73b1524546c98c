/*
 * Lists shared audio one per row, showing a thumbnail and a title, and opens the file in an
 * external music player when a row is tapped. Rows are recycled through a holder that caches the
 * looked-up views. The tapped message is carried as the row layout's tag, which is set on each
 * bind.
 */
package com.obtazo.nemo.chat.media.board;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.AudioMessage;
import com.obtazo.nemo.share.ChatGroupMediaShareThumbnail;
import com.obtazo.nemo.util.ExternalIntents;
import com.obtazo.nemo.util.ImageLoader;

import java.io.File;

public class AudioHistoryAdapter extends AbstractMediaHistoryAdapter<AudioMessage> {

  private static class ViewHolder {
    LinearLayout linearLayout;
    ImageView thumbnail;
    TextView audioTitle;
    TextView artist;
  }

  public AudioHistoryAdapter(MediaShareBoardActivity activity, ImageLoader imageLoader) {
    // A single column means each media row holds one message, so getMediaView always asks for
    // column 0.
    super(activity, 1, imageLoader);
  }

  @Override
  public Class<AudioMessage> getMessageType() {
    return AudioMessage.class;
  }

  @Override
  protected View getMediaView(int position, View convertView, ViewGroup viewGroup, boolean includeOnClickListener) {
    final ViewHolder holder;
    if (convertView == null) {
      convertView = layoutInflater.inflate(R.layout.item_media_history_audio, viewGroup, false);
      holder = new ViewHolder();
      holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.shareMediaLinearLayout);
      holder.thumbnail = (ImageView) convertView.findViewById(R.id.shareMediaImageView);
      holder.audioTitle = (TextView) convertView.findViewById(R.id.shareMediaTitleTextView);
      holder.artist = (TextView) convertView.findViewById(R.id.shareMediaArtistTextView);
      if (includeOnClickListener) {
        // The listener is attached once, when the view is inflated. It reads the message from the
        // view's tag rather than capturing one, so a recycled row plays whatever message was bound
        // to it last.
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            AudioMessage m = (AudioMessage) view.getTag();
            if (m != null) {
              onMediaClicked(m);
            }
          }

        });
      }
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    AudioMessage message = getMediaMessage(position, 0);
    // No message maps to this position, so a missing-file icon and empty texts are shown instead.
    if (message == null) {
      holder.thumbnail.setImageResource(R.drawable.file_missing_icon);
      holder.audioTitle.setText("");
      holder.artist.setText("");
      holder.linearLayout.setBackgroundColor(Color.TRANSPARENT);
    } else {
      imageLoader.loadImage(holder.thumbnail,
          new ChatGroupMediaShareThumbnail(activity, message.getLocalKeyPath(true), R.drawable.music_icon_normal, 40));
      holder.audioTitle.setText(message.getTitle());
      holder.artist.setText("");
      holder.linearLayout.setTag(message);
    }
    return convertView;
  }

  protected void onMediaClicked(AudioMessage m) {
    // The asset path is non-null here because only messages that passed canBeDisplayed are placed
    // in the sections.
    File file = m.getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService);
    ExternalIntents.intentPlayMusic(activity, file);
  }

}
