/*
 * Stand-in for the Facebook SDK 4.x LoginManager: logging in signs in the local test user at once
 * and reports success to the registered callback.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.TestUser;

import java.util.Collection;

public class LoginManager {
  private static final LoginManager INSTANCE = new LoginManager();

  private FacebookCallback<LoginResult> callback;

  public static LoginManager getInstance() {
    return INSTANCE;
  }

  public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    this.callback = callback;
  }

  public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    AccessToken accessToken = new AccessToken(TestUser.TOKEN, TestUser.ID);
    AccessToken.setCurrentAccessToken(accessToken);
    if (callback != null) {
      callback.onSuccess(new LoginResult(accessToken));
    }
  }

  public void logOut() {
    AccessToken.setCurrentAccessToken(null);
  }
}
