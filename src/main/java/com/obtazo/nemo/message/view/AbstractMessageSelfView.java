/*
 * Base view for messages sent by the local user that come with their own layout resource: it shows
 * a bubble body filled by the subclass, a read-count ticker, the time and a resend button.
 * initMessageBody inflates the layout, caches the widgets and sends resend taps to the subclass
 * with the message id taken from the button tag. The final updateMessageBody resets all indicators
 * and then shows only those the message calls for.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;

import java.text.SimpleDateFormat;

public abstract class AbstractMessageSelfView extends AbstractMessageView {

    RelativeLayout bodyLayout;
    TextView ticker;
    TextView createTime;
    ImageButton resendButton;
    
	final SimpleDateFormat createTimeFormat = new SimpleDateFormat("HH:mm");
    private final int layoutResourceId;
    View tickerContainer;

    public AbstractMessageSelfView(Context context, int layoutResourceId) {
		super(context);
        this.layoutResourceId = layoutResourceId;
	}
	
	abstract void initBubbleBody(ViewGroup bubbleRoot);

    /**
     * Queried only for messages that are neither acknowledged nor read.
     */
    abstract boolean isResendButtonVisible(DomainMessage message);
    
    /**
     * Receives the id stored on the resend button by updateMessageBody.
     */
    abstract void onClickResend(final String messageId);

    abstract void updateBubbleBody(DomainMessage message);

	@Override
	public void initMessageBody(ViewGroup root) {
        LayoutInflater.from(getContext()).inflate(layoutResourceId, root);

        bodyLayout = (RelativeLayout) findViewById(R.id.bubbleLayout);

		tickerContainer = findViewById(R.id.messageTickCreateTime);
        ticker = (TextView) findViewById(R.id.messageTickTextView);
		// The ticker is 10sp and the time 8sp below the preferred font size.
		ticker.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 10);

		createTime = (TextView) findViewById(R.id.textMessageCreateTimeTextView);
		createTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 8);
		
		resendButton = (ImageButton) findViewById(R.id.resendButton);

		initBubbleBody(bodyLayout);

		resendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null) {
                    final String messageId = (String) tag;
                    onClickResend(messageId);
                }
            }
        });

		requestLayout();
		tickerContainer.requestLayout();
	}

	@Override
	public final void updateMessageBody(DomainMessage message) {
		updateBubbleBody(message);

		// Everything is reset first so that no indicator from a previous message remains.
		tickerContainer.setVisibility(View.INVISIBLE);
        ticker.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);

        // True once the server has acknowledged the message or it has at least one read. Such a
        // message shows the ticker area and never the resend button.
        boolean abnormal = message.isSystemAck() || message.getReadCount() > 0;

        if (abnormal) {
            tickerContainer.setVisibility(View.VISIBLE);
		    if (message.getReadCount() > 0) {
                ticker.setVisibility(View.VISIBLE);
                ticker.setText("" + message.getReadCount());
            }
        }

        // Example: an unacknowledged message with 0 reads shows the resend button, with its id as
        // tag, only if the subclass asks for it.
        if (!abnormal && isResendButtonVisible(message)) {
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setTag(message.getMessageId());
        }

        createTime.setText(createTimeFormat.format(message.getCreateTime()));
	}

}
