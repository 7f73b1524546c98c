/*
 * Signs a user up through Facebook. On create it starts a Facebook read-permission login; on
 * success it fetches the Facebook user, keeps its picture URL and registers the profile on the
 * server in the background. A successful server reply stores the Facebook uid and opens
 * RestoreDataActivity for a result. When that returns a profile, registration is finished locally,
 * friends and the icon are imported in the background and the home screen opens. Failures show a
 * toast, finish the activity, or both.
 */
package com.obtazo.nemo.regist;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.facebook.FacebookAsyncException;
import com.obtazo.nemo.facebook.FacebookUser;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.Collections;

public class CreateProfileWithFacebookActivity extends AbstractRegistActivity {

	/**
	 * Request code for RestoreDataActivity, checked in onActivityResult only after the Facebook
	 * callback manager declines the result.
	 */
	private static final int RESTORE_DATA_COMPLETED = 0;
	private static final Logger logger = Logger.getInstance(CreateProfileWithFacebookActivity.class);
	/**
	 * Set from the fetched Facebook user and read later by the background icon update; it stays
	 * null until the user fetch succeeds.
	 */
	private String pictureUrl;
	/**
	 * Created on the thread that builds the activity, so toasts posted through it run there even
	 * when requested from background callbacks.
	 */
	private final Handler handler = new Handler();
	private final CallbackManager callbackManager = CallbackManager.Factory.create();
	
	@Override
	protected void onNotLoggedInCreate(Bundle savedInstanceState) {
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				onFacebookLoggedIn();
			}

			@Override
			public void onCancel() {
				failFacebookLogin();
			}

