/*
 * Shows a paint message sent by the current user as a chat bubble. Like the received bubble, it
 * embeds a PaintMessageView and tags the settings button with the message on each update. Resend
 * visibility is decided from the message's transfer state. A resend runs off the main thread, and
 * a toast appears when the chatting manager returns false. onRecycle clears the paint image so a
 * reused row starts empty.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.model.ChattingManager;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.util.ImageLoader;

public class PaintMessageSelfView extends AbstractMessageSelfView {
  private final PaintMessageView paintMessageView;

  private ImageButton settingBtn;
  private final View.OnClickListener onSettingBtnClick;

  public PaintMessageSelfView(Context context, ImageLoader imageLoader, View.OnClickListener onSettingBtnClick, View.OnLongClickListener onLongClickListener) {
    super(context, R.layout.item_message_paint_self);
    this.onSettingBtnClick = onSettingBtnClick;
    this.paintMessageView = new PaintMessageView(context, imageLoader, onLongClickListener);
  }

  @Override
  void initBubbleBody(ViewGroup recycle) {
    recycle.addView(this.paintMessageView, 0);
    settingBtn = (ImageButton) findViewById(R.id.settingBtn);
    settingBtn.setOnClickListener(onSettingBtnClick);
  }

  @Override
  boolean isResendButtonVisible(DomainMessage message) {
    final ChattingManager chattingManager = NemoManagers.chattingManager;
    PaintMessage m = (PaintMessage) message;
    // PENDING always offers resend and TRANSFERING never does. COMPLETE offers it only when the
    // message is not currently being sent, and any other state falls through to false.
    switch (m.getTransferState()) {
      case PENDING:
        return true;
      case TRANSFERING:
        return false;
      case COMPLETE:
        return !chattingManager.isSending(message);
      default:
        break;
    }
    return false;
  }

  @Override
  void onClickResend(final String msgId) {
    final ChattingManager chattingManager = NemoManagers.chattingManager;

    // resendMessage runs in doInBackground, off the UI thread. The toast is raised in
    // onPostExecute, which Android runs on the UI thread, as showing a Toast requires.
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        return chattingManager.resendMessage(msgId);
      }

      @Override
      protected void onPostExecute(Boolean existTransferSession) {
        // A false result shows the media resend error. The parameter name ties false to there
        // being no transfer session for the message.
        if (!existTransferSession) {
          Toast.makeText(getContext(), getContext().getText(R.string.resend_media_error), Toast.LENGTH_SHORT).show();
        }
      }
    }.execute();
  }

  @Override
  public void onRecycle() {
    super.onRecycle();
    // Dropping the drawable and cancelling the load stop a recycled row from briefly showing an
    // older paint.
    this.paintMessageView.clearImage();
  }

  @Override
  void updateBubbleBody(DomainMessage domainMessage) {
    PaintMessage message = (PaintMessage) domainMessage;
    settingBtn.setTag(message);
    this.paintMessageView.update(message);
  }
}
