/*
 * Displays a paint message image and is shared by both paint bubble classes. The constructor
 * inflates the layout into this view, opens the media viewer on a tap using the message stored as
 * the view's tag, and passes long taps to the given listener. update sets that tag, then either
 * loads the local file through PaintImage or starts a download and shows a 640x480 transparent
 * placeholder. clearImage undoes a load so the view can be reused.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;

import java.io.File;

public class PaintMessageView extends RelativeLayout {
  private final Context context;
  private final ImageLoader imageLoader;
  private final ImageView paintImageView;

  public PaintMessageView(final Context context, ImageLoader imageLoader, OnLongClickListener onLongClickListener) {
    super(context);
    this.context = context;
    this.imageLoader = imageLoader;
    LayoutInflater.from(getContext()).inflate(R.layout.item_message_paint, this);

    paintImageView = (ImageView) findViewById(R.id.paintMessageImageView);
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The message comes from the tag set in update. A tap before the first update passes null
        // to the dispatch.
        ChattingActivity.dispatchMediaMessageIntent(context, (PaintMessage) v.getTag());
      }
    });

    setOnLongClickListener(onLongClickListener);
  }

  public void clearImage() {
    paintImageView.setImageDrawable(null);
    imageLoader.cancel(paintImageView);
  }

  public void update(PaintMessage message) {
    // The tag is set before loading, so the click listener always sees the message currently
    // shown.
    setTag(message);
    File file = message.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
    if (Files.exists(file)) {
      imageLoader.loadImage(paintImageView, new PaintImage(getContext(), file, message.getPaintWidth(), message.getPaintHeight()));
    } else {
      NemoManagers.chattingManager.downloadWithoutProgress(message, message.getRemoteKeyPathWithS3EndPoint(), message.getLocalKeyPath());
      // The placeholder keeps the view at a 640x480 size while the download runs. The real file is
      // loaded by a later update that finds it on disk.
      imageLoader.loadImage(paintImageView, new TransparentDrawable(context, 640, 480));
    }
  }
}
