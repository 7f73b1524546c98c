/*
 * Shows the profile of a friend whose invitation is still waiting for acceptance, with buttons to
 * resend the invitation or delete the friend. onCreateView closes the screen when the arguments
 * carry no friend uid or friendManager has no account for it. Otherwise it stores that account in
 * friend, which getProfileUid and getUserIcon read, so they depend on onCreateView having
 * succeeded. Resend runs inviteFriend in a background task behind dialog 6 and toasts the outcome;
 * delete asks for confirmation first.
 */
package com.obtazo.nemo.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

public class ViewWaitAcceptFriendProfileFragment extends BaseFriendProfileFragment {
	
	/**
	 * Null until onCreateView finds the account; the click handlers and overrides all read it.
	 */
	private Account friend;

	@Override
	protected String getProfileUid() {
		return friend.getId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Returning null after close() leaves the fragment without a view, so nothing below
		// touches fragmentView.
		if (!hasFriendUid(getArguments())) {
			close();
			return null;
		}
		
		String friendUid = getFriendUid(getArguments());
		friend = NemoManagers.friendManager.findFriendByFriendId(friendUid);
		if (friend == null) {
			close();
			return null;
		}

        AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.wait_accept);
		// Must run before the findViewById calls below, which read from the fragmentView this
		// inherited setup is expected to provide.
		initProfileView(inflater, container, savedInstanceState, friend.getName(), friend.getUsername(), friend.getDisplayName());
		
		Button resendBtn = (Button)fragmentView.findViewById(R.id.inviteBtn);
		Button deleteBtn = (Button)fragmentView.findViewById(R.id.deleteBtn);
		
		TextView waitAcceptMessage = (TextView)fragmentView.findViewById(R.id.waitAcceptMessage);
		waitAcceptMessage.setText(String.format(getResources().getString(R.string.wait_someone_accept), friend.getScreenName()));
		
		resendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new task is created on every tap, and each one shows dialog 6 in onPreExecute
				// and removes it in postExecute.
				new RpcAsyncTask<Void, Void, Boolean>(getActivity()) {
					@Override
					protected Boolean doInBackground(Void... args) throws AsyncException {
						return NemoManagers.friendManager.inviteFriend(friend);
					}

					@Override
					protected void onPreExecute() {
						showDialog(6);
					}

					@Override
					protected void postExecute() {
						AnalyticsServices.getInstance()
                                .inviteFriendFrom(IAnalyticsService.InviteFriendFrom.resend.name());
						// Unlike the space profile fragment, this removes the dialog without
						// checking isAdded, and a successful resend keeps the screen open.
						removeDialog(6);	
					}
					
					@Override
					protected void postExecuteSuccess(Boolean result) {
						if (!result) {
							NemoUIs.showToast(getActivity(),
									R.string.error_please_try_later);
						} else {
							NemoUIs.showToast(getActivity(), R.string.send_invitation_complete);
						}
					}
				}.execute();
			}
		});
		
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomAlertDialogBuilder.create(getActivity())
                        .setTitle(R.string.delete_friend_title)
                        .setMessage(String.format(getActivity().getString(R.string.delete_friend_content), friend.getScreenName()))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // getActivity() is read when OK is pressed, not when the dialog
                                // was built.
                                deleteFriend(getActivity(), friend);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // The empty listener adds no action; the cancel button only dismisses the
                    // dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
			}
		});
		
		return fragmentView;
	}

	@Override
	protected int getTitleText() {
		return R.string.friend_profile_title;
	}

	@Override
	protected int getContentLayout() {
		return R.layout.fragment_wait_accept_friend_profile;
	}

	@Override
	protected LoadableImage getUserIcon() {
		return ProfileIconFactory.createIcon(friend);
	}
	
	
}
