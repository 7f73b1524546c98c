/*
 * Shows chat groups in a RecyclerView with a checkbox each, so the user can pick the groups to
 * share to and narrow the list by title. reset copies the groups into both the full list and the
 * visible list, and filter rebuilds the visible list from the full one. Every position used for
 * binding and toggling indexes the visible list. Selection is kept as chat group topics in the Set
 * handed to the constructor, which this adapter changes in place, and each change reports the new
 * count to the listener.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.group.ChatGroupIconFactory;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SelectSharingChatGroupAdapter extends RecyclerView.Adapter<SelectSharingChatGroupAdapter.ViewHolder> {

    /**
     * 選取的數目改變時通知。
     */
    public static interface OnSelectedCountChangeListener {
        /**
         * Receives the size of the selected topic set after each toggle.
         */
        public void onSelectedCountChange(int count);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView topicTextView;
        ImageView memberIcon;
        CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final List<ChatGroup> allChatGroupList = new ArrayList<ChatGroup>();
    private final List<ChatGroup> visibleChatGroupList = new ArrayList<ChatGroup>();
    /**
     * Topics of the selected groups; the caller's Set is stored as given, so additions and
     * removals made here are visible to the caller.
     */
    private final Set<String> selectedChatGroup;
    private final LayoutInflater mInflater;
    /**
     * Lower-cased filter text passed to the highlighter, or null when no filter applies.
     */
    private String highlightKey;
    private OnSelectedCountChangeListener onSelectedCountChangeListener;
    ImageLoader imageLoader;

    public SelectSharingChatGroupAdapter(Context context, ImageLoader imageLoader, Set<String> selectedChatGroup) {
        this.imageLoader = imageLoader;
        this.mInflater = LayoutInflater.from(context);
        this.selectedChatGroup = selectedChatGroup;
    }

    public void filter(String textToFilter) {
        visibleChatGroupList.clear();
        // A null or whitespace-only filter shows every group and clears the highlight.
        if (StringUtils.isBlank(textToFilter)) {
            highlightKey = null;
            visibleChatGroupList.addAll(allChatGroupList);
        } else {
            highlightKey = textToFilter.toLowerCase(Locale.getDefault());
            for (ChatGroup group : allChatGroupList) {
                // Matching is a case-insensitive substring test on the title, so "Team" matches
                // "my team chat"; matches keep the order of allChatGroupList.
                if (StringUtils.containsIgnoreCase(group.getTitle(), textToFilter)) {
                    visibleChatGroupList.add(group);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int stage) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_sharing_chat_group, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.topicTextView = (TextView) view.findViewById(R.id.itemTopicTitleTextView);
        viewHolder.memberIcon = (ImageView) view.findViewById(R.id.itemFriendIconImageView);
        viewHolder.checkBox = (CheckBox) view.findViewById(R.id.selectChatGroupCheckBox);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Both the checkbox and the whole row toggle the selection for this position.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChecked(position);
            }
        });

        ChatGroup chatGroup = visibleChatGroupList.get(position);
        // The row's selected state and the checkbox state both come from whether the group's topic
        // is in the selected set.
        holder.itemView.setSelected(selectedChatGroup.contains(chatGroup.getTopic()));

        Spannable spannable = NemoUIs.getHighlightedSpannable(chatGroup.getTitle(), highlightKey);
        holder.topicTextView.setText(spannable, TextView.BufferType.SPANNABLE);

        updateSelectedItemView(holder, position, selectedChatGroup.contains(chatGroup.getTopic()));
        // The group icon is built with sizes 45 and 45 and loaded through the shared ImageLoader.
        imageLoader.loadImage(holder.memberIcon, ChatGroupIconFactory.create(chatGroup, 45, 45));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChecked(position);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the visible list, so it changes whenever filter or reset
        // changes that list.
        return position;
    }

    @Override
    public int getItemCount() {
        return visibleChatGroupList.size();
    }

    /**
     * A null list is ignored and keeps the current data. Otherwise the visible list is reset to
     * all groups, dropping any earlier filter until filter is called again; highlightKey is left
     * as it was.
     */
    public void reset(List<ChatGroup> chatGroupList) {
        if (chatGroupList != null) {
            visibleChatGroupList.clear();
            visibleChatGroupList.addAll(chatGroupList);
            allChatGroupList.clear();
            allChatGroupList.addAll(chatGroupList);
            notifyDataSetChanged();
        }
    }

    public final void setOnSelectedCountChangeListener(OnSelectedCountChangeListener onSelectedCountChangeListener) {
        this.onSelectedCountChangeListener = onSelectedCountChangeListener;
    }

    /**
     * Adds the topic when it is absent and removes it when it is present, so two toggles restore
     * the original selection; position must be valid for the visible list.
     */
    public void toggleChecked(int position) {
        ChatGroup chatGroup = visibleChatGroupList.get(position);
        if (selectedChatGroup.contains(chatGroup.getTopic())) {
            selectedChatGroup.remove(chatGroup.getTopic());
        } else {
            selectedChatGroup.add(chatGroup.getTopic());
        }

        if (onSelectedCountChangeListener != null) {
            onSelectedCountChangeListener.onSelectedCountChange(selectedChatGroup.size());
        }

        // Rebinds every row so the toggled row shows its new state.
        notifyDataSetChanged();
    }

    /**
     * Applies the selection to the title and checkbox and stores the position as an Integer in the
     * checkbox tag.
     */
    protected void updateSelectedItemView(ViewHolder viewHolder, int position, boolean selected) {
        viewHolder.topicTextView.setSelected(selected);
        viewHolder.checkBox.setChecked(selected);
        viewHolder.checkBox.setTag(Integer.valueOf(position));
    }
}
