/*
 * Builds the timeline action for a pal who has not yet answered my invitation. add sets the
 * message and a resend button. A tap sends the invitation again through the friend manager, off
 * the UI thread, and the overflow menu offers to remove the pal. bind fills the follow controls
 * from the stored Account, not from the profile passed in.
 */
package com.obtazo.nemo.timeline;

import android.view.Menu;
import android.view.MenuItem;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

/**
 * Timeline of someone I invited who has not accepted yet: says so, and offers to send the
 * invitation again.
 */
class WaitAcceptAction extends TimelineAction {

    public static WaitAcceptAction add(ActionViewHolder actionViewHolder, Account friend) {
        WaitAcceptAction action = new WaitAcceptAction(actionViewHolder);
        action.init(friend);
        return action;
    }

    private Account friend;

    private WaitAcceptAction(ActionViewHolder actionViewHolder) {
        super(actionViewHolder);
    }

    private WaitAcceptAction init(final Account friend) {
        this.friend = friend;
        setMessage(R.string.wait_someone_accept, friend.getScreenName());
        // Each tap starts a new task, so repeated taps send the invitation once per tap.
        setPositiveButton(R.string.invite_add_pal, v -> resendInvitation());
        return this;
    }

    private void resendInvitation() {
        new RpcAsyncTask<Void, Void, Boolean>(getActivity()) {
            @Override
            protected Boolean doInBackground(Void... args) throws AsyncException {
                return NemoManagers.friendManager.inviteFriend(friend);
            }

            @Override
            protected void onPreExecute() {
                // The dialog shown here and the one removed in postExecute use the same id;
                // changing one without the other leaves the dialog on screen.
                getActivity().showDialog(6);
            }

            @Override
            protected void postExecute() {
                getActivity().removeDialog(6);
            }

            @Override
            protected void postExecuteSuccess(Boolean result) {
                // Only a true result is recorded in analytics, with resend as its source. A false
                // result shows the try-later toast and records nothing.
                if (result) {
                    AnalyticsServices.getInstance().inviteFriendFrom(IAnalyticsService.InviteFriendFrom.resend.name());
                    NemoUIs.showToast(getActivity(), R.string.send_invitation_complete);
                } else {
                    NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
                }
            }
        }.execute();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.overflowFriendMenuItem).setVisible(true);
        return true;
    }

    @Override
    public boolean menuItemSelected(MenuItem item) {
        // Other items return false so the caller can handle them.
        if (item.getItemId() == R.id.deleteItem) {
            showRemoveFriendDialog(friend);
            return true;
        }
        return false;
    }

    @Override
    protected void bind(Boolean following, AccountInfoDto profile) {
        bindFollowingHelper(friend.getId(), following, friend.getName());
    }
}
