package com.obtazo.nemo.group;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.friend.model.FriendManager;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.AddChatGroupMemberMessage;
import com.obtazo.nemo.message.model.AskLocationMessage;
import com.obtazo.nemo.message.model.AskPictureMessage;
import com.obtazo.nemo.message.model.AudioMessage;
import com.obtazo.nemo.message.model.CallLogMessage;
import com.obtazo.nemo.message.model.CreateChatGroupMessage;
import com.obtazo.nemo.message.model.CustomStickerMessage;
import com.obtazo.nemo.message.model.FileMessage;
import com.obtazo.nemo.message.model.IDomainMessage;
import com.obtazo.nemo.message.model.LeaveChatGroupMessage;
import com.obtazo.nemo.message.model.LikePictureMessage;
import com.obtazo.nemo.message.model.LocationMessage;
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
import com.obtazo.nemo.message.model.UnknownMessage;
import com.obtazo.nemo.message.model.UpdateGroupIconMessage;
import com.obtazo.nemo.message.model.UpdateGroupNameMessage;
import com.obtazo.nemo.message.model.VideoMessage;
import com.obtazo.nemo.message.model.YoutubeMessage;
import com.obtazo.nemo.sticker.StickerShopActivity;
import com.obtazo.nemo.util.CenterCropLoadableImage;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Chat group rows below a sticker shop header at position 0. Each group also keeps a cached strip
 * of up to PICTURE_COUNT recent picture files.
 */
public class ChatGroupListAdapter extends BaseAdapter {

    /**
     * Unread counts above this are shown capped with a plus sign.
     */
    private static final int MAX_NOTIFY_COUNT = 10;
    /**
     * Matches the four picture ImageViews bound in getView.
     */
    private static final int PICTURE_COUNT = 4;
    private final List<ChatGroup> chatGroupList;
    /**
     * Keyed by ChatGroup, so lookups in getView and reset depend on how ChatGroup compares. reset
     * adds entries but never removes them.
     */
    private final Map<ChatGroup, RecentPictureChatGroup> recentPictureChatGroups = new HashMap<ChatGroup, RecentPictureChatGroup>();
    private final LayoutInflater mInflater;
    private final Context context;
    private final ImageLoader imageLoader;
    private final View.OnClickListener onIconClickListener;
    private final int recentPictureWidth;
    private String highlightKey;

    /**
     * The list is kept, not copied. reset clears and refills it, so it must be mutable and the
     * caller sees those changes.
     */
    public ChatGroupListAdapter(Context context, ImageLoader imageLoader,
            List<ChatGroup> chatGroupList, View.OnClickListener onIconClicklistener) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.onIconClickListener = onIconClicklistener;
        this.mInflater = LayoutInflater.from(context);
        // Screen width less four units of padding on each side, split into PICTURE_COUNT cells and
        // rounded up. For example, with toPixel(context, 4) returning 12 on a 1080-pixel screen:
        // ceil((1080 - 24) / 4) = 264.
        this.recentPictureWidth = (int) Math.ceil((1f * NemoUIs.getScreenWidth(context) - NemoUIs.toPixel(context, 4) * 2) / PICTURE_COUNT);

