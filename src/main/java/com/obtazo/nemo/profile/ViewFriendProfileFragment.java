/*
 * Shows the profile of an existing friend, or of a broadcaster channel, using the account found by
 * the uid in the fragment arguments. onCreate loads the account and closes the screen when there
 * is no uid or no match; every later method relies on that field being set. isBroadcaster picks
 * the layout, title and menu. The chat button opens the one-to-one chat group, creating it in the
 * background if needed, and the menu renames, unsubscribes or deletes. Each of the two task fields
 * allows one run at a time, is cleared when its task ends and is cancelled in onDestroy.
 */
package com.obtazo.nemo.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.voip.DialActivity;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class ViewFriendProfileFragment extends BaseFriendProfileFragment {
	private Account friend;
	/**
	 * Non-null only while a chat group creation runs; the null check in createChatGroupIfNecessary
	 * uses it to block a second run.
	 */
	private RpcAsyncTask<Void, Void, ChatGroup> createChatGroupTask;
	/**
	 * Non-null only while an unsubscribe runs; it is set and cleared the same way as
	 * createChatGroupTask.
	 */
	private RpcAsyncTask<Void, Void, Void> unsubscibeChannelTask;
	
	@Override
	protected int getContentLayout() {
		// Dereferences friend, so it must only be called after onCreate has found the account.
		return friend.isBroadcaster() ? R.layout.fragment_channel_profile : R.layout.fragment_friend_profile;
	}
	
	@Override
	protected String getProfileUid() {
		return friend.getId();
	}
	
	@Override
	protected int getTitleText() {
		return friend.isBroadcaster() ? R.string.channel_profile_title : R.string.friend_profile_title;
	}
	
	@Override
	protected LoadableImage getUserIcon() {
		return ProfileIconFactory.createIcon(friend);
	}
	
	@Override
	public boolean backPressed() {
		boolean handled;
		// When the screen was opened from a notification, back goes to the main screen instead of
		// the base class's normal back handling.
		if (isFromNotification(getArguments())) {
			profileCallback.goToMain();
			handled = true;
		} else {
			handled = super.backPressed();
		}
		return handled;
	}
	
	/**
	 * Shows a dialog prefilled with the friend's screen name and saves the edited nickname when OK
	 * is pressed.
	 */
	private void changeDisplayName() {
		View editNickNameView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_nickname, null);
		final EditText editNicknameEditText = (EditText) editNickNameView.findViewById(R.id.editNicknameEditText);
		editNicknameEditText.setText(friend.getScreenName());
		AlertDialog alertDialog = CustomAlertDialogBuilder
				.create(getActivity()).setTitle(R.string.modify_nickname)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Blank or whitespace-only input becomes null, which clears the nickname.
						String input = StringUtils.trimToNull(editNicknameEditText.getText().toString());
						// Nothing is saved or broadcast when the input matches the current display
						// name. Example: name "Ann", display name "Annie", input " Ann " trims to
						// "Ann"; this differs from "Annie" and equals the name, so null is stored.
						if (!StringUtils.equals(input, friend.getDisplayName())) {
							// a nickname equal to the friend's own name is stored as no nickname
							if (StringUtils.equals(input, friend.getName())) {
								input = null;
							}
							NemoManagers.friendManager.updateDisplayName(friend, input);
							// Refreshes the header from the friend's display name as it reads
							// after the update.
							setDisplayName(friend.getDisplayName());
							NemoManagers.broadcastService.broadcastFriendUpdated(friend.getId());
							// If a one-to-one chat group exists for this friend, its title follows
							// the display name, so listeners are told that the title changed.
							ChatGroup chatGroup = NemoManagers.chatGroupManager.enableOneToOneChatGroup(friend);
							if (chatGroup != null) {
								NemoManagers.broadcastService.broadcastChatGroupTitleChanged(chatGroup.getTopic());
							}
							AnalyticsServices.getInstance().changeFriendDisplayName();
						}
					}
				}).setNegativeButton(R.string.cancel, null).create();
		alertDialog.setView(editNickNameView, 0, 0, 0, 0);
		alertDialog.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The friend-confirmation notification is cancelled even if the screen then closes for
		// lack of a friend.
		if (isFromNotification(getArguments())) {
			NemoManagers.notifyManager.cancelConfirmFriendNotification();
		}
		if (!hasFriendUid(getArguments())) {
			close();
		} else {
			String friendUid = getFriendUid(getArguments());
			friend = NemoManagers.friendManager.findFriendByFriendId(friendUid);
			// An unknown uid closes the screen; options menu and analytics are set up only when
			// the friend exists.
			if (friend == null) {
				close();
			} else {
				this.setHasOptionsMenu(true);
				AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.friend);
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(friend.isBroadcaster() ? R.menu.activity_channel_profile : R.menu.activity_friend_profile, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreate closed the screen without a friend, so no view is built.
		if (friend == null) {
			return null;
		}
		initProfileView(inflater, container, savedInstanceState, friend.getName(), friend.getUsername(), friend.getDisplayName());
		fragmentView.findViewById(R.id.chatBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null result means there is no chat group yet, so one is created in the
				// background before opening the chat.
				ChatGroup chatGroup = NemoManagers.chatGroupManager.enableOneToOneChatGroup(friend);
				if (chatGroup != null) {
					profileCallback.goToChatting(chatGroup);
				} else {
					createChatGroupIfNecessary(friend);
				}
			}
		});
		final Button voiceCallBtn = (Button) fragmentView.findViewById(R.id.voiceCallBtn);
		// Only the inflated layout decides whether the voice call button is present, so it is
		// wired only when found.
		if (voiceCallBtn != null) {
			voiceCallBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new DialActivity.CreateIntent(getActivity(), friend, "friend_profile"));
				}
			});
		}
		if (friend.isBroadcaster()) {
			fragmentView.findViewById(R.id.cubieIdLayout).setVisibility(View.GONE);
		}
		return fragmentView;
	}
	
	@Override
	public void onDestroy() {
		// Cancelling with interruption stops pending callbacks from touching a destroyed fragment.
		if (createChatGroupTask != null) {
			createChatGroupTask.cancel(true);
		}
		if (unsubscibeChannelTask != null) {
			unsubscibeChannelTask.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The item ids come from whichever menu onCreateOptionsMenu inflated; any other id goes to
		// the base class.
		switch (item.getItemId()) {
		case R.id.unsubscribeItem:
			unsubscribeChannel();
			return true;
		case R.id.editNicknameItem:
			changeDisplayName();
			return true;
		case R.id.deleteItem:
			showRemoveFriendDialog(getActivity(), friend);
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void unsubscribeChannel() {
		// Asks for confirmation first; only OK starts the unsubscribe.
		CustomAlertDialogBuilder.create(getActivity()).setMessage(getString(R.string.unsubscribe_channel_dialog_message, friend.getScreenName())).setTitle(R.string.unsubscribe_channel)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A tap while an unsubscribe is already running does nothing.
						if (unsubscibeChannelTask == null) {
							unsubscibeChannelTask = new RpcAsyncTask<Void, Void, Void>(getActivity()) {
								@Override
								protected Void doInBackground(Void... params) throws AsyncException {
									// The server unsubscribe runs first; if it throws, the local
									// friend record is not deleted.
									NemoManagers.pubChannelService.unsubscribe(NemoManagers.pref.getUid(), friend.getId());
									NemoManagers.friendManager.deleteFriendLocally(friend.getId());
									return null;
								}
								
								@Override
								protected void onPreExecute() {
									showDialog(6);
								}
								
								@Override
								protected void postExecute() {
									removeDialog(6);
									// Clearing the field here, after success or failure, lets a
									// later attempt start.
									unsubscibeChannelTask = null;
								}
								
								@Override
								protected void postExecuteFail(AsyncException exception) {
									NemoUIs.showToast(getActivity(), com.obtazo.nemo.R.string.error_please_try_later);
								}
								
								@Override
								protected void postExecuteSuccess(Void result) {
									// The result can arrive after the activity is gone, so the
									// toast, broadcast and close happen only while it is alive.
									if (getActivity() != null && !getActivity().isFinishing()) {
										Toast.makeText(getActivity(), String.format(getActivity().getString(R.string.unsubscribe_channel_success), friend.getScreenName()), Toast.LENGTH_SHORT).show();
										NemoManagers.broadcastService.broadcastFriendDeleted(friend.getId());
										close();
									}
								}
							};
							unsubscibeChannelTask.execute();
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
	
	/**
	 * The parameter shadows the friend field and is what the task captures.
	 */
	private void createChatGroupIfNecessary(final Account friend) {
		if (createChatGroupTask == null) {
			createChatGroupTask = new RpcAsyncTask<Void, Void, ChatGroup>(getActivity()) {
				
				@Override
				protected ChatGroup doInBackground(Void... params) throws AsyncException {
					// First creates the hidden one-to-one group, then enables it, so the enabled
					// group is returned to postExecuteSuccess and opened.
					NemoManagers.chatGroupManager.createInvisibleOneToOneChatGroups(Arrays.asList(friend));
					return NemoManagers.chatGroupManager.enableOneToOneChatGroup(friend);
				}
				
				@Override
				protected void onPreExecute() {
					showDialog(6);
				}
				
				@Override
				protected void postExecute() {
					removeDialog(6);
					createChatGroupTask = null;
				}
				
				@Override
				protected void postExecuteFail(AsyncException exception) {
					NemoUIs.showToast(getActivity(), com.obtazo.nemo.R.string.error_please_try_later);
				}
				
				@Override
				protected void postExecuteSuccess(ChatGroup result) {
					profileCallback.goToChatting(result);
				}
			};
			createChatGroupTask.execute();
		}
	}
	
}
