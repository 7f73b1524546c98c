/*
 * Lets a logged-in user create a PalPlus ID with a password or, if the account already has one,
 * change that password. The profile is loaded first, and the form is chosen by whether the
 * account's PalPlus ID is blank. Each form checks its two password fields through validatePassword
 * before calling the account daemon. The shared progress bar and the tapped button are toggled
 * around every request. Success shows a toast and finishes the activity, while a DomainException
 * is shown by its i18n key and leaves the form open for another try.
 */
package com.obtazo.nemo.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.util.NemoUIs;

import org.apache.commons.lang3.StringUtils;

public class PalPlusIdActivity extends BaseActivity {
  
  private View connectPalPlusIdView;
  /**
   * Password-change form for an account that already has an ID, bound to the changePasswordView
   * layout id and made visible only by initConnected.
   */
  private View connectedPalPlusIdView;
  private ProgressBar progressBar;

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    getSupportActionBar().setTitle(R.string.create_pal_plus_id);
    setContentView(R.layout.activity_pal_plus_id);

    connectPalPlusIdView = findViewById(R.id.createPalPlusIdView);
    connectedPalPlusIdView = findViewById(R.id.changePasswordView);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    
    // The progress bar stays up until the profile lookup's completion callback hides it, and
    // neither form is shown before the profile arrives.
    progressBar.setVisibility(View.VISIBLE);
    addToSession(NemoManagers.accountDaemon.findMyProfile())
    .consume(profileDto -> {
        // A null, empty or whitespace-only ID counts as missing, so such an account gets the
        // creation form.
        if (StringUtils.isBlank(profileDto.getAccount().getPalPlusId())) {
          initConnectView();
        } else {
          initConnected(profileDto);
        }
    })
    .whenComplete(() -> {
        progressBar.setVisibility(View.GONE);
    });
  }
  
  private void initConnectView() {
    EditText palPlusId = (EditText) findViewById(R.id.connectPalPlusId);
    EditText password = (EditText) findViewById(R.id.connectPassword);
    EditText confirmPassword = (EditText) findViewById(R.id.connectConfirmPassword);
    View btn = findViewById(R.id.connectBtn);
    btn.setOnClickListener(v -> {
        String palPlusIdText = StringUtils.trimToEmpty(palPlusId.getText().toString());
        // The ID is trimmed before this check and before being sent, so input of only spaces is
        // dropped silently with no toast.
        if (StringUtils.isBlank(palPlusIdText)) {
          return;
        }
        // check password
        String passwordText = password.getText().toString();
        String confirmPasswordText = confirmPassword.getText().toString();
        if (validatePassword(passwordText, confirmPasswordText)) {
          // create
          v.setEnabled(false);
          progressBar.setVisibility(View.VISIBLE);
          addToSession(NemoManagers.accountDaemon.createPalPlusId(palPlusIdText, passwordText))
          .consume(ignored -> {
              NemoUIs.showToast(this, R.string.create_pal_plus_id_success);
              AnalyticsServices.getInstance().createPalPlusId();
              finish();
          })
          .consumeError(DomainException.class, e -> {
              NemoUIs.showToastFromI18nKey(this, e.getI18nKey());
          })
          .whenComplete(() -> {
              v.setEnabled(true);
              progressBar.setVisibility(View.GONE);
          });
        }
    });
    connectPalPlusIdView.setVisibility(View.VISIBLE);
  }

  /**
   * Both fields must be at least 6 characters, and length is checked before equality: "abc12"
   * fails on length, while "abcdef" against "abcdeg" passes length and fails the match.
   * StringUtils.length treats null as 0, and each failure shows its own toast.
   */
  private boolean validatePassword(String passwordText, String confirmPasswordText) {
    boolean result;
    if (StringUtils.length(passwordText) < 6 || StringUtils.length(confirmPasswordText) < 6) {
      // too short
      NemoUIs.showToast(getApplicationContext(), R.string.password_too_short);
      result = false;
    } else if (!passwordText.equals(confirmPasswordText)) {
      // not match
      NemoUIs.showToast(getApplicationContext(), R.string.password_not_equal);
      result = false;
    } else {
      result = true;
    }
    return result;
  }

  private void initConnected(ProfileDto profileDto) {
    // The existing ID is only displayed here, and the update sends the new password alone.
    TextView palPlusId = (TextView) findViewById(R.id.connectedPalPlusId);
    palPlusId.setText(profileDto.getAccount().getPalPlusId());
    EditText password = (EditText) findViewById(R.id.connectedPassword);
    EditText confirmPassword = (EditText) findViewById(R.id.connectedConfirmPassword);
    View btn = findViewById(R.id.connectedBtn);
    btn.setOnClickListener(v -> {
        // check password
        String passwordText = password.getText().toString();
        String confirmPasswordText = confirmPassword.getText().toString();
        if (validatePassword(passwordText, confirmPasswordText)) {
          // update
          v.setEnabled(false);
          progressBar.setVisibility(View.VISIBLE);
          addToSession(NemoManagers.accountDaemon.updatePalPlusIdPassword(passwordText))
          .consume(ignored -> {
              NemoUIs.showToast(this, R.string.done);
              finish();
          })
          .consumeError(DomainException.class, e -> {
              NemoUIs.showToastFromI18nKey(this, e.getI18nKey());
          })
          .whenComplete(() -> {
              v.setEnabled(true);
              progressBar.setVisibility(View.GONE);
          });
        }
    });
    connectedPalPlusIdView.setVisibility(View.VISIBLE);
  }
}
