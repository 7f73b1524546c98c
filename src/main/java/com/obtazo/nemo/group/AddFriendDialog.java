/*
 * Asks the user to confirm adding an account as a friend and, on confirmation, does the add in the
 * background. The positive button runs the caller's callback first, then starts an RpcAsyncTask
 * that adds the friend and records where the add came from. On success a second task, which is not
 * awaited, looks up the new friend, stores a confirm-friend notice and sends one-way-friend
 * messages, while a toast reports success at once. Both tasks use the given activity, which shows
 * and removes a dialog around the first task.
 */
package com.obtazo.nemo.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.notice.ConfirmFriendNotice;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.Arrays;

public class AddFriendDialog {

    /**
     * Overload with no positive callback; it passes null, which the click handler skips.
     */
    public static AlertDialog show(final Activity activity, final String accountId, String nickname,
            final IAnalyticsService.AddFriendFrom from) {
        return show(activity, accountId, nickname, from, null);
    }

    public static AlertDialog show(final Activity activity, final String accountId, String nickname,
            final IAnalyticsService.AddFriendFrom from, final Runnable positiveCallback) {
        // The resource string is used as a format pattern, so the nickname fills its placeholder.
        String message = String.format(
                activity.getResources().getText(R.string.add_friend_dialog_message).toString(),
                nickname);

        AlertDialog confirmDialog = CustomAlertDialogBuilder.create(activity)
                .setTitle(R.string.add_friend_dialog_title).setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback runs on the click itself, before the background work
                        // starts, so it cannot see whether the add succeeded.
                        if (positiveCallback != null) {
                            positiveCallback.run();
                        }
                        RpcAsyncTask<Void, Void, Void> task = new RpcAsyncTask<Void, Void, Void>(
                                activity) {
                            @Override
                            protected Void doInBackground(Void... params) throws AsyncException {
                                NemoManagers.friendManager.addFriend(accountId);
                                // Analytics is recorded only after addFriend returns without
                                // throwing, so a failed add is not counted.
                                AnalyticsServices.getInstance().addFriendFrom(from);
                                return null;
                            }

                            @Override
                            protected void onPreExecute() {
                                // The same dialog id is removed in postExecute, so the dialog
                                // shown here is paired with this task.
                                activity.showDialog(6);
                            }

                            @Override
                            protected void postExecute() {
                                activity.removeDialog(6);
                            }

                            @Override
                            protected void postExecuteSuccess(Void result) {
                                // Started only after the add succeeded, so the lookup runs against
                                // the friend just added; its handlers do nothing, so its outcome
                                // is not reported.
                                new RpcAsyncTask<Void, Void, Void>(activity) {

                                    @Override
                                    protected Void doInBackground(Void... params)
                                            throws AsyncException, DomainException {
                                        Account added = NemoManagers.friendManager
                                                .findFriendByFriendId(accountId);
                                        // The notice uses the id of the account that was looked
                                        // up, not the accountId argument, and is timestamped with
                                        // the current time.
                                        NemoManagers.noticeManager.insertConfirmFriendNotice(
                                                added.getId(), System.currentTimeMillis(),
                                                ConfirmFriendNotice.ConfirmFriendType.CHATTING_ACTIVITY_DIALOG);
                                        NemoManagers.friendManager
                                                .sendBecomeOneWayFriendMessages(Arrays
                                                        .asList(new Account[] { added }));
                                        return null;
                                    }

                                    @Override
                                    protected void postExecute() {
                                        // Do nothing
                                    }

                                    @Override
                                    protected void postExecuteSuccess(Void result) {
                                        // Do nothing
                                    }
                                }.execute();

                                // The toast appears as soon as the second task is started, so it
                                // confirms only the add itself, not the notice or the messages.
                                Toast.makeText(activity, activity.getText(R.string.add_to_friend_success),
                                        Toast.LENGTH_SHORT).show();
                            }
                        };
                        task.execute();
                    }
                }).setNegativeButton(R.string.cancel, null).show();

        // The dialog is already showing when it is returned, so callers can keep the reference to
        // dismiss it.
        return confirmDialog;
    }
}
