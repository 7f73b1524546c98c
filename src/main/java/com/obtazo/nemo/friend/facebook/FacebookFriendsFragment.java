/*
 * Screen that opens a Facebook read session and loads the user's Facebook friends in the
 * background. It links them to app accounts, drops those already friended, pending or blocked,
 * then lists the rest. Tapping a row with an account offers a friend invitation; tapping one
 * without offers a wall post through the Facebook feed dialog. The options menu can filter by
 * name, share on the user's own feed, open the fan page or disconnect Facebook.
 * facebookReadRequest stays null until the session opens, and actions needing it do nothing before
 * then.
 */
package com.obtazo.nemo.friend.facebook;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentCallback;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.facebook.FacebookSession;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.util.CubieProfileUrl;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;
import com.obtazo.util.StringLean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;

public class FacebookFriendsFragment extends BaseFragment {

	/**
	 * Cap on how many Facebook friends are kept from one load.
	 */
	private static final int MAX_OF_FACEBOOK_FRIENDS = 1000;

	private FacebookFriendListAdapter facebookFriendListAdapter;
	private ListView facebookFriendListView;
	private View fragmentView;

	/**
	 * Set once the read session opens and cleared on logout; the share menu item and wall posts
	 * use it.
	 */
	private FacebookSession.FacebookReadRequest facebookReadRequest;

	/**
	 * Holds the result of the latest name filter; it is rebuilt on every filter.
	 */
	private final List<FacebookFriend> filteredFriends = new ArrayList<FacebookFriend>();
	/**
	 * Full loaded list, replaced by the background load and pruned after a successful invitation.
	 * The adapter shows either this or filteredFriends.
	 */
	private List<FacebookFriend> facebookFriends = new ArrayList<FacebookFriend>();

	/**
	 * Bound to the looper of the thread that created the fragment; every toast helper posts
	 * through it so callbacks arriving on other threads still show on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * True while the adapter shows filteredFriends; back press then restores the full list instead
	 * of leaving.
	 */
	private boolean isFiltered = false;

	@Override
	public boolean backPressed() {
		boolean handled;
		// The first back press after filtering only clears the filter, and the next one goes to
		// the superclass.
		if (isFiltered) {
			isFiltered = false;
			notifyAdapterDataChange(facebookFriends);
			handled = true;
		} else {
			handled = super.backPressed();
		}
		return handled;
	}

	/**
	 * Keeps friends whose name contains input, ignoring case; for example "an" keeps "Ann" and
	 * "Dan". Filtering always runs over the full list, not over the previous result.
	 */
	private void filterFacebookFriend(String input) {
		isFiltered = true;
		filteredFriends.clear();
		for (FacebookFriend friend : facebookFriends) {
			if (friend.getName().toLowerCase().contains(input.toLowerCase())) {
				filteredFriends.add(friend);
			}
		}
		notifyAdapterDataChange(filteredFriends);
	}

	/**
	 * Hides the list, ends the Facebook session, clears the stored fbuid preference, then closes
	 * the screen.
	 */
	private void finishAndLogoutFacebook() {
		facebookFriendListView.setVisibility(View.GONE);
		if (facebookReadRequest != null) {
			facebookReadRequest.logout();
			facebookReadRequest = null;
		}

		NemoManagers.pref.setFbuid(null);
		close();
	}

	/**
	 * Declares the interface the host activity must implement; initFacebookView casts the activity
	 * to it to reach the session.
	 */
	@Override
	protected Class<? extends BaseFragmentCallback> getMustImplementedCallback() {
		return FacebookFriendsCallback.class;
	}

