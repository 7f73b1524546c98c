package com.obtazo.nemo.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.message.model.AbstractMediaMessage;
import com.obtazo.nemo.message.model.AddChatGroupMemberMessage;
import com.obtazo.nemo.message.model.AskLocationMessage;
import com.obtazo.nemo.message.model.AskPictureMessage;
import com.obtazo.nemo.message.model.AudioMessage;
import com.obtazo.nemo.message.model.CallLogMessage;
import com.obtazo.nemo.message.model.CreateChatGroupMessage;
import com.obtazo.nemo.message.model.CustomStickerMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.FileMessage;
import com.obtazo.nemo.message.model.IDomainMessage;
import com.obtazo.nemo.message.model.IMediaMessage;
import com.obtazo.nemo.message.model.ISecret;
import com.obtazo.nemo.message.model.LeaveChatGroupMessage;
import com.obtazo.nemo.message.model.LikePictureMessage;
import com.obtazo.nemo.message.model.LocationMessage;
import com.obtazo.nemo.message.model.MessageItemViewType;
import com.obtazo.nemo.message.model.MissedCallMessage;
import com.obtazo.nemo.message.model.OpenApiAppMessage;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.message.model.PubChannelMessage;
import com.obtazo.nemo.message.model.RemoveChatGroupMemberMessage;
import com.obtazo.nemo.message.model.SecretPictureMessage;
import com.obtazo.nemo.message.model.SecretTextMessage;
import com.obtazo.nemo.message.model.StickerMessage;
import com.obtazo.nemo.message.model.TextMessage;
import com.obtazo.nemo.message.model.UpdateGroupIconMessage;
import com.obtazo.nemo.message.model.UpdateGroupNameMessage;
import com.obtazo.nemo.message.model.VideoMessage;
import com.obtazo.nemo.message.model.VoiceMessage;
import com.obtazo.nemo.message.model.YoutubeMessage;
import com.obtazo.nemo.message.view.AbstractMessageView;
import com.obtazo.nemo.message.view.AddChatGroupMemberMessageView;
import com.obtazo.nemo.message.view.AskLocationMessageOtherView;
import com.obtazo.nemo.message.view.AskLocationMessageSelfView;
import com.obtazo.nemo.message.view.AskPictureMessageOtherView;
import com.obtazo.nemo.message.view.AskPictureMessageSelfView;
import com.obtazo.nemo.message.view.AudioMessageOtherView;
import com.obtazo.nemo.message.view.AudioMessageSelfView;
import com.obtazo.nemo.message.view.CallLogMessageOtherView;
import com.obtazo.nemo.message.view.CallLogMessageSelfView;
import com.obtazo.nemo.message.view.CreateChatGroupMessageView;
import com.obtazo.nemo.message.view.CustomStickerMessageOtherView;
import com.obtazo.nemo.message.view.CustomStickerMessageSelfView;
import com.obtazo.nemo.message.view.FileMessageOtherView;
import com.obtazo.nemo.message.view.FileMessageSelfView;
import com.obtazo.nemo.message.view.LeaveChatGroupMessageView;
import com.obtazo.nemo.message.view.LikePictureMessageOtherView;
import com.obtazo.nemo.message.view.LikePictureMessageSelfView;
import com.obtazo.nemo.message.view.LocationMessageOtherView;
import com.obtazo.nemo.message.view.LocationMessageSelfView;
import com.obtazo.nemo.message.view.MissedCallMessageOtherView;
import com.obtazo.nemo.message.view.OpenApiAppMessageOtherView;
import com.obtazo.nemo.message.view.OpenApiAppMessageSelfView;
import com.obtazo.nemo.message.view.PaintMessageOtherView;
import com.obtazo.nemo.message.view.PaintMessageSelfView;
import com.obtazo.nemo.message.view.PictureMessageOtherBigView;
import com.obtazo.nemo.message.view.PictureMessageOtherView;
import com.obtazo.nemo.message.view.PictureMessageSelfBigView;
import com.obtazo.nemo.message.view.PictureMessageSelfView;
import com.obtazo.nemo.message.view.PubChannelMessageOtherView;
import com.obtazo.nemo.message.view.PubChannelMessageSelfView;
import com.obtazo.nemo.message.view.RemoveChatGroupMemberMessageView;
import com.obtazo.nemo.message.view.SecretPictureMessageOtherView;
import com.obtazo.nemo.message.view.SecretPictureMessageSelfView;
import com.obtazo.nemo.message.view.SecretTextMessageOtherView;
import com.obtazo.nemo.message.view.SecretTextMessageSelfView;
import com.obtazo.nemo.message.view.StickerMessageOtherView;
import com.obtazo.nemo.message.view.StickerMessageSelfView;
import com.obtazo.nemo.message.view.TextMessageOtherView;
import com.obtazo.nemo.message.view.TextMessageSelfView;
import com.obtazo.nemo.message.view.UnknownMessageOtherView;
import com.obtazo.nemo.message.view.UnknownMessageSelfView;
import com.obtazo.nemo.message.view.UpdateGroupIconMessageView;
import com.obtazo.nemo.message.view.UpdateGroupNameMessageView;
import com.obtazo.nemo.message.view.VideoMessageOtherView;
import com.obtazo.nemo.message.view.VideoMessageSelfView;
import com.obtazo.nemo.message.view.VoiceMessageOtherView;
import com.obtazo.nemo.message.view.VoiceMessageSelfView;
import com.obtazo.nemo.message.view.YoutubeMessageOtherView;
import com.obtazo.nemo.message.view.YoutubeMessageSelfView;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.util.CollectionsLean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for one chat's message list, ordered oldest first (index 0) to newest (last). A row's
 * view class depends on the message class and on whether the current uid sent it.
 */
