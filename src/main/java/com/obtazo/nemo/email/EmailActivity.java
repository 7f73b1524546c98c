/*
 * Screen for linking an email login to the signed-in account. After login it shows a progress bar
 * while it fetches the profile, then shows either the connect form, when the profile has no email,
 * or the email already linked. The connect button checks the input locally, then sends email and
 * password through accountDaemon.prepareEmailConnection, keeping the button disabled and the
 * progress bar visible until the request completes.
 */
package com.obtazo.nemo.email;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.util.NemoUIs;

import org.apache.commons.lang3.StringUtils;

public class EmailActivity extends BaseActivity {
    /**
     * The two alternative panels; onLoggedInCreate makes one of them visible depending on the
     * profile's email.
     */
    private View connectEmailView;
    private View connectedEmailView;
    private ProgressBar progressBar;

    /**
     * Must run after setContentView, since it looks up views in the inflated layout; the listener
     * is attached even when the connect panel stays hidden.
     */
    private void initConnectEmailView() {
        final EditText email = (EditText) findViewById(R.id.connectEmail);
        final EditText password = (EditText) findViewById(R.id.connectPassword);
        final EditText confirmPassword = (EditText) findViewById(R.id.connectConfirmPassword);
        View btn = findViewById(R.id.connectEmailBtn);
        btn.setOnClickListener(view -> {
            String emailText = email.getText().toString();
            // A blank email ignores the click and shows no message.
            if (StringUtils.isBlank(emailText)) {
                return;
            }
            String passwordText = password.getText().toString();
            String confirmPasswordText = confirmPassword.getText().toString();
            // Both fields need at least 6 characters, and StringUtils.length counts null as 0.
            // They are compared only after that check, so a short password shows the too-short
            // toast even when the two fields differ.
            if (StringUtils.length(passwordText) >= 6 && StringUtils.length(confirmPasswordText) >= 6) {
                if (!passwordText.equals(confirmPasswordText)) {
                    NemoUIs.showToast(getApplicationContext(), R.string.email_connect_password_not_equal);
                } else {
                    // Disabled before sending so further taps cannot start a second request;
                    // whenComplete enables it again.
                    view.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    // On success a dialog says the connection was prepared, and its OK button
                    // closes the screen; a DomainException is shown as a toast built from its i18n
                    // key.
                    addToSession(NemoManagers.accountDaemon.prepareEmailConnection(emailText, passwordText))
                            .consume(result -> new AlertDialog.Builder(EmailActivity.this)
                                    .setMessage(R.string.email_connect_prepared)
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                                    .create().show())
                            .consumeError(DomainException.class,
                                    e -> NemoUIs.showToastFromI18nKey(EmailActivity.this, e.getI18nKey()))
                            .whenComplete(() -> {
                                view.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                            });
                }
            } else {
                NemoUIs.showToast(getApplicationContext(), R.string.email_connect_password_too_short);
            }
        });
    }

    private void initConnectedEmail(ProfileDto profileDto) {
        final TextView email = (TextView) findViewById(R.id.connectedEmail);
        email.setText(profileDto.getEmail());
        connectedEmailView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(R.string.email_setting_title);
        setContentView(R.layout.activity_email);
        connectEmailView = findViewById(R.id.connectEmailView);
        connectedEmailView = findViewById(R.id.connectedEmailView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        initConnectEmailView();

        // Shown before the profile request and hidden again in whenComplete.
        progressBar.setVisibility(View.VISIBLE);
        addToSession(NemoManagers.accountDaemon.findMyProfile())
                .consume(profileDto -> {
                    // A blank email means none is linked yet, so the connect form is shown;
                    // otherwise the linked email is displayed.
                    if (StringUtils.isBlank(profileDto.getEmail())) {
                        connectEmailView.setVisibility(View.VISIBLE);
                    } else {
                        initConnectedEmail(profileDto);
                    }
                })
                .whenComplete(() -> progressBar.setVisibility(View.GONE));
    }
}
