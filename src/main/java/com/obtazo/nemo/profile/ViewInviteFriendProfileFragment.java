/*
 * Shows the profile of an account that is not yet a friend and lets the user send an invitation.
 * The account comes from the arguments in onCreateView, and the overridden getters read that
 * field, so they rely on it having been set there. The invite button runs a background call. On
 * success the screen closes; otherwise it shows an error and stays open.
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

public class ViewInviteFriendProfileFragment extends
		BaseFriendProfileFragment {

	private AccountDto accountDto;

	@Override
	protected int getContentLayout() {
		return R.layout.fragment_invite_friend_profile;
	}

	@Override
	protected String getProfileUid() {
		return accountDto.getUid();
	}

	@Override
	protected int getTitleText() {
		return R.string.recommend_friend_title;
	}

	@Override
	protected LoadableImage getUserIcon() {
		return ProfileIconFactory.createIcon(accountDto);
	}

	/**
	 * Wires the invite button, which starts a new background task on every tap without checking
	 * for a running one.
	 */
	private void initButtons(final AccountDto friend) {

		Button inviteBtn = (Button) fragmentView.findViewById(R.id.inviteBtn);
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
						// Runs after success or failure, so every attempt is logged under the
						// source taken from the arguments.
						AnalyticsServices.getInstance().inviteFriendFrom(getFrom(getArguments()).name());
						removeDialog(4);
					}

					@Override
					protected void postExecuteSuccess(Boolean result) {
						// A false result means the invitation was not sent; the screen stays open
						// so the user can retry.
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
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		Bundle arguments = getArguments();
		// A missing account closes the screen and returns no view.
		accountDto = ViewInviteFriendProfileActivity.getAccount(arguments);
		if (accountDto == null) {
			close();
		} else {
			AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.stranger);
			// No display name is passed, because this account has no nickname of its own.
			initProfileView(inflater, container, savedInstanceState, accountDto.getNickname(), accountDto.getUsername(), null);
			initButtons(accountDto);
			view = fragmentView;
		}
		return view;
	}

}
