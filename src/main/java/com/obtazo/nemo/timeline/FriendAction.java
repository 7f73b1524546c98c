/*
 * Sets up the action area for an accepted friend or a broadcaster channel. Its one positive button
 * opens the one-to-one chat. When enabling the chat group returns none, the group is first created
 * in the background, and then the app moves to the chat screen and finishes the current activity.
 * Menu preparation shows the friend or the channel overflow item, and the menu handler sends
 * deletion to a remove dialog and unsubscription to a confirmed background task. Each background
 * task is kept in a field while it runs, so repeated taps do not start a second one.
 */
package com.obtazo.nemo.timeline;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.Collections;

/**
 * Handle friend or channel timeline action
 *   
 */
class FriendAction extends TimelineAction {
    public static FriendAction add(ActionViewHolder actionViewHolder, Account friend) {
        FriendAction action = new FriendAction(actionViewHolder);
        action.init(friend);
        return action;
    }
    
    /**
     * Non-null only while a create task runs; postExecute clears it so that a later tap can retry.
     */
    private RpcAsyncTask<Void, Void, ChatGroup> createChatGroupTask;
    /**
     * The same single-run rule applies to the unsubscribe task.
     */
    private RpcAsyncTask<Void, Void, Void> unsubscibeChannelTask;
    private Account friend;
    
    private FriendAction(ActionViewHolder actionViewHolder) {
        super(actionViewHolder);
    }
    
    private FriendAction init(final Account friend) {
        this.friend = friend;
        
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tries to enable an existing one-to-one group; null means none exists yet
                // and one must be created.
                ChatGroup chatGroup = NemoManagers.chatGroupManager.enableOneToOneChatGroup(friend);
                if (chatGroup != null) {
                    goToChatting(chatGroup);
                } else {
                    createChatGroupIfNecessary(friend);
                }    
            }
        };
        
        // Broadcasters get the channel label and others the chat label; the click handler is the
        // same for both.
        if (friend.isBroadcaster()) {
            setPositiveButton(R.string.enter_channel, onClickListener);
        } else {
            setPositiveButton(R.string.chat_btn, onClickListener);
        }
        return this;
    }
    
    private void createChatGroupIfNecessary(final Account friend) {
        // Taps are ignored while an earlier creation is still in flight.
        if (createChatGroupTask == null) {
            createChatGroupTask = new RpcAsyncTask<Void, Void, ChatGroup>(getActivity()) {
                @Override
                protected ChatGroup doInBackground(Void... params) throws AsyncException {
                    // Creates the group hidden, then enables it through the same call the click
                    // handler tried, so the result matches the fast path.
                    NemoManagers.chatGroupManager.createInvisibleOneToOneChatGroups(Collections.singletonList(friend));
                    return NemoManagers.chatGroupManager.enableOneToOneChatGroup(friend);
                }

                @Override
                protected void onPreExecute() {
                    getActivity().showDialog(6);
                }
                
                @Override
                protected void postExecute() {
                    // Dismisses the progress dialog shown in onPreExecute and clears the field so
                    // a new task can start.
                    getActivity().removeDialog(6);
                    createChatGroupTask = null;
                }

                @Override
                protected void postExecuteFail(AsyncException error) {
                    NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
                }
                
                @Override
                protected void postExecuteSuccess(ChatGroup chatGroup) {
                    goToChatting(chatGroup);
                }
            };
            createChatGroupTask.execute();
        }
    }
    
    private void goToChatting(ChatGroup chatGroup) {
        Intent intent = new ChattingActivity.CreateIntent(getActivity(), chatGroup.getTopic());
        // CLEAR_TOP removes activities above an existing chat screen in the stack, and finishing
        // this activity keeps it from staying behind the chat.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only one overflow item is shown, chosen by the same broadcaster flag as the button
        // label; returning true lets the menu be displayed.
        if (friend.isBroadcaster()) {
            menu.findItem(R.id.overflowChannelMenuItem).setVisible(true);
        } else {
            menu.findItem(R.id.overflowFriendMenuItem).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean menuItemSelected(MenuItem item) {
        boolean result = false;
        // Unknown item ids return false so the caller can handle them.
        switch (item.getItemId()) {
            case R.id.deleteItem:
                showRemoveFriendDialog(friend);
                result = true;
                break;
            case R.id.unsubscribeItem:
                unsubscribeChannel();
                result = true;
                break;
        }
        return result;
    }

    private void unsubscribeChannel() {
        CustomAlertDialogBuilder.create(getActivity())
            .setMessage(getActivity().getString(R.string.unsubscribe_channel_dialog_message, friend.getScreenName()))
            .setTitle(R.string.unsubscribe_channel)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Further confirmations are ignored while a task is running.
                    if (unsubscibeChannelTask == null) {
                        unsubscibeChannelTask = new RpcAsyncTask<Void, Void, Void>(getActivity()) {
                            @Override
                            protected Void doInBackground(Void... params) throws AsyncException {
                                // The remote unsubscribe runs before the local delete, so if the
                                // remote call throws, the local friend entry is left in place.
                                NemoManagers.pubChannelService.unsubscribe(NemoManagers.pref.getUid(), friend.getId());
                                NemoManagers.friendManager.deleteFriendLocally(friend.getId());
                                return null;
                            }

                            @Override
                            protected void onPreExecute() {
                                getActivity().showDialog(6);
                            }
                            
                            @Override
                            protected void postExecute() {
                                getActivity().removeDialog(6);
                                unsubscibeChannelTask = null;
                            }

                            @Override
                            protected void postExecuteFail(AsyncException error) {
                                NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
                            }
                            
                            @Override
                            protected void postExecuteSuccess(Void result) {
                                // Skips the toast, the broadcast and the finish if the activity is
                                // gone or already closing when the task completes.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    Toast.makeText(getActivity(), String.format(getActivity().getString(R.string.unsubscribe_channel_success), friend.getScreenName()), Toast.LENGTH_SHORT).show();
                                    NemoManagers.broadcastService.broadcastFriendDeleted(friend.getId());
                                    getActivity().finish();
                                }
                            }
                        };
                        unsubscibeChannelTask.execute();
                    }   
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }
    
    @Override
    protected void bind(Boolean following, final AccountInfoDto profile) {
        // Following state is handled by the shared helper, keyed by the friend's id and labelled
        // with their name.
        bindFollowingHelper(friend.getId(), following, friend.getName());
    }
}
