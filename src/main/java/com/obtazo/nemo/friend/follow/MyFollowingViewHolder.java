/*
 * Holds one row of the following list: an avatar, a nickname and a follow toggle button whose look
 * shows whether the account is followed. Both bind methods fill the same views. The
 * FollowerInfoDto form delegates to the AccountDto form and then replaces the button's tag.
 */
package com.obtazo.nemo.friend.follow;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.AccountThumbnail;
import com.obtazo.nemo.model.follow.FollowerInfoDto;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

public class MyFollowingViewHolder extends RecyclerView.ViewHolder{
    private final TextView name;
    private final CircleNetworkImageView icon;
    private final Button followBtn;

    /**
     * The button's listener is fixed at construction and the button is forced visible, so every
     * row shows it whatever bind later receives.
     */
    public MyFollowingViewHolder(View itemView, View.OnClickListener onFollowBtnClickListener) {
        super(itemView);

        name = (TextView) itemView.findViewById(R.id.itemFriendNameTextView);
        icon = (CircleNetworkImageView) itemView.findViewById(R.id.itemFriendIconImageView);
        this.followBtn = (Button) itemView.findViewById(R.id.followBtn);
        followBtn.setOnClickListener(onFollowBtnClickListener);
        followBtn.setVisibility(View.VISIBLE);
    }

    public void bind(AccountDto follow,
                     boolean isMyFollowing) {
        // The row tag is the AccountDto that click listeners on the item read back.
        itemView.setTag(follow);

        // Builds a thumbnail from the uid and URL, and lets Account.resolveIconUrl choose the URL
        // to load, with the shared preferences as input.
        AccountThumbnail accountThumbnail = new AccountThumbnail(follow.getUid(), follow.getThumbnailUrl());
        String iconUrl = Account.resolveIconUrl(accountThumbnail, NemoManagers.pref);
        icon.setImageUrl(iconUrl, NemoManagers.imageLoader);

        name.setText(follow.getNickname());
        followBtn.setTag(follow);
        // Selected state and label both follow isMyFollowing: true shows the unfollow text, false
        // shows the follow text.
        followBtn.setSelected(isMyFollowing);
        followBtn.setText(isMyFollowing ? R.string.unfollow_btn : R.string.follow_btn);
    }

    public void bind(FollowerInfoDto dto) {
        bind(dto.getAccount(), dto.isFollowing());
        // Replaces the AccountDto tag set by the delegated bind, so the button carries the whole
        // FollowerInfoDto.
        followBtn.setTag(dto);
    }


}
