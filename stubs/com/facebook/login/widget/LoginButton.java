/*
 * Stand-in for the Facebook SDK 4.x login button: a plain button; a tap signs in the local test
 * user through LoginManager, which reports success to the registered callback.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
  private List<String> readPermissions = new ArrayList<>();

  public LoginButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnClickListener(v -> LoginManager.getInstance().logInWithReadPermissions(null, readPermissions));
  }

  public void setReadPermissions(List<String> permissions) {
    readPermissions = permissions;
  }

  public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    LoginManager.getInstance().registerCallback(callbackManager, callback);
  }
}
