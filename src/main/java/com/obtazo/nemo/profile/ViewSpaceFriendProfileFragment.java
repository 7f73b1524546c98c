/*
 * Builds a profile screen for a user reached through a space, who may or may not already be a
 * friend. onCreateView reads the uid from the arguments and looks it up in friendManager, then
 * picks one of three states: friend, blocked, or otherwise an asynchronous public-profile check
 * that either shows an invite button or a not-public message. Each branch calls initProfileView
 * first, because that call inflates fragmentView and assigns the view fields the branch then
 * changes. A broadcast receiver hides the cover progress bar on cover events and reloads the cover
 * when a successful result for this uid arrives. Inviting shows dialog 6, looks up a candidate
 * account and sends the invitation in a background task.
 */
package com.obtazo.nemo.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.CoverResult;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;
import com.obtazo.volley.toolbox.NetworkImageView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ViewSpaceFriendProfileFragment extends BaseFragment {

	protected View fragmentView;

	/**
	 * Set by initProfileView; the receiver compares cover results against it and the invite button
	 * looks up its candidate with it.
	 */
	String spaceUserUid;

	ImageView coverImageView;

	ImageButton descBtn;

	TextView messageTextView;

	/**
	 * Visible for the friend, blocked and non-public states, hidden once a profile proves public.
	 */
	private View statusLayout;

	/**
	 * Stays null until the user icon is first tapped, when initLargeIconLayout fills it in.
	 */
	private View largeIconLayout;

	/**
	 * Visible while no local cover file exists; the receiver hides it when a cover result event
	 * arrives.
	 */
	ProgressBar profileViewProgressBar;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Events that arrive after the fragment has lost its activity, or while that activity
			// is finishing, are dropped so no views of a closing screen are touched.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			if ("com.obtazo.nemo.profile.ProfileEvent".equals(intent.getAction())) {
				CoverResult coverResult = (CoverResult) intent
						.getSerializableExtra("com.obtazo.nemo.profile.KEY_COVER_RESULT");
				// A missing cover result ends handling before the event code is read.
				if (coverResult != null) {
					ProfileEvent event = (ProfileEvent) intent
							.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
					if (ProfileEvent.COVER_RESULT == event) {

						// Hidden for any cover result event, even one for another uid or a failed
						// one; only the reload below is limited to matching successful results.
						profileViewProgressBar.setVisibility(View.GONE);

						if (coverResult.getUid().equals(spaceUserUid)
								&& coverResult.isSuccess()) {
							CoverImage coverImage = new CoverImage(context,
									coverResult.getUid());
							// Asks the loader to reload the cover for this uid even though
							// initProfileView already loaded one.
							getImageLoader().forceReloadImage(coverImageView,
									coverImage);
						}

					}
				}
			}
		}

	};

	/**
	 * Reads the invite source stored under FROM in the fragment arguments; inviteFriend reports
	 * its name to analytics.
	 */
	protected static IAnalyticsService.InviteFriendFrom getFrom(Bundle arg) {
		return (IAnalyticsService.InviteFriendFrom) arg.getSerializable("FROM");
	}
	
	/**
	 * Called only from the public-profile branch of onCreateView, after initProfileView has
	 * inflated fragmentView.
	 */
	private void showInviteButton(final String uid) {
		Button inviteBtn = (Button)fragmentView.findViewById(R.id.inviteBtn);
		inviteBtn.setVisibility(View.VISIBLE);
		inviteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewSpaceFriendProfileFragment.this.showDialog(6);
				// spaceUserUid equals the uid passed in, because initProfileView stores it before
				// this button is shown. Dialog 6 is removed in inviteFriend's postExecute, or here
				// when no candidate is found.
				ViewSpaceFriendProfileFragment.this.addToSession(NemoManagers.friendDaemon.findFriendCandidateByUid(spaceUserUid)).consume((AccountDto dto)-> {
					if (dto != null) {
						inviteFriend(dto);
					} else {
						removeDialog(6);
					}
				});
			}
		});
	}
	
	/**
	 * Sends the invitation through friendManager on a background RpcAsyncTask. postExecute logs
	 * the invite source and removes dialog 6 only while the fragment is attached.
	 * postExecuteSuccess toasts a retry message on false, or on true toasts a confirmation and
	 * finishes the activity.
	 */
	final void inviteFriend(final AccountDto accountDto) {
		// Captured when the task is created, so the toasts and finish() use this activity rather
		// than calling getActivity() again later.
		final FragmentActivity activity = getActivity();
		new RpcAsyncTask<Void, Void, Boolean>(activity) {
			@Override
			protected Boolean doInBackground(Void... args) throws AsyncException {
				return NemoManagers.friendManager.inviteFriend(accountDto);
			}

			@Override
			protected void postExecute() {
				AnalyticsServices.getInstance()
                        .inviteFriendFrom(getFrom(ViewSpaceFriendProfileFragment.this.getArguments()).name());
				if (isAdded()) {
					removeDialog(6);	
				}
			}

			@Override
			protected void postExecuteSuccess(Boolean result) {
				// The result is ignored once the fragment is detached, so no toast or finish
				// happens for a screen that has gone.
				if (!isAdded()) {
					return;
				}
				if (!result) {
					NemoUIs.showToast(activity,
							R.string.error_please_try_later);
				} else {
					NemoUIs.showToast(activity, R.string.send_invitation_complete);
					activity.finish();
				}
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle arg = getArguments();
		// The same uid drives the account lookup, the icon and cover key paths and the
		// public-profile check.
		String uid = arg.getString("SPACE_UID");

        AnalyticsServices.getInstance().goToProfilePage(
                IAnalyticsService.TimelineType.stranger);
		
		// A null result means no local record, which leads to the third branch.
		Account account = NemoManagers.friendManager.findFriendByFriendId(uid);
		// In the friend state descBtn stays visible and no invite button is shown.
		if (account != null && account.isFriend()) {
			String nickname = account.getName();
			initProfileView(inflater, container, uid, nickname);

			statusLayout.setVisibility(View.VISIBLE);
			messageTextView.setText(R.string.space_already_friend);
			messageTextView.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.space_friend_public_icon, 0, 0, 0);
		} else if(account != null && account.isBlocked()) {
			String nickname = account.getName();
			initProfileView(inflater, container, uid, nickname);

			statusLayout.setVisibility(View.VISIBLE);
			messageTextView.setText(R.string.account_already_blocked);
			descBtn.setVisibility(View.GONE);
			messageTextView
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.space_friend_not_public_icon, 0, 0, 0);
		} else {
			// The nickname comes from the arguments here, because this branch uses no name from a
			// local account.
			String nickname = arg
					.getString("SPACE_NICKNAME");

			initProfileView(inflater, container, uid, nickname);
			// The public check completes later, so until it answers the invite button stays hidden
			// and statusLayout keeps the visibility the layout gives it.
			addToSession(NemoManagers.accountDaemon.isPublicProfile(uid)).consume((Boolean isPublicProfile)-> {
				if(isPublicProfile) {
					showInviteButton(uid);	
					statusLayout.setVisibility(View.GONE);
				} else {
					statusLayout.setVisibility(View.VISIBLE);
					messageTextView
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.space_friend_not_public_icon, 0, 0, 0);
					messageTextView.setText(R.string.space_user_not_public_profile);
				}
			});
		}

		return fragmentView;
	}

	/**
	 * Must run before any other code touches the view fields, because it inflates fragmentView and
	 * assigns them. It also starts loading the user icon and the cover image.
	 */
	protected void initProfileView(LayoutInflater inflater,
			ViewGroup container, String uid, String nickname) {

		this.spaceUserUid = uid;

		fragmentView = inflater.inflate(
				R.layout.fragment_space_friend_profile, container, false);

		messageTextView = (TextView) fragmentView
				.findViewById(R.id.messageTextView);

		statusLayout = fragmentView.findViewById(R.id.statusLayout);

		descBtn = (ImageButton) fragmentView.findViewById(R.id.descBtn);
		// Opens a dialog explaining how to invite; its OK button has no listener, so the dialog
		// just closes.
		descBtn.setOnClickListener(view -> CustomAlertDialogBuilder.create(getActivity())
                .setTitle(R.string.space_how_to_invite_title).setMessage(R.string.space_how_to_invite_desc)
                .setPositiveButton(getText(R.string.ok), null)
                .show());

		TextView nicknameTextView = (TextView) fragmentView
				.findViewById(R.id.nicknameTextView);
		nicknameTextView.setText(nickname);

		profileViewProgressBar = (ProgressBar) fragmentView
				.findViewById(R.id.profileViewProgressBar);

		NetworkImageView imageview = (NetworkImageView) fragmentView
				.findViewById(R.id.userIconImageView);

		imageview.setDefaultImageResId(R.drawable.forum_user_default_icon,
                ImageView.ScaleType.CENTER_CROP);
		// The NetworkImageView shows the default icon until the image at the public URL has
		// loaded.
		RemoteKeyPath icon = Account.createIconRemoteKeyPath(uid);
		imageview.setImageUrl(icon.toPublicUrl(), NemoManagers.imageLoader);

		// toggles the large icon overlay, creating it on first use
		imageview.setOnClickListener(view -> {
            if (null == largeIconLayout) {
                initLargeIconLayout(uid);
            }
            int visibility = largeIconLayout.getVisibility();
            largeIconLayout.setVisibility(View.VISIBLE == visibility ? View.GONE : View.VISIBLE);
        });

		coverImageView = (ImageView) fragmentView
				.findViewById(R.id.coverImageView);

		// The local cover file only decides the spinner: a missing file shows the progress bar
		// until a cover result broadcast hides it, while the image loader is asked for the cover
		// in both cases.
		LocalKeyPath cover = Account.createCoverLocalKeyPath(uid);

		File coverFile = NemoManagers.nemoFileService.getKeyPathFile(cover);

		CoverImage coverImage = new CoverImage(getActivity(), uid);
		getImageLoader().loadImage(coverImageView, coverImage);

		if (Files.exists(coverFile)) {
			profileViewProgressBar.setVisibility(View.GONE);
		} else {
			profileViewProgressBar.setVisibility(View.VISIBLE);
		}

	}

    /**
     * Builds the full-size icon overlay on first use, showing the same public icon URL as the
     * small view with a larger default image.
     */
    private void initLargeIconLayout(String uid) {

        largeIconLayout = fragmentView.findViewById(R.id.largeIconLayout);

        NetworkImageView imageview = (NetworkImageView) largeIconLayout
                .findViewById(R.id.largeIconImageView);

        imageview.setDefaultImageResId(R.drawable.default_member_icon_large,
                ImageView.ScaleType.CENTER_CROP);

        // Tapping the overlay itself hides it; tapping the small icon toggles it.
        largeIconLayout.setOnClickListener(view -> largeIconLayout.setVisibility(View.GONE));

        RemoteKeyPath icon = Account.createIconRemoteKeyPath(uid);
        imageview.setImageUrl(icon.toPublicUrl(), NemoManagers.imageLoader);
    }

	@Override
	protected List<String> getIntentFilterActions() {
		// Both actions reach onReceive, but the receiver acts only on the ProfileEvent action, so
		// FRIEND_EVENT broadcasts are ignored there.
		return Arrays
				.asList("com.obtazo.nemo.friend.model.FRIEND_EVENT", "com.obtazo.nemo.profile.ProfileEvent");
	}

	@Override
	protected BroadcastReceiver getBroadcastReceiver() {
		return receiver;
	}

}
