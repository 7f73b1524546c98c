/*
 * Shows a friend's profile while their friend invitation still awaits confirmation, and lets the
 * user accept or remove it. onCreateView clears the confirm-friend notification when opened from
 * one, resolves the friend from the uid argument through friendManager, and closes the fragment if
 * the uid or the account is missing. It then builds the shared profile view and wires the accept
 * and remove buttons. Accepting calls confirmFriendInvitation off the UI thread behind a progress
 * dialog and, on success, switches to the regular friend profile.
 */
package com.obtazo.nemo.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

public class ViewWaitConfirmFriendProfileFragment extends BaseFriendProfileFragment {
    /**
     * Set only in onCreateView; getUserIcon and getProfileUid dereference it, so they must not run
     * before a friend has been found.
     */
    private Account friend;

    @Override
    public boolean backPressed() {
        // When opened from a notification, back goes to the main screen and returns true so the
        // default back handling is skipped.
        if (isFromNotification(getArguments())) {
            profileCallback.goToMain();
            return true;
        }
        return super.backPressed();
    }

    @Override
    protected int getContentLayout() {
        return R.layout.fragment_wait_confirm_friend_profile;
    }

    @Override
    protected int getTitleText() {
        return R.string.friend_profile_title;
    }

    @Override
    protected LoadableImage getUserIcon() {
        return ProfileIconFactory.createIcon(friend);
    }

    @Override
    protected String getProfileUid() {
        return friend.getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the uid checks, so the notification is cleared even if the fragment closes
        // right after.
        if (isFromNotification(getArguments())) {
            NemoManagers.notifyManager.cancelConfirmFriendNotification();
        }

        if (!hasFriendUid(getArguments())) {
            close();
            return null;
        }

        String friendUid = getFriendUid(getArguments());
        friend = NemoManagers.friendManager.findFriendByFriendId(friendUid);
        // The uid may name no known friend; the fragment closes and returns no view rather than
        // rendering an empty profile.
        if (friend == null) {
            close();
            return null;
        }

        AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.wait_confirm);

        // Must precede initButtons, which looks the buttons up inside fragmentView.
        initProfileView(inflater, container, savedInstanceState, friend.getName(), friend.getUsername(), friend.getDisplayName());
        initButtons(friend);

        return fragmentView;
    }

    private void initButtons(final Account friend) {
        Button acceptBtn = (Button) fragmentView.findViewById(R.id.acceptBtn);
        Button removeBtn = (Button) fragmentView.findViewById(R.id.removeBtn);

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptInvite(friend);
            }
        });

        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemoveFriendDialog(getActivity(), friend);
            }
        });
    }

    private void acceptInvite(final Account friend) {
        // Dialog 4 is shown in onPreExecute and removed in postExecute, bracketing the network
        // call.
        new RpcAsyncTask<Void, Void, Boolean>(getActivity()) {
            @Override
            protected Boolean doInBackground(Void... params) throws AsyncException {
                return NemoManagers.friendManager.confirmFriendInvitation(friend.getId());
            }

            @Override
            protected void onPreExecute() {
                showDialog(4);
            }

            @Override
            protected void postExecute() {
                removeDialog(4);
            }

            @Override
            protected void postExecuteSuccess(Boolean result) {
                // A false result means the invitation was not confirmed; the user stays here with
                // a retry message.
                if (!result) {
                    NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
                    return;
                }

                NemoUIs.showToast(getActivity(), R.string.confirm_friend_complete);
                // Moves to the full friend profile for the same id, now that the account is a
                // confirmed friend.
                profileCallback.goToFriendProfile(friend.getId());
            }
        }.execute();
    }

}
