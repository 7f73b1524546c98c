/*
 * Stand-in for the Facebook SDK 3.x Session: opening (read or publish) signs in the local test
 * user at once and reports OPENED to the request's callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class Session {
  public interface StatusCallback {
    void call(Session session, SessionState state, Exception exception);
  }

  private SessionState state = SessionState.CREATED;

  private Session() {
  }

  public void openForRead(OpenRequest openRequest) {
    open(openRequest);
  }

  public void openForPublish(OpenRequest openRequest) {
    open(openRequest);
  }

  private void open(OpenRequest openRequest) {
    state = SessionState.OPENED;
    if (openRequest.callback != null) {
      openRequest.callback.call(this, state, null);
    }
  }

  public boolean isOpened() {
    return state == SessionState.OPENED;
  }

  public String getAccessToken() {
    return isOpened() ? TestUser.TOKEN : null;
  }

  public void closeAndClearTokenInformation() {
    state = SessionState.CLOSED;
  }

  /**
   * Always false in this stub, which never starts a login activity whose result it could handle.
   */
  public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    return false;
  }

  public static class Builder {
    public Builder(Context context) {
    }

    /**
     * The application id is ignored here, while the 3.x SDK's session logs in with it.
     */
    public Builder setApplicationId(String applicationId) {
      return this;
    }

    public Session build() {
      return new Session();
    }
  }

  public static class OpenRequest {
    private StatusCallback callback;

    public OpenRequest(Activity activity) {
    }

    public OpenRequest setRequestCode(int requestCode) {
      return this;
    }

    public OpenRequest setPermissions(List<String> permissions) {
      return this;
    }

    public OpenRequest setCallback(StatusCallback callback) {
      this.callback = callback;
      return this;
    }
  }
}
