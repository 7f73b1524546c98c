/*
 * Incoming row asking the user for a picture. On each update the button's tag is set to the
 * message now shown. A click reads that tag and starts the media flow for it.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.message.model.AskPictureMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.util.ImageLoader;

public class AskPictureMessageOtherView extends AbstractMessageOtherView {

  private View cameraBtn;

  public AskPictureMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOne) {
    super(context, R.layout.item_message_sticker_other, imageLoader, isOneToOne);
  }

  @Override
  void initBubbleBody(ViewGroup root) {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.item_message_ask_other,
        root);
    ((TextView) view.findViewById(R.id.askMessageText))
        .setText(R.string.ask_picture_message_title);
    // Kept as a field so updateBubbleBody can retag it each time the row is reused.
    cameraBtn = view.findViewById(R.id.askButton);
    cameraBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tag is null until the first update, and a click then does nothing.
        AskPictureMessage message = (AskPictureMessage) v.getTag();
        if (message != null) {
          ChattingActivity.dispatchMediaMessageIntent(context, message);
        }
      }
    });

  }

  @Override
  void updateBubbleBody(DomainMessage message) {
    // Rows are reused for different messages, so retagging here keeps a click tied to the message
    // currently displayed.
    cameraBtn.setTag(message);
  }

}
