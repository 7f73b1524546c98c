/*
 * Supplies the timeline actions and overflow menu for the profile of the user stored in
 * preferences: showing or creating a Pal+ ID, and editing the icon, cover, nickname and
 * description. Icon and cover changes start a crop screen that writes into a per-user temporary
 * file and reports back through a weakly held result receiver. On result code -1 that file is
 * checked and uploaded in an RpcAsyncTask, which shows dialog 4 while it runs and calls restart on
 * the activity on success. Nickname edits are sent straight from a dialog, and the description is
 * edited in a separate activity started for a result.
 */
package com.obtazo.nemo.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.setting.PalPlusIdActivity;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.util.crop.CropImageActivity;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

class ProfileAction extends TimelineAction {

  /**
   * Cached by bind so editDescription can prefill the editor; it stays null until bind gets
   * non-null info.
   */
  private String userDescription;
  
  @Override
  protected void bind(Boolean following, AccountInfoDto accountInfoDto) {
    super.bind(following, accountInfoDto);
    if (accountInfoDto != null) {
      userDescription = accountInfoDto.getDescription();
    }
  }

  /**
   * The constructor is private, so instances come only from here, and each has already run init.
   */
  public static ProfileAction add(ActionViewHolder actionViewHolder) {
    return new ProfileAction(actionViewHolder).init();
  }

  private ProfileAction(ActionViewHolder actionViewHolder) {
    super(actionViewHolder);
  }

  private ProfileAction init() {
    // Decided once, at creation: an ID saved in preferences is shown as a left and right label
    // pair, and otherwise a button starts the ID setup screen with request code 5.
    if (!TextUtils.isEmpty(NemoManagers.pref.getPalPlusId())) {
      setLeftMessage("Pal+ ID");
      setRightMessage(NemoManagers.pref.getPalPlusId());
    } else {
      setPositiveButton(R.string.create_pal_plus_id_btn, v -> {
        getActivity().startActivityForResult(new Intent(getActivity(), PalPlusIdActivity.class), 5);
      });
    }
    return this;
  }

  private void onAvatarSelected() {

    // Runs after AvatarResultReceiver gets result code -1. The cropped image must exist at the
    // same temp path that was passed to the crop intent; if it does not, a toast is shown and
    // nothing is uploaded.
    File tempUserIcon = getTempUserIcon();
    if (!Files.exists(tempUserIcon)) {
      NemoUIs.showToast(getActivity(), R.string.cant_retrieve_selected_bitmap);
    } else {
      uploadAndUpdateUserIcon();
    }
  }

  private void onCoverSelected() {
    // Same check as for the icon, on the temp cover path written by the cover crop.
    File tempCover = getTempCover();
    if (!Files.exists(tempCover)) {
      NemoUIs.showToast(getActivity(), R.string.cant_retrieve_selected_bitmap);
    } else {
      uploadAndUpdateCover();
    }
  }

  private void uploadAndUpdateCover() {
    new RpcAsyncTask<Void, Void, Boolean>(getActivity()) {
      @Override
      protected Boolean doInBackground(Void... params) throws AsyncException {
        File tempFile = ProfileAction.this.getTempCover();
        // The temp cover is deleted in finally, so it is removed whether the upload returns true,
        // returns false or throws.
        try {
          return NemoManagers.userManager.uploadCover(tempFile);
        } finally {
          tempFile.delete();
        }
      }

      @Override
      protected void onPreExecute() {
        // Dialog 4 is shown before the background work and removed again in postExecute.
        ProfileAction.this.getActivity().showDialog(4);
      }

      @Override
      protected void postExecute() {
        ProfileAction.this.getActivity().removeDialog(4);
      }

      @Override
      protected void postExecuteSuccess(Boolean result) {
        // Skips all feedback if the activity is gone. On success the activity is restarted after
        // the toast.
        if (ProfileAction.this.getActivity() != null) {
          if (!result) {
            NemoUIs.showToast(ProfileAction.this.getActivity(), R.string.error_please_try_later);
          } else {
            NemoUIs.showToast(ProfileAction.this.getActivity(), R.string.update_cover_complete);
            ProfileAction.this.getActivity().restart();
          }
        }
      }
    }.execute();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Only makes the profile overflow item visible and leaves the other items as they are.
    menu.findItem(R.id.overflowProfileMenuItem).setVisible(true);
    return true;
  }

