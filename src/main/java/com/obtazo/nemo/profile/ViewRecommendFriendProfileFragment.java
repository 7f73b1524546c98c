/*
 * Shows a recommended friend's profile, with buttons to invite them or to drop them from
 * recommendations. onCreateView loads the account from the recommended friend manager by the uid
 * in the arguments, closes the screen when there is no uid or no match, and only then builds the
 * view and wires the buttons. The getters dereference that field, so they depend on the lookup
 * having succeeded. Both buttons run background calls behind a progress dialog and close the
 * screen when they succeed.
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
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

public class ViewRecommendFriendProfileFragment extends BaseFriendProfileFragment {

	private AccountDto friend;

	@Override
	protected int getContentLayout() {
		return R.layout.fragment_recommend_friend_profile;
	}

	@Override
	protected String getProfileUid() {
		return friend.getUid();
	}

	@Override
	protected int getTitleText() {
		return R.string.recommend_friend_title;
	}

	@Override
	protected LoadableImage getUserIcon() {
		return ProfileIconFactory.createIcon(friend);
	}

	/**
	 * The parameter shadows the field; both listeners capture this value.
	 */
	private void initButtons(final AccountDto friend) {

		Button inviteBtn = (Button) fragmentView.findViewById(R.id.inviteBtn);
		Button deleteBtn = (Button) fragmentView.findViewById(R.id.deleteBtn);
		inviteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RpcAsyncTask<Void, Void, Boolean>(getActivity()) {

					@Override
					protected Boolean doInBackground(Void... params) throws AsyncException {
						return NemoManagers.friendManager.inviteFriend(friend);
					}

					@Override
					protected void onPreExecute() {
						showDialog(4);
					}

					@Override
					protected void postExecute() {
						// Runs after success or failure, so every invite attempt is logged with
						// its source.
						AnalyticsServices.getInstance().inviteFriendFrom(getFrom(getArguments()).name());
						removeDialog(4);
					}

					@Override
					protected void postExecuteSuccess(Boolean result) {
						// The fragment may be detached by the time the result arrives; then
						// nothing is shown.
						if (getActivity() == null)
							return;
						// A false result keeps the screen open with an error; true confirms and
						// closes.
						if (!result)
							NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
						else {
							NemoUIs.showToast(getActivity(), R.string.send_invitation_complete);
							close();
						}
					}

				}.execute();
			}
		});

		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the invite task, this task is given the application context.
				new RpcAsyncTask<Void, Void, Void>(getActivity().getApplicationContext()) {

					@Override
					protected Void doInBackground(Void... params) throws AsyncException {
						// Records the current user's uid with this friend's uid through
						// addFilterdRecommendFriend.
						NemoManagers.recommendFriendManager.addFilterdRecommendFriend(NemoManagers.pref.getUid(),friend.getUid());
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
						// Confirms with the friend's nickname and closes only while the fragment
						// is still attached.
						if (getActivity() != null) {
							NemoUIs.showToast(getActivity(), String.format(getActivity().getString(R.string.delete_friend_success), friend.getNickname()));
							close();
						}
					}
					
				}.execute();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		Bundle arguments = getArguments();
		// With no uid, or no recommended friend for it, the screen closes and returns no view.
		if (!hasFriendUid(arguments)) {
			close();
		} else {
			String friendUid = getFriendUid(arguments);
			friend = NemoManagers.recommendFriendManager.findRecommendFriendById(friendUid);
			if (friend == null) {
				close();
			} else {
				AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.stranger);
				initProfileView(inflater, container, savedInstanceState, friend.getNickname(), friend.getUsername(), null);
				initButtons(friend);
				view = fragmentView;
			}
		}
		return view;
	}

}
