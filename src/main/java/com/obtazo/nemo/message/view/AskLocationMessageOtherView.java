/*
 * Incoming row asking the user to share a location. The bubble shows a fixed title and a button
 * that opens the location picker. The picker is launched with the GET_LOCATION_FROM_ASK request
 * code so the result can be told apart. Updates change nothing, since the content does not depend
 * on the message.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingRequestCode;
import com.obtazo.nemo.map.LocationHelper;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.util.ImageLoader;

public class AskLocationMessageOtherView extends AbstractMessageOtherView {

  public AskLocationMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOne) {
    // Borrows the sticker frame layout for the bubble.
    super(context, R.layout.item_message_sticker_other, imageLoader, isOneToOne);
  }

  @Override
  void initBubbleBody(ViewGroup root) {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.item_message_ask_other, root);
    ((TextView) view.findViewById(R.id.askMessageText)).setText(R.string.ask_location_message_title);
    view.findViewById(R.id.askButton).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The request code is the enum's ordinal, so reordering ChattingRequestCode changes the
        // number the result handler receives. The context is the one stored by
        // AbstractMessageView.
        LocationHelper.intentLocationPicker(context, ChattingRequestCode.GET_LOCATION_FROM_ASK
            .ordinal());
      }
    });
  }

  /**
   * Nothing to refresh: title and button are the same for every message.
   */
  @Override
  void updateBubbleBody(DomainMessage message) {
  }

}
