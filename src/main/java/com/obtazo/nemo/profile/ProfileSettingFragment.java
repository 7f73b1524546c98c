/*
 * Lets the signed-in user edit their own profile: cover, icon and nickname, plus a share action
 * built from the stored cover. A tap on a view or a menu item calls changeCover, changeUserIcon or
 * changeNickname, which each open a dialog. Choosing a gallery photo starts CropImageActivity,
 * which writes to a "_temp" file beside the stored image. onActivityResult checks that the file
 * exists, then starts a background upload whose success handler reloads the image and rebuilds the
 * share intent. shareItem and shareActionProvider are set in onCreateOptionsMenu and read by
 * resetShareItem, so the menu must be created before any upload finishes.
 */
package com.obtazo.nemo.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import android.view.MenuItem;
import android.support.v7.widget.ShareActionProvider;
import android.support.v4.view.MenuItemCompat;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.main.PromoteProfileBitmapGenerator;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.CubieProfileUrl;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.util.crop.CropImageActivity;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class ProfileSettingFragment extends BaseFriendProfileFragment {

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; their values
	 * must stay distinct so each result reaches its own case.
	 */
	private static final int PICK_PHOTO_CODE = 11;
	private static final int PICK_COVER_CODE = 13;
	private static final int LOGIN_TO_FACEBOOK_REQUEST_CODE = 12;

	/**
	 * Set in onCreateOptionsMenu and used by resetShareItem, which dereferences both without a
	 * null check.
	 */
	private ShareActionProvider shareActionProvider;
	private MenuItem shareItem;

	/**
	 * Only the presence of the key matters, not its value; a null bundle gives false.
	 */
	private static boolean shouldSetCover(Bundle arguments) {
		return arguments != null && arguments.containsKey("MAIN_INVITE_FRIEND_SET_COVER");
	}

	/**
	 * The dialog items map to the switch index: 0 is gallery, 1 is delete and 2 is cancel. Index 2
	 * has no case, so it only lets the dialog close.
	 */
	void changeCover() {
		AlertDialog dialog = CustomAlertDialogBuilder.create(getActivity())
				.setTitle(R.string.change_profile_cover)
				.setItems(
						new CharSequence[] { 
								getText(R.string.select_photo_from_gallery),
								getText(R.string.delete_photo), 
								getText(R.string.cancel) }, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
								{
									// Asks for a 1:1 crop saved as a 640x640 JPEG at the temp
									// cover path. onActivityResult picks the file up under
									// PICK_COVER_CODE.
									Intent intent = CropImageActivity.createStartActivityIntent(getActivity(), 1, 1, 640, 640, Bitmap.CompressFormat.JPEG.toString(), true, getTempCover().getAbsoluteFile());
									startActivityForResult(intent, PICK_COVER_CODE);
								}
								
									break;

								case 1:
								{ 
									// discardCover runs off the main thread, and its Boolean
									// result decides between reloading the cover and showing an
									// error toast.
									new AsyncTask<Void, Boolean, Boolean>() {
										@Override
										protected void onPreExecute() {

										}

										@Override
										protected Boolean doInBackground(Void... params) {
											return NemoManagers.userManager.discardCover();
										}

										@Override
										protected void onPostExecute(Boolean success) {
									        // The fragment may have been detached while the task
									        // ran, and all the UI work below needs the activity.
									        if (getActivity() != null) {
									            removeDialog(4);
									            if(success) {
									                CoverImage coverImage = new CoverImage(getActivity(),getProfileUid());
									                // Forces a reload of this uid's cover so the view
									                // reflects the deletion.
									                getImageLoader().forceReloadImage(coverImageView, coverImage);
									            } else {
									                NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
									            }
									        }
										}
									}.execute();
								}
									break;
								}
							}
						})
				.create();
		dialog.show();
	}
	
	/**
	 * The dialog starts with the stored nickname, and the OK handler sends an update only when the
	 * new text differs.
	 */
	void changeNickname() {
		View editNickNameView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_nickname, null);
		final EditText editNicknameEditText = (EditText) editNickNameView.findViewById(R.id.editNicknameEditText);
		final String originalNickname = NemoManagers.pref.getNickname();
		editNicknameEditText.setText(originalNickname);

		AlertDialog alertDialog = CustomAlertDialogBuilder.create(getActivity())
				.setTitle(R.string.modify_nickname)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final String newContent = editNicknameEditText.getText().toString().trim();
								// The text is trimmed first, so with "Bob" stored, the input "
								// Bob " becomes "Bob", equals the original and sends nothing.
								// Blank input is ignored as well.
								if (!StringUtils.isBlank(newContent) && !StringUtils.equals(originalNickname, newContent)) {
									new RpcAsyncTask<Void, Void, Void>(getActivity()) {

										@Override
										protected Void doInBackground(Void... params) throws AsyncException {
											NemoManagers.userManager.updateNickname(getActivity(), newContent);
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
											AnalyticsServices.getInstance().changeProfileNickname();
											// The label is filled from pref, not from newContent.
											nicknameTextView.setText(NemoManagers.pref.getNickname());
											NemoUIs.showToast(getActivity(), R.string.update_nickname_complete);
										}
									}.execute();
								}
							}
						}).setNegativeButton(R.string.cancel, null).create();

		// Zero spacing lets the inflated layout fill the dialog without extra padding.
		alertDialog.setView(editNickNameView, 0, 0, 0, 0);
		alertDialog.show();
	}

	/**
	 * Uses the same three-item menu as changeCover, but crops to 250x250 into the temp icon file
	 * and returns under PICK_PHOTO_CODE.
	 */
	void changeUserIcon() {
		AlertDialog dialog = CustomAlertDialogBuilder.create(getActivity())
				.setTitle(R.string.change_profile_icon)
				.setItems(
						new CharSequence[] { 
								getText(R.string.select_photo_from_gallery),
								getText(R.string.delete_photo), 
								getText(R.string.cancel) }, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
								{
									Intent intent = CropImageActivity.createStartActivityIntent(getActivity(), 1, 1, 250, 250, Bitmap.CompressFormat.JPEG.toString(), true, getTempUserIcon().getAbsoluteFile());
									startActivityForResult(intent, PICK_PHOTO_CODE);
								}
									break;
								case 1:

									// Delete runs discardIcon in the background. If the fragment
									// is still attached, it then reloads the icon view.
									new RpcAsyncTask<Void, Void, Void>(getActivity()) {
										@Override
										protected Void doInBackground(Void... params) throws AsyncException {
											NemoManagers.userManager.discardIcon();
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
											if (getActivity() != null) {
												loadUserIcon();
											}
										}
									}.execute();

									break;

								}
							}
						})
				.create();
		dialog.show();
	}

	@Override
	protected int getContentLayout() {
		return R.layout.fragment_profile_setting;
	}

	@Override
	protected String getProfileUid() {
		return NemoManagers.pref.getUid();
	}

	/**
	 * Takes the cover key path for this uid and appends "_temp" to its base name, so a base name X
	 * becomes X_temp in the same location.
	 */
	File getTempCover() {
		LocalKeyPath coverLocalKeyPath = Account.createCoverLocalKeyPath(getProfileUid());
		String originalBaseName = coverLocalKeyPath.getBaseName();
		return NemoManagers.nemoFileService.getKeyPathFile(coverLocalKeyPath.replaceBaseName(originalBaseName + "_temp"));
	}

	/**
	 * Builds the temp icon path the same way from the icon key path. The uid comes from pref,
	 * which is the same value getProfileUid returns here.
	 */
	private File getTempUserIcon() {
		LocalKeyPath iconLocalKeyPath = Account.createIconLocalKeyPath(NemoManagers.pref.getUid());
		return iconLocalKeyPath.replaceBaseName(iconLocalKeyPath.getBaseName() + "_temp").toFile(NemoManagers.nemoFileService);
	}

	@Override
	protected int getTitleText() {
		return R.string.account_setting_title;
	}

	@Override
	protected LoadableImage getUserIcon() {
		return ProfileIconFactory.createMyIcon();
	}

	/**
	 * Only RESULT_OK is handled, so a cancelled crop does nothing. For an icon or cover, a missing
	 * temp file gives a toast and stops. Otherwise the upload starts and the analytics event is
	 * logged at once, before the upload ends.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case LOGIN_TO_FACEBOOK_REQUEST_CODE:
				NemoUIs.showToast(getActivity(), R.string.facebook_connected);
				break;
			case PICK_PHOTO_CODE: {
				File userIcon = getTempUserIcon();
				if (!Files.exists(userIcon)) {
					NemoUIs.showToast(getActivity(), R.string.cant_retrieve_selected_bitmap);
					break;
				}
				uploadAndUpdateUserIcon();
				AnalyticsServices.getInstance().changeProfileUserIcon();
				break;
			}
			case PICK_COVER_CODE:
			{
				File cover = getTempCover();
				if (!Files.exists(cover)) {
					NemoUIs.showToast(getActivity(), R.string.cant_retrieve_selected_bitmap);
					break;
				}
				uploadAndUpdateCover();
				AnalyticsServices.getInstance().changeProfileCover();
				break;
			}
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		// Reuses a share item already in the menu and inflates the menu only when it is absent, so
		// its items are not added twice.
		shareItem = menu.findItem(R.id.shareItem);
		if (shareItem == null) {
			inflater.inflate(R.menu.activity_profile_setting, menu);
			shareItem = menu.findItem(R.id.shareItem);
		}

		shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		shareActionProvider.setShareHistoryFileName("cubie_share_history.xml");
		// Shows or hides the share item according to whether a cover is stored.
		resetShareItem();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.user);
		initProfileView(inflater, container, savedInstanceState, NemoManagers.pref.getNickname(), NemoManagers.pref.getUsername(), null);

		coverImageView.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeCover();
			}
		});

		nicknameTextView.setText(NemoManagers.pref.getNickname());
		nicknameTextView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeNickname();
			}
		});

		iconImageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				changeUserIcon();
			}
		});
		
		// Launched with the set-cover argument, the screen opens the cover dialog at once.
		if(shouldSetCover(getArguments())) {
			changeCover();
		}
		return fragmentView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other id goes to the superclass.
		switch (item.getItemId()) {
		case R.id.editNicknameItem:
			changeNickname();
			break;
		case R.id.editIconItem:
			changeUserIcon();
			break;
		case R.id.editCoverItem:
			changeCover();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Decodes the stored cover, turns it into a promo bitmap and shares it as a JPEG. If the file
	 * is missing, decoding fails or the generator returns null, the share item is hidden and
	 * nothing is shared.
	 */
	private void resetShareItem() {
		File coverFile = Account.createCoverLocalKeyPath(getProfileUid()).toFile(NemoManagers.nemoFileService);
		Bitmap cover = Files.exists(coverFile) ? BitmapFactory.decodeFile(coverFile.getAbsolutePath()) : null;
		Bitmap bitmap = cover == null ? null : PromoteProfileBitmapGenerator.create(getActivity(), cover);
		if (bitmap == null) {
			shareItem.setVisible(false);
			return;
		}

		// The promo bitmap is written to a temp file named profile.jpg, and the share intent
		// points at that file by URI.
		File file = NemoManagers.nemoFileService.getTempFile("profile.jpg");
		ImageUtils.compressBitmapTo(Bitmap.CompressFormat.JPEG, bitmap, file);
		Uri profileImageUri = Uri.fromFile(file);

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setData(profileImageUri);
		shareIntent.setType("image/*");
		// EXTRA_STREAM carries the image URI to the app the user shares to.
		shareIntent.putExtra(Intent.EXTRA_STREAM, profileImageUri);
		// The format string takes the username first and then the tracked profile URL.
		shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getActivity().getText(R.string.share_app_with_friend_sms_body).toString(),
				NemoManagers.pref.getUsername(), CubieProfileUrl.getUrl(CubieProfileUrl.TrackingKey.cubie_profile_intent_share)));
		shareActionProvider.setShareIntent(shareIntent);
		shareItem.setVisible(true);

	}

	/**
	 * The temp cover is deleted in finally, whether uploadCover returns or throws. On success the
	 * share item is rebuilt, since it is derived from the cover.
	 */
	private void uploadAndUpdateCover() {
		new RpcAsyncTask<Void, Void, Boolean>(getActivity()) {

			@Override
			protected Boolean doInBackground(Void... params) throws AsyncException {
				File cover = getTempCover();
				try {
					return NemoManagers.userManager.uploadCover(cover);
				} finally {
					cover.delete();
				}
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
			protected void postExecuteSuccess(Boolean result) {
				if (getActivity() == null) {
					return;
				}

				if (!result) {
					NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
					return;
				} else {
					resetShareItem();
					
					// Drops the loader's entry for this cover before loading it again into
					// coverImageView.
					getImageLoader().remove(new CoverImage(getActivity(), getProfileUid()));
					getImageLoader().loadImage(coverImageView, new CoverImage(getActivity(), getProfileUid()));
					NemoUIs.showToast(getActivity(), R.string.update_cover_complete);
				}
			}

		}.execute();
	}

	/**
	 * Unlike the cover upload, the temp icon is deleted only when updateMyAccountIcon reports
	 * failure. On success the share item is rebuilt and the icon view reloaded.
	 */
	private void uploadAndUpdateUserIcon() {
		new RpcAsyncTask<Void, Void, Boolean>(getActivity()) {

			@Override
			protected Boolean doInBackground(Void... params) throws AsyncException {
				File userIcon = getTempUserIcon();
				boolean success = NemoManagers.userManager.updateMyAccountIcon(getActivity(), userIcon);
				if (!success) {
					userIcon.delete();
				}
				return success;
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
			protected void postExecuteSuccess(Boolean result) {
				if (getActivity() == null) {
					return;
				}

				if (!result) {
					NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
					return;
				} else {
					resetShareItem();
					loadUserIcon();
					NemoUIs.showToast(getActivity(), R.string.update_icon_complete);
				}
			}

		}.execute();
	}

}