  @Override
  public boolean menuItemSelected(MenuItem item) {
    // Returns true for the four edit items handled here and false for any other id.
    switch (item.getItemId()) {
    case R.id.editIconItem:
      changeUserIcon();
      break;
    case R.id.editCoverItem:
      changeCover();
      break;
    case R.id.editNicknameItem:
      changeNickname();
      break;
    case R.id.editDescriptionItem:
      editDescription();
      break;
    default:
      return false;
    }
    return true;
  }

  private File getTempCover() {
    // Derives the temp path from the user's cover key path by adding _temp to the base name, so a
    // base name abc becomes abc_temp. The crop screen writes here, and uploadAndUpdateCover reads
    // the file and deletes it.
    LocalKeyPath coverLocalKeyPath = Account.createCoverLocalKeyPath(NemoManagers.pref.getUid());
    String originalBaseName = coverLocalKeyPath.getBaseName();
    return NemoManagers.nemoFileService.getKeyPathFile(coverLocalKeyPath.replaceBaseName(originalBaseName + "_temp"));
  }

  private File getTempUserIcon() {
    // Same _temp scheme for the icon, but resolved to a File through the key path itself.
    LocalKeyPath iconLocalKeyPath = Account.createIconLocalKeyPath(NemoManagers.pref.getUid());
    return iconLocalKeyPath.replaceBaseName(iconLocalKeyPath.getBaseName() + "_temp").toFile(NemoManagers.nemoFileService);
  }