			@Override
			public void onError(FacebookException error) {
				showFacebookErrorToast();
				failFacebookLogin();
			}
		});
		// The login outcome reaches the callback above only through callbackManager in
		// onActivityResult.
		LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("public_profile,user_friends"));
	}

	private void onFacebookLoggedIn() {
		// A success callback without a current access token is treated as a failure and closes the
		// activity.
		if(AccessToken.getCurrentAccessToken() == null) {
			failFacebookLogin();
		} else {
			// On an error here only a toast is shown; the activity stays open.
			NemoManagers.facebookDaemon.getMe().consume(o -> {
				FacebookUser facebookUser = o;
				registerToServer(facebookUser);
				pictureUrl = facebookUser.getPictureUrl();
			}).consumeError(Exception.class, o -> showFacebookErrorToast());
		}
	}
	
	
	private void registerToServer(FacebookUser facebookUser) {
		new RpcAsyncTask<Void, Void, ProfileDto>(this) {
            @Override
            protected ProfileDto doInBackground(Void... params) throws AsyncException, DomainException {
            	// Runs off the main thread, sending the Facebook id, current access token and
            	// profile fields so the server can find an existing profile or create one.
            	ProfileDto profileDto = NemoManagers.registrationDaemon.findOrCreateProfileWithFacebook(facebookUser.getId(), AccessToken.getCurrentAccessToken().getToken(), facebookUser.getName(), facebookUser.getGender(), facebookUser.getBirthday(), facebookUser.getLocale());
                return profileDto;
            }

            @Override
            protected void postExecute(){
            }

            @Override
            protected void postExecuteFail(AsyncException e) {
            	// Facebook-specific failures get the Facebook error toast and all other async
            	// failures get the generic try-later toast; both then finish.
            	if(e instanceof FacebookAsyncException) {
            		showFacebookErrorToast();
            		failFacebookLogin();
            	} else {
            		showAsyncErrorToast();
            		failFacebookLogin();
            	}
            }

            @Override
            protected void postExecuteFail(DomainException e){
            	// Domain errors carry their own message key, which is shown as-is before
            	// finishing.
            	showToast(e.getI18nKey());
            	failFacebookLogin();
            }

            @Override
            protected void postExecuteSuccess(ProfileDto profileDto) {
            	// The uid is saved before the restore step opens.
            	NemoManagers.pref.setFbuid(profileDto.getFbuid());
            	startRestoreDataActivity(profileDto);
            }
        }.execute();
	}
	
	@Override
	protected void onPause() {
		// Pausing and resuming pair Facebook app-event deactivation and activation with this
		// activity's visibility.
		AppEventsLogger.deactivateApp(this);
		super.onPause();
	}
	
	@Override
	protected void onNotLoggedResume() {
		AppEventsLogger.activateApp(this);
	}
	
	private void goToMain() {
		AppEventsLogger loggerForFb = AppEventsLogger.newLogger(this);
		// Logs the completion event to Facebook analytics before opening the home screen.
		loggerForFb.logEvent("finish_verification");
		
		startActivity(new HomeActivity.CreateIntent(this, CreateProfileWithFacebookActivity.class.getSimpleName()));
	}
	
	private void importFacebookFriendsAndUpdateIconInBackground(final ProfileDto profileDto) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The icon is replaced from Facebook only on first login, while the friend import
				// runs every time; each step catches and logs its own async error, so a failed
				// icon update does not stop the import.
				if(NemoManagers.registrationDaemon.isFirstLogin(profileDto)) {
					logger.debug("first time login, update icon from facebook");
					try {
						NemoManagers.facebookDaemon.updateMyAccountIconWithFacebookIcon(CreateProfileWithFacebookActivity.this, pictureUrl);
					} catch (AsyncException e) {
						logger.error("updateMyAccountIconWithFacebookIcon async error, abort", e);
					}
				} else {
					logger.info("Not first time login, skip update icon from facebook");
				}
				
				try {
					NemoManagers.facebookDaemon.importFacebookOneWayFriends();
				} catch (AsyncException e) {
					logger.error("importFacebookOneWayFriends async error, abort", e);
				}

				return null;
			}
		}.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook login results are handled first; a true return means the request belonged to
        // the SDK.
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Canceled restore results are ignored and leave this activity open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            	case RESTORE_DATA_COMPLETED:
            		ProfileDto profileDto = RestoreDataActivity.getProfileDtoFromResult(data);
            		if(profileDto != null) {
	            		// A false result means registration could not be completed locally, so
	            		// instead of continuing, the user is asked to reinstall.
	            		boolean ann = NemoManagers.registrationDaemon.finishRegistration(profileDto);
	            		if(ann) {
	            			importFacebookFriendsAndUpdateIconInBackground(profileDto);
	            			goToMain();
	            		} else {
							//adding warning message to notify the user to reinstall
	            			CustomAlertDialogBuilder.create(this)
							.setTitle(R.string.need_reinstall_dialog_title)
							.setMessage(R.string.error_please_reinstall_dialog_message)
							.setPositiveButton(R.string.alert_dialog_confirm, (dialog, which) -> {
								// Opens the system uninstall screen for the app's own package,
								// then closes this activity.
								Uri packageURI = Uri.parse("package:com.obtazo.nemo");
								Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
								startActivity(uninstallIntent);
								finish();
							}).show();
	            		}
            		} else {
            			//without the registered user profile we can't tell whether this is the first login,
            			//so treat this situation as error.
            			showAsyncErrorToast();
                		failFacebookLogin();
            		}
            		break;
            	default:
            		break;
            }
        }
	}
	
	/**
	 * Every failure path ends here, and it only closes the activity.
	 */
	private void failFacebookLogin() {
		finish();
	}
	
	private void showAsyncErrorToast() {
		// Posted through the handler so callers on background threads can still show toasts.
		handler.post(() -> NemoUIs.showToast(CreateProfileWithFacebookActivity.this, R.string.error_please_try_later));
	}
	
	private void showFacebookErrorToast() {
		handler.post(() ->  NemoUIs.showToast(CreateProfileWithFacebookActivity.this, R.string.error_facebook));
	}
	
	private void showToast(String i18nKey) {
		handler.post(() ->  NemoUIs.showToastFromI18nKey(CreateProfileWithFacebookActivity.this, i18nKey));
	}
	
	private void startRestoreDataActivity(ProfileDto profileDto) {
		// The result comes back in onActivityResult under RESTORE_DATA_COMPLETED.
		RestoreDataActivity.CreateIntent intent = new RestoreDataActivity.CreateIntent(this, profileDto);
		startActivityForResult(intent, RESTORE_DATA_COMPLETED);
	}

}
