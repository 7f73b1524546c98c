/*
 * Outgoing location request row. The bubble holds a fixed title. A resend button is shown under
 * the rule in isResendButtonVisible, and a click on it hands the message id to the chatting
 * manager.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;

public class AskLocationMessageSelfView extends AbstractMessageSelfView {

  public AskLocationMessageSelfView(Context context) {
    super(context, R.layout.item_message_sticker_self);
  }

  @Override
  void initBubbleBody(ViewGroup root) {
    // Inflated without a parent and then added. The layout's own layout_ attributes are therefore
    // not applied, and addView gives it default parameters.
    View view =
        LayoutInflater.from(getContext()).inflate(R.layout.item_message_ask_self, null);
    ((TextView) view.findViewById(R.id.askMessageText))
        .setText(R.string.ask_location_message_title);
    root.addView(view);
  }

  @Override
  boolean isResendButtonVisible(DomainMessage message) {
    // Resend shows only when the message has no system ack, a read count of zero or less, and no
    // send in progress. For example, a message with a system ack never shows it.
    return !message.isSystemAck() && message.getReadCount() <= 0
        && !NemoManagers.chattingManager.isSending(message);
  }

  @Override
  void onClickResend(String msgId) {
    NemoManagers.chattingManager.resendMessage(msgId);
  }

  @Override
  void updateBubbleBody(DomainMessage message) {
  }

}
