/*
 * Extends the profile header so that, on the viewer's own profile, the follower and following
 * counts become clickable and lead to the given handlers.
 */
package com.obtazo.nemo.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.account.AccountCreditDto;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.AccountInfoDto;

import org.apache.commons.lang3.StringUtils;

/**
 * View holder for user profile header. 
 */
class ClickableHeaderViewHolder extends HeaderViewHolder {
    public static ClickableHeaderViewHolder create(ViewGroup parent) {
        return new ClickableHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_header, parent, false));
    }

    ClickableHeaderViewHolder(View itemView) {
      super(itemView);
    }

    /**
     * Bind view with account data
     * 
     */
    public void bind(AccountDto user, AccountCreditDto credit, AccountInfoDto info, View.OnClickListener gotoMyFollowerClick, View.OnClickListener gotoMyFollowingClick) {
        // The base binding runs first. The counts are then enabled and get listeners only when
        // credit is present and its uid matches the logged-in uid. For any other account, or a
        // null credit, they are left as the base bind set them.
        super.bind(user, credit, info);
        if ((credit != null) && (StringUtils.equals(credit.getUid(), NemoManagers.pref.getUid()))) {
            this.followerCountView.setEnabled(true);
            this.followingCountView.setEnabled(true);
            this.followerCountView.setOnClickListener(gotoMyFollowerClick);
            this.followingCountView.setOnClickListener(gotoMyFollowingClick);
        }
    }
}