  void changeUserIcon() {

    AlertDialog dialog = CustomAlertDialogBuilder.create(getActivity()).setTitle(R.string.change_profile_icon)
        .setItems(new CharSequence[] { getActivity().getText(R.string.select_photo_from_gallery), getActivity().getText(R.string.cancel) },
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the gallery choice. Item 1, Cancel, matches no case, so choosing it
                // only closes the list.
                switch (which) {
                case 0:
                  // The crop output goes to the temp icon path that onAvatarSelected checks later.
                  // The result comes back through the receiver in the extras, since startActivity
                  // gives no activity result.
                  Intent intent = CropImageActivity.createStartActivityIntent(getActivity(), 1, 1, 250, 250, Bitmap.CompressFormat.JPEG.toString(),
                      true, getTempUserIcon().getAbsoluteFile());
                  intent.putExtra("resultReceiver", new AvatarResultReceiver(ProfileAction.this));
                  getActivity().startActivity(intent);
                  break;
                }
              }
            }).create();
    dialog.show();
  }

  private void changeCover() {
    AlertDialog dialog = CustomAlertDialogBuilder.create(getActivity()).setTitle(R.string.change_profile_cover)
        .setItems(new CharSequence[] { getActivity().getText(R.string.select_photo_from_gallery), getActivity().getText(R.string.cancel) },
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                  // Same flow as the icon, with its own crop arguments, the temp cover path and
                  // CoverResultReceiver.
                  Intent intent = CropImageActivity.createStartActivityIntent(getActivity(), 640, 180, 640, 180, Bitmap.CompressFormat.JPEG.toString(), true, getTempCover().getAbsoluteFile());
                  intent.putExtra("resultReceiver", new CoverResultReceiver(ProfileAction.this));
                  getActivity().startActivity(intent);
                  break;
                }
              }
            }).create();
    
    dialog.show();
  }

  private void changeNickname() {
    View editNickNameView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_nickname, null);
    final EditText editNicknameEditText = (EditText) editNickNameView.findViewById(R.id.editNicknameEditText);
    // The nickname in preferences both prefills the field and is the value the edited text is
    // compared against.
    String originalNickname = NemoManagers.pref.getNickname();
    editNicknameEditText.setText(originalNickname);

    AlertDialog alertDialog = CustomAlertDialogBuilder.create(getActivity()).setTitle(R.string.modify_nickname)
    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String newContent = editNicknameEditText.getText().toString().trim();
        // The input is trimmed and sent only if it is not blank and has changed. With an original
        // of Bob, typing "  Bob " trims to Bob and sends nothing.
        if (!StringUtils.isBlank(newContent) && !StringUtils.equals(originalNickname, newContent)) {
          new RpcAsyncTask<Void, Void, Void>(ProfileAction.this.getActivity()) {
            @Override
            protected Void doInBackground(Void... params) throws AsyncException {
              NemoManagers.userManager.updateNickname(ProfileAction.this.getActivity(), newContent);
              return null;
            }

            protected void onPreExecute() {
              ProfileAction.this.getActivity().showDialog(4);
            };

            protected void postExecute() {
              ProfileAction.this.getActivity().removeDialog(4);
            };

            protected void postExecuteSuccess(Void result) {
              NemoUIs.showToast(ProfileAction.this.getActivity(), R.string.update_nickname_complete);
              ProfileAction.this.getActivity().restart();
            }
          }.execute();
        }
      }

    })
    .setNegativeButton(R.string.cancel, null).create();
    // The view is set on the built dialog with zero spacing on all four sides, rather than through
    // the builder.
    alertDialog.setView(editNickNameView, 0, 0, 0, 0);
    alertDialog.show();
  }

  public void editDescription() {
    // The editor is prefilled with the description cached by bind and started with request code 4.
    Intent intent = EditUserDescriptionActivity.createIntent(getActivity(), userDescription);
    getActivity().startActivityForResult(intent, 4);
  }


  private void uploadAndUpdateUserIcon() {
    new RpcAsyncTask<Void, Void, Boolean>(getActivity()) {

      @Override
      protected Boolean doInBackground(Void... params) throws AsyncException {
        File tempFile = ProfileAction.this.getTempUserIcon();
        // The temp icon is deleted only when the update returns false; after a success the file
        // stays at the temp path.
        boolean result = NemoManagers.userManager.updateMyAccountIcon(ProfileAction.this.getActivity(), tempFile);
        if (!result) {
          tempFile.delete();
        }
        return result;
      }

      @Override
      protected void onPreExecute() {
        ProfileAction.this.getActivity().showDialog(4);
      }

      @Override
      protected void postExecute() {
        ProfileAction.this.getActivity().removeDialog(4);
      }

      @Override
      protected void postExecuteSuccess(Boolean result) {
        // All UI feedback is skipped once the activity is destroyed.
        if (!ProfileAction.this.isActivityDestroyed()) {
          if (!result) {
            NemoUIs.showToast(ProfileAction.this.getActivity(), R.string.error_please_try_later);
          } else {
            NemoUIs.showToast(ProfileAction.this.getActivity(), R.string.update_icon_complete);
            ProfileAction.this.getActivity().restart();
          }
        }
      }

    }.execute();
  }

  // Holds its host weakly so a pending crop result does not keep the host alive.
  static abstract class WeakResultReceiver<T> extends ResultReceiver {

    /**
     * Only this reference is weak, so holding the receiver does not keep the ProfileAction
     * reachable.
     */
    private final transient WeakReference<T> host;

    public WeakResultReceiver(T host) {
      // The handler is bound to the main looper, so results are delivered, and hostReceiveResult
      // runs, on the main thread.
      super(new Handler(Looper.getMainLooper()));
      this.host = new WeakReference<T>(host);
    }

    @Override
    protected final void onReceiveResult(int resultCode, Bundle resultData) {
      // If the host has already been collected, the result is dropped and no callback runs.
      if (host != null && host.get() != null) {
        hostReceiveResult(host.get(), resultCode, resultData);
      }
    }

    protected abstract void hostReceiveResult(T target, int resultCode, Bundle resultData);
  }

  private static class AvatarResultReceiver extends WeakResultReceiver<ProfileAction> {

    public AvatarResultReceiver(ProfileAction host) {
      super(host);
    }

    @Override
    protected void hostReceiveResult(ProfileAction profileAction, int resultCode, Bundle resultData) {
      // Only result code -1 starts the icon check and upload; any other code is ignored.
      switch (resultCode) {
      case -1:
        profileAction.onAvatarSelected();
        break;
      }
    }
  }

  private static class CoverResultReceiver extends WeakResultReceiver<ProfileAction> {

    public CoverResultReceiver(ProfileAction profileAction) {
      super(profileAction);
    }

    @Override
    protected void hostReceiveResult(ProfileAction profileAction, int resultCode, Bundle resultData) {
      // Only result code -1 starts the cover check and upload; any other code is ignored.
      switch (resultCode) {
      case -1:
        profileAction.onCoverSelected();
        break;
      }
    }
  }

}
