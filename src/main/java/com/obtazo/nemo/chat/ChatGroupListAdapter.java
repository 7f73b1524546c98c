/*
 * Shows the user's chat groups in a RecyclerView, newest activity first, optionally narrowed to
 * those whose title contains a search keyword. Callers supply data through refresh, which replaces
 * everything, or update, which merges in a batch; filterByTitle sets the keyword. Each of these
 * rebuilds the displayed list from the full list and then redraws all rows. Binding fills a row
 * with a one-line preview of the group's latest message, a highlighted title, a relative update
 * time, an unread badge and a group icon. It also stores the group as the view tag so the shared
 * click listeners can find it; taps open the chat, and icon taps open a friend's timeline or the
 * group info.
 */
package com.obtazo.nemo.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.FriendManager;
import com.obtazo.nemo.group.ChatGroupIconFactory;
import com.obtazo.nemo.group.ChatGroupInfoActivity;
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
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.CountBubbleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChatGroupListAdapter extends RecyclerView.Adapter<ChatGroupListAdapter.ViewHolder> {

    /**
     * Loads row icons; updateIcon evicts entries from it.
     */
    private ImageLoader imageLoader;
    /**
     * Current title filter; null means no filtering. It is also passed to the title highlighter on
     * every bind.
     */
    private String keyword;
    /**
     * Full set of groups as last supplied by callers, in insertion order; it is never shown
     * directly.
     */
    private final List<ChatGroup> chatGroups = new ArrayList<ChatGroup>();
    /**
     * What the RecyclerView actually displays: the groups from chatGroups that match keyword,
     * sorted newest first. Adapter positions index into this list, so it must be rebuilt before
     * each notify call.
     */
    private final List<ChatGroup> filteredChatGroups = new ArrayList<ChatGroup>();
    private Context context;

    /**
     * One instance is shared by every row, and the clicked group comes from the row's tag, so it
     * relies on onBindViewHolder having set that tag.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ChatGroup chatGroup = (ChatGroup) view.getTag();
            context.startActivity(new ChattingActivity.CreateIntent(context, chatGroup.getTopic()));
        }
    };

    /**
     * For a one-to-one chat, the member at index 0 is taken as the friend, and that friend's
     * timeline opens after the entry point is logged for analytics. For a group, the group info
     * screen opens instead.
     */
    private View.OnClickListener onIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatGroup chatGroup = (ChatGroup) v.getTag();
            if (chatGroup.isOneToOne()) {
                Account friend = chatGroup.getMembers().get(0);
                AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.chat_group_list);
                context.startActivity(TimelineActivity.createIntent(context, friend.getId()));
            } else {
                context.startActivity(ChatGroupInfoActivity.createIntent(context, chatGroup.getTopic()));
            }
        }
    };

    public ChatGroupListAdapter(Context c, ImageLoader il) {
        context = c;
        imageLoader = il;
    }

    /**
     * Caches the row's child views once so binding does not search the layout each time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView lastMsgTextView;
        final TextView topicTextView;
        final ImageView memberIcon;
        final CountBubbleView itemChatGroupUnreadCount;
        final TextView lastUpdateTime;

        public ViewHolder(View itemView) {
            super(itemView);
            topicTextView = (TextView) itemView.findViewById(R.id.itemTopicTitleTextView);
            lastMsgTextView = (TextView) itemView.findViewById(R.id.itemTopicLastMsgTextView);
            memberIcon = (ImageView) itemView.findViewById(R.id.itemFriendIconImageView);
            itemChatGroupUnreadCount = (CountBubbleView) itemView.findViewById(R.id.itemChatGroupUnreadCount);
            lastUpdateTime = (TextView) itemView.findViewById(R.id.itemChatGroupLastUpdateTime);
        }
    }

    /**
     * Listeners are attached once per holder rather than on every bind; they are shared instances
     * that read the bound group from view tags.
     */
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pp_chat_group, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.itemView.setOnClickListener(onItemClickListener);
        viewHolder.memberIcon.setOnClickListener(onIconClickListener);
        return viewHolder;
    }

    /**
     * Builds the preview line. The first matching instanceof branch wins, so if one message type
     * extended another, branch order would decide the text. Most branches fill a string resource
     * with the sender's nickname, text messages show their own content, and a group with no last
     * message gives an empty string.
     */
    private String getLastMsgText(ChatGroup chatGroup) {
        IDomainMessage lastMsg = NemoManagers.chattingManager.getLastMessage(chatGroup.getTopic());
        if (lastMsg == null) {
            return "";
        }
        FriendManager fm = NemoManagers.friendManager;
        if (lastMsg instanceof TextMessage)
            return ((TextMessage) lastMsg).getContent();
        if (lastMsg instanceof PictureMessage)
            return context.getString(R.string.last_picture_msg, fm.getNickname(context, lastMsg.getSenderId()));
        if (lastMsg instanceof FileMessage)
            return context.getString(R.string.last_file_msg, fm.getNickname(context, lastMsg.getSenderId()));
        if (lastMsg instanceof AudioMessage)
            return context.getString(R.string.last_audio_msg, fm.getNickname(context, lastMsg.getSenderId()));
        if (lastMsg instanceof VideoMessage)
            return context.getString(R.string.last_video_msg, fm.getNickname(context, lastMsg.getSenderId()));
        if (lastMsg instanceof PaintMessage)
            return context.getString(R.string.last_paint_msg, fm.getNickname(context, lastMsg.getSenderId()));
        if (lastMsg instanceof SecretTextMessage)
            return context.getString(R.string.last_secret_text_msg, fm.getNickname(context, lastMsg.getSenderId()));
        if (lastMsg instanceof SecretPictureMessage)
            return context.getString(R.string.last_secret_picture_msg, fm.getNickname(context, lastMsg.getSenderId()));
        if (lastMsg instanceof MissedCallMessage)
            return context.getString(R.string.last_missed_call_msg);
        if (lastMsg instanceof CallLogMessage)
            return ((CallLogMessage) lastMsg).getContent(context);
        // Fills in two names: the sender who added the member and the member who was added.
        if (lastMsg instanceof AddChatGroupMemberMessage)
            return context.getString(R.string.msg_add_chat_group_member,
                    fm.getNickname(context, lastMsg.getSenderId()), fm.getNickname(context, ((AddChatGroupMemberMessage) lastMsg).getFriendUid()));
        // Names come from the remover and removed uids carried by the message, not from the sender
        // id.
        if (lastMsg instanceof RemoveChatGroupMemberMessage) {
            RemoveChatGroupMemberMessage removeChatGroupMemberMessage = (RemoveChatGroupMemberMessage) lastMsg;
            String removerName = NemoManagers.friendManager.getNickname(context, removeChatGroupMemberMessage.getRemoverUid());
            String toBeRemovedName = NemoManagers.friendManager.getNickname(context, removeChatGroupMemberMessage.getToBeRemovedUid());
            return context.getString(R.string.msg_remove_chat_group_member, removerName, toBeRemovedName);
        }
        if (lastMsg instanceof LeaveChatGroupMessage)
            return context.getString(R.string.msg_leave_chat_group, fm.getNickname(context, lastMsg.getSenderId()));
        if (lastMsg instanceof UpdateGroupIconMessage)
            return context.getString(R.string.msg_update_chat_group_icon, fm.getNickname(context, lastMsg.getSenderId()));
        if (lastMsg instanceof UpdateGroupNameMessage)
            return context.getString(R.string.msg_update_chat_group_name, fm.getNickname(context, lastMsg.getSenderId()), ((UpdateGroupNameMessage) lastMsg).getName());
        if (lastMsg instanceof CreateChatGroupMessage)
            return context.getString(R.string.msg_create_chat_group, fm.getNickname(context, lastMsg.getSenderId()));
        if (lastMsg instanceof StickerMessage)
            return context.getString(R.string.last_sticker_msg, fm.getNickname(context, lastMsg.getSenderId()));
        // Custom stickers build their own text from the sender's nickname.
        if (lastMsg instanceof CustomStickerMessage)
            return lastMsg.getNotificationMsg(context, fm.getNickname(context, lastMsg.getSenderId()));
        // The wording depends on whose photo was liked. If the owner uid equals the signed-in
        // user's uid, the "your photo" text is used with only the liker's name; otherwise both the
        // liker's and the owner's names are filled in.
        if (lastMsg instanceof LikePictureMessage) {
            LikePictureMessage likePictureMessage = (LikePictureMessage) lastMsg;
            String uid = NemoManagers.pref.getUid();
            if (StringUtils.equals(likePictureMessage.getOwnerUid(), uid)) {
                return context.getString(R.string.last_like_your_photo_msg, fm.getNickname(context, likePictureMessage.getSenderId()));
            } else {
                return context.getString(R.string.last_like_photo_msg, fm.getNickname(context, likePictureMessage.getSenderId()), fm.getNickname(context, likePictureMessage.getOwnerUid()));
            }
        }
        // A non-blank address is shown as it is. A null, empty or whitespace-only address falls
        // back to the generic location text with the sender's name.
        if (lastMsg instanceof LocationMessage) {
            String address = ((LocationMessage) lastMsg).getAddress();
            if (StringUtils.isBlank(address)) {
                return String.format(context.getString(R.string.last_location_msg), fm.getNickname(context, lastMsg.getSenderId()));
            }
            return address;
        }
        if (lastMsg instanceof AskPictureMessage) {
            return context.getString(R.string.last_ask_picture_msg, fm.getNickname(context, lastMsg.getSenderId()));
        }
        if (lastMsg instanceof AskLocationMessage) {
            return context.getString(R.string.last_ask_location_msg, fm.getNickname(context, lastMsg.getSenderId()));
        }
        if (lastMsg instanceof YoutubeMessage) {
            return context.getString(R.string.last_youtube_msg, fm.getNickname(context, lastMsg.getSenderId()));
        }
        // These two types format their own preview from the sender's nickname.
        if (lastMsg instanceof OpenApiAppMessage) {
            OpenApiAppMessage openApiAppMessage = (OpenApiAppMessage) lastMsg;
            return openApiAppMessage.getLastMsgText(context, fm.getNickname(context, lastMsg.getSenderId()));
        }
        if (lastMsg instanceof PubChannelMessage) {
            PubChannelMessage pubChannelMessage = (PubChannelMessage) lastMsg;
            return pubChannelMessage.getLastMsgText(context, fm.getNickname(context, lastMsg.getSenderId()));
        }
        // Explicitly unknown messages and any type not matched above produce the same msg_unknown
        // text, so every message still gets a preview.
        if (lastMsg instanceof UnknownMessage) {
            return context.getString(R.string.msg_unknown, fm.getNickname(context, lastMsg.getSenderId()));
        }
        return context.getString(R.string.msg_unknown, fm.getNickname(context, lastMsg.getSenderId()));
    }

    /**
     * Position i indexes filteredChatGroups, not the full list.
     */
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        ChatGroup chatGroup = filteredChatGroups.get(i);
        Spannable spannable = new SpannableString(getLastMsgText(chatGroup));
        // Emoji spans are sized from the preview view's text size so they match the surrounding
        // text.
        EmojiUtil.setEmojiSpan(context, spannable, viewHolder.lastMsgTextView.getTextSize());
        viewHolder.lastMsgTextView.setText(spannable);
        // Highlights the keyword inside the title; the keyword is null when no filter is active.
        Spannable title = NemoUIs.getHighlightedSpannable(chatGroup.getTitle(), keyword);
        viewHolder.topicTextView.setText(title);

        // Tags are reset on every bind because recycled holders are reused for other groups, and
        // both click listeners read them.
        viewHolder.memberIcon.setTag(chatGroup);
        // Passes the current time and the group's last update time, both in milliseconds, to
        // produce a short relative label.
        CharSequence lastUpdateDate = NemoUIs.formatShortDuration(System.currentTimeMillis(), chatGroup.getLastUpdateTime().getTime());
        viewHolder.lastUpdateTime.setText(lastUpdateDate);
        long count = chatGroup.getUnreadCount();
        viewHolder.itemChatGroupUnreadCount.setCount(count);
        // The icon is requested at 40 by 40; updateIcon uses the same arguments so that it evicts
        // this entry.
        imageLoader.loadImage(viewHolder.memberIcon, ChatGroupIconFactory.create(chatGroup, 40, 40));
        viewHolder.itemView.setTag(chatGroup);
        // Rows with unread messages are drawn in the selected state.
        viewHolder.itemView.setSelected(count > 0);
    }

    @Override
    public int getItemCount() {
        return filteredChatGroups.size();
    }

    /**
     * Copies the given references into the internal list, so later changes to the caller's list do
     * not affect the adapter.
     */
    public void refresh(List<ChatGroup> chatGroups) {
        this.chatGroups.clear();
        this.chatGroups.addAll(chatGroups);
        updateFilteredChatGroups();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the displayed list from chatGroups. With a keyword, only groups whose title
     * contains it, ignoring case, are kept, and a null title never matches. The result is sorted
     * by last update time, descending: for times 10 and 20 the comparator compares rhs with lhs,
     * so 20 comes first. Collections.sort is stable, so groups with equal times keep their order
     * from chatGroups.
     */
    private void updateFilteredChatGroups() {
        filteredChatGroups.clear();
        if (keyword == null) {
            filteredChatGroups.addAll(chatGroups);
        } else {
            for (ChatGroup chatGroup : chatGroups) {
                if (StringUtils.containsIgnoreCase(chatGroup.getTitle(), keyword)) {
                    filteredChatGroups.add(chatGroup);
                }
            }
        }
        Collections.sort(filteredChatGroups, (lhs, rhs) -> rhs.getLastUpdateTime().compareTo(lhs.getLastUpdateTime()));
    }

    /**
     * Passing null clears the filter and shows all groups again.
     */
    public void filterByTitle(String keyword) {
        this.keyword = keyword;
        updateFilteredChatGroups();
        notifyDataSetChanged();
    }

    /**
     * removeAll drops existing entries that equal any incoming group by ChatGroup.equals, then the
     * new versions are prepended, so a repeated group is replaced rather than doubled. Display
     * order still comes from the sort; the prepend only matters for equal update times.
     */
    public void update(List<ChatGroup> chatGroups) {
        this.chatGroups.removeAll(chatGroups);
        this.chatGroups.addAll(0, chatGroups);
        updateFilteredChatGroups();
        notifyDataSetChanged();
    }

    /**
     * Evicts the cached icon so the next bind loads it again, then redraws all rows.
     */
    public void updateIcon(ChatGroup chatGroup) {
        imageLoader.remove(ChatGroupIconFactory.create(chatGroup, 40, 40));
        notifyDataSetChanged();
    }
}
