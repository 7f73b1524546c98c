/*
 * Turns a friend link from the hosting activity's intent into an account and opens that account's
 * timeline, closing itself afterwards. onCreateView tries the link first as a profile URL and then
 * as a QR-code friend URL; each gives an ID for search(), and if neither matches, a toast is shown
 * and the fragment closes. search() looks the ID up in a background task, in this order: the
 * user's own username, then a local friend whose state is not NONE, then the server candidate
 * lookup. delayReturn holds every outcome until MIN_SEARCH_TIME has passed since searchStartTime,
 * keeping the progress dialog up that long.
 */
package com.obtazo.nemo.friend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.QrCodeFriendUrl;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.nemo.util.CubieProfileUrl;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SearchProfileUrlFragment extends BaseFragment {

	/**
	 * Milliseconds, compared with differences of System.currentTimeMillis().
	 */
	private static final int MIN_SEARCH_TIME = 1500;
	
	/**
	 * Stays 0 until a search begins, and delayReturn never waits while it is 0.
	 */
	private long searchStartTime;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if(!((SearchProfileUrlActivity)getActivity()).hasFriendUrl()){
			close();
		}else{
			
			String dataUrl = ((SearchProfileUrlActivity)getActivity()).getAddFriendUrl();
			CubieProfileUrl.Part cubieProfileUrl = CubieProfileUrl.parse(dataUrl);
			if(null != cubieProfileUrl){
				// The start time is taken before the task is created, so the minimum time also
				// covers the task's setup.
				searchStartTime = System.currentTimeMillis();
				search(cubieProfileUrl.getCubieId(), false);
			}else{
				QrCodeFriendUrl qrCodeFriendUrl = QrCodeFriendUrl.tryParse(dataUrl);
				if(qrCodeFriendUrl != null){
					searchStartTime = System.currentTimeMillis();
					// The true flag is passed on to TimelineActivity.createIntent to mark that the
					// ID came from a QR code.
					search(qrCodeFriendUrl.getCubieId(), true);
					
				}else{
					NemoUIs.showToast(getActivity(), R.string.empty_search_result);
					close();
				}
			}
		}
		// No layout is inflated; the user only sees the progress dialog and toasts.
		return null;
	}
	
	private void search(String cubieId, final boolean fromQrcode) {
		if (!StringUtils.isBlank(cubieId)) {
			// StringUtils.equals below is case-sensitive, so matching the user's own username
			// needs the stored username in lower case.
			final String usernameLowerCase = cubieId.toLowerCase(Locale.US); 
			new RpcAsyncTask<Void, Void, FindFriendResult>(getActivity()) {

				@Override
				protected FindFriendResult doInBackground(Void... params) throws AsyncException {
					FindFriendResult result = null;
					if (StringUtils.equals(usernameLowerCase, NemoManagers.pref.getUsername())) {
						delayReturn();
						result = FindFriendResult.me();
					} else {
						final Account localFriend = NemoManagers.friendManager.findFriendByUsername(usernameLowerCase);
						// A local account with a null or NONE friend state is not taken as a
						// friend and falls through to the server lookup.
						if (localFriend != null && localFriend.getFriendState() != null
								&& localFriend.getFriendState() != Account.FriendState.NONE) {
							delayReturn();
							result = FindFriendResult.local(localFriend);
						} else {
							final AccountDto friendCandidate = NemoManagers.friendManager
									.findFriendCandidateByUsername(usernameLowerCase);
							
							if (friendCandidate != null) {
								delayReturn();
								result = FindFriendResult.server(friendCandidate);
							} else {
								delayReturn();
								// A null result means nothing was found, and postExecuteSuccess
								// handles it like a result without a uid.
								result = null;
							}
						}
					}

					return result;
				}

				@Override
				protected void onPreExecute() {
					// postExecute must remove the dialog with this same id.
					showDialog(4);
				}

				@Override
				protected void postExecute() {
					removeDialog(4);
				}

				@Override
				protected void postExecuteSuccess(FindFriendResult result) {
					// If the fragment has lost its activity by the time the task ends, nothing is
					// shown and close() is not called.
					if (getActivity() != null) {
						if (result == null || result.resolveUid() == null) {
							NemoUIs.showToast(getActivity(), R.string.empty_search_result);
							close();
						} else {
							AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.profile_url);
							startActivity(TimelineActivity.createIntent(getActivity(), result.resolveUid(), IAnalyticsService.InviteFriendFrom.search_profile_url, fromQrcode));
							close();
						}
					}
				}

				// Keeps the search running for at least MIN_SEARCH_TIME ms since it started
				private void delayReturn() {
					long currentTime = System.currentTimeMillis();
					long diff = currentTime - searchStartTime;
					// Example: with a start at 1000 and now at 1600, diff is 600, so the thread
					// sleeps 900 and returns at about 2500; at a diff of 1500 or more there is no
					// sleep. An interrupt ends the wait early, and the result is still returned.
					if(searchStartTime > 0 && diff < MIN_SEARCH_TIME){
						try {
							Thread.sleep(MIN_SEARCH_TIME - diff);
						} catch (InterruptedException e) {
						}
					}
				}

			}
			.execute();
		}
	}
}
