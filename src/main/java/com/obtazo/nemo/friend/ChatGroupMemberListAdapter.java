/*
 * Backs a list of chat group members where each row shows the member's screen name, an avatar
 * loaded through the supplied ImageLoader, and a state label that is hidden for friends, red for
 * blocked accounts and black otherwise. getView inflates the given layout only for new rows and
 * keeps its three views in a BaseViewHolder stored as the view tag, then updateView fills them.
 * The member list passed in is held directly, and reset changes it in place.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.util.ImageLoader;

import java.util.List;

@SuppressWarnings("unused")
public class ChatGroupMemberListAdapter extends BaseAdapter {
    protected final LayoutInflater mInflater;
    protected final ImageLoader iconLoader;
    protected final List<Account> friendList;
    protected final Context context;
    /**
     * Row layout to inflate; it must contain the three view IDs createBaseViewHolder looks up.
     */
    private final int itemLayoutId;

    /**
     * Keeps one row's views so a recycled row needs no further findViewById calls.
     */
    public static class BaseViewHolder {
        public TextView name;
        public TextView friendState;
        public ImageView icon;
    }

    protected BaseViewHolder createBaseViewHolder(View convertView) {
        BaseViewHolder ret = new BaseViewHolder();
        ret.name = (TextView) convertView.findViewById(R.id.itemFriendNameTextView);
        ret.friendState = (TextView) convertView.findViewById(R.id.itemFriendStateTextView);
        ret.icon = (ImageView) convertView.findViewById(R.id.itemFriendIconImageView);
        return ret;
    }

    public ChatGroupMemberListAdapter(Context c,
                                      ImageLoader iconLoader,
                                      List<Account> members,
                                      int itemLayoutId) {
        this.context = c;
        this.iconLoader = iconLoader;
        this.itemLayoutId = itemLayoutId;
        this.mInflater = LayoutInflater.from(c);
        // The caller's list is stored as is, so reset clears and refills that same list, which
        // must therefore be mutable.
        this.friendList = members;
    }

    @Override
    public int getCount() {
        return friendList.size();
    }

    @Override
    public Account getItem(int position) {
        return friendList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so the same id can name a different member after reset.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder viewHolder = null;
        // A null convertView means a new row; otherwise the holder created earlier is read back
        // from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(itemLayoutId, parent, false);
            viewHolder = createBaseViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BaseViewHolder) convertView.getTag();
        }

        Account info = getItem(position);
        updateView(info, viewHolder, convertView);

        return convertView;
    }

    public void reset(List<Account> newFriends) {
        friendList.clear();
        friendList.addAll(newFriends);
        notifyDataSetChanged();
    }

    protected void updateView(Account friend,
                              BaseViewHolder viewHolder,
                              View convertView) {
        // Friend is checked first, so an account reporting both friend and blocked shows no label.
        if (friend.isFriend()) {
            viewHolder.friendState.setVisibility(View.GONE);
        } else if (friend.isBlocked()) {
            viewHolder.friendState.setVisibility(View.VISIBLE);
            viewHolder.friendState.setText(R.string.account_already_blocked);
            viewHolder.friendState.setTextColor(Color.RED);
        } else {
            viewHolder.friendState.setVisibility(View.VISIBLE);
            viewHolder.friendState.setText(R.string.friendstate_none);
            viewHolder.friendState.setTextColor(Color.BLACK);
        }
        viewHolder.name.setText(friend.getScreenName());

        // The avatar is requested at 45 by 45 on every bind, including for recycled rows.
        iconLoader.loadImage(viewHolder.icon, AccountIconFactory.create(friend, 45, 45));
    }
}