public class ChattingAdapter extends BaseAdapter {

    /**
     * The type depends on the current uid, so the same message maps to a different type for its
     * sender than for other members. It must stay in step with the view class createView picks.
     */
    private static MessageItemViewType getItemViewType(IDomainMessage message) {
        return message.getItemViewType(NemoManagers.pref.getUid());
    }

    private final List<DomainMessage> messages = new ArrayList<DomainMessage>();
    /**
     * -1 means no unread marker. Otherwise it is the position in messages whose row shows the
     * unread tag. Only deleteMessage and offsetUnreadMessageStartIndex shift it as the list
     * changes.
     */
    private int unreadMessageStartIndex = -1;
    private final ImageLoader imageLoader;
    private final Context context;
    private final View.OnClickListener onMsgSettinBtnClick;
    private final View.OnLongClickListener onLongClickListener;
    private boolean isOneToOne;

    public ChattingAdapter(Context context, ImageLoader imageLoader, View.OnClickListener onMsgSettinBtnClick,
            View.OnLongClickListener onLongClickListener) {
        this.imageLoader = imageLoader;
        this.context = context;
        this.onMsgSettinBtnClick = onMsgSettinBtnClick;
        this.onLongClickListener = onLongClickListener;
    }

    /**
     * Inserts without the duplicate check addMessage does, and position must be 0..size.
     * isOneToOne only affects views created after this call, because rows being recycled keep the
     * value they were built with.
     */
    public void addAll(int position, List<DomainMessage> msgs, boolean isOneToOne) {
        this.isOneToOne = isOneToOne;
        messages.addAll(position, msgs);
        notifyDataSetChanged();
    }

    /**
     * Appends as the newest message. A message equal to one already listed is ignored, and no
     * refresh is triggered.
     */
    public void addMessage(DomainMessage message) {
        if (!messages.contains(message)) {
            this.messages.add(message);
            notifyDataSetChanged();
        }
    }

    public void clearUnreadMessageStartIndex() {
        setUnreadMessageStartIndex(-1);
    }

