/* Stand-in for the Facebook SDK 4.x Graph response: the JSON answered by the local test user. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
  private final JSONObject jsonObject;

  GraphResponse(JSONObject jsonObject) {
    this.jsonObject = jsonObject;
  }

  public JSONObject getJSONObject() {
    return jsonObject;
  }
}
