/*
 * Feeds a RecyclerView with one scrolling list: the user's own account, an invite row, a
 * collapsible section of chat groups and a collapsible section of friends. getItemTypeAndIndex
 * maps each adapter position to a ViewType, and getItemCount, getItemViewType, onCreateViewHolder
 * and onBindViewHolder all rely on that one mapping. The mapping depends on the two hidden flags,
 * so every toggle and every refresh calls notifyDataSetChanged. refresh copies and sorts the data.
 * Row clicks open the chat screen, a timeline or the invite screen through the stored Context.
 */
package com.obtazo.nemo.setting;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.widget.RoundedChatIconMaskView;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.friend.model.FriendManager;
import com.obtazo.nemo.group.ChatGroupIconFactory;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.main.InviteFriendActivity;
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
import com.obtazo.volley.toolbox.CircleNetworkImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MainFriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Adapter-owned copies of the caller's data, filled only by refresh and kept sorted with new
     * entries first.
     */
    private List<Account> friendAccounts = new ArrayList<>();
    private List<ChatGroup> groupChatGroup = new ArrayList<>();


    /**
     * The clicked row's tag must be a ChatGroup, which FriendViewHolder.bind(ChatGroup, ...) sets.
     * FLAG_ACTIVITY_NEW_TASK lets the launch work even when context is not an Activity.
     * FLAG_ACTIVITY_CLEAR_TOP reuses a ChattingActivity already in the stack by dropping the
     * activities above it.
     */
    private View.OnClickListener onChatGroupClickListener = view -> {
        ChatGroup chatGroup = (ChatGroup) view.getTag();
        Intent intent = new ChattingActivity.CreateIntent(this.context, chatGroup.getTopic());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.context.startActivity(intent);
    };

    /**
     * Relies on FriendViewHolder.bind(Account, ...) having set the row tag to the Account; opens
     * that friend's timeline by id.
     */
    private View.OnClickListener onFriendClickListener = view -> {
        Account account = (Account) view.getTag();
        this.context.startActivity(TimelineActivity.createIntent(this.context, account.getId()));
    };

    /**
     * Records the entry point for analytics, then opens the current user's own timeline using the
     * uid from preferences.
     */
    private View.OnClickListener onAccountClickListener = view -> {
        AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.pals_tab_me);
        this.context.startActivity(TimelineActivity.createIntent(this.context,NemoManagers.pref.getUid()));
    };

    /**
     * The group section starts collapsed. Toggling it changes the item count and shifts every row
     * below, so the whole data set is invalidated rather than a single item.
     */
    private boolean groupHidden = true;
    private View.OnClickListener onGroupHeaderClickListener = view -> {
        groupHidden = !groupHidden;
        notifyDataSetChanged();
    };

    /**
     * The friend section starts expanded and is toggled the same way as the group section.
     */
    private boolean friendHidden = false;
    private View.OnClickListener onFriendHeaderClickListener = view -> {
        friendHidden = !friendHidden;
        notifyDataSetChanged();
    };

    private final ImageLoader imageLoader;

    /**
     * Used to start activities and resolve strings. It is kept for the adapter's lifetime, so it
     * must outlive the list.
     */
    private Context context;

    public MainFriendListAdapter(ImageLoader imageLoader,Context context) {
        this.imageLoader = imageLoader;
        this.context = context;
    }

    public boolean isGroupHidden() {
        return groupHidden;
    }

    public boolean isFriendHidden() {
        return friendHidden;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Pair<ViewType, Integer> typeAndIndex = getItemTypeAndIndex(position);
        final boolean needSeparator ;
        if (position != getItemCount() - 1) {
            needSeparator = getItemTypeAndIndex(position + 1).first == typeAndIndex.first;
        } else {
            needSeparator = false;
        }
        switch(typeAndIndex.first) {
            case MY_ACCOUNT:
                final MyAccountViewHolder myAccountHolder = (MyAccountViewHolder) holder;
                myAccountHolder.bind();
                break;
            case FRIEND_LIST:
                // Friend rows start after the own-account, invite and group-header rows, the
                // visible groups and the friend header. For example, with 2 visible groups,
                // position 6 gives index 6 - 2 - 4 = 0. With groups hidden, position 4 gives index
                // 0.
                Account friendAccount = friendAccounts.get(position-getGroupItemCount()-4);
                final FriendViewHolder friendViewHolder = (FriendViewHolder)holder;
                friendViewHolder.bind(friendAccount, imageLoader, onFriendClickListener,needSeparator);
                break;
            case GROUP_LIST:
                // Group rows start right after the three fixed rows, so position 3 is group index
                // 0.
                ChatGroup chatGroup = groupChatGroup.get(position-3);
                final FriendViewHolder groupViewHolder = (FriendViewHolder)holder;
                groupViewHolder.bind(chatGroup, imageLoader,onChatGroupClickListener,needSeparator);
                break;
            case FRIEND_LIST_HEADER:
                final HeaderViewHolder friendViewHeader = (HeaderViewHolder)holder;
                // The header count is the full list size even while the section is collapsed. The
                // hidden flag only chooses the arrow image.
                friendViewHeader.bind(R.string.my_pals, friendAccounts.size(), onFriendHeaderClickListener,isFriendHidden());
                break;
            case GROUP_LIST_HEADER:
                final HeaderViewHolder groupViewHeader = (HeaderViewHolder)holder;
                groupViewHeader.bind(R.string.my_group, groupChatGroup.size(), onGroupHeaderClickListener, isGroupHidden());
                break;
            case INVITE_NEW_PALS_HEADER:
                final InviteViewHolder inviteViewHolder = (InviteViewHolder)holder;
                inviteViewHolder.bind(R.string.invite_add_pal, R.drawable.icon_invite_partner, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context, InviteFriendActivity.class));
                    }
                });
                break;
        }
    }

    /**
     * Builds a one-line preview of a group's latest message. It returns an empty string when the
     * chatting manager has none. Text messages show their raw content. Most other types format a
     * string resource with the sender's nickname. Some types delegate to the message itself, and
     * any unmatched type falls back to the generic unknown-message text.
     */
    private String getLastMsgText(ChatGroup chatGroup) {
        String msgTxt = "";
        IDomainMessage lastMessage = NemoManagers.chattingManager.getLastMessage(chatGroup.getTopic());
        if (lastMessage == null) {
            return msgTxt;
        }
        FriendManager mgr = NemoManagers.friendManager;
        if (lastMessage instanceof TextMessage) {
            TextMessage textMessage = (TextMessage)lastMessage;
            msgTxt = textMessage.getContent();
        }
        else if (lastMessage instanceof PictureMessage) {
            msgTxt = context.getString(R.string.last_picture_msg, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof FileMessage) {
            msgTxt = context.getString(R.string.last_file_msg, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof AudioMessage) {
            msgTxt = context.getString(R.string.last_audio_msg, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof VideoMessage) {
            msgTxt = context.getString(R.string.last_video_msg, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof PaintMessage) {
            msgTxt = context.getString(R.string.last_paint_msg, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof SecretTextMessage) {
            msgTxt = context.getString(R.string.last_secret_text_msg, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof SecretPictureMessage) {
            msgTxt = context.getString(R.string.last_secret_picture_msg, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof MissedCallMessage) {
            msgTxt = context.getString(R.string.last_missed_call_msg);
        }
        else if (lastMessage instanceof CallLogMessage) {
            msgTxt = ((CallLogMessage)lastMessage).getContent(context);
        }
        else if (lastMessage instanceof AddChatGroupMemberMessage) {
            // Uses two nicknames: the sender who added someone and the uid of the friend who was
            // added.
            msgTxt = context.getString(R.string.msg_add_chat_group_member, mgr.getNickname(context, lastMessage.getSenderId()), mgr.getNickname(context, ((AddChatGroupMemberMessage) lastMessage).getFriendUid()));
        }
        else if (lastMessage instanceof RemoveChatGroupMemberMessage) {
            RemoveChatGroupMemberMessage removeMessage = (RemoveChatGroupMemberMessage)lastMessage;
            String remover = NemoManagers.friendManager.getNickname(context, removeMessage.getRemoverUid());
            String toBeRemoved = NemoManagers.friendManager.getNickname(context, removeMessage.getToBeRemovedUid());
            msgTxt = context.getString(R.string.msg_remove_chat_group_member, remover, toBeRemoved);
        }
        else if (lastMessage instanceof LeaveChatGroupMessage) {
            msgTxt =context.getString(R.string.msg_leave_chat_group, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof UpdateGroupIconMessage) {
            msgTxt = context.getString(R.string.msg_update_chat_group_icon, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof UpdateGroupNameMessage) {
            msgTxt = context.getString(R.string.msg_update_chat_group_name, mgr.getNickname(context, lastMessage.getSenderId()), ((UpdateGroupNameMessage)lastMessage).getName());
        }
        else if (lastMessage instanceof CreateChatGroupMessage) {
            msgTxt = context.getString(R.string.msg_create_chat_group, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof StickerMessage) {
            msgTxt = context.getString(R.string.last_sticker_msg, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof CustomStickerMessage) {
            CustomStickerMessage customStickerMessage = (CustomStickerMessage)lastMessage;
            msgTxt = customStickerMessage.getNotificationMsg(context, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof LikePictureMessage) {
            LikePictureMessage likePictureMessage =(LikePictureMessage)lastMessage;
            // Picks wording by comparing the photo owner with the current user. A like on your own
            // photo names only the sender, while a like on someone else's photo names both sender
            // and owner.
            if (StringUtils.equals(likePictureMessage.getOwnerUid(), NemoManagers.pref.getUid())) {
                msgTxt = context.getString(R.string.last_like_your_photo_msg, mgr.getNickname(context, likePictureMessage.getSenderId()));
            } else {
                msgTxt = context.getString(R.string.last_like_photo_msg, mgr.getNickname(context, likePictureMessage.getSenderId()), mgr.getNickname(context, likePictureMessage.getOwnerUid()));
            }
        }
        else if (lastMessage instanceof LocationMessage) {
            LocationMessage locationMessage = (LocationMessage)lastMessage;
            // A stored address is preferred; the sender-based location text is used only when the
            // address is null, empty or whitespace.
            msgTxt = locationMessage.getAddress();
            if (StringUtils.isBlank(msgTxt)) {
                msgTxt = String.format(context.getString(R.string.last_location_msg), mgr.getNickname(context, lastMessage.getSenderId()));
            }
        }
        else if (lastMessage instanceof AskPictureMessage) {
            msgTxt = context.getString(R.string.last_ask_picture_msg, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof AskLocationMessage) {
            msgTxt = context.getString(R.string.last_ask_location_msg, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof YoutubeMessage) {
            msgTxt = context.getString(R.string.last_youtube_msg, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof OpenApiAppMessage) {
            OpenApiAppMessage openApiAppMessage = (OpenApiAppMessage)lastMessage;
            msgTxt = openApiAppMessage.getLastMsgText(context, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof PubChannelMessage) {
            PubChannelMessage pubChannelMessage = (PubChannelMessage)lastMessage;
            msgTxt = pubChannelMessage.getLastMsgText(context, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else if (lastMessage instanceof UnknownMessage) {
            msgTxt = context.getString(R.string.msg_unknown, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        else {
            msgTxt = context.getString(R.string.msg_unknown, mgr.getNickname(context, lastMessage.getSenderId()));
        }
        return msgTxt;
    }

    @Override
    public int getItemCount() {
        // The 4 fixed rows are own account, invite, group header and friend header. These always
        // show, so an empty or collapsed list still has 4 items.
        return getFriendItemCount() + getGroupItemCount() + 4;
    }

    private int getFriendItemCount() {
        // Multiplying by 0 or 1 makes a collapsed section add no rows while its header stays.
        return (friendHidden ? 0 : 1) * friendAccounts.size();
    }

    private int getGroupItemCount() {
        return (groupHidden ? 0 : 1) * groupChatGroup.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Pair<ViewType, Integer> typeAndIndex = getItemTypeAndIndex(position);
        // The enum ordinal is the view type int, and onCreateViewHolder turns it back with
        // ViewType.values(). Both sides stay consistent as long as they use the same enum.
        return typeAndIndex.first.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder ;
        // Groups and friends share one row layout and holder, as do the two headers. Their view
        // types still differ, so RecyclerView recycles them in separate pools.
        switch (ViewType.values()[viewType]) {
            case MY_ACCOUNT:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pp_myaccount, parent, false);
                holder = new MyAccountViewHolder(view);
                break;
            case FRIEND_LIST:
            case GROUP_LIST:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pp_friend, parent, false);
                holder = new FriendViewHolder(view);
                break;
            case FRIEND_LIST_HEADER:
            case GROUP_LIST_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_friend_list_header_item, parent, false);
                holder = new HeaderViewHolder(view);
                break;
            case INVITE_NEW_PALS_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_invite_friend_item, parent, false);
                holder = new InviteViewHolder(view);
                break;
            default:
                throw new IllegalStateException();
        }

        return holder;
    }

    // Rows: own account, invite row, group header, groups, friend header, friends.
    private Pair<ViewType, Integer> getItemTypeAndIndex(int position) {
        // Each branch checks against the cumulative end of the sections above. For example, with 3
        // visible groups, positions 3 to 5 are groups (5 <= 3 + 2), 6 is the friend header and 7
        // onward are friends. With groups collapsed, position 3 is already the friend header. The
        // integer in the pair is the raw position, not a list index.
        if (position == 0) {
            return new Pair<>(ViewType.MY_ACCOUNT, position);
        } else if (position == 1) {
            return new Pair<>(ViewType.INVITE_NEW_PALS_HEADER, 1);
        } else if (position == 2) {
            return new Pair<>(ViewType.GROUP_LIST_HEADER, 2);
        } else if (position <= getGroupItemCount() + 2) {
            return new Pair<>(ViewType.GROUP_LIST, position);
        } else if (position <= getGroupItemCount() + 2 + 1) {
            return new Pair<>(ViewType.FRIEND_LIST_HEADER, position);
        }else {
            return new Pair<>(ViewType.FRIEND_LIST, position);
        }
    }

    /**
     * Clears and refills the owned lists instead of keeping the caller's, so sorting never
     * reorders the caller's lists. One notifyDataSetChanged covers both sections after both are
     * sorted.
     */
    public void refresh(List<Account> friendChatGroup,List<ChatGroup> groupChatGroup) {
        this.friendAccounts.clear();
        this.friendAccounts.addAll(friendChatGroup);

        friendChatGroupSort();

        this.groupChatGroup.clear();
        this.groupChatGroup.addAll(groupChatGroup);
        groupChatGroupSort();
        notifyDataSetChanged();
    }

    private void friendChatGroupSort(){
        // Orders new friends before the rest, then by name ignoring case. Names that tie ignoring
        // case, such as "Bob" and "bob", fall back to case-sensitive compareTo, which puts "Bob"
        // first because uppercase letters have lower code points. Names must be non-null, since
        // both comparisons dereference them.
        Collections.sort(friendAccounts, (lhs, rhs) -> {
            final int res;
            if (lhs.isNewFriend() ^ rhs.isNewFriend()) {
                res = lhs.isNewFriend() ? -1 : 1;
            } else {
                res = String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
                if (res == 0) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            }
            return res;
        });
    }

    private void groupChatGroupSort(){
        // Same ordering as for friends: new groups first, then case-insensitive name, with a
        // case-sensitive tie-break.
        Collections.sort(groupChatGroup, (lhs, rhs) -> {
            final int res;
            if (lhs.isNewFriend() ^ rhs.isNewFriend()) {
                res = lhs.isNewFriend() ? -1 : 1;
            } else {
                res = String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
                if (res == 0) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            }
            return res;
        });
    }

    /**
     * Drops the cached icon so the next bind reloads it. The key is built with the same 40 by 40
     * size that FriendViewHolder.bind uses; a different size would point at a different entry and
     * leave the stale icon in place.
     */
    public void updateIcon(ChatGroup chatGroup) {
        imageLoader.remove(ChatGroupIconFactory.create(chatGroup, 40, 40));
        notifyDataSetChanged();
    }

    static class MyAccountViewHolder extends RecyclerView.ViewHolder {
        TextView nickname;
        CircleNetworkImageView image;

        public MyAccountViewHolder(View itemView) {
            super(itemView);
            nickname = (TextView) itemView.findViewById(R.id.itemFriendNameTextView);
            image = (CircleNetworkImageView) itemView.findViewById(R.id.itemFriendIconImageView);
        }

        /**
         * Reads nickname and uid from preferences on every bind, so a changed profile shows on the
         * next rebind. The icon URL is derived from the uid's remote key path.
         */
        public void bind() {
            nickname.setText(NemoManagers.pref.getNickname());
            String imageUrl = Account.createIconRemoteKeyPath(NemoManagers.pref.getUid()).toPublicUrl();
            image.setImageUrl(imageUrl, NemoManagers.imageLoader);
            Context context = itemView.getContext();
            itemView.setOnClickListener(view -> {
                AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.pals_tab_me);
                context.startActivity(TimelineActivity.createIntent(context, NemoManagers.pref.getUid()));
            });
        }
    }

    /**
     * Serves both group rows and friend rows; each bind overload sets every view it touches, so a
     * recycled row keeps nothing from its previous item.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {
        final TextView topicTextView;
        final RoundedChatIconMaskView memberIcon;
        final ImageView newPalIcon;

        public FriendViewHolder(View itemView) {
            super(itemView);
            topicTextView = (TextView) itemView.findViewById(R.id.itemFriendNameTextView);
            memberIcon = (RoundedChatIconMaskView) itemView.findViewById(R.id.itemFriendIconImageView);

            newPalIcon = (ImageView)itemView.findViewById(R.id.itemNewPalIconImageView);
        }

        public void bind(ChatGroup chatGroup, ImageLoader imageLoader,View.OnClickListener onItemClickListener,boolean needSeparator) {
            topicTextView.setText(chatGroup.getTitle());
            memberIcon.setTag(chatGroup);
            // The default icon is set before the async load so a recycled row does not show the
            // previous item's picture while loading.
            memberIcon.setImageResource(R.drawable.default_member_icon);

            imageLoader.loadImage(memberIcon, ChatGroupIconFactory.create(chatGroup,40, 40));
            // The row tag carries the ChatGroup to onChatGroupClickListener, which casts it back.
            itemView.setTag(chatGroup);
            itemView.setOnClickListener(onItemClickListener);
            itemView.findViewById(R.id.separator).setVisibility(needSeparator ? View.VISIBLE : View.GONE);

            // Selected state and the badge both mark new entries, matching the sort that puts them
            // first.
            itemView.setSelected(chatGroup.isNewFriend());
            newPalIcon.setVisibility(chatGroup.isNewFriend()?View.VISIBLE:View.GONE);
        }

        /**
         * Mirrors the ChatGroup overload but takes the name and icon from the Account, which
         * onFriendClickListener reads back from the tag.
         */
        public void bind(Account account, ImageLoader imageLoader,View.OnClickListener onItemClickListener,boolean needSeparator) {
            topicTextView.setText(account.getName());
            memberIcon.setTag(account);
            memberIcon.setImageResource(R.drawable.default_member_icon);

            imageLoader.loadImage(memberIcon, AccountIconFactory.create(account,40, 40));
            itemView.setTag(account);
            itemView.setOnClickListener(onItemClickListener);
            itemView.findViewById(R.id.separator).setVisibility(needSeparator ? View.VISIBLE : View.GONE);

            itemView.setSelected(account.isNewFriend());
            newPalIcon.setVisibility(account.isNewFriend()?View.VISIBLE:View.GONE);
        }
    }

    /**
     * The invite row never shows its separator; it is hidden once at construction and bind never
     * changes it.
     */
    static class InviteViewHolder extends RecyclerView.ViewHolder {
        private final View separator;
        TextView inviteFriendTextView;
        ImageView inviteFriendImageView;

        /**
         * inviteText is a string resource id and inviteImageId a drawable id, both passed to the
         * resource-id setters.
         */
        public void bind(int inviteText, int inviteImageId,View.OnClickListener onItemClickListener) {
            inviteFriendTextView.setText(inviteText);
            inviteFriendImageView.setImageResource(inviteImageId);
            itemView.setOnClickListener(onItemClickListener);
        }

        public InviteViewHolder(View itemView) {
            super(itemView);
            separator = itemView.findViewById(R.id.separator);
            separator.setVisibility(View.GONE);
            inviteFriendTextView = (TextView) itemView.findViewById(R.id.inviteFriendTextView);
            inviteFriendImageView = (ImageView) itemView.findViewById(R.id.inviteFriendImageView);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView headerText;
        private final ImageView arrowImageView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            headerText = (TextView) itemView.findViewById(R.id.headerText);
            arrowImageView = (ImageView)itemView.findViewById(R.id.arrow);
        }

        public void bind(@StringRes int textId) {
            headerText.setText(textId);
        }

        /**
         * The label is resolved first and then rewritten with the count. A label with 5 items
         * becomes the label text followed by " (5)". The arrow points down while the section is
         * hidden and up while it is shown. With no listener the arrow becomes INVISIBLE, which
         * keeps its space in the layout.
         */
        public void bind(@StringRes int textId, int count, View.OnClickListener onMoreClickListener,boolean isHidden) {
            headerText.setText(textId);
            headerText.setText(String.format(Locale.getDefault(), "%s (%d)", headerText.getText(), count));

            itemView.setOnClickListener(onMoreClickListener);
            arrowImageView.setVisibility(onMoreClickListener == null ? View.INVISIBLE : View.VISIBLE);

            if (isHidden) {
                arrowImageView.setImageResource(R.drawable.ic_keyboard_arrow_down);
            } else {
                arrowImageView.setImageResource(R.drawable.ic_keyboard_arrow_up);
            }
        }
    }

    /**
     * Constants are declared in the order the rows appear, and their ordinals serve as
     * RecyclerView view type ids.
     */
    private enum ViewType {
        MY_ACCOUNT, INVITE_NEW_PALS_HEADER, GROUP_LIST_HEADER, GROUP_LIST, FRIEND_LIST_HEADER, FRIEND_LIST
    }
}
