/*
 * Shows the profile of a user, named by a uid in the arguments, with an Add button. onCreateView
 * closes the screen and returns null when the uid is absent or friendManager finds no account for
 * it. It then sets friend, which getProfileUid and getUserIcon read, so those must not run before
 * it. Tapping Add calls addFriend in the background. On success, a second task records a
 * confirm-friend notice and sends one-way friend messages without being waited on. The fragment
 * then toasts and, if still attached, opens ViewFriendProfileActivity and closes itself.
 */
package com.obtazo.nemo.profile;

import android.content.Intent;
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
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.notice.ConfirmFriendNotice;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.util.Arrays;

public class ViewAddFriendProfileFragment extends BaseFriendProfileFragment {

	/**
	 * Null until onCreateView finds the account.
	 */
	private Account friend;

	@Override
	protected int getContentLayout() {
		return R.layout.fragment_add_friend_profile;
	}

	@Override
	protected String getProfileUid() {
		return friend.getId();
	}

	@Override
	protected int getTitleText() {
		return R.string.friend_profile_title;
	}

	@Override
	protected LoadableImage getUserIcon() {
		return ProfileIconFactory.createIcon(friend);
	}

	/**
	 * Takes the account as a parameter so the listener and both nested tasks capture it directly.
	 */
	private void initButtons(final Account friend) {
		Button addBtn = (Button) fragmentView.findViewById(R.id.addBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new RpcAsyncTask<Void, Void, Void>(getActivity()) {

					@Override
					protected Void doInBackground(Void... params) throws AsyncException {
						NemoManagers.friendManager.addFriend(friend.getId());
						// The analytics event is logged on the background thread, after addFriend
						// returns without throwing.
						AnalyticsServices.getInstance().addFriendFrom(IAnalyticsService.AddFriendFrom.profile);
						return null;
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
					protected void postExecuteSuccess(Void result) {
						// Follow-up task with empty callbacks; the code below runs right after it
						// starts, without waiting for it.
						new RpcAsyncTask<Void, Void, Void>(getActivity()) {

							@Override
							protected Void doInBackground(Void... params) throws AsyncException, DomainException {
								NemoManagers.noticeManager.insertConfirmFriendNotice(friend.getId(), System.currentTimeMillis(),
										ConfirmFriendNotice.ConfirmFriendType.CHATTING_ACTIVITY_DIALOG);
								NemoManagers.friendManager.sendBecomeOneWayFriendMessages(Arrays.asList(friend));
								return null;
							}

							@Override
							protected void postExecute() {
							}

							@Override
							protected void postExecuteSuccess(Void result) {
							}

						}.execute();

						NemoUIs.showToast(getActivity(), R.string.add_to_friend_success);

						// The navigation needs the fragment to still be attached to its activity.
						if (isAdded()) {
							Intent intent = ViewFriendProfileActivity.createIntent(getActivity(), friend.getId());
							startActivity(intent);
							close();
						}
					}
				}.execute();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (!hasFriendUid(getArguments())) {
			close();
			return null;
		}
		final String friendUid = getFriendUid(getArguments());
		friend = NemoManagers.friendManager.findFriendByFriendId(friendUid);

		// A uid that friendManager cannot resolve closes the screen just as a missing uid does.
		if (friend == null) {
			close();
			return null;
		}

		AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.add);

		initProfileView(inflater, container, savedInstanceState, friend.getName(), friend.getUsername(), friend.getDisplayName());
		initButtons(friend);
		return fragmentView;
	}

}
