/*
 * Shows the signed-in user's mutual Twitter follows as a paged, scrollable list, and lets the user
 * invite those rows to the app, send them a direct message or share the app. On creation a
 * background task fetches the followed and follower ids, intersects them, caps the result, asks
 * the server which ids map to app accounts, orders the ids and loads the first page of up to 100
 * profiles through lookupUsers. Each page is passed to the main thread. There a server task
 * attaches matched accounts, drops rows that are already friends, pending or blocked, sorts the
 * rest and appends them to twitterFriendsOnScreen. Scrolling to the last row requests the next
 * page through indexOfCurrentPage, and the options menu offers following a fixed account, tweeting
 * and disconnecting.
 */
package com.obtazo.nemo.friend.twitter;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.util.CubieProfileUrl;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;

import org.apache.commons.lang3.StringUtils;

import twitter4j.IDs;
import twitter4j.Relationship;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterFriendListFragment extends BaseFragment {
	protected static final int START_INDEX_OF_TRITTER_FRIEND_LIST = 0;
	/**
	 * Batch size for each lookupUsers call and the stride of indexOfCurrentPage; page n covers ids
	 * n*100 through n*100+99.
	 */
	private static final int PAGE_SIZE_OF_TWITTER_FRIENDS = 100;
	/**
	 * Upper bound on mutual ids kept; with 100 per page, at most 10 pages are ever requested.
	 */
	private static final int MAX_OF_SHOW_TWITTER_FRIENDS = 1000;
	/**
	 * Target account of the relationship check and follow call in FollowCubieItem.
	 */
	private static final long ID_OF_CUBIE_TWITTER_ACCOUNT = 467199365;
	private TwitterFriendListAdapter twitterFriendListAdapter;
	private Twitter twitter;
	/**
	 * Built once in onCreateView and shown on the Twitter failure paths, including the credential
	 * check that closes the fragment.
	 */
	private Toast twitterErrorToast;
	private final Logger logger = Logger.getInstance(TwitterFriendListFragment.class);
	private ImageLoader imageLoader;

	/**
	 * Count of pages already requested. getMoreFriendsFromTwitter increments it before fetching,
	 * so while page k is loading it already reads k+1; the next start index and the scroll guards
	 * are both computed from it.
	 */
	private int indexOfCurrentPage = 0;

	/**
	 * Maps a Twitter user id to an app account for the mutual ids that have one. It starts empty,
	 * so per-page matching finds nothing until the background lookup replaces it.
	 */
	private Map<Long, AccountDto> accountsWithCubieId;
	private ListView twitterFriendListView;
	/**
	 * Every row accepted so far, in page order; each page is appended here and the adapter is
	 * reset from this list, so it decides what the list shows.
	 */
	private List<TwitterFriend> twitterFriendsOnScreen;

	/**
	 * Ordered mutual ids that pages are sliced from; it stays null until the initial background
	 * task assigns it.
	 */
	private long[] allTwitterFriendIds;

	/**
	 * Fetches profiles for ids start through end inclusive and hands them on; both callers run it
	 * on a background thread. Rows whose image URL cannot be parsed are dropped, so a page may
	 * yield fewer rows than ids. On a Twitter error an empty list is still passed on, so the
	 * follow-up step runs and can request the next page.
	 */
	private void getMoreFriendsFromTwitter(int start, int end) {
		// Incremented before the request, so a failed page still counts as consumed and paging
		// moves past it.
		indexOfCurrentPage++;
		try {
			// end is inclusive here while copyRangeOf takes an exclusive end, hence the +1.
			long[] userIds = copyRangeOf(allTwitterFriendIds, start, end + 1);
			ResponseList<User> twitterFriendList = twitter.lookupUsers(userIds);

			List<TwitterFriend> newTwitterFriends = new ArrayList<TwitterFriend>();
			for (User twitterUser : twitterFriendList) {
				try {
					TwitterFriend twitterFriend = new TwitterFriend(twitterUser.getId(), twitterUser.getName(),
							twitterUser.getScreenName(), new URL(twitterUser.getProfileImageURL()), twitterUser.getLang());
					newTwitterFriends.add(twitterFriend);
				} catch (MalformedURLException e1) {
					// users without a valid profile image URL are skipped
				}
			}
			// Matching against Cubie accounts and display happen in a further task started on the
			// UI thread from here.
			listTwitterFriendFromServerOnUiThread(newTwitterFriends);

		} catch (TwitterException e) {
			logger.debug(e.getMessage());
			twitterErrorToast.show();
			listTwitterFriendFromServerOnUiThread(new ArrayList<TwitterFriend>());
		}
	}

	/**
	 * Copies original[start, end) into a new array of length end - start and pads with zeros past
	 * the source's end. Example: length 150, start 100, end 200 gives 100 slots with 50 copied and
	 * 50 zeros. The callers here pass an end no greater than the length, e.g. start 100, end 150,
	 * which yields exactly the last 50 ids.
	 */
	private long[] copyRangeOf(long[] original, int start, int end) {
		if (start > end) {
			throw new IllegalArgumentException();
		}
		int originalLength = original.length;
		// start may equal the length; that yields an empty or all-padding result rather than an
		// exception.
		if (start < 0 || start > originalLength) {
			throw new ArrayIndexOutOfBoundsException();
		}
		int resultLength = end - start;
		// Limits the copy to what the source still holds, so arraycopy stays in bounds.
		int copyLength = Math.min(resultLength, originalLength - start);
		long[] result = new long[resultLength];
		System.arraycopy(original, start, result, 0, copyLength);
		return result;
	}

	/**
	 * Loads the next page on a background thread while dialog 6 is shown; when firstCall is false
	 * the list is scrolled to where the new page begins.
	 */
	private void listMoreTwitterFriend(final boolean firstCall) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				// Example with 250 ids after two pages (indexOfCurrentPage 2): start 200, end
				// min(299, 249) = 249, so the last 50 ids are fetched.
				int start = indexOfCurrentPage * PAGE_SIZE_OF_TWITTER_FRIENDS;
				int end = Math.min(start + PAGE_SIZE_OF_TWITTER_FRIENDS - 1, allTwitterFriendIds.length - 1);
				getMoreFriendsFromTwitter(start, end);
				return end;
			}

			@Override
			protected void onPostExecute(Integer end) {
				removeDialog(6);

				// Resets from the shared list; the rows of this page are appended only when the
				// server step posted from getMoreFriendsFromTwitter completes.
				twitterFriendListAdapter.reset(twitterFriendsOnScreen);
				if (!firstCall) {
					// indexOfCurrentPage was already incremented, so page - 1 is the page just
					// requested; after the second page this selects position 100.
					twitterFriendListView.setSelection((indexOfCurrentPage - 1) * PAGE_SIZE_OF_TWITTER_FRIENDS);
				}
			}

			@Override
			protected void onPreExecute() {
				showDialog(6);
			}
		}.execute();

	}

	/**
	 * Moves to the main thread because the server step creates and executes an AsyncTask subclass,
	 * which Android expects on the UI thread, while the caller runs inside a background
	 * doInBackground.
	 */
	private void listTwitterFriendFromServerOnUiThread(final List<TwitterFriend> newTwitterFriends) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listTwitterFriendFromServer(newTwitterFriends);
			}
		});
	}

	/**
	 * Filters a page against the app's accounts and appends the survivors. Matching uses
	 * accountsWithCubieId, so an empty map leaves every row unmatched, and the friend lists are
	 * fetched from the server only when at least one row matched.
	 */
	private void listTwitterFriendFromServer(final List<TwitterFriend> newTwitterFriends) {
		new RpcAsyncTask<Void, Void, Void>(getActivity()) {
			@Override
			protected Void doInBackground(Void... params) throws AsyncException, DomainException {
				Map<Long, AccountDto> twitterUidMappings = new HashMap<Long, AccountDto>();
				for (TwitterFriend friend : newTwitterFriends) {
					if (accountsWithCubieId.containsKey(friend.getTwitterId())) {
						twitterUidMappings.put(friend.getTwitterId(), accountsWithCubieId.get(friend.getTwitterId()));
					}
				}

				// Skipping this block when nothing matched avoids both friend list calls and keeps
				// every row.
				if (!twitterUidMappings.isEmpty()) {
					// Pending and accepted friends plus blocked ones; any page row bound to one of
					// these accounts is removed below.
					List<Account> friendsNeedExclude = NemoManagers.friendManager.listWaitAcceptFriendsAndFriends();
					friendsNeedExclude.addAll(NemoManagers.friendManager.listBlockedFriends());
					for (TwitterFriend twitterFriend : newTwitterFriends) {
						if (twitterUidMappings.containsKey(twitterFriend.getTwitterId())) {
							twitterFriend.setAccount(twitterUidMappings.get(twitterFriend.getTwitterId()));
						}
					}
					// The inner break marks only the first row bound to each account. Rows are
					// marked here and removed in a second pass, so newTwitterFriends is not
					// changed while it is being iterated.
					for (Account account : friendsNeedExclude) {
						for (TwitterFriend twitterFriend : newTwitterFriends) {
							if (twitterFriend.isSameCubieAccount(account.getId())) {
								twitterFriend.setCubieFriend(true);
								break;
							}
						}
					}

					List<TwitterFriend> excludeData = new ArrayList<TwitterFriend>();
					for (TwitterFriend friend : newTwitterFriends) {
						if (friend.isCubieFriend()) {
							excludeData.add(friend);
						}
					}
					newTwitterFriends.removeAll(excludeData);
				}

				return null;
			};

			@Override
			protected void postExecute() {
				// Sorting is per page, so the order holds within a page while pages stay in fetch
				// order in twitterFriendsOnScreen.
				Collections.sort(newTwitterFriends, new TwitterFriendComparator());
				twitterFriendsOnScreen.addAll(newTwitterFriends);
				twitterFriendListAdapter.reset(twitterFriendsOnScreen);
				// A page that adds no rows does not grow the list, so the next page is requested here.
				if (newTwitterFriends.isEmpty()
						&& allTwitterFriendIds.length > PAGE_SIZE_OF_TWITTER_FRIENDS * indexOfCurrentPage) {
					// Example: with 150 ids after one page, 150 > 100, so the second page is
					// requested; after two pages 150 > 200 fails and loading stops.
					listMoreTwitterFriend(false);
				}
			}

			@Override
			protected void postExecuteSuccess(Void result) {

			}
		}.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Required for onCreateOptionsMenu to be called, so the follow, share and disconnect items
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_twitter_friends, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_twitter_friend_list, container, false);

		// Created before any task starts, so per-page matching never reads a null map.
		accountsWithCubieId = new HashMap<Long, AccountDto>();

		twitterFriendsOnScreen = new ArrayList<TwitterFriend>();

		twitterErrorToast = Toast.makeText(getActivity(), R.string.error_twitter, Toast.LENGTH_SHORT);

		twitterFriendListView = (ListView) fragmentView.findViewById(R.id.twitterFriendListView);
		// The adapter starts empty and is refilled only through reset from twitterFriendsOnScreen.
		twitterFriendListAdapter = new TwitterFriendListAdapter(getActivity(), getImageLoader(),
				new ArrayList<TwitterFriend>());
		twitterFriendListView.setAdapter(twitterFriendListAdapter);

		TwitterAccessToken accessToken = NemoManagers.pref.getTwitterCredential();

		// Without a saved credential no Twitter call can be made, so the fragment closes before
		// any listener or task is set up.
		if (accessToken == null) {
			showErrorAndBackToConnectActivity("cannot find twitter credential, redirect to connect activity");
			return null;
		}

		LoginToTwitterActivity.useLocalServer();
		// The client is authorized with the saved token and secret; every later Twitter call in
		// this fragment goes through this instance.
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		twitter.setOAuthAccessToken(new AccessToken(accessToken.getToken(), accessToken.getTokenSecret()));

		twitterFriendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= 0) {
					TwitterFriend friend = (TwitterFriend) parent.getAdapter().getItem(position);
					// Rows for which isConnectedToTwitter is true get the invite dialog for their
					// app account; the rest get a direct-message dialog.
					if (friend.isConnectedToTwitter()) {
						popupAddTwitterFriendDialog(friend);
					} else {
						sendDirectMessageToTwitterFriend(friend);
					}
				}
			}

			private void popupAddTwitterFriendDialog(TwitterFriend friend) {
				// Read once into a final local, so the dialog text, the invite call and
				// removeFriend all use the same account.
				final AccountDto account = friend.getAccount();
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
										TwitterFriendListFragment.this.showDialog(4);
									}

									@Override
									protected void postExecute() {
										TwitterFriendListFragment.this.removeDialog(4);
									}

									@Override
									protected void postExecuteFail(AsyncException e) {
										NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
									}

									@Override
									protected void postExecuteSuccess(Boolean result) {
										// A false result from inviteFriend is reported like a
										// failure, and the row stays in the list.
										if (!result) {
											NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
											return;
										}
										AnalyticsServices.getInstance().inviteFriendFrom(
												IAnalyticsService.InviteFriendFrom.twitter.name());
										// Removing the invited row from both the shared list and
										// the adapter keeps them in step, so a later reset does
										// not bring it back.
										removeFriend(account.getUid());
										NemoUIs.showToast(getActivity(), R.string.send_invitation_complete);
									}

									// Drops the first row whose app account matches uid; returning
									// right after remove stops the for-each loop from continuing
									// over the changed list.
									private void removeFriend(String uid) {
										for (TwitterFriend friend : twitterFriendsOnScreen) {
											if (friend.isSameCubieAccount(uid)) {
												twitterFriendsOnScreen.remove(friend);
												twitterFriendListAdapter.removeFriend(account.getUid());
												return;
											}
										}
									}

								}.execute();
							}
						}).setNegativeButton(getActivity().getText(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setTitle(
								String.format(getActivity().getText(R.string.invite_friend_dialog_title).toString(),
										account.getNickname()))
						.setMessage(
								String.format(getActivity().getText(R.string.invite_friend_dialog_message).toString(),
										account.getNickname())).show();
			}

			private void sendDirectMessageToTwitterFriend(final TwitterFriend friend) {
				View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share_to_twitter, null);

				final EditText dmOnTwitterEditText = (EditText) dialogView.findViewById(R.id.shareOnTwitterEditText);
				// The starting text depends on whether getPalPlusId is blank; either way the user
				// can edit it before sending.
				if (StringUtils.isBlank(NemoManagers.pref.getPalPlusId())) {
					dmOnTwitterEditText.setText(R.string.share_app_with_twitter_description);
				} else {
					dmOnTwitterEditText.setText(R.string.send_direct_message_to_twitter_friend_description);
				}
				CustomAlertDialogBuilder
						.create(getActivity())
						.setView(dialogView)
						.setTitle(R.string.send_direct_message_to_twitter_friend_dialog_title)
						.setMessage(
								String.format(getString(R.string.send_direct_message_to_twitter_friend_dialog_message),
										friend.getScreenName()))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Blank text is rejected with a toast, and no message is sent.
								if (StringUtils.isBlank(dmOnTwitterEditText.getText().toString())) {
									NemoUIs.showToast(getActivity(), R.string.error_empty_input_text);
								} else {
									AnalyticsServices.getInstance().shareAppFromTwitterDM();
									new AsyncTask<Void, Void, Boolean>() {
										@Override
										protected Boolean doInBackground(Void... params) {
											try {
												// The sent text is the edited body, a space, and a
												// profile URL tagged with the twitter_dm tracking
												// key.
												twitter.sendDirectMessage(
														friend.getTwitterId(),
														dmOnTwitterEditText.getText().toString()
																+ " "
																+ CubieProfileUrl
																		.getUrl(CubieProfileUrl.TrackingKey.twitter_dm));
												return true;
											} catch (TwitterException e) {
												logger.debug(e.getMessage());
												twitterErrorToast.show();
												return false;
											}
										}

										@Override
										protected void onPostExecute(Boolean result) {
											removeDialog(4);
											// result is false only when sendDirectMessage threw.
											if (result) {
												AnalyticsServices.getInstance().shareAppSuccessFromTwitterDM();
												NemoUIs.showToast(getActivity(), R.string.send_direct_message_success);
											} else {
												twitterErrorToast.show();
											}
										}

										@Override
										protected void onPreExecute() {
											showDialog(4);
										}
									}.execute();
								}
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});

		twitterFriendListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Row count recorded when loading was last cleared; a page counts as arrived only once
			// the row count passes this value.
			private int previousTotal = 0;
			// Starts true, so no page is requested until the first page's rows appear.
			private boolean loading = true;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Endless scrolling: loading starts true and is cleared only when the row count
				// grows past the last seen total. So a new page is requested here only after the
				// previous one has added rows; after a page that adds none,
				// listTwitterFriendFromServer requests the next one itself.
				if (loading == true) {
					if (totalItemCount > previousTotal) {
						loading = false;
						previousTotal = totalItemCount;
					}
				}

				// twitterFriendsOnScreen is checked before allTwitterFriendIds is read, so the
				// array is not touched while no row is listed; indexOfCurrentPage > 0 waits until
				// the first page has been requested.
				if (!loading && (view.getLastVisiblePosition() == view.getCount() - 1)
						&& twitterFriendsOnScreen != null && !twitterFriendsOnScreen.isEmpty()
						&& allTwitterFriendIds.length > PAGE_SIZE_OF_TWITTER_FRIENDS * indexOfCurrentPage
						&& indexOfCurrentPage > 0) {
					loading = true;
					listMoreTwitterFriend(false);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// Initial load: gathers the ids and fetches the first page off the main thread while
		// dialog 6 is shown.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... empty) {
				try {

					// -1 is the twitter4j cursor for the first page of ids; only that one page is
					// read for each of the two lists.
					IDs tFriends = twitter.getFriendsIDs(-1);
					long[] friendIds = tFriends.getIDs();

					IDs tFollowers = twitter.getFollowersIDs(-1);
					long[] followerUids = tFollowers.getIDs();

					// keep only users who are both followed and following
					List<Long> mutualTwitterFriendIds = new ArrayList<Long>();
					// Nested scan that keeps each follower id also found among the followed ids,
					// in follower order; the break stops at the first match.
					for (long followerUid : followerUids) {
						for (long friendUid : friendIds) {
							if (followerUid == friendUid) {
								mutualTwitterFriendIds.add(friendUid);
								break;
							}
						}
					}

					// Truncates to the first 1000 mutual ids in follower order; 1500 ids, for
					// example, become 1000.
					if (mutualTwitterFriendIds.size() > MAX_OF_SHOW_TWITTER_FRIENDS) {
						mutualTwitterFriendIds = mutualTwitterFriendIds.subList(START_INDEX_OF_TRITTER_FRIEND_LIST,
								MAX_OF_SHOW_TWITTER_FRIENDS);
					}

					// Replaces the empty map with the server's account matches; per-page filtering
					// later reads this same map.
					accountsWithCubieId = NemoManagers.userManager.listAccountsByTwitterIds(mutualTwitterFriendIds);
					List<TwitterId> sortedTwitterIds = new ArrayList<TwitterId>();
					// When some ids have accounts, TwitterIdComparator orders them using the
					// has-account flag; otherwise the ids are sorted ascending by value.
					if (!accountsWithCubieId.isEmpty()) {
						for (Long twitterUid : mutualTwitterFriendIds) {
							if (accountsWithCubieId.containsKey(twitterUid)) {
								sortedTwitterIds.add(new TwitterId(twitterUid, true));
							} else {
								sortedTwitterIds.add(new TwitterId(twitterUid, false));
							}
						}

						Collections.sort(sortedTwitterIds, new TwitterIdComparator());
						allTwitterFriendIds = new long[sortedTwitterIds.size()];
						for (int i = 0; i < sortedTwitterIds.size(); i++) {
							allTwitterFriendIds[i] = sortedTwitterIds.get(i).getTwitterId();
						}
					} else {
						allTwitterFriendIds = new long[mutualTwitterFriendIds.size()];
						for (int i = 0; i < allTwitterFriendIds.length; i++) {
							allTwitterFriendIds[i] = mutualTwitterFriendIds.get(i);
						}

						Arrays.sort(allTwitterFriendIds);
					}

					// Page 0 covers indexes 0 to 99, or fewer when there are under 100 ids; the
					// call moves indexOfCurrentPage to 1.
					getMoreFriendsFromTwitter(START_INDEX_OF_TRITTER_FRIEND_LIST,
							Math.min(99, allTwitterFriendIds.length - 1));

				} catch (TwitterException e) {
					// A Twitter error here closes the fragment. A server error from the account
					// lookup is only logged and leaves allTwitterFriendIds unset, so no page is
					// loaded.
					showErrorAndBackToConnectActivity(e.getMessage());
				} catch (AsyncException e) {
					logger.debug(e.getMessage());
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				removeDialog(6);
				// Posting defers the reset to a later pass of the main loop instead of running it
				// inside this callback; the rows themselves come from the server step posted by
				// getMoreFriendsFromTwitter.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						twitterFriendListAdapter.reset(twitterFriendsOnScreen);
					}
				});

			}

			@Override
			protected void onPreExecute() {
				showDialog(6);
			}
		}.execute();

		return fragmentView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item runs its ActionItem directly as a Runnable and returns true; other ids
		// fall through to the superclass.
		switch (item.getItemId()) {
		case R.id.followCubieItem:
			new FollowCubieItem().run();
			break;
		case R.id.shareOnTwitterItem:
			new PostTweetItem().run();
			break;
		case R.id.disconnectTwitterItem:
			new LogoutTwitterItem().run();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Used both when no credential is saved and when fetching ids fails; it logs, shows the
	 * Twitter error toast and closes the fragment.
	 */
	private void showErrorAndBackToConnectActivity(String errorMessage) {
		logger.debug(errorMessage);
		twitterErrorToast.show();
		close();
	}

	/**
	 * Outcome of the follow request; onPostExecute maps each value to a toast.
	 */
	private enum FollowResult {
		SUCCESS, ALREADY_FOLLOWING, FAILED
	}

	private class FollowCubieItem extends ActionItem implements Runnable {
		@Override
		public void run() {
			CustomAlertDialogBuilder
					.create(getActivity())
					.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AsyncTask<Void, Void, FollowResult>() {
								@Override
								protected FollowResult doInBackground(Void... params) {
									try {
										// The relationship is checked first, so an existing follow
										// is reported as ALREADY_FOLLOWING instead of calling
										// createFriendship again.
										Relationship friendship = twitter.showFriendship(twitter.getId(),
												ID_OF_CUBIE_TWITTER_ACCOUNT);
										if (!friendship.isSourceFollowingTarget()) {
											twitter.createFriendship(ID_OF_CUBIE_TWITTER_ACCOUNT);
											return FollowResult.SUCCESS;
										} else {
											return FollowResult.ALREADY_FOLLOWING;
										}
									} catch (IllegalStateException e) {
										logger.debug("IllegalStateException when following Cubie: " + e.getMessage());
									} catch (TwitterException e) {
										logger.debug("TwitterException when following Cubie: " + e.getMessage());
									}
									// Reached only after one of the two caught exceptions.
									return FollowResult.FAILED;
								}

								@Override
								protected void onPostExecute(FollowResult result) {
									removeDialog(4);

									switch (result) {
									case SUCCESS:
										NemoUIs.showToast(getActivity(), R.string.follow_cubie_on_twitter_success);
										break;
									case ALREADY_FOLLOWING:
										NemoUIs.showToast(getActivity(), R.string.already_following_cubie_on_twitter);
										break;
									case FAILED:
										NemoUIs.showToast(getActivity(), R.string.error_twitter);
										break;
									}
								}

								@Override
								protected void onPreExecute() {
									showDialog(4);
								}
							}.execute();
						}
					}).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setMessage(R.string.follow_cubie_on_twitter).show();
		}
	}

	private class PostTweetItem extends ActionItem implements Runnable {
		@Override
		public void run() {
			View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share_to_twitter, null);

			final EditText shareOnTwitterEditText = (EditText) dialogView.findViewById(R.id.shareOnTwitterEditText);
			// Pre-filled share text that the user may edit before posting.
			shareOnTwitterEditText.setText(getString(R.string.share_app_with_twitter_description));
			CustomAlertDialogBuilder
					.create(getActivity())
					.setView(dialogView)
					.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (StringUtils.isBlank(shareOnTwitterEditText.getText().toString())) {
								NemoUIs.showToast(getActivity(), R.string.error_empty_input_text);
							} else {
								AnalyticsServices.getInstance().shareAppFromTwitterTimelines();
								showDialog(4);
								new AsyncTask<Void, Void, twitter4j.Status>() {
									@Override
									protected twitter4j.Status doInBackground(Void... params) {
										try {
											// The tweet is the edited text, a space and a profile
											// URL tagged with the twitter_feed tracking key; a
											// null Status tells onPostExecute the post failed.
											return twitter.updateStatus(shareOnTwitterEditText.getText().toString()
													+ " "
													+ CubieProfileUrl.getUrl(CubieProfileUrl.TrackingKey.twitter_feed));
										} catch (TwitterException e) {
											logger.debug(e.getMessage());
											twitterErrorToast.show();
										}
										return null;
									}

									@Override
									protected void onPostExecute(twitter4j.Status result) {
										removeDialog(4);
										// On null, no success toast or analytics event is sent.
										if (result != null) {
											AnalyticsServices.getInstance().shareAppSuccessFromTwitterTimelines();
											NemoUIs.showToast(getActivity(), R.string.post_tweet_success);
										}
									}

									@Override
									protected void onPreExecute() {
										showDialog(4);
									}
								}.execute();
							}
						}
					}).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setTitle(R.string.share_app_with_twitter).setMessage(R.string.share_app_with_twitter_dialog_message).show();
		}
	}

	private class LogoutTwitterItem extends ActionItem implements Runnable {
		@Override
		public void run() {
			CustomAlertDialogBuilder
					.create(getActivity())
					.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new RpcAsyncTask<Void, Void, Void>(getActivity()) {

								@Override
								protected Void doInBackground(Void... params) throws AsyncException, DomainException {
									// The server disconnect runs first; local credentials are
									// cleared only in postExecuteSuccess, so a failed call leaves
									// the saved token in place.
									NemoManagers.userManager.disconnectTwitter(NemoManagers.pref.getUid());
									return null;
								}

								@Override
								protected void onPreExecute() {
									TwitterFriendListFragment.this.showDialog(4);
								}

								@Override
								protected void postExecute() {
									TwitterFriendListFragment.this.removeDialog(4);
								}

								@Override
								protected void postExecuteSuccess(Void result) {
									// Overwrites the saved credential, resets the stored Twitter
									// id to 0, and then closes the fragment.
									NemoManagers.pref.saveTwitterCredential(new TwitterAccessToken("",""));
									NemoManagers.pref.setTwitterId(0L);
									close();
								}

							}.execute();

						}
					}).setNegativeButton(getText(R.string.cancel), null)
					.setTitle(R.string.twitter_logout_action_item).setMessage(R.string.twitter_logout_dialog_message)
					.show();
		}
	}
}