        for (ChatGroup chatGroup : chatGroupList) {
            this.recentPictureChatGroups.put(chatGroup, new RecentPictureChatGroup(chatGroup, NemoUIs.getDp(context, this.recentPictureWidth)));
        }
        this.chatGroupList = chatGroupList;
    }

    private View createStickerShopButton(final ViewGroup parent) {
        View newConvertView = mInflater.inflate(
                R.layout.item_chat_group_header, parent, false);
        newConvertView.findViewById(R.id.stickerShopBtn)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AnalyticsServices.getInstance().goToStickerShop(
                                IAnalyticsService.EnterShopFrom.main_chat_group_list);
                        Intent intent = new Intent(parent.getContext(),
                                StickerShopActivity.class);
                        parent.getContext().startActivity(intent);
                    }
                });
        // A non-null tag marks this view as the real header, so getHeaderView can reuse it. The
        // blank placeholder carries a null tag instead.
        newConvertView.setTag(new Object());
        return newConvertView;
    }

    @Override
    public int getCount() {
        // One extra row for the header, so group positions are shifted by one.
        return this.chatGroupList.size() + 1;
    }

    private View getHeaderView(View convertView, final ViewGroup parent) {
        View view;
        // With no groups the header is an empty view. Its null tag makes a later bind, once groups
        // exist, build the sticker shop button instead of reusing the blank view.
        if (this.chatGroupList.isEmpty()) {
            view = new View(context);
            view.setTag(null);
        } else if (convertView == null || convertView.getTag() == null) {
            view = createStickerShopButton(parent);
        } else {
            view = convertView;
        }
        return view;
    }

    @Override
    public ChatGroup getItem(int position) {
        // Position 0 is the header and has no group.
        return position == 0 ? null : this.chatGroupList.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Separate types keep header and group rows from being recycled into each other. Because
        // of this, a non-null convertView for a group row always carries a ViewHolder. Values must
        // stay below getViewTypeCount.
        return position == 0 ? ViewType.HEADER.ordinal() : ViewType.NORMAL
                .ordinal();
    }

    /**
     * One-line preview of the group's latest message, or an empty string when there is none. Types
     * not listed here fall back to msg_unknown, the same as UnknownMessage.
     */
    private String getLastMsgText(ChatGroup chatGroup) {
        String result;
        IDomainMessage msg = NemoManagers.chattingManager.getLastMessage(chatGroup.getTopic());
        if (msg == null) {
            result = "";
        } else {
            FriendManager friendManager = NemoManagers.friendManager;
            if (msg instanceof TextMessage) {
                result = ((TextMessage) msg).getContent();
            } else if (msg instanceof PictureMessage) {
                result = context.getString(R.string.last_picture_msg,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof FileMessage) {
                result = context.getString(R.string.last_file_msg,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof AudioMessage) {
                result = context.getString(R.string.last_audio_msg,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof VideoMessage) {
                result = context.getString(R.string.last_video_msg,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof PaintMessage) {
                result = context.getString(R.string.last_paint_msg,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof SecretTextMessage) {
                result = context.getString(R.string.last_secret_text_msg,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof SecretPictureMessage) {
                result = context.getString(R.string.last_secret_picture_msg,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof MissedCallMessage) {
                result = context.getString(R.string.last_missed_call_msg);
            } else if (msg instanceof CallLogMessage) {
                result = ((CallLogMessage) msg).getContent(context);
            } else if (msg instanceof AddChatGroupMemberMessage) {
                result = context.getString(R.string.msg_add_chat_group_member,
                        friendManager.getNickname(context, msg.getSenderId()),
                        friendManager.getNickname(context, ((AddChatGroupMemberMessage) msg).getFriendUid()));
            } else if (msg instanceof RemoveChatGroupMemberMessage) {
                RemoveChatGroupMemberMessage removeMsg = ((RemoveChatGroupMemberMessage) msg);
                final String removerName = NemoManagers.friendManager.getNickname(context, removeMsg.getRemoverUid());
                final String toBeRemovedName = NemoManagers.friendManager.getNickname(context, removeMsg.getToBeRemovedUid());
                result = context.getString(R.string.msg_remove_chat_group_member, removerName, toBeRemovedName);
            } else if (msg instanceof LeaveChatGroupMessage) {
                result = context.getString(R.string.msg_leave_chat_group,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof UpdateGroupIconMessage) {
                result = context.getString(R.string.msg_update_chat_group_icon,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof UpdateGroupNameMessage) {
                result = context.getString(R.string.msg_update_chat_group_name,
                        friendManager.getNickname(context, msg.getSenderId()),
                        ((UpdateGroupNameMessage) msg).getName());
            } else if (msg instanceof CreateChatGroupMessage) {
                result = context.getString(R.string.msg_create_chat_group,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof StickerMessage) {
                result = context.getString(R.string.last_sticker_msg,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof CustomStickerMessage) {
                result = msg.getNotificationMsg(context, friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof LikePictureMessage) {
                LikePictureMessage likeMsg = (LikePictureMessage) msg;
                // The wording differs when the liked photo belongs to the current user.
                if (StringUtils.equals(likeMsg.getOwnerUid(), NemoManagers.pref.getUid())) {
                    result = context.getString(R.string.last_like_your_photo_msg,
                            friendManager.getNickname(context, likeMsg.getSenderId()));
                } else {
                    result = context.getString(R.string.last_like_photo_msg,
                            friendManager.getNickname(context, likeMsg.getSenderId()), friendManager.getNickname(context, likeMsg.getOwnerUid()));
                }
            } else if (msg instanceof LocationMessage) {
                result = ((LocationMessage) msg).getAddress();
                // A blank address falls back to a generic location line naming the sender.
                if (StringUtils.isBlank(result)) {
                    result = String.format(context.getString(R.string.last_location_msg),
                            friendManager.getNickname(context, msg.getSenderId()));
                }
            } else if (msg instanceof AskPictureMessage) {
                result = context.getString(R.string.last_ask_picture_msg,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof AskLocationMessage) {
                result = context.getString(R.string.last_ask_location_msg,
                        friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof YoutubeMessage) {
                result = context.getString(R.string.last_youtube_msg,
                                friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof OpenApiAppMessage) {
                OpenApiAppMessage openApiAppMsg = (OpenApiAppMessage) msg;
                result = openApiAppMsg.getLastMsgText(context, friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof PubChannelMessage) {
                PubChannelMessage pcMsg = (PubChannelMessage) msg;
                result = pcMsg.getLastMsgText(context, friendManager.getNickname(context, msg.getSenderId()));
            } else if (msg instanceof UnknownMessage) {
                result = context.getString(R.string.msg_unknown, friendManager.getNickname(context, msg.getSenderId()));
            } else {
                result = context.getString(R.string.msg_unknown, friendManager.getNickname(context, msg.getSenderId()));
            }
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        if (position == 0) {
            result = getHeaderView(convertView, parent);
        } else {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.item_chat_group_big_picture, parent, false);
                viewHolder.topicTextView = (TextView) convertView
                        .findViewById(R.id.itemTopicTitleTextView);
                viewHolder.lastMsgTextView = (TextView) convertView
                        .findViewById(R.id.itemTopicLastMsgTextView);
                viewHolder.memberIcon = (ImageView) convertView
                        .findViewById(R.id.itemFriendIconImageView);
                viewHolder.unreadCountTextView = (TextView) convertView
                        .findViewById(R.id.itemChatGroupUnreadCountTextView);
                viewHolder.unreadCountBg = (ImageView) convertView.findViewById(R.id.itemChatGroupUnreadCountBg);
                viewHolder.lastUpdateTime = (TextView) convertView
                        .findViewById(R.id.itemChatGroupLastUpdateTime);
                viewHolder.recentPictureGroup = (LinearLayout) convertView.findViewById(R.id.recentPictureGroup);

                ViewGroup.LayoutParams layoutParams = viewHolder.recentPictureGroup.getLayoutParams();
                // Set once at inflation: the strip is as tall as one cell is wide.
                layoutParams.height = recentPictureWidth;
                viewHolder.recentPictureGroup.setLayoutParams(layoutParams);

                ImageView recentPictureView1 = (ImageView) convertView.findViewById(R.id.chatGroupPictureView1);
                ImageView recentPictureView2 = (ImageView) convertView.findViewById(R.id.chatGroupPictureView2);
                ImageView recentPictureView3 = (ImageView) convertView.findViewById(R.id.chatGroupPictureView3);
                ImageView recentPictureView4 = (ImageView) convertView.findViewById(R.id.chatGroupPictureView4);

                viewHolder.recentPictures = new ImageView[] { recentPictureView1, recentPictureView2, recentPictureView3, recentPictureView4 };
                viewHolder.itemChatGroupMemberIcon = convertView
                        .findViewById(R.id.itemChatGroupMemberIcon);
                viewHolder.itemChatGroupMemberIcon
                        .setOnClickListener(onIconClickListener);
                convertView.findViewById(R.id.itemFriendTriangle)
                        .setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.itemFriendPressedMask)
                        .setVisibility(View.VISIBLE);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ChatGroup chatGroup = getItem(position);
            RecentPictureChatGroup recentPictureChatGroup = this.recentPictureChatGroups.get(chatGroup);
            // Called on every bind. The loading and completed flags limit this to one query until
            // the group is updated.
            recentPictureChatGroup.loadRecents();
            if (chatGroup.hasRecentPicture() && NemoManagers.pref.isShowRecentPictureGroup()) {
                viewHolder.recentPictureGroup.setVisibility(View.VISIBLE);
                for (int i = 0; i < viewHolder.recentPictures.length; i++) {
                    if (i < recentPictureChatGroup.recents.size()) {
                        imageLoader.loadImage(viewHolder.recentPictures[i], recentPictureChatGroup.getLoadableImage(i));
                    } else {
                        viewHolder.recentPictures[i].setImageResource(R.drawable.group_picture_place_holder);
                        imageLoader.cancel(viewHolder.recentPictures[i]);
                    }
                }
            } else {
                viewHolder.recentPictureGroup.setVisibility(View.GONE);
            }
            final Spannable spannable = new SpannableString(
                    getLastMsgText(chatGroup));
            EmojiUtil.setEmojiSpan(context, spannable, viewHolder.lastMsgTextView.getTextSize());

            // setting last message
            viewHolder.lastMsgTextView.setText(spannable);

            viewHolder.topicTextView.setText(NemoUIs.getHighlightedSpannable(
                    chatGroup.getTitle(), highlightKey),
                    TextView.BufferType.SPANNABLE);

            // tag the icon with its chat group
            viewHolder.itemChatGroupMemberIcon.setTag(chatGroup);

            CharSequence relativeLastUpdateTime = NemoUIs.formatShortDuration(
                    System.currentTimeMillis(), chatGroup.getLastUpdateTime()
                            .getTime());
            viewHolder.lastUpdateTime.setText(relativeLastUpdateTime);
            long unreadCount = chatGroup.getUnreadCount();

            if (unreadCount > 0) {
                viewHolder.unreadCountTextView.setVisibility(View.VISIBLE);
                viewHolder.unreadCountBg.setVisibility(View.VISIBLE);
                // For example, 11 unread shows "10+", 10 shows "10" and 7 shows "7".
                viewHolder.unreadCountTextView.setText(unreadCount > MAX_NOTIFY_COUNT ? MAX_NOTIFY_COUNT + "+" : unreadCount + "");
            } else {
                viewHolder.unreadCountTextView.setVisibility(View.INVISIBLE);
                viewHolder.unreadCountBg.setVisibility(View.INVISIBLE);
            }

            imageLoader.loadImage(viewHolder.memberIcon,
                    ChatGroupIconFactory.create(chatGroup, 40, 40));
            result = convertView;
        }
        return result;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    /**
     * Offered to every group. Only groups holding this message as pending react to it.
     */
    public void notifyDownloadComplete(PictureMessage pictureMessage) {
        for (RecentPictureChatGroup recent : this.recentPictureChatGroups.values()) {
            recent.loadPending(pictureMessage);
        }
    }

    /**
     * A null list keeps the current rows and only updates the highlight. The given list must not
     * be the one this adapter holds, because clearing it first would leave it empty before addAll.
     */
    public void reset(List<ChatGroup> chatGroupList, final String searchKeyword) {
        if (chatGroupList != null) {
            this.chatGroupList.clear();
            this.chatGroupList.addAll(chatGroupList);
            for (ChatGroup chatGroup : chatGroupList) {
                RecentPictureChatGroup exist = recentPictureChatGroups.get(chatGroup);
                if (exist == null) {
                    this.recentPictureChatGroups.put(chatGroup, new RecentPictureChatGroup(chatGroup, NemoUIs.getDp(context, this.recentPictureWidth)));
                } else {
                    // Existing entries keep their loaded pictures unless the group has been
                    // updated since.
                    exist.mergeChatGroup(chatGroup);
                }
            }
            notifyDataSetChanged();
        }
        if (StringUtils.isBlank(searchKeyword)) {
            this.highlightKey = null;
        } else {
            // Lowercased with the default locale. A blank keyword clears highlighting.
            this.highlightKey = searchKeyword.toLowerCase(Locale.getDefault());
        }
    }

    private enum ViewType {
        HEADER, NORMAL;
    }

    private static class ViewHolder {
        View itemChatGroupMemberIcon;
        TextView topicTextView;
        TextView lastMsgTextView;
        ImageView memberIcon;
        TextView unreadCountTextView;
        ImageView unreadCountBg;
        TextView lastUpdateTime;
        LinearLayout recentPictureGroup;

        ImageView[] recentPictures;
    }

    /**
     * Recent picture files for one group, at most PICTURE_COUNT, with loadPending putting new
     * files at the front. Pictures whose files are not present yet wait in pendingPictureMessages.
     */
    private class RecentPictureChatGroup {
        private final List<File> recents = new ArrayList<File>();
        private boolean loading = false;
        private boolean completed = false;
        private final List<PictureMessage> pendingPictureMessages = new ArrayList<PictureMessage>();
        private ChatGroup chatGroup;
        private final int recentPictureWidthInDp;

        public RecentPictureChatGroup(ChatGroup chatGroup,
                int recentPictureWidthInDp) {
            this.chatGroup = chatGroup;
            this.recentPictureWidthInDp = recentPictureWidthInDp;
        }

        public LoadableImage getLoadableImage(int i) {
            return new CenterCropLoadableImage(this.recents.get(i), recentPictureWidthInDp);
        }

        /**
         * Matched by message id. A match whose bitmap is still not present stays pending for a
         * later call. Removal goes through the iterator so the list can shrink during the loop.
         */
        public void loadPending(PictureMessage updatedPictureMessage) {
            Iterator<PictureMessage> iterator = pendingPictureMessages.iterator();
            while (iterator.hasNext()) {
                PictureMessage pictureMessage = iterator.next();
                if (pictureMessage.getMessageId().equals(updatedPictureMessage.getMessageId())) {
                    File file = pictureMessage.getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService);
                    if (ImageUtils.isBitmapExist(file)) {
                        iterator.remove();
                        recents.add(0, file);
                        // Keeps at most PICTURE_COUNT, dropping from the end. With 4 files held,
                        // adding one makes 5 and the last is removed.
                        while (recents.size() > PICTURE_COUNT) {
                            recents.remove(recents.size() - 1);
                        }
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Starts no query while one is running and none after completion. Only clearing completed
         * allows a reload.
         */
        public void loadRecents() {
            if (this.chatGroup.hasRecentPicture() && NemoManagers.pref.isShowRecentPictureGroup() && !this.completed && !this.loading) {
                loading = true;
                // Captured so the query uses the group that was current when loading began, even
                // if mergeChatGroup replaces it meanwhile.
                final ChatGroup current = chatGroup;
                AsyncTask<Void, Void, List<PictureMessage>> task = new AsyncTask<Void, Void, List<PictureMessage>>() {
                    @Override
                    protected List<PictureMessage> doInBackground(Void... params) {
                        // Asks for PICTURE_COUNT picture messages starting at offset 0.
                        return NemoManagers.chattingManager.listAllMessagesByChatGroupAndType(current.getTopic(), PictureMessage.class.getSimpleName(), 0, PICTURE_COUNT);
                    }

                    @Override
                    protected void onPostExecute(List<PictureMessage> result) {
                        // onPostExecute runs on the UI thread. The result replaces the earlier
                        // lists rather than adding to them.
                        recents.clear();
                        pendingPictureMessages.clear();
                        for (PictureMessage pictureMessage : result) {
                            File file = pictureMessage.getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService);
                            if (ImageUtils.isBitmapExist(file)) {
                                recents.add(file);
                            } else {
                                pendingPictureMessages.add(pictureMessage);
                            }
                        }
                        loading = false;
                        completed = true;
                        notifyDataSetChanged();
                    }
                };
                task.execute();
            }
        }

        public void mergeChatGroup(ChatGroup newChatGroup) {
            // Only a newer update time counts. An equal or older one keeps the cached pictures.
            if (newChatGroup.getLastUpdateTime().after(chatGroup.getLastUpdateTime())) {
                // chat group has new message, so need to load again
                completed = false;
                // Runs while the old group is still set. If the load is skipped here, the cleared
                // completed flag lets the next getView bind start it.
                loadRecents();
            }
            this.chatGroup = newChatGroup;
        }
    }

}
