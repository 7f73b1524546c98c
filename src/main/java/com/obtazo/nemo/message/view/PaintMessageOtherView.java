/*
 * Shows a paint message received from someone else as a chat bubble. initBubbleBody inserts a
 * PaintMessageView at the front of the body container and wires the externally supplied settings
 * listener. updateBubbleBody stores the message on the settings button, shows a spinner while the
 * local paint file is missing, and passes the message to PaintMessageView, which starts the
 * download in that case. onRecycle clears the image for reuse.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;

import java.io.File;

public class PaintMessageOtherView extends AbstractMessageOtherView {

  private final PaintMessageView paintMessageView;

  private ProgressBar progressBar;
  private ImageButton settingBtn;
  private final OnClickListener onSettingBtnClick;

  public PaintMessageOtherView(Context context, ImageLoader imageLoader, OnClickListener onSettingBtnClick,
      OnLongClickListener onLongClickListener, boolean isOneToOne) {
    super(context, R.layout.item_message_paint_other, imageLoader, isOneToOne);
    this.onSettingBtnClick = onSettingBtnClick;
    this.paintMessageView = new PaintMessageView(context, imageLoader, onLongClickListener);
  }

  @Override
  void initBubbleBody(ViewGroup recycle) {
    this.progressBar = (ProgressBar) findViewById(R.id.paintProgressBar);
    progressBar.setIndeterminate(true);
    // Index 0 places the paint view before any children the container already has.
    recycle.addView(this.paintMessageView, 0);
    settingBtn = (ImageButton) findViewById(R.id.settingBtn);
    settingBtn.setOnClickListener(onSettingBtnClick);
  }

  @Override
  public void onRecycle() {
    super.onRecycle();
    // Clearing the drawable and cancelling the pending load keep a reused row from showing or
    // receiving the previous message's image.
    this.paintMessageView.clearImage();
  }

  @Override
  void updateBubbleBody(DomainMessage domainMessage) {
    PaintMessage message = (PaintMessage) domainMessage;

    // The message is stored as the button's tag so the shared click listener can read it from the
    // clicked view.
    settingBtn.setTag(message);

    File file = message.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
    // The spinner is shown while the file is absent and is hidden only by a later update that
    // finds the file.
    if (Files.exists(file)) {
      progressBar.setVisibility(View.GONE);
    } else {
      progressBar.setVisibility(View.VISIBLE);
    }
    this.paintMessageView.update(message);
  }
}
