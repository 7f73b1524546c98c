/*
 * Text bubble for the user's own messages, built on AbstractMessageSelfView. It inflates the text
 * body, sets the font size from preferences, and renders emoji and nickname spans. A long press
 * calls the supplied listener and consumes the ACTION_UP that ends it. It also decides when a
 * resend button shows and passes resend requests to the chatting manager by message id.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.TextMessage;

public class TextMessageSelfView extends AbstractMessageSelfView {

    private TextView contentTextView;
    /**
     * Set once in the constructor and called from the text view's long-click listener with the
     * text view as its argument.
     */
    private View.OnLongClickListener onLongClickListener;
    /**
     * Set when a long press fires and cleared on each ACTION_DOWN, so only the release that ends a
     * long press is consumed.
     */
    private boolean isLongClick;

    public TextMessageSelfView(Context context, OnLongClickListener onLongClickListener) {
        super(context, R.layout.item_message_bubble_self);

        this.onLongClickListener = onLongClickListener;
    }

    @Override
    void initBubbleBody(ViewGroup root) {
        LayoutInflater.from(getContext()).inflate(R.layout.item_message_text, root);
        contentTextView = (TextView) findViewById(R.id.textMessageTextView);
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,NemoManagers.pref.getFontSize());
        contentTextView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				isLongClick = true;
				return onLongClickListener.onLongClick(v);
			}
        });
        contentTextView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP && isLongClick){
					isLongClick = false;
					return true;
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					isLongClick = false;
				}
				// Events other than that release reach the view's normal touch handling, and its
				// result is returned.
				return v.onTouchEvent(event);
			}
		});
    }

    
	@Override
	boolean isResendButtonVisible(DomainMessage message) {
		// All three conditions must hold: no system ack, a read count of zero or less, and not
		// being sent right now. For example, an unacked message with readCount 0 that is not
		// sending shows the button, while readCount 1 hides it.
		return !message.isSystemAck() && message.getReadCount() <= 0 && !NemoManagers.chattingManager.isSending(message);
	}

	@Override
	void onClickResend(String msgId) {
		 // Only the id is passed on; the chatting manager looks up and resends the message.
		 NemoManagers.chattingManager.resendMessage(msgId);
	}
    @Override
    void updateBubbleBody(DomainMessage message) {
        // The cast assumes a TextMessage. The message is kept as the text view's tag, which the
        // long-click listener receives as v.
        TextMessage textMessage = (TextMessage) message;
        Spannable spannable = new SpannableString(textMessage.getContent());
        EmojiUtil.setEmojiSpan(getContext(), spannable);
        MessageViews.setNicknameHighlight(spannable, textMessage.getChatGroupTopic(),NemoManagers.friendManager);

        contentTextView.setText(spannable);
        contentTextView.setTag(message);


    }
}
