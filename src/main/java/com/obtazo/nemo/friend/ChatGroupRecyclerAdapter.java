/*
 * Shows chat groups in a RecyclerView and narrows them by a title search. The adapter keeps two
 * lists: chatGroupList holds everything handed to reset, and filteredChatGroups is what positions
 * and the item count refer to. reset refills both lists, and filter rebuilds only the filtered one
 * from the full list. Binding tags each row view with its ChatGroup, so the single click listener
 * passed to the constructor can tell which group was tapped.
 */
package com.obtazo.nemo.friend;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.widget.RoundedChatIconMaskView;
import com.obtazo.nemo.group.ChatGroupIconFactory;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChatGroupRecyclerAdapter extends RecyclerView.Adapter<ChatGroupRecyclerAdapter.ChatGroupRecyclerViewHolder> {
    private ImageLoader imageLoader;
    private List<ChatGroup> chatGroupList;
    /**
     * The displayed subset of chatGroupList, in the same order; every adapter position indexes
     * into this list, not into chatGroupList.
     */
    private List<ChatGroup> filteredChatGroups;
    private View.OnClickListener onClickListener;

    public ChatGroupRecyclerAdapter(ImageLoader imageLoader, View.OnClickListener onClick) {
        this.imageLoader = imageLoader;
        this.chatGroupList = new ArrayList<>();
        this.filteredChatGroups = new ArrayList<>();
        this.onClickListener = onClick;
    }

    @Override
    public ChatGroupRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_multi_chat_group, parent, false);
        // Every row gets the same listener; it identifies the row through the tag set in
        // onBindViewHolder.
        v.setOnClickListener(onClickListener);
        ChatGroupRecyclerViewHolder holder = new ChatGroupRecyclerViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ChatGroupRecyclerViewHolder holder, int position) {
        ChatGroup chatGroup = filteredChatGroups.get(position);
        // The tag is reset on every bind because a recycled view may now show a different group.
        holder.itemView.setTag(chatGroup);
        holder.update(chatGroup);
    }

    @Override
    public int getItemCount() {
        return filteredChatGroups.size();
    }

    /**
     * Copies the given groups into both lists, which drops any active filter; later changes to the
     * caller's list do not reach the adapter.
     */
    public void reset(List<ChatGroup> chatGroups) {
        chatGroupList.clear();
        chatGroupList.addAll(chatGroups);
        filteredChatGroups.clear();
        filteredChatGroups.addAll(chatGroups);
        notifyDataSetChanged();
    }

    /**
     * Case-sensitive substring match on the title; a null, empty or whitespace-only key restores
     * the full list. For example, key "ab" keeps "Lab" but not "AB".
     */
    public void filter(String key) {
        filteredChatGroups.clear();
        if (StringUtils.isBlank(key)) {
            filteredChatGroups.addAll(chatGroupList);
        } else {
            for (ChatGroup chatGroup : chatGroupList) {
                if (chatGroup.getTitle().contains(key)) {
                    filteredChatGroups.add(chatGroup);
                }
            }
        }
        notifyDataSetChanged();
    }

    public class ChatGroupRecyclerViewHolder extends RecyclerView.ViewHolder {

        TextView topicTextView;
        TextView itemChatGroupMemberCount;
        RoundedChatIconMaskView itemChatGroupIconImageView;

        public ChatGroupRecyclerViewHolder(View itemView) {
            super(itemView);
            topicTextView = (TextView) itemView.findViewById(R.id.itemTopicTitleTextView);
            itemChatGroupMemberCount = (TextView) itemView.findViewById(R.id.itemChatGroupMemberCount);
            itemChatGroupIconImageView = (RoundedChatIconMaskView) itemView.findViewById(R.id.itemChatGroupIconImageView);
        }

        public void update(ChatGroup chatGroup) {
            topicTextView.setText(chatGroup.getTitle());
            // Shows one more than the size of getMembers(); a group with 3 members displays "4".
            itemChatGroupMemberCount.setText(Integer.toString(chatGroup.getMembers().size() + 1));
            imageLoader.loadImage(itemChatGroupIconImageView, ChatGroupIconFactory.create(chatGroup, 40, 40));
        }
    }

}