	/**
	 * Binds the list to an adapter that starts empty, then asks the host's session to open for
	 * reading. Rows appear only after onOpened triggers the background load.
	 */
	private void initFacebookView() {

		facebookFriendListView = (ListView) fragmentView.findViewById(R.id.facebookFriendListView);

		facebookFriendListAdapter = new FacebookFriendListAdapter(getActivity(), getImageLoader(), new ArrayList<FacebookFriend>());
		facebookFriendListView.setAdapter(facebookFriendListAdapter);
		facebookFriendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FacebookFriend friend = (FacebookFriend) parent.getAdapter().getItem(position);
				// Friends linked to an account get the invite dialog. Others get a feed dialog
				// aimed at their fbuid, but only once a read request exists.
				if (friend.hasAccount()) {
					popupAddFacebookFriendDialog(friend.getAccount());
				} else {
					if (facebookReadRequest != null) {
						postToWallUsingFacebookFeedDialog(facebookReadRequest, friend);
					}
				}
			}

		});

		((FacebookFriendsCallback) getActivity()).getFacebookSession().asyncOpenForRead(true, 0,
				new FacebookSession.IFacebookReadSessionCallback() {

					@Override
					public void onCancel() {

					}

					@Override
					public void onError() {
						// Session errors and an already-used Facebook account each surface as a
						// toast; cancelling does nothing.
						showFacebookErrorToast();
					}

					@Override
					public void onFacebookAlreadyInUse(String errorMessage) {
						showToast(errorMessage);
					}

					@Override
					public void onOpened(FacebookSession.FacebookReadRequest facebookReadRequest) {
						onFacebookLogined(facebookReadRequest);
					}

				});
	}

	/**
	 * Lists longer than MAX_OF_FACEBOOK_FRIENDS are cut to their first 1000 entries and returned
	 * as they are. Shorter lists get account linking and exclusion, then sorting with linked
	 * accounts first.
	 */
	private List<FacebookFriend> listFacebookFriends(FacebookSession.FacebookReadRequest facebookReadRequest) throws AsyncException {
		List<FacebookFriend> facebookFriends = facebookReadRequest.listFriends();
		if (facebookFriends.size() > MAX_OF_FACEBOOK_FRIENDS) {
			facebookFriends = facebookFriends.subList(0, MAX_OF_FACEBOOK_FRIENDS);
		} else {
			removeBlockedAndAlreadyFriends(facebookFriends);
			Collections.sort(facebookFriends, new FacebookFriendComparator());
		}
		return facebookFriends;
	}

	/**
	 * Both the full and filtered lists go through reset, which copies them, so the adapter never
	 * shares either list instance.
	 */
	private void notifyAdapterDataChange(List<FacebookFriend> result) {
		facebookFriendListAdapter.reset(result);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's menu items would not be added to the options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_facebook_friends, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_facebook_friends, container, false);
		initFacebookView();
		return fragmentView;
	}

	/**
	 * Stores the read request for later actions and loads friends off the main thread behind a
	 * progress dialog. It shows the list when the load succeeds.
	 */
	private void onFacebookLogined(final FacebookSession.FacebookReadRequest facebookReadRequest) {

		this.facebookReadRequest = facebookReadRequest;
		new RpcAsyncTask<Void, Void, List<FacebookFriend>>(getActivity()) {

			@Override
			protected List<FacebookFriend> doInBackground(Void... params) throws AsyncException, DomainException {
				// Assigns the field from the background thread, so facebookFriends is replaced
				// even if the UI update later fails.
				facebookFriends = listFacebookFriends(facebookReadRequest);
				return facebookFriends;
			}

			@Override
			protected void onPreExecute() {
				showDialog(4);
			}

			@Override
			protected void postExecute() {
				// Removes the same dialog id that onPreExecute showed.
				removeDialog(4);
			}

			@Override
			protected void postExecuteSuccess(List<FacebookFriend> result) {
				facebookFriendListView.setVisibility(View.VISIBLE);
				notifyAdapterDataChange(result);
			}

		}.execute();
	}

	/**
	 * Asks for filter text in a dialog; blank input shows an error toast, and any other input
	 * filters the list.
	 */
	private void onFilterBtnClick() {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View textEntryView = factory.inflate(R.layout.dialog_filter_facebook_friend, null);
		final EditText dialogEditText = (EditText) textEntryView.findViewById(R.id.dialogEditText);
		CustomAlertDialogBuilder.create(getActivity())
			.setTitle(R.string.filter_facebook_friend_dialog_title)
			.setView(textEntryView)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					String inputText = dialogEditText.getText().toString();
					if (StringLean.isBlank(inputText)) {
						NemoUIs.showToast(getActivity(), R.string.error_empty_input_text);
					} else {
						filterFacebookFriend(inputText);
					}

				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; unknown ids go to the superclass. Sharing is silently skipped
		// until the session has opened.
		switch (item.getItemId()) {
			case R.id.filterItem:
				onFilterBtnClick();
				break;
			case R.id.shareOnFbItem:
				if (facebookReadRequest != null) {
					new ShareOnFacebookItem(facebookReadRequest).run();
				}
				break;
			case R.id.likeFacebookFanPageItem:
				new LikeFacebookFanPageItem().run();
				break;
			case R.id.disconnectFbItem:
				new DisconnectFromFacebookItem().run();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The disconnect item is hidden whenever the stored preference does not allow
		// disconnecting Facebook.
		if (!NemoManagers.pref.isAllowFacebookDisconnect()) {
			menu.findItem(R.id.disconnectFbItem).setVisible(false);
		}
	}

	/**
	 * Confirms and then sends a friend invitation to account, with the nickname filled into both
	 * the title and the message.
	 */
	private void popupAddFacebookFriendDialog(final AccountDto account) {

		CustomAlertDialogBuilder.create(getActivity())
			.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new RpcAsyncTask<Void, Void, Boolean>(getActivity()) {

						@Override
						protected Boolean doInBackground(Void... params) throws AsyncException {
							return NemoManagers.friendManager.inviteFriend(account);
						}

						@Override
						protected void onPreExecute() {

						}

						@Override
						protected void postExecute() {

						}

						@Override
						protected void postExecuteFail(AsyncException e) {
							NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
						}

						@Override
						protected void postExecuteSuccess(Boolean result) {
							// A false result from the server is shown as the generic retry error;
							// only true counts the invite, removes the friend and confirms.
							if (!result) {
								showAsyncErrorToast();
							} else {
								AnalyticsServices.getInstance().inviteFriendFrom(IAnalyticsService.InviteFriendFrom.facebook.name());
								removeFriend(account.getUid());
								showSendInvitationCompleteToast();
							}
						}

						// Removes the invited friend from the full list and from the adapter's own
						// copy, since the two are separate lists. The break after remove keeps the
						// for-each from advancing past a modified list.
						private void removeFriend(String uid) {
							for (FacebookFriend friend : facebookFriends) {
								if (friend.isSameCubieAccount(uid)) {
									facebookFriends.remove(friend);
									facebookFriendListAdapter.removeFriend(account.getUid());
									break;
								}
							}
						}

					}
					.execute();
				}
			})
			.setNegativeButton(getActivity().getText(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setTitle(String.format(getActivity().getText(R.string.invite_friend_dialog_title).toString(), account.getNickname()))
			.setMessage(
					String.format(getActivity().getText(R.string.invite_friend_dialog_message).toString(), account.getNickname()))
			.show();
	}

	/**
	 * Logs the share attempt, then opens a feed dialog targeted at the friend's fbuid with the
	 * wall tracking link. A success event and toast follow only on completion.
	 */
	private void postToWallUsingFacebookFeedDialog(FacebookSession.FacebookReadRequest facebookReadRequest, FacebookFriend friend) {
		AnalyticsServices.getInstance().shareAppFromFacebook();

		facebookReadRequest.dialog(getActivity(), friend.getFbuid(), getString(R.string.share_app_with_friend_subject),
				getString(R.string.share_app_with_facebook_friend_content), getString(R.string.app_name),
				CubieProfileUrl.getUrl(CubieProfileUrl.TrackingKey.facebook_wall), new FacebookSession.IFacebookDialogCallback() {

					@Override
					public void onCancel() {

					}

					@Override
					public void onComplete() {
						AnalyticsServices.getInstance().shareAppSuccessFromFacebook();
						showShareToFacebookSuccessMessage();
					}

					@Override
					public void onError() {
						showFacebookErrorToast();
					}

				});
	}

	/**
	 * Links each friend to the app account found for their fbuid, then removes those whose account
	 * is already a friend, waiting for acceptance, or blocked. The list is changed in place. For
	 * example, if friends f1, f2 and f3 have accounts found for f1 and f2, and f2's account is
	 * blocked, the list becomes f1 (with its account) and f3.
	 */
	private void removeBlockedAndAlreadyFriends(List<FacebookFriend> facebookFriends) throws AsyncException {
		List<String> fbuids = new ArrayList<String>();
		for (FacebookFriend friend : facebookFriends) {
			fbuids.add(friend.getFbuid());
		}

		Map<String, AccountDto> fbuidMappings = NemoManagers.userManager.listAccountsByFbuids(fbuids);
		// No matches means no friend has an account, so nothing can be excluded and the list is
		// left as it is.
		if (!fbuidMappings.isEmpty()) {
			for (FacebookFriend friend : facebookFriends) {
				String fbuid = friend.getFbuid();
				if (fbuidMappings.containsKey(fbuid)) {
					friend.setAccount(fbuidMappings.get(fbuid));
				}
			}

			List<Account> accountsNeedExclude = NemoManagers.friendManager.listWaitAcceptFriendsAndFriends();
			accountsNeedExclude.addAll(NemoManagers.friendManager.listBlockedFriends());

			List<FacebookFriend> excludeFriends = new ArrayList<FacebookFriend>();
			// For each excluded account, only the first friend whose linked account matches is
			// marked and collected.
			for (Account account : accountsNeedExclude) {
				for (FacebookFriend facebookFriend : facebookFriends) {
					if (facebookFriend.isSameCubieAccount(account.getId())) {
						facebookFriend.setCubieFriend(true);
						excludeFriends.add(facebookFriend);
						break;
					}
				}
			}
			facebookFriends.removeAll(excludeFriends);
		}
	}

	/**
	 * Same as the wall post, but with no target friend and with the feed tracking link, so it
	 * shares on the user's own timeline.
	 */
	private void shareOnFacebook(FacebookSession.FacebookReadRequest facebookReadRequest) {
		AnalyticsServices.getInstance().shareAppFromFbTimelines();

		facebookReadRequest.dialog(getActivity(), getString(R.string.share_app_with_friend_subject),
				getString(R.string.share_app_with_facebook_friend_content), getString(R.string.app_name),
				CubieProfileUrl.getUrl(CubieProfileUrl.TrackingKey.facebook_feed), new FacebookSession.IFacebookDialogCallback() {

					@Override
					public void onCancel() {

					}

					@Override
					public void onComplete() {
						AnalyticsServices.getInstance().shareAppSuccessFromFbTimelines();
						showShareToFacebookSuccessMessage();
					}

					@Override
					public void onError() {
						showFacebookErrorToast();
					}

				});

	}

	private void showAsyncErrorToast() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
			}
		});
	}

	private void showFacebookErrorToast() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				NemoUIs.showToast(getActivity(), R.string.error_facebook);
			}
		});
	}

	private void showLogoutToast() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				NemoUIs.showToast(getActivity(), R.string.facebook_logout_success);
			}
		});
	}

	private void showSendInvitationCompleteToast() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				NemoUIs.showToast(getActivity(), R.string.send_invitation_complete);
			}
		});
	}

	private void showShareToFacebookSuccessMessage() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				NemoUIs.showToast(getActivity(), R.string.share_app_with_facebook_friend_success);
			}
		});
	}

	private void showToast(final String message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				NemoUIs.showToast(getActivity(), message);
			}
		});
	}

	/**
	 * Must be implemented by the host activity so the fragment can reach the shared Facebook
	 * session.
	 */
	public interface FacebookFriendsCallback extends BaseFragmentCallback {

		FacebookSession getFacebookSession();

	}

	/**
	 * Asks for confirmation before disconnecting; the positive button starts OnDisconnectFacebook.
	 */
	private class DisconnectFromFacebookItem extends ActionItem implements Runnable {

		@Override
		public void run() {

			CustomAlertDialogBuilder.create(getActivity())
				.setPositiveButton(getText(R.string.ok), new OnDisconnectFacebook())
				.setNegativeButton(getText(R.string.cancel), null)
				.setTitle(R.string.facebook_logout_dialog_title)
				.setMessage(R.string.facebook_logout_dialog_message)
				.show();
		}
	}

	private class LikeFacebookFanPageItem extends ActionItem implements Runnable {

		private static final String FACEBOOK_PAGE_URL = "http://fanpage.example/redirect-facebook";

		/**
		 * Logs the like event, then opens the fan page through an ACTION_VIEW intent.
		 */
		@Override
		public void run() {
			AnalyticsServices.getInstance().likeCubieFacebookPage();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PAGE_URL));
			startActivity(browserIntent);
		}
	}

	/**
	 * Unlinks Facebook from the current user's account on the server, behind a progress dialog.
	 */
	private final class OnDisconnectFacebook implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			new RpcAsyncTask<Void, Void, Void>(getActivity()) {

				@Override
				protected Void doInBackground(Void... params) throws AsyncException, DomainException {
					NemoManagers.userManager.disconnectFacebook(NemoManagers.pref.getUid());
					return null;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showDialog(4);
				}

				@Override
				protected void postExecute() {
					removeDialog(4);
				}

				// Only after the server confirms does it show the logout toast and end the local
				// session and screen.
				@Override
				protected void postExecuteSuccess(Void result) {
					showLogoutToast();
					finishAndLogoutFacebook();
				}

			}.execute();
		}

	}

	/**
	 * Keeps the read request captured when the menu item was chosen and shares through it when
	 * run.
	 */
	private class ShareOnFacebookItem extends ActionItem implements Runnable {

		private final FacebookSession.FacebookReadRequest facebookReadRequest;

		public ShareOnFacebookItem(FacebookSession.FacebookReadRequest facebookReadRequest) {
			this.facebookReadRequest = facebookReadRequest;
		}

		@Override
		public void run() {
			shareOnFacebook(facebookReadRequest);
		}
	}

}
