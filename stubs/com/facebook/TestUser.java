/*
 * Stand-in for the Facebook SDK (a sign-in service these machines can't reach): the signed-in
 * test user and the small local friend list that the stand-in Graph requests answer from.
 */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TestUser {
  public static final String ID = "100000000000001";
  public static final String TOKEN = "test-user-token-" + ID;
  private static final String[][] FRIENDS = {
      {"100000000000002", "Alice Test"}, {"100000000000003", "Bob Test"}, {"100000000000004", "Carol Test"}};

  private TestUser() {
  }

  /** Answers a Graph path: "me" and "me/friends" (with or without a leading slash). */
  static JSONObject answer(String graphPath) {
    String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
    try {
      if (path.equals("me")) {
        return new JSONObject().put("id", ID).put("name", "Test User").put("gender", "female")
            .put("birthday", "01/01/1990").put("locale", "en_US")
            .put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://graph.facebook.com/" + ID + "/picture")));
      }
      if (path.equals("me/friends")) {
        JSONArray data = new JSONArray();
        for (String[] friend : FRIENDS) {
          data.put(new JSONObject().put("id", friend[0]).put("name", friend[1]));
        }
        return new JSONObject().put("data", data);
      }
      if (path.equals("me/photos")) {
        return new JSONObject().put("id", ID + "_1");
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return null;
  }
}
