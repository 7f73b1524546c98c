/*
 * Shows a sent message holding a YoutubeMessage in the self-side picture bubble layout, drawing it
 * through one YoutubeMessageBigView that the constructor builds and recycles reuse. The base class
 * calls the hooks: initBubbleBody attaches the view, updateBubbleBody refreshes it and onRecycle
 * clears its image.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.YoutubeMessage;
import com.obtazo.nemo.util.ImageLoader;

public class YoutubeMessageSelfView extends AbstractMessageSelfView {

  private final YoutubeMessageBigView messageBigView;

  public YoutubeMessageSelfView(Context context, ImageLoader imageLoader, OnLongClickListener onLongClickListener) {
    super(context, R.layout.item_message_picture_big_self);
    
    messageBigView = new YoutubeMessageBigView(context, imageLoader, onLongClickListener, true);
  }

  @Override
  public void onRecycle() {
    super.onRecycle();
    messageBigView.clearImage();
  }

  @Override
  void initBubbleBody(ViewGroup actBubble) {
    findViewById(R.id.transferProgressBar).setVisibility(View.GONE);
    // Index 0 makes the big view the bubble's first child, ahead of any children the layout
    // already placed there.
    actBubble.addView(messageBigView, 0);
  }

  @Override
  boolean isResendButtonVisible(DomainMessage message) {
    // All three must hold: readCount 0, not an ack and not in flight gives true, while readCount 1
    // hides the button.
    return !message.isSystemAck() && message.getReadCount() <= 0 && !NemoManagers.chattingManager.isSending(message);
  }

  @Override
  void onClickResend(String messageId) {
    NemoManagers.chattingManager.resendMessage(messageId);
  }

  @Override
  void updateBubbleBody(DomainMessage message) {
    // The cast throws ClassCastException if a message of another type arrives.
    messageBigView.update((YoutubeMessage) message);
  }
}
