/*
 * Adds an invite action to the shared stranger setup: after the base initialisation, the positive
 * button looks up the shown account's uid and invites that person as a friend.
 */
package com.obtazo.nemo.timeline;

import android.view.View;

import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.model.account.AccountDto;

class StrangerIgnoreUserPublicAction extends StrangerAction {

    public StrangerIgnoreUserPublicAction(ActionViewHolder actionViewHolder, String uid, IAnalyticsService.InviteFriendFrom from) {
        super(actionViewHolder, uid, from);
    }

    @Override
    protected void onInit(final AccountDto accountDto, Boolean isFollowing) {
        // The base initialisation runs before the positive button is installed.
        super.onInit(accountDto, isFollowing);
        setPositiveButton(R.string.invite_add_pal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findFriendByUidThenInvite(accountDto.getUid());
            }
        });
    }
}
