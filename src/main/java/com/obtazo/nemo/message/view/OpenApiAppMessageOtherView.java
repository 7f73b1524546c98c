/*
 * Shows an open-API app message received from someone else as a chat bubble. The base class
 * supplies the frame from item_message_open_api_other, and a nested OpenApiAppMessageView builds
 * and refreshes the bubble body.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.OpenApiAppMessage;
import com.obtazo.nemo.util.ImageLoader;

public class OpenApiAppMessageOtherView extends AbstractMessageOtherView {
  private final OpenApiAppMessageView openApiAppMessageView;

  public OpenApiAppMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOne) {
    super(context, R.layout.item_message_open_api_other, imageLoader, isOneToOne);
    this.openApiAppMessageView = new OpenApiAppMessageView(context, imageLoader);
  }

  @Override
  void initBubbleBody(ViewGroup recycle) {
    // This must run before updateBubbleBody, because init looks up the child views that update
    // writes into.
    this.openApiAppMessageView.init(R.layout.item_message_text, recycle);
  }

  @Override
  void updateBubbleBody(DomainMessage domainMessage) {
    // The cast assumes only OpenApiAppMessage instances reach this view; any other type throws
    // ClassCastException.
    OpenApiAppMessage message = (OpenApiAppMessage) domainMessage;
    openApiAppMessageView.update(message);
  }
}
