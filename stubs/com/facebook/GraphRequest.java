/*
 * Stand-in for the Facebook SDK 4.x Graph request: answers "/me" and "/me/friends" for the
 * signed-in test user from TestUser; without a token the answer is empty.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
  public interface Callback {
    void onCompleted(GraphResponse response);
  }

  public interface GraphJSONObjectCallback {
    void onCompleted(JSONObject object, GraphResponse response);
  }

  private final AccessToken accessToken;
  private final String graphPath;
  private final Callback callback;
  private Bundle parameters;

  /**
   * This stub drops httpMethod and keeps parameters without ever sending them, unlike the SDK,
   * which sends both with the request.
   */
  public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
    this.accessToken = accessToken;
    this.graphPath = graphPath;
    this.parameters = parameters;
    this.callback = callback;
  }

  public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
    return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
        response -> callback.onCompleted(response.getJSONObject(), response));
  }

  public void setParameters(Bundle parameters) {
    this.parameters = parameters;
  }

  public GraphResponse executeAndWait() {
    GraphResponse response = new GraphResponse(accessToken == null ? null : TestUser.answer(graphPath));
    if (callback != null) {
      callback.onCompleted(response);
    }
    return response;
  }
}
