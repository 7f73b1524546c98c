/*
 * Incoming audio row. Its bubble is a single AudioMessageView, created once in initBubbleBody and
 * refreshed with the audio message on each update.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.view.ViewGroup;

import com.obtazo.nemo.message.model.AudioMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.util.ImageLoader;

public class AudioMessageOtherView extends AbstractMediaMessageOtherView {

    private AudioMessageView audioMessageView;
    private final ImageLoader imageLoader;

    public AudioMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOne) {
        super(context, imageLoader, isOneToOne);
        // Kept here as well because initBubbleBody needs the loader to build the child view.
        this.imageLoader = imageLoader;
    }

    @Override
    void initBubbleBody(ViewGroup root) {
        audioMessageView = new AudioMessageView(getContext(), imageLoader);
        root.addView(audioMessageView);
    }

    @Override
    void updateBubbleBody(DomainMessage message) {
        // Throws ClassCastException if this row is bound to a message that is not an AudioMessage.
        AudioMessage audioMessage = (AudioMessage) message;
        audioMessageView.update(audioMessage);
    }

}
