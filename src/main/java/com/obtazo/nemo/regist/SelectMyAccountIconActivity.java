/*
 * Lets a signed-in user pick a profile icon and, when preferences say a name is still required,
 * enter a nickname before moving to the home screen. On create it starts a background lookup of
 * the Google profile icon and wires up the gallery, skip and OK controls. The chosen file is held
 * in iconFile and set only through updateIcon. OK validates the name when one is required, sends
 * the nickname and icon in one RpcAsyncTask, and on success calls finishAndGoToMain, which deletes
 * the local files before starting HomeActivity.
 */
package com.obtazo.nemo.regist;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.util.crop.CropImageActivity;

import java.io.File;

public class SelectMyAccountIconActivity extends BaseActivity {

  /**
   * Matched against requestCode in onLoggedInActivityResult to recognise the crop screen's result.
   */
  protected static final int CHOOSE_ICON_FROM_GALLERY_REQUEST_CODE = 0;

  private EditText nicknameEditText;
  private ImageView accountIconImageView;
  private View okBtn;
  /**
   * Null means no icon has been chosen yet; OK then skips the icon upload, and the Google icon may
   * still be applied.
   */
  private File iconFile;
  private File tempFileFromGallery;

  private void findGoogleProfileIcon() {
    new AsyncTask<Void, Void, File>() {
      @Override
      protected File doInBackground(Void... params) {
        File downloadGoogleImage = NemoManagers.accountDaemon.findGoogleProfileIcon();
        return downloadGoogleImage;
      }

      @Override
      protected void onPostExecute(File result) {
        // The downloaded icon is applied only if the file exists and the user has not chosen one
        // meanwhile, so a gallery pick made during the download wins.
        if (Files.exists(result)) {
          if (iconFile == null) {
            updateIcon(result);
          }
        }
      }
    }.execute();
  }

  @Override
  protected ActionBarStyle getActionBarStyle() {
    return ActionBarStyle.NO;
  }

  @Override
  public void onBackPressed() {
    // While a name is still required, back does nothing, so the user cannot leave without entering
    // one.
    if (!NemoManagers.pref.needToInputName()) {
      finishAndGoToMain();
    }
  }

  @Override
  protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
    if (RESULT_OK == resultCode) {
      if (requestCode == CHOOSE_ICON_FROM_GALLERY_REQUEST_CODE) {
        // The crop screen was given tempFileFromGallery as its output file; it is used only if it
        // exists after RESULT_OK.
        if (Files.exists(tempFileFromGallery)) {
          updateIcon(tempFileFromGallery);
        }
      }
    }
  }

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    getSupportActionBar().setTitle(R.string.select_my_account_icon_title);
    setContentView(R.layout.activity_select_my_account_icon);

    nicknameEditText = (EditText) findViewById(R.id.nicknameEditText);
    nicknameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The keyboard's Done action submits the same way as the OK button, and returning true
        // marks the event consumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          onOK();
          handled = true;
        }
        return handled;
      }
    });

    accountIconImageView = (ImageView) findViewById(R.id.accountIconImageView);

    okBtn = findViewById(R.id.okBtn);
    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onOK();
      }
    });

    findGoogleProfileIcon();

    // One temp file per create, reused as the crop output every time the gallery button is
    // pressed.
    tempFileFromGallery = NemoManagers.nemoFileService.getTempFile();

    View chooseFromGalleryBtn = findViewById(R.id.chooseFromGalleryBtn);
    chooseFromGalleryBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = CropImageActivity.createStartActivityIntent(SelectMyAccountIconActivity.this, 1, 1, 250, 250, Bitmap.CompressFormat.JPEG.toString(),
            true, tempFileFromGallery);
        startActivityForResult(intent, CHOOSE_ICON_FROM_GALLERY_REQUEST_CODE);
      }
    });

    View skipBtn = findViewById(R.id.skipBtn);
    skipBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsServices.getInstance().selectMyAccountIconSkip();
        finishAndGoToMain();
      }
    });

    // Exactly one of the skip button and the nickname field stays visible, depending on whether a
    // name is required.
    if (NemoManagers.pref.needToInputName()) {
      skipBtn.setVisibility(View.GONE);
    } else {
      nicknameEditText.setVisibility(View.GONE);
    }
  }

  private void onOK() {
    final String inputName = nicknameEditText.getText().toString();
    // Validation runs only when a name is required; if it fails, no task is started.
    if (NemoManagers.pref.needToInputName() && !NemoManagers.registrationDaemon.validateName(this, inputName)) {
      return;
    }

    new RpcAsyncTask<Void, Void, Boolean>(this) {
      @Override
      protected Boolean doInBackground(Void... aVoid) throws AsyncException, DomainException {
        if (NemoManagers.pref.needToInputName()) {
          NemoManagers.userManager.updateNickname(SelectMyAccountIconActivity.this, inputName);
        }
        // With no icon chosen, success depends only on the nickname call not throwing.
        if (iconFile == null) {
          return true;
        } else {
          return NemoManagers.userManager.updateMyAccountIcon(SelectMyAccountIconActivity.this, iconFile);
        }
      }

      @Override
      protected void onPreExecute() {
        showDialog(4);
      }

      @Override
      protected void postExecuteSuccess(Boolean result) {
        // A false result keeps the user on this screen with a toast so they can try again.
        if (!result) {
          NemoUIs.showToast(SelectMyAccountIconActivity.this, R.string.error_please_try_later);
        } else {
          AnalyticsServices.getInstance().selectMyAccountIcon();
          finishAndGoToMain();
        }
      }

      @Override
      protected void postExecute() {
        removeDialog(4);
      }
    }.execute();
  }


  private void finishAndGoToMain() {
    // iconFile may be the gallery temp file or the downloaded Google icon; both are deleted once
    // the user leaves.
    if (iconFile != null) {
      iconFile.delete();
    }
    if (tempFileFromGallery != null) {
      tempFileFromGallery.delete();
    }

    Intent intent = new HomeActivity.CreateIntent(this, SelectMyAccountIconActivity.class.getSimpleName());
    startActivity(intent);
    finish();
  }


  /**
   * Decodes the whole file on the calling thread for the preview, then records it as the icon to
   * upload.
   */
  private void updateIcon(File newIconFile) {
    Bitmap bitmap = BitmapFactory.decodeFile(newIconFile.getAbsolutePath());
    accountIconImageView.setImageBitmap(bitmap);
    iconFile = newIconFile;
  }

}