    /**
     * The first matching instanceof branch wins, so a message class that extends another listed
     * class must be tested before it. The final else makes sure a view is always returned. The
     * class chosen here must agree with the item view type, because getView casts and reuses
     * recycled rows of that type.
     */
    private AbstractMessageView createView(DomainMessage message) {
        AbstractMessageView messageView = null;
        if (message instanceof TextMessage) {
            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new TextMessageSelfView(context, onLongClickListener);
            } else {
                messageView = new TextMessageOtherView(context, imageLoader, isOneToOne, onLongClickListener);
            }
        } else if (message instanceof LikePictureMessage) {
            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new LikePictureMessageSelfView(context, imageLoader, onLongClickListener);
            } else {
                messageView = new LikePictureMessageOtherView(context, imageLoader, isOneToOne, onLongClickListener);
            }
        } else if (message instanceof SecretTextMessage) {
            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new SecretTextMessageSelfView(context);
            } else {
                messageView = new SecretTextMessageOtherView(context, imageLoader, isOneToOne);
            }
        } else if (message instanceof SecretPictureMessage) {
            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new SecretPictureMessageSelfView(context, imageLoader);
            } else {
                messageView = new SecretPictureMessageOtherView(context, imageLoader, isOneToOne);
            }
        } else if (message instanceof PaintMessage) {
            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new PaintMessageSelfView(context, imageLoader, onMsgSettinBtnClick, onLongClickListener);
            } else {
                messageView = new PaintMessageOtherView(context, imageLoader, onMsgSettinBtnClick, onLongClickListener,
                        isOneToOne);
            }
        } else if (message instanceof StickerMessage) {
            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new StickerMessageSelfView(context, onLongClickListener);
            } else {
                messageView = new StickerMessageOtherView(context, imageLoader, isOneToOne, onLongClickListener);
            }
        } else if (message instanceof CustomStickerMessage) {
            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new CustomStickerMessageSelfView(context, imageLoader);
            } else {
                messageView = new CustomStickerMessageOtherView(context, imageLoader, isOneToOne);
            }
        } else if (message instanceof PictureMessage) {
            PictureMessage pictureMessage = (PictureMessage) message;

            // Legacy picture messages keep the small picture views. All others get the big views.
            if (pictureMessage.isLegacy()) {
                if (message.isSender(NemoManagers.pref.getUid())) {
                    messageView = new PictureMessageSelfView(context, imageLoader);
                } else {
                    messageView = new PictureMessageOtherView(context, imageLoader, isOneToOne);
                }
            } else {
                if (message.isSender(NemoManagers.pref.getUid())) {
                    messageView = new PictureMessageSelfBigView(context, imageLoader, onLongClickListener);
                } else {
                    messageView = new PictureMessageOtherBigView(context, imageLoader, onLongClickListener, isOneToOne);
                }
            }
        } else if (message instanceof VoiceMessage) {
            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new VoiceMessageSelfView(context);
            } else {
                messageView = new VoiceMessageOtherView(context, imageLoader, isOneToOne);
            }
        } else if (message instanceof FileMessage) {
            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new FileMessageSelfView(context);
            } else {
                messageView = new FileMessageOtherView(context, imageLoader, isOneToOne);
            }
        } else if (message instanceof CallLogMessage) {
            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new CallLogMessageSelfView(context);
            } else {
                messageView = new CallLogMessageOtherView(context, imageLoader, isOneToOne);
            }
        } else if (message instanceof MissedCallMessage) {
            // A missed call always uses the other-side view, whoever the sender is.
            messageView = new MissedCallMessageOtherView(context, imageLoader, isOneToOne);

        } else if (message instanceof AddChatGroupMemberMessage) {
            // Group events use one view for everyone, with no self/other split.
            messageView = new AddChatGroupMemberMessageView(context, imageLoader);

        } else if (message instanceof LeaveChatGroupMessage) {
            messageView = new LeaveChatGroupMessageView(context);

        } else if (message instanceof RemoveChatGroupMemberMessage) {
            messageView = new RemoveChatGroupMemberMessageView(context);

        } else if (message instanceof UpdateGroupIconMessage) {
            messageView = new UpdateGroupIconMessageView(context, imageLoader);

        } else if (message instanceof CreateChatGroupMessage) {
            messageView = new CreateChatGroupMessageView(context, imageLoader);

        } else if (message instanceof UpdateGroupNameMessage) {
            messageView = new UpdateGroupNameMessageView(context);

        } else if (message instanceof AudioMessage) {

            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new AudioMessageSelfView(context, imageLoader);
            } else {
                messageView = new AudioMessageOtherView(context, imageLoader, isOneToOne);
            }

        } else if (message instanceof VideoMessage) {

            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new VideoMessageSelfView(context, imageLoader, onLongClickListener);
            } else {
                messageView = new VideoMessageOtherView(context, imageLoader, isOneToOne, onLongClickListener);
            }

        } else if (message instanceof LocationMessage) {

            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new LocationMessageSelfView(context, imageLoader, onLongClickListener);
            } else {
                messageView = new LocationMessageOtherView(context, imageLoader, onLongClickListener, isOneToOne);
            }

        } else if (message instanceof AskPictureMessage) {

            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new AskPictureMessageSelfView(context);
            } else {
                messageView = new AskPictureMessageOtherView(context, imageLoader, isOneToOne);
            }

        } else if (message instanceof AskLocationMessage) {

            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new AskLocationMessageSelfView(context);
            } else {
                messageView = new AskLocationMessageOtherView(context, imageLoader, isOneToOne);
            }

        } else if (message instanceof YoutubeMessage) {

            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new YoutubeMessageSelfView(context, imageLoader, onLongClickListener);
            } else {
                messageView = new YoutubeMessageOtherView(context, imageLoader, isOneToOne, onLongClickListener);
            }
        } else if (message instanceof OpenApiAppMessage) {

            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new OpenApiAppMessageSelfView(context, imageLoader);
            } else {
                messageView = new OpenApiAppMessageOtherView(context, imageLoader, isOneToOne);
            }
        } else if (message instanceof PubChannelMessage) {
            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new PubChannelMessageSelfView(context);
            } else {
                messageView = new PubChannelMessageOtherView(this.context, this.imageLoader, isOneToOne);
            }
        } else {

            // Fallback for any message class not listed above.
            if (message.isSender(NemoManagers.pref.getUid())) {
                messageView = new UnknownMessageSelfView(context);
            } else {
                messageView = new UnknownMessageOtherView(context, imageLoader, isOneToOne);
            }
        }

        return messageView;
    }

    /**
     * Keeps the unread marker on the same message. Example: marker 5, deleting index 2 moves it to
     * 4. Deleting the last message clears it. Deleting the marked message itself leaves the index
     * unchanged, so the tag moves to the next message.
     */
    public void deleteMessage(IDomainMessage message) {
        int index = findIndexOfDomaingMessage(message);
        if (index != -1) {
            if (index == messages.size() - 1) {
                clearUnreadMessageStartIndex();
            } else if (index >= 0 && index < unreadMessageStartIndex) {
                setUnreadMessageStartIndex(unreadMessageStartIndex - 1);
            }

            messages.remove(index);
            notifyDataSetChanged();
        }
    }

    private void enableDateDividerIfRequired(int position, DomainMessage message, AbstractMessageView messageView) {
        // Reset to VISIBLE first, because a recycled row may still be GONE from its previous
        // message.
        messageView.setDateDividerVisibility(View.VISIBLE);
        if (position > 0) {
            DomainMessage domainMessage = message;
            // Only the getDate() values of neighbouring messages are compared, not full
            // timestamps. The first row always shows a divider.
            int currentDate = domainMessage.getReceiveTime().getDate();

            int prevDate = messages.get(position - 1).getReceiveTime().getDate();

            if (currentDate == prevDate) {
                messageView.setDateDividerVisibility(View.GONE);
            }
        }
    }

    private int findIndexOfDomaingMessage(IDomainMessage message) {
        return messages.indexOf(message);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when older messages are prepended.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        IDomainMessage message = (IDomainMessage) getItem(position);
        return ChattingAdapter.getItemViewType(message).getItemViewType();
    }

    public int getUnreadMessageStartIndex() {
        return unreadMessageStartIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DomainMessage message = this.messages.get(position);
        AbstractMessageView messageView;

        // New rows get init() once. Recycled rows skip it and only get update(), so anything set
        // in update must be set on every call.
        if (convertView == null) {
            messageView = createView(message);
            messageView.init();
        } else {
            messageView = (AbstractMessageView) convertView;
        }

        messageView.update(message);
        enableDateDividerIfRequired(position, message, messageView);
        // Set both ways because a recycled row may carry the tag from another position.
        messageView.setUnreadMessageTagVisibility(position == unreadMessageStartIndex ? View.VISIBLE : View.GONE);
        return messageView;
    }

    @Override
    public int getViewTypeCount() {
        return MessageItemViewType.getViewTypeCount();
    }

    /**
     * Rebuilds transfer state for every media message. A pending upload takes precedence over a
     * pending download; both start at 0 percent. A sent message counts as complete only when it is
     * system-acked and its asset exists. A received one only needs the asset file.
     */
    public void initItemTansferState(List<RemoteKeyPath> downloadKeyPaths, List<RemoteKeyPath> uploadKeyPaths) {
        for (DomainMessage message : this.messages) {
            if (message instanceof AbstractMediaMessage) {
                AbstractMediaMessage mediaMessage = (AbstractMediaMessage) message;

                if (CollectionsLean.containsAny(uploadKeyPaths, mediaMessage.getAllRemoteKeyPaths())) {
                    mediaMessage.updateTransferAsTransfering(0);
                } else if (CollectionsLean.containsAny(downloadKeyPaths, mediaMessage.getAllRemoteKeyPaths())) {
                    mediaMessage.updateTransferAsTransfering(0);
                } else {
                    // only the asset file is checked
                    LocalKeyPath assetLocalKeyPath = mediaMessage.getAssetLocalKeyPath();
                    boolean fileExists = Files.exists(assetLocalKeyPath.toFile(NemoManagers.nemoFileService));

                    if (mediaMessage.isSender(NemoManagers.pref.getUid())) {
                        if (mediaMessage.isSystemAck() && fileExists) {
                            mediaMessage.updateTransferAsComplete();
                        } else {
                            mediaMessage.updateTransferAsPending();
                        }
                    } else {
                        if (fileExists) {
                            mediaMessage.updateTransferAsComplete();
                        } else {
                            mediaMessage.updateTransferAsPending();
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Expects result oldest first, and reverses that list in place. Prepending in reverse keeps
     * its order. Example: [a,b,c] becomes [c,b,a], and prepending c, then b, then a gives
     * [a,b,c,…old]. Duplicates are skipped. The unread marker is not shifted; use
     * offsetUnreadMessageStartIndex for that.
     */
    public void insertAllMessages(List<DomainMessage> result) {
        Collections.reverse(result);
        for (DomainMessage domainMessage : result) {
            if (!messages.contains(domainMessage)) messages.add(0, domainMessage);
        }
        notifyDataSetChanged();
    }

    /**
     * Call this after prepending so the marker stays on the same message. Example: marker 3 plus
     * 20 prepended messages gives 23. An unset marker (-1) stays unset.
     */
    public void offsetUnreadMessageStartIndex(int offset) {
        if (unreadMessageStartIndex != -1) {
            setUnreadMessageStartIndex(unreadMessageStartIndex + offset);
        }
    }

    /**
     * Swaps the instance at the matching position for the given one. A message that is not listed
     * is ignored.
     */
    public void replaceItem(DomainMessage message) {
        int index = findIndexOfDomaingMessage(message);
        if (index != -1) {
            this.messages.set(index, message);
            notifyDataSetChanged();
        }
    }

    /**
     * Keeps the unread marker as it is, even though positions may now refer to other messages.
     */
    public void reset(List<DomainMessage> newMessages, boolean isOneToOne) {
        messages.clear();
        addAll(0, newMessages, isOneToOne);
    }

    /**
     * No bounds check. An index outside the list just means no row shows the tag.
     */
    public void setUnreadMessageStartIndex(int unreadMessageStartIndex) {
        this.unreadMessageStartIndex = unreadMessageStartIndex;
    }

    /**
     * Every IMediaMessage here is cast to AbstractMediaMessage, so media messages must extend it.
     * Every message that references remoteKeyPath is updated, not just the first.
     */
    public void transferComplete(RemoteKeyPath remoteKeyPath) {
        for (DomainMessage message : messages) {
            if (message instanceof IMediaMessage) {
                IMediaMessage mediaMessage = (IMediaMessage) message;

                if (mediaMessage.getAllRemoteKeyPaths().contains(remoteKeyPath)) {
                    ((AbstractMediaMessage) message).updateTransferAsComplete();
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A failed transfer goes back to pending rather than to a separate failed state.
     */
    public void transferFailed(RemoteKeyPath remoteKeyPath) {
        for (DomainMessage message : messages) {
            if (message instanceof IMediaMessage) {
                IMediaMessage mediaMessage = (IMediaMessage) message;

                if (mediaMessage.getAllRemoteKeyPaths().contains(remoteKeyPath)) {
                    ((AbstractMediaMessage) message).updateTransferAsPending();
                }
            }
        }
        notifyDataSetChanged();
    }

    // keep only the newest messagesLeft messages in memory
    public void trim(int messagesLeft) {
        // The copy is required because subList is a view of messages, which reset clears before
        // reading it. Example: 120 messages with messagesLeft 100 keeps indices 20..119. A
        // negative messagesLeft throws. The unread marker is not adjusted.
        if (messages.size() > messagesLeft) {
            reset(new ArrayList<DomainMessage>(messages.subList(messages.size() - messagesLeft, messages.size())), isOneToOne);
        }
    }

    /**
     * Returns true while any secret message is not yet SEALED, including expired ones handed off
     * this pass. Expired messages are deleted through chattingManager, not removed from this list
     * directly.
     */
    public boolean updateSecretMessages() {
        boolean stillHasSecretMessage = false;

        for (DomainMessage message : messages) {
            if (message instanceof ISecret) {
                ISecret secretMessage = (ISecret) message;
                if (!secretMessage.isState(ISecret.State.SEALED)) {
                    if (secretMessage.isState(ISecret.State.EXPIRED)) {
                        NemoManagers.chattingManager.deleteMessage(secretMessage);
                    }
                    stillHasSecretMessage = true;
                }
            }
        }

        return stillHasSecretMessage;
    }

    /**
     * Package codes match ignoring case. Every sticker message in the list needs a non-null
     * package code.
     */
    public void updateStickerPackageTransferComplete(String packageCode) {
        for (DomainMessage message : messages) {
            if (message instanceof StickerMessage) {
                StickerMessage stickerMessage = (StickerMessage) message;

                if (stickerMessage.getPackageCode().equalsIgnoreCase(packageCode)) {
                    stickerMessage.updateTransferAsComplete();
                }
            }
        }
        notifyDataSetChanged();
    }

    public void updateStickerPackageTransferFail(String packageCode) {
    }

    public void updateStickerTransferComplete(String stickerCode) {
        for (DomainMessage message : messages) {
            if (message instanceof StickerMessage) {
                StickerMessage stickerMessage = (StickerMessage) message;

                if (stickerMessage.getCode().equalsIgnoreCase(stickerCode)) {
                    stickerMessage.updateTransferAsComplete();
                }
            }
        }
        notifyDataSetChanged();
    }

    public void updateStickerTransferFail(String stickerCode) {
    }

    /**
     * stickerCategory is matched against the package code, so progress applies to every sticker
     * from that package.
     */
    public void updateStickerTransferProgress(String stickerCategory, int percentage) {
        for (DomainMessage message : messages) {
            if (message instanceof StickerMessage) {
                StickerMessage stickerMessage = (StickerMessage) message;

                if (stickerMessage.getPackageCode().equalsIgnoreCase(stickerCategory)) {
                    stickerMessage.updateTransferAsTransfering(percentage);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void updateTransferProgress(RemoteKeyPath remoteKeyPath, int percentage) {
        for (DomainMessage message : messages) {
            if (message instanceof IMediaMessage) {
                IMediaMessage mediaMessage = (IMediaMessage) message;

                if (mediaMessage.getAllRemoteKeyPaths().contains(remoteKeyPath)) {
                    ((AbstractMediaMessage) message).updateTransferAsTransfering(percentage);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Changes the instance held in the list, which may be a different object that is equal to the
     * argument. isPreparing takes precedence, and the playing flag is left unchanged while
     * preparing.
     */
    public void updateVoiceMessage(VoiceMessage message, boolean isPlaying, boolean isPreparing) {
        int index = findIndexOfDomaingMessage(message);

        if (index != -1) {
            VoiceMessage existMessage = (VoiceMessage) getItem(index);

            if (isPreparing) {
                existMessage.setPreparing(true);
            } else {
                existMessage.setPlaying(isPlaying);
            }

            notifyDataSetChanged();
        }
    }
}
