/*
 * Shows an open-API app message sent by the current user as a chat bubble. It shares the
 * OpenApiAppMessageView body with the received-message bubble and overrides the base class's
 * resend hooks, handing a resend to the chatting manager by message id.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.OpenApiAppMessage;
import com.obtazo.nemo.util.ImageLoader;

public class OpenApiAppMessageSelfView extends AbstractMessageSelfView {
  private final OpenApiAppMessageView openApiAppMessageView;

  public OpenApiAppMessageSelfView(Context context, ImageLoader imageLoader) {
    super(context, R.layout.item_message_open_api_self);
    this.openApiAppMessageView = new OpenApiAppMessageView(context, imageLoader);
  }

  @Override
  void initBubbleBody(ViewGroup recycle) {
    this.openApiAppMessageView.init(R.layout.item_message_text, recycle);
  }

  @Override
  boolean isResendButtonVisible(DomainMessage message) {
    // The button shows only when none of the three conditions holds. For example, a message with
    // no system ack, a read count of 0 and no send in progress gets the button, and a read count
    // of 1 hides it.
    return message.isSystemAck() || message.getReadCount() > 0 || NemoManagers.chattingManager.isSending(message) ? false : true;
  }

  @Override
  void onClickResend(String msgId) {
    NemoManagers.chattingManager.resendMessage(msgId);
  }

  @Override
  void updateBubbleBody(DomainMessage domainMessage) {
    OpenApiAppMessage message = (OpenApiAppMessage) domainMessage;
    openApiAppMessageView.update(message);
  }
}
