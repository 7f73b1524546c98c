/*
 * Builds the timeline action for someone who is waiting for my answer. add stores the Account and
 * sets an Accept button but no message of its own. Accepting calls the friend manager by id, off
 * the UI thread. On success the activity restarts, and the overflow menu offers to remove the
 * request.
 */
package com.obtazo.nemo.timeline;

import android.view.Menu;
import android.view.MenuItem;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

/**
 * Timeline of someone who asked to be my pal: accept the request, or delete it from the menu.
 * Accepting reloads the timeline, which then shows the friend's actions.
 */
class WaitConfirmAction extends TimelineAction {

    public static WaitConfirmAction add(ActionViewHolder actionViewHolder, Account friend) {
        WaitConfirmAction action = new WaitConfirmAction(actionViewHolder);
        action.init(friend);
        return action;
    }

    private Account friend;

    private WaitConfirmAction(ActionViewHolder actionViewHolder) {
        super(actionViewHolder);
    }

    private WaitConfirmAction init(final Account friend) {
        this.friend = friend;
        setPositiveButton(R.string.accept, v -> acceptInvitation());
        return this;
    }

    private void acceptInvitation() {
        new RpcAsyncTask<Void, Void, Boolean>(getActivity()) {
            @Override
            protected Boolean doInBackground(Void... params) throws AsyncException {
                // Only the id is sent here, whereas resending an invitation passes the whole
                // Account.
                return NemoManagers.friendManager.confirmFriendInvitation(friend.getId());
            }

            @Override
            protected void onPreExecute() {
                // This uses the same dialog id that postExecute removes, so the two must match.
                getActivity().showDialog(6);
            }

            @Override
            protected void postExecute() {
                getActivity().removeDialog(6);
            }

            @Override
            protected void postExecuteSuccess(Boolean result) {
                if (result) {
                    NemoUIs.showToast(getActivity(), R.string.confirm_friend_complete);
                    // A false result skips the restart and leaves this action in place, so the
                    // user can tap Accept again.
                    getActivity().restart();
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
        // Delete opens the remove dialog for this Account. Other items return false for the caller
        // to handle.
        if (item.getItemId() == R.id.deleteItem) {
            showRemoveFriendDialog(friend);
            return true;
        }
        return false;
    }

    @Override
    protected void bind(Boolean following, AccountInfoDto profile) {
        // Uses the stored Account's id and name, with following taken from the caller. The profile
        // argument is ignored.
        bindFollowingHelper(friend.getId(), following, friend.getName());
    }
}
