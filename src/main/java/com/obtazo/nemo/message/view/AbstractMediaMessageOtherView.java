/*
 * Renders a media message received from another user: sender name and avatar, a time stamp, a
 * bubble body drawn by the subclass, and download and stop-download buttons. initMessageBody
 * inflates the layout, caches the widgets and attaches three click listeners. updateMessageBody
 * then fills them for one message and ends in updateState, which puts the controls into a pending,
 * downloading or complete arrangement. The arrangements talk to the listeners only through view
 * tags: a listener reads the message id from its view's tag, looks the message up in the chatting
 * manager, and does nothing when the tag is null. Every update method uses fields assigned in
 * initMessageBody, so that must run first.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.model.ChattingManager;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.friend.model.FriendManager;
import com.obtazo.nemo.message.model.AbstractMediaMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.IMediaMessage;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class AbstractMediaMessageOtherView extends AbstractMessageView {
    /**
     * Used only to load the sender avatar into senderIcon.
     */
    private final ImageLoader imageLoader;
    private ImageButton downloadBtn;
    private ImageButton stopDownloadBtn;
    private ImageView senderIcon;
    private TextView sender;
    private TextView createTime;
    private RelativeLayout bubble;

    /**
     * Fixed to Locale.US, so a message created at quarter past two in the afternoon shows as 14:15
     * whatever the device locale is.
     */
    private final SimpleDateFormat createTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private final boolean isOneToOne;

    public AbstractMediaMessageOtherView(Context context, ImageLoader imageLoader, boolean isOneToOne) {
        super(context);
        this.imageLoader = imageLoader;
        this.isOneToOne = isOneToOne;
    }

    /**
     * Called once, as the last step of initMessageBody, with the bubble layout so the subclass can
     * add its own content to it.
     */
    abstract void initBubbleBody(ViewGroup bubbleRoot);

    /**
     * Called from updateMessageBody after the sender name and avatar are set and before the time
     * and transfer state are applied.
     */
    abstract void updateBubbleBody(DomainMessage message);

    /**
     * Switches to the downloading arrangement straight after starting the transfer. This hides the
     * download button and clears the bubble tag, so a second tap cannot start the same download
     * again.
     */
    private void downloadMedia(final ChattingManager chattingManager, final IMediaMessage msg) {
        chattingManager.downloadMedia(msg);
        updateDownloadingView(msg);
    }

    @Override
    public final void initMessageBody(ViewGroup root) {
        final Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.item_message_media_other, root);
        senderIcon = (ImageView) findViewById(R.id.senderIcon);
        sender = (TextView) findViewById(R.id.senderName);
        // The sender name is 4sp smaller than the preferred font size and the time is 8sp smaller,
        // so a preference of 16 gives 12sp and 8sp.
        sender.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 4);
        downloadBtn = (ImageButton) findViewById(R.id.downloadBtn);
        stopDownloadBtn = (ImageButton) findViewById(R.id.stopDownloadBtn);
        createTime = (TextView) findViewById(R.id.textMessageCreateTimeTextView);
        createTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 8);
        bubble = (RelativeLayout) findViewById(R.id.bubble);
        
        final ChattingManager chattingManager = NemoManagers.chattingManager;
        bubble.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                // The tag is null only in the downloading arrangement, so taps on the bubble are
                // ignored while a download runs.
                if (tag != null) {
                    String msgId = (String) tag;

                    AbstractMediaMessage msg = (AbstractMediaMessage) chattingManager.findMessage(msgId);
                    if (msg != null) {
                        LocalKeyPath localKeyPath = msg.getAssetLocalKeyPath();
                        File file = localKeyPath.toFile(NemoManagers.nemoFileService);
                        if (!Files.exists(file)) {
                            // The download button is enabled only in the pending arrangement. In
                            // the complete arrangement with the file missing, a tap on the bubble
                            // therefore does nothing.
                            if (downloadBtn.isEnabled()) {
                                downloadMedia(chattingManager, msg);
                            }
                        } else {
                            // The file is already on disk, so the tap opens it instead of
                            // downloading it.
                            onThumbnailClicked(context, msg, file);
                        }
                    }
                }
            }
        });

        downloadBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null) {
                    String msgId = (String) tag;
                    IMediaMessage msg = (IMediaMessage) chattingManager.findMessage(msgId);
                    if (msg != null) {
                        downloadMedia(chattingManager, msg);
                    }
                }
            }
        });

        stopDownloadBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null) {
                    String msgId = (String) tag;
                    IMediaMessage msg = (IMediaMessage) chattingManager.findMessage(msgId);
                    if (msg != null) {
                        // Disabled at once so that repeated taps do nothing while the cancel
                        // request is handled. The button stays visible until the next state update
                        // replaces the arrangement.
                        stopDownloadBtn.setEnabled(false);
                        chattingManager.cancelDownloadMedia(msg);
                    }
                }
            }
        });

        initBubbleBody(bubble);
    }

    /**
     * Overridable hook for opening a local media file. By default it hands the message and file to
     * ChattingActivity to build and dispatch an intent.
     */
    protected void onThumbnailClicked(Context context, AbstractMediaMessage msg, File file) {
        ChattingActivity.dispatchMediaMessageIntent(context, msg, file);
    }

    /**
     * Hides both buttons but keeps the id on the bubble, so a tap opens the file, or does nothing
     * if the file is absent.
     */
    public void updateCompleteView(IMediaMessage msg) {
        downloadBtn.setVisibility(View.GONE);
        downloadBtn.setEnabled(false);
        downloadBtn.setTag(null);

        bubble.setTag(msg.getMessageId());

        stopDownloadBtn.setEnabled(false);
        stopDownloadBtn.setVisibility(View.GONE);
        stopDownloadBtn.setTag(null);
    }

    /**
     * Only the stop button is live and carries the id. The bubble tag is cleared so that bubble
     * taps are ignored during the transfer.
     */
    public void updateDownloadingView(IMediaMessage msg) {
        downloadBtn.setVisibility(View.GONE);
        downloadBtn.setEnabled(false);
        downloadBtn.setTag(null);

        bubble.setTag(null);

        stopDownloadBtn.setVisibility(View.VISIBLE);
        stopDownloadBtn.setEnabled(true);
        stopDownloadBtn.setTag(msg.getMessageId());
    }

	@Override
	void updateMessageBody(DomainMessage message) {
        AbstractMediaMessage msg = (AbstractMediaMessage) message;
        FriendManager friendManager = NemoManagers.friendManager;

        sender.setText(friendManager.getNickname(getContext(), message.getSenderId()));
        // Robot senders get a generated 40x40 robot icon. Any other sender's icon is built from
        // the account that FriendManager finds for the sender id.
        if (Account.isRobot(message.getSenderId())) {
            AvatarIcon avatarIcon = new AvatarIcon(AccountIconFactory.createRobot(40, 40));
            imageLoader.loadImage(senderIcon, avatarIcon);
        } else {
            Account friend = friendManager.findFriendByFriendId(message.getSenderId());
            AvatarIcon avatarIcon = new AvatarIcon(AccountIconFactory.create(friend, 40, 40));
            imageLoader.loadImage(senderIcon, avatarIcon);
        }

        updateBubbleBody(msg);

        createTime.setText(createTimeFormat.format(message.getCreateTime()));

        updateState(msg);
	}

    /**
     * Both the download button and the bubble carry the id, so tapping either one starts the
     * download.
     */
    private void updatePendingView(IMediaMessage msg) {
        downloadBtn.setVisibility(View.VISIBLE);
        downloadBtn.setEnabled(true);
        downloadBtn.setTag(msg.getMessageId());

        bubble.setTag(msg.getMessageId());

        stopDownloadBtn.setEnabled(false);
        stopDownloadBtn.setVisibility(View.GONE);
        stopDownloadBtn.setTag(null);
    }

    private void updateState(AbstractMediaMessage msg) {
        LocalKeyPath localKeyPath = msg.getAssetLocalKeyPath();
        File file = localKeyPath.toFile(NemoManagers.nemoFileService);
        // The complete arrangement set here can still be replaced by the switch below. For
        // example, a file on disk with state PENDING ends in the pending arrangement.
        if (Files.exists(file)) {
            updateCompleteView(msg);
        }

        switch (msg.getTransferState()) {
        case PENDING:
            updatePendingView(msg);
            break;
        case TRANSFERING:
            updateDownloadingView(msg);
            break;
        case COMPLETE:
            updateCompleteView(msg);
            break;
        // Any other state leaves the controls as they are, which is the complete arrangement when
        // the file exists.
        default:
            break;
        }
    }

}
