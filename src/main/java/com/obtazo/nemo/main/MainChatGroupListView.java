/*
 * Shows the user's chat groups in a list, filtered by a search keyword, and reacts to chat-group
 * and message broadcasts. doUpdate reloads the visible groups from the chat group manager; while
 * fewer than five are visible and no group has been deleted, it tops the list up with random
 * shareable groups and marks them visible. It then filters the list into the adapter. Broadcasts
 * either patch the list directly or go through batchedUpdate, which collapses bursts into one
 * refresh. Searching uses the action-bar SearchView or, through the legacy menu item, the
 * SearchBarWidget, and both feed onQueryTextChange.
 */
package com.obtazo.nemo.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import android.view.Menu;
import android.view.MenuInflater;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.support.v7.widget.SearchView;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.CreateChatGroupActivity;
import com.obtazo.nemo.chat.model.MessageEvent;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.InviteFirendsActivity;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.ChatGroupIconFactory;
import com.obtazo.nemo.group.ChatGroupInfoActivity;
import com.obtazo.nemo.group.ChatGroupListAdapter;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.group.model.ChatGroupEvent;
import com.obtazo.nemo.message.model.IDomainMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.profile.ViewFriendProfileActivity;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;
import com.obtazo.nemo.widget.SearchBarWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MainChatGroupListView extends MainFragment implements SearchView.OnQueryTextListener {

	private static final int MIN_VISIBLE_CHATGROUPS = 5;
	/**
	 * Delay in milliseconds for batchedUpdate; events arriving inside this window share one
	 * refresh.
	 */
	private static final int MIN_UPDATE_INTERVAL_FOR_EVENTS = 500;
	private ListView chatGroupListView;
	private View addFriendButton;
	private View backgroundFlower;
	/**
	 * Unfiltered list from the last doUpdate; filterChatGroups derives the adapter's contents from
	 * it.
	 */
	private List<ChatGroup> chatGroups = new ArrayList<ChatGroup>();
	private ChatGroupListAdapter chatGroupListAdapter;
	private MenuItem mainSearchChatGroupsItem;
	private SearchView searchChatGroupsView;
	private SearchBarWidget searchBarWidget;
	private String searchKeyword;
	/**
	 * True while a delayed refresh is scheduled, so repeated events do not queue more refreshes.
	 */
	private boolean pendingUpdate;
	boolean isSearchChatGroupsViewExpanded = false;

	protected void batchedUpdate() {
		// The first event schedules update(true) 500 ms later, and later events before it runs are
		// ignored. The flag is cleared only after the update has run.
		if (!pendingUpdate) {
			pendingUpdate = true;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					update(true);
					pendingUpdate = false;
				}
			}, MIN_UPDATE_INTERVAL_FOR_EVENTS);
		}
	}

	@Override
	public void collapseActionView() {
		// Collapses only while the search view is expanded, which the expand and collapse
		// listeners track.
		if (mainSearchChatGroupsItem!=null && isSearchChatGroupsViewExpanded) {
			mainSearchChatGroupsItem.collapseActionView();
		}
	}

	@Override
	public void doOnResume() {
		// Redraws the rows from the adapter's current data without reloading the groups.
		chatGroupListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void doUpdate() {
		updateHasRecentPictureField();
		chatGroups = NemoManagers.chatGroupManager.listVisibleChatGroups();
		// Top-up example: with 2 visible groups and 10 shareable ones, the already visible groups
		// are removed from the candidates, the rest are shuffled, and min(3, 10) = 3 are added and
		// persisted as visible. With only 1 candidate, min(3, 1) = 1 is added. Once the preference
		// records a deleted group, no top-up happens.
		if(chatGroups.size() < MIN_VISIBLE_CHATGROUPS && !NemoManagers.pref.hasDeletedChatGroup()) {
			List<ChatGroup> sharableChatGroups = NemoManagers.chatGroupManager.listShareableChatGroups();
			sharableChatGroups.removeAll(chatGroups);
			Collections.shuffle(sharableChatGroups);
			List<ChatGroup> chatGroupsToSetVisible = sharableChatGroups.subList(0, Math.min(MIN_VISIBLE_CHATGROUPS - chatGroups.size(), sharableChatGroups.size()));
			chatGroups.addAll(chatGroupsToSetVisible);
			for(ChatGroup chatGroup: chatGroupsToSetVisible) {
				NemoManagers.chatGroupManager.setVisible(chatGroup);
			}
		}
		
		filterChatGroups();

		// The add-friend help and background image appear only when there are no visible groups at
		// all, whatever the search filter shows.
		if (chatGroups.isEmpty()) {
			addFriendButton.setVisibility(View.VISIBLE);
			backgroundFlower.setVisibility(View.VISIBLE);
		} else {
			addFriendButton.setVisibility(View.GONE);
			backgroundFlower.setVisibility(View.GONE);
		}


	}

	/**
	 * A blank keyword passes the full list; otherwise titles are matched case-insensitively as
	 * substrings, so "ab" keeps "Lab Team". The keyword is passed to the adapter in both cases.
	 */
	private void filterChatGroups() {
		if (StringUtils.isBlank( searchKeyword)) {
			chatGroupListAdapter.reset(chatGroups, searchKeyword);
		} else {
			List<ChatGroup> filteredChatGroups = new ArrayList<ChatGroup>();
			for (ChatGroup chatGroup : chatGroups) {
				if (StringUtils.containsIgnoreCase(chatGroup.getTitle(), searchKeyword)) {
					filteredChatGroups.add(chatGroup);
				}
			}
			chatGroupListAdapter.reset(filteredChatGroups, searchKeyword);
		}
	}

	@Override
	protected BroadcastReceiver getBroadcastReceiver() {
		return receiver;
	}

	@Override
	protected List<String> getIntentFilterActions() {
		// The broadcast actions the receiver is registered for; onReceive branches on them.
		return Arrays.asList(
				"com.obtazo.nemo.group.model.CHAT_GROUP_EVENT",
				"com.obtazo.nemo.chat.model.MESSAGE_EVENT");
	}

	private void initSearchBarWidget(View mainChatGroupView) {
		searchBarWidget = (SearchBarWidget) mainChatGroupView.findViewById(R.id.searchChatGroupWidget);
		searchBarWidget.init(R.string.chat_group_name_label, this);
		// Hidden until showSearchBarWidget is called from the legacy search menu item.
		searchBarWidget.setVisibility(View.GONE);
	}

	private void initSearchChatGroupsItem(final Menu menu) {
		mainSearchChatGroupsItem = menu.findItem(R.id.mainSearchChatGroupsItem);
		// The item is absent from menus without the action-view search, and then no listeners are
		// attached.
		if (mainSearchChatGroupsItem!=null) {
			searchChatGroupsView = (SearchView)mainSearchChatGroupsItem.getActionView();
			searchChatGroupsView.setQueryHint(getString(R.string.chat_group_name_hint));
			searchChatGroupsView.setOnQueryTextListener(this);
			MenuItemCompat.setOnActionExpandListener(mainSearchChatGroupsItem, new MenuItemCompat.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					isSearchChatGroupsViewExpanded = true;
					hideOtherItems(menu, item);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Clears the query before collapsing so the old keyword does not carry into
					// the next search.
					searchChatGroupsView.setQuery("", false);
					isSearchChatGroupsViewExpanded = false;
					showOtherItems(menu, item);
					return true;
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// only inflate once, when the items are not in the menu yet
		if (menu.findItem(R.id.mainAddChatGroupBtn) == null) {
			inflater.inflate(R.menu.fragment_main_chat_group_list, menu);
			initSearchChatGroupsItem(menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Handles the "add friend" button which appears at chat list 
		// when there are no conversations
		View mainChatGroupView = inflater.inflate(
				R.layout.view_chat_group_list, container, false);
		addFriendButton = mainChatGroupView.findViewById(R.id.chatGroupListHelp);
		backgroundFlower = mainChatGroupView.findViewById(R.id.backgroundFlower);
		View addButton = mainChatGroupView.findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(InviteFirendsActivity.createIntent(getActivity()));
			}
		});

		// chat list
		chatGroupListView = (ListView) mainChatGroupView
				.findViewById(R.id.chatGroupListView);
		chatGroupListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(getActivity(), ChattingActivity.class);
				ChatGroup chatGroup = (ChatGroup) parent.getItemAtPosition(position);
				// Rows without a ChatGroup item are ignored.
				if (chatGroup != null) {
					intent.putExtra("CHAT_GROUP_TOPIC", chatGroup.getTopic());
					getActivity().startActivity(intent);
					// Closes the search bar after the user leaves for the chat screen.
					searchBarWidget.reset();
				}
			}
		});

		chatGroupListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final ChatGroup chatGroup = (ChatGroup) parent.getItemAtPosition(position);
				if (chatGroup != null) {
					// The order of the items must match the indices 0, 1 and 2 tested in the click
					// handler; the second label depends on whether the group is one-to-one.
					String[] items = { getActivity().getText(R.string.about_chat_group).toString(),
									   getActivity().getText(chatGroup.isOneToOne() ? R.string.clear_chat_history : R.string.delete_and_leave_group).toString(),
									   getActivity().getText(R.string.create_chat_group_shortcut).toString()
					};
					AlertDialog dialog = CustomAlertDialogBuilder.create(getActivity())
							.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface menuDialog, int which) {
									if (which == 0) {
										getActivity().startActivity(ChatGroupInfoActivity.createIntent(getActivity(),
												chatGroup.getTopic()));
										searchBarWidget.reset();
									} else if (which == 1) {
										popupDeleteChatGroup(chatGroup);
									} else if (which == 2) {
										popupCreateChatGroupShortcut(chatGroup);
									}
									menuDialog.dismiss();
								}
							})
							.create();
					dialog.show();
				}
				// Returns true to consume the long press, so the normal item click does not also
				// fire.
				return true;
			}
		});

		initSearchBarWidget(mainChatGroupView);

		// binds the chat groups to the chat list
		chatGroupListAdapter = new ChatGroupListAdapter(getActivity(),
				getImageLoader(),
				new ArrayList<ChatGroup>(),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The adapter stores the row's ChatGroup in the tag. A one-to-one group
						// opens the profile of its first member; any other group opens the group
						// info screen.
						if (v.getTag() != null) {
							ChatGroup chatGroup = (ChatGroup) v.getTag();
							if (chatGroup.isOneToOne()) {
								Account friend = chatGroup.getMembers().get(0);
								Intent intent = ViewFriendProfileActivity.createIntent(getActivity(), friend.getId());
								getActivity().startActivity(intent);
							} else {
								getActivity().startActivity(ChatGroupInfoActivity.createIntent(getActivity(), chatGroup.getTopic()));
							}
						}
					}
				});
		chatGroupListView.setAdapter(chatGroupListAdapter);
		chatGroupListView.setSelection(1); // by default select second item
		return mainChatGroupView;
	}

	/**
	 * Asks the launcher through its install-shortcut broadcast to add a home-screen icon. The icon
	 * reopens HomeActivity with the chat topic and clears activities above it.
	 */
	private void popupCreateChatGroupShortcut(ChatGroup chatGroup) {
		Intent shortcutIntent = new Intent(getActivity(), HomeActivity.class);
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.putExtra("CHAT_GROUP_TOPIC", chatGroup.getTopic());
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, chatGroup.getTitle());
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(getActivity(), R.drawable.icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getActivity().sendBroadcast(intent);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; unknown items go to the superclass.
		switch (item.getItemId()) {
		// legacy mode with dedicated clickable button
		case R.id.legacySearchChatGroupsItem:
			showSearchBarWidget();
			break;
		case R.id.mainAddChatGroupBtn:
			List<Account> friends = NemoManagers.friendManager.listSelectableFriends();
			// With no selectable friends, a non-cancelable dialog offers the invite screen instead
			// of group creation.
			if (friends.isEmpty()) {
				CustomAlertDialogBuilder.create(getActivity())
				.setTitle(R.string.add_chat_group_but_no_friends_title)
				.setMessage(R.string.add_chat_group_but_no_friends_message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(InviteFirendsActivity.createIntent(getActivity()));

					}
				}).show();
			} else {
				startActivity(new Intent(getActivity(), CreateChatGroupActivity.class));
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
		}


	@Override
	public boolean onQueryTextChange(String newText) {
		// Refilters the list already loaded in chatGroups immediately, without reloading from the
		// manager.
		searchKeyword = newText;
		filterChatGroups();
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (searchBarWidget!=null) {
			searchBarWidget.hideKeyboard();
		}
		// Returns false so the SearchView still performs its default submit handling after the
		// keyboard is hidden.
		return false;
	}

	private void popupDeleteChatGroup(final ChatGroup chatGroup) {
		// Title, message and confirm label all switch between clearing a one-to-one history and
		// leaving a group.
		AlertDialog.Builder confirmDialog = CustomAlertDialogBuilder.create(getActivity())
				.setTitle(chatGroup.isOneToOne() ? R.string.clear_chat_history_dialog_title : R.string.confirm_delete_all_messages_dialog_title)
				.setMessage(chatGroup.isOneToOne() ? R.string.clear_chat_history_dialog_message : R.string.confirm_delete_all_messages_dialog_message)
				.setPositiveButton(chatGroup.isOneToOne() ? R.string.clear_chat_history_dialog_delete : R.string.confirm_delete_all_messages_dialog_delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new RpcAsyncTask<Void, Void, Void>(getActivity()) {
							@Override
							protected Void doInBackground(Void... params) throws AsyncException {
								// The deletion runs in RpcAsyncTask's background step, off the
								// main thread; the success and completion hooks do nothing here.
								NemoManagers.chatGroupManager.deleteChatGroup(chatGroup.getTopic());
								return null;
							}

							@Override
							protected void postExecuteSuccess(Void result) {
							}

							@Override
							protected void postExecute() {
							}
						}.execute();
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// User clicked Cancel.
						// Do nothing.
					}
				});
		AlertDialog alert = confirmDialog.create();
		alert.show();
	}

	public void showSearchBarWidget() {
		searchBarWidget.setVisibility(View.VISIBLE);
		// Makes the bar visible and focuses its text field so the user can type at once.
		searchBarWidget.requestEditTextFocus();
	}

	private void updateHasRecentPictureField() {
		// one-time task that marks chat groups containing pictures
		if (!NemoManagers.pref.isHasRecentPictureFlag()) {
			new AsyncTask<Void, Void, Void>(){

				private boolean scanned;

				@Override
				protected Void doInBackground(Void... params) {
					// If the fragment is detached, scanned stays false, so the preference flag is
					// not set and the scan is retried on the next update.
					if (getActivity() != null) {
						// Finds topics that have messages whose type name matches PictureMessage's
						// simple class name, and marks each as having a recent picture.
						Set<String> topicsWithMessageType = NemoManagers.chatGroupManager.listChatGroupTopicsWithMessageType(PictureMessage.class.getSimpleName());
						for (String topic: topicsWithMessageType) {
							NemoManagers.chatGroupManager.updateHasRecentPicture(topic, true);
						}
						scanned = true;
					}
					return null;
				}

				// Runs after the scan; if the scan ran, update(true) then reruns doUpdate. Because
				// the flag is now set, the scan is not started again.
				@Override
				protected void onPostExecute(Void result) {
					if (scanned) {
						NemoManagers.pref.setHasRecentPictureFlag(true);
						update(true);
					}
				}
			}.execute(new Void[] {});
		}
	}
	
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// For chat-group events, branches that return skip batchedUpdate; the other branches
			// fall through to the batched refresh.
			if (ChatGroupEvent.canHandle(intent)) {
				ChatGroupEvent event = (ChatGroupEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				switch(event) {
				case ICON_CHANGE:
					String icChangeTopic = ChatGroupEvent.getTopic(intent);
					if(!StringUtils.isBlank(icChangeTopic)) {
						ChatGroup chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(icChangeTopic);
						if (chatGroup != null) {
							// Evicts the cached 40x40 icon so the adapter draws the new one; a
							// blank topic or an unknown group ends handling without a refresh.
							getImageLoader().remove(ChatGroupIconFactory.create(chatGroup, 40, 40));
						} else {
							return;
						}
					} else {
						return;
					}
					break;
				case READ_COUNT_CHANGE:
					String readCountChangeTopic = ChatGroupEvent.getTopic(intent);
					if (!StringUtils.isBlank(readCountChangeTopic)) {
						ChatGroup chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(readCountChangeTopic);
						if (chatGroup != null) {
							// indexOf relies on ChatGroup equality to find the stale entry. The
							// freshly loaded instance replaces it at the same position and the
							// list is refiltered at once, before the batched reload. A group not
							// in the list still triggers batchedUpdate.
							int index = chatGroups.indexOf(chatGroup);
							if (index != -1) {
								chatGroups.remove(index);
								chatGroups.add(index, chatGroup);
								filterChatGroups();
							}
						}
					} else {
						return;
					}
					break;
				default:
						break;
				}
				batchedUpdate();
			} else if ("com.obtazo.nemo.chat.model.MESSAGE_EVENT".equals(intent.getAction())) {
				MessageEvent event = (MessageEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				switch (event) {
				case UPDATE:
					IDomainMessage message = (IDomainMessage) intent.getSerializableExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE");
					// Only picture updates matter here: the adapter is told a download finished,
					// and no batched refresh is scheduled for message events.
					if (message instanceof PictureMessage) {
						chatGroupListAdapter.notifyDownloadComplete((PictureMessage) message);
					}
					break;
				default:
				}
			}
		}

	};
}
