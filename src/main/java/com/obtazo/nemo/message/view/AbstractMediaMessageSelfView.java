/*
 * Renders a media message sent by the local user: a bubble body and an optional sidebar bubble
 * from the subclass, a read-count ticker, the send time, and re-upload and stop-upload buttons.
 * initMessageBody inflates the layout, caches the widgets and wires the click listeners.
 * updateMessageBody fills the bubble, the ticker and the time, then calls updateState. updateState
 * shows the complete arrangement as soon as the message is acknowledged or read; otherwise it
 * chooses by transfer state. As in the received-message view, the listeners find their message
 * only through the id stored in view tags, and a null tag makes a tap do nothing. The secret flag
 * given to the constructor selects a different bubble background.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.model.ChattingManager;
import com.obtazo.nemo.message.model.AbstractMediaMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.IMediaMessage;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.Files;

import java.io.File;
import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractMediaMessageSelfView extends AbstractMessageView {

    private ImageButton reUploadBtn;
    private ImageButton stopUploadBtn;
    private TextView ticker;
    private TextView createTime;
    private RelativeLayout bubble;

    /**
     * Uses the device's default locale, because no Locale argument is given.
     */
    private final SimpleDateFormat createTimeFormat = new SimpleDateFormat("HH:mm");
    private View tickerContainer;
    private TextView pictureMsgTextView;
    /**
     * Set from the constructor's secretMode argument. It is read only once, in initMessageBody, to
     * choose the bubble background.
     */
    private final boolean darkMode;
    private RelativeLayout sidebarBubble;

    /**
     * Same as passing false for secretMode, so the normal bubble background is kept.
     */
    public AbstractMediaMessageSelfView(Context context) {
        this(context, false);
    }

    public AbstractMediaMessageSelfView(Context context, boolean secretMode) {
        super(context);
        this.darkMode = secretMode;
    }

    abstract void initBubbleBody(ViewGroup bubbleRoot);

    /**
     * No-op by default. It is called right after initBubbleBody with the sidebar layout, so
     * subclasses override it only when they need a sidebar.
     */
    protected void initSidebarBubbleBody(RelativeLayout sidebarBubbleRoot) {
    }

    abstract void updateBubbleBody(DomainMessage message);

    @Override
    public final void initMessageBody(ViewGroup root) {
        final Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.item_message_media_self, root);

        ticker = (TextView) findViewById(R.id.messageTickTextView);
        // The tick count is 10sp and the time 8sp below the preferred font size, so a preference
        // of 18 gives 8sp and 10sp.
        ticker.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 10);

        createTime = (TextView) findViewById(R.id.textMessageCreateTimeTextView);
        createTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 8);

        tickerContainer = findViewById(R.id.messageTickCreateTime);

        reUploadBtn = (ImageButton) findViewById(R.id.reuploadBtn);
        stopUploadBtn = (ImageButton) findViewById(R.id.stopUploadBtn);

        sidebarBubble = (RelativeLayout) findViewById(R.id.sidebarBubble);
        bubble = (RelativeLayout) findViewById(R.id.bubble);

        // The background is changed only here. A view made in secret mode keeps the secret
        // background for every message it later shows.
        if (darkMode) {
            bubble.setBackgroundResource(R.drawable.bubble_background_secret_self);
        }

        final ChattingManager chattingManager = NemoManagers.chattingManager;

        bubble.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null) {
                    final String msgId = (String) tag;

                    // The re-upload button is enabled only in the pending arrangement. In that
                    // case a tap on the bubble retries the send instead of opening the media.
                    if (reUploadBtn.isEnabled()) {
                        // Is pending.
                        new AsyncTask<Void, Void, Boolean>() {

                            // resendMessage runs on a background thread. onPostExecute receives
                            // its result on the UI thread and shows a short toast only when the
                            // result is false.
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return chattingManager.resendMessage(msgId);
                            }

                            @Override
                            protected void onPostExecute(Boolean res) {
                                if (!res) {
                                    Toast.makeText(context, context.getText(R.string.resend_media_error), Toast.LENGTH_SHORT).show();
                                }
                            }

                        }.execute();
                    } else {
                        // This path covers the uploading and complete arrangements, where the
                        // bubble still carries the id but re-upload is disabled.
                        AbstractMediaMessage msg = (AbstractMediaMessage) chattingManager.findMessage(msgId);
                        if (msg != null) {
                            LocalKeyPath localKeyPath = msg.getAssetLocalKeyPath();
                            File file = localKeyPath.toFile(NemoManagers.nemoFileService);
                            if (Files.exists(file)) {
                                // Has downloaded.
                                onThumbnailClicked(context, msg, file);
                            } else {
                                // A missing local file is downloaded only once the server has
                                // acknowledged the message. Otherwise the tap has no effect.
                                if (msg.isSystemAck()) {
                                    // The media should be uploaded from self.
                                    chattingManager.downloadMedia(msg);
                                }
                            }
                        }
                    }
                }
            }
        });

        reUploadBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null) {
                    final String msgId = (String) tag;

                    // Is pending.
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            return chattingManager.resendMessage(msgId);
                        }

                        @Override
                        protected void onPostExecute(Boolean res) {
                            if (!res) {
                                Toast.makeText(context, context.getText(R.string.resend_media_error), Toast.LENGTH_SHORT).show();
                            }
                        }

                    }.execute();
                }
            }
        });

        stopUploadBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null) {
                    final String msgId = (String) tag;
                    IMediaMessage msg = (IMediaMessage) chattingManager.findMessage(msgId);
                    if (msg != null) {
                        // Disabled at once so that repeated taps do nothing. The button stays
                        // visible until the next state update.
                        stopUploadBtn.setEnabled(false);
                        chattingManager.cancelUploadMedia(msg);
                    }
                }
            }
        });

        initBubbleBody(bubble);
        initSidebarBubbleBody(sidebarBubble);
    }

    /**
     * Overridable hook for opening a local media file. By default it delegates to
     * ChattingActivity.
     */
    protected void onThumbnailClicked(Context context, AbstractMediaMessage msg, File file) {
        ChattingActivity.dispatchMediaMessageIntent(context, msg, file);
    }

    /**
     * Hides both buttons. The bubble keeps the id, so a tap opens the file or downloads it when it
     * has been acknowledged.
     */
    public void updateCompleteView(IMediaMessage msg) {
        reUploadBtn.setVisibility(View.GONE);
        reUploadBtn.setEnabled(false);
        reUploadBtn.setTag(null);

        bubble.setTag(msg.getMessageId());

        stopUploadBtn.setEnabled(false);
        stopUploadBtn.setVisibility(View.GONE);
        stopUploadBtn.setTag(null);
    }

	@Override
	void updateMessageBody(DomainMessage message) {
        AbstractMediaMessage msg = (AbstractMediaMessage) message;
	    // The order is bubble content first, then ticker and time, then the button arrangement.
	    updateBubbleBody(msg);
	    updateMessageTickAndCreateTime(msg);
	    updateState(msg);
	}

	private void updateMessageTickAndCreateTime(DomainMessage message) {
        // Both are hidden first so that values from a previous message never remain. INVISIBLE
        // keeps the container's space in the layout, while GONE drops the ticker from it.
        tickerContainer.setVisibility(View.INVISIBLE);
        ticker.setVisibility(View.GONE);

        // Example: a read count of 3 shows the container with "3"; an acknowledged message with 0
        // reads shows the container (with the time) but no ticker.
        if (message.isSystemAck() || message.getReadCount() > 0) {
            tickerContainer.setVisibility(View.VISIBLE);
            if (message.getReadCount() > 0) {
                ticker.setText(Long.toString(message.getReadCount()));
                ticker.setVisibility(View.VISIBLE);
            }
        }

        createTime.setText(createTimeFormat.format(message.getCreateTime()));
    }

	/**
	 * Both the re-upload button and the bubble carry the id, so tapping either one resends the
	 * message.
	 */
	private void updatePendingView(IMediaMessage msg) {
        reUploadBtn.setVisibility(View.VISIBLE);
        reUploadBtn.setEnabled(true);
        reUploadBtn.setTag(msg.getMessageId());

        bubble.setTag(msg.getMessageId());

        stopUploadBtn.setEnabled(false);
        stopUploadBtn.setVisibility(View.GONE);
        stopUploadBtn.setTag(null);
	}

    /**
     * The text view is looked up on the first call and then reused. Secret mode uses white,
     * selected text; otherwise the colour comes from a resource. Blank text, meaning null, empty
     * or whitespace only under StringUtils.isBlank, hides the view and clears it.
     */
    protected final void updatePictureMsgTextView(String text, boolean secretMode) {
        if (pictureMsgTextView == null) {
            pictureMsgTextView = (TextView) findViewById(R.id.pictureMsgTextView);
        }
		if (secretMode) {
		    pictureMsgTextView.setTextColor(Color.WHITE);
		    pictureMsgTextView.setSelected(true);
		} else {
		    pictureMsgTextView.setTextColor(getResources().getColor(R.color.msg_text_view_color));
		    pictureMsgTextView.setSelected(false);
		}
        if (!StringUtils.isBlank(text)) {
            pictureMsgTextView.setText(text);
            pictureMsgTextView.setVisibility(View.VISIBLE);
        } else {
            pictureMsgTextView.setVisibility(View.GONE);
            pictureMsgTextView.setText("");
        }
    }

    private void updateState(AbstractMediaMessage msg) {
        // Acknowledgement or at least one read wins over any transfer state.
        if (msg.isSystemAck() || msg.getReadCount() > 0) {
            updateCompleteView(msg);
        } else {
            switch (msg.getTransferState()) {
            case PENDING:
                updatePendingView(msg);
                break;
            case TRANSFERING:
                updateUploadingView(msg);
                break;
            case COMPLETE:
                // A finished transfer that is not yet acknowledged shows the uploading arrangement
                // while the chatting manager still reports it as sending. Otherwise it falls back
                // to pending so the user can retry.
                if (NemoManagers.chattingManager.isSending(msg)) {
                    updateUploadingView(msg);
                } else {
                    updatePendingView(msg);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Only the stop button is live. The bubble keeps the id, but because re-upload is disabled, a
     * bubble tap takes the open-or-download branch.
     */
    public void updateUploadingView(AbstractMediaMessage msg) {
        reUploadBtn.setVisibility(View.GONE);
        reUploadBtn.setEnabled(false);
        reUploadBtn.setTag(null);

        bubble.setTag(msg.getMessageId());

        stopUploadBtn.setVisibility(View.VISIBLE);
        stopUploadBtn.setEnabled(true);
        stopUploadBtn.setTag(msg.getMessageId());
    }
}
