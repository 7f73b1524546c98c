/* Stand-in for the Facebook SDK 3.x Graph response over the JSON answered by the test user. */
package com.facebook;

import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;

import org.json.JSONObject;

public class Response {
  private final GraphMultiResult graphObject;
  private final FacebookRequestError error;

  Response(JSONObject json, FacebookRequestError error) {
    this.graphObject = json == null ? null : GraphObjectList.wrap(json);
    this.error = error;
  }

  public FacebookRequestError getError() {
    return error;
  }

  public GraphObject getGraphObject() {
    return graphObject;
  }

  /**
   * Other classes give null here, whereas the 3.x SDK casts to any GraphObject interface.
   */
  public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
    return graphObjectClass.isInstance(graphObject) ? graphObjectClass.cast(graphObject) : null;
  }

  public GraphObjectList<GraphObject> getGraphObjectList() {
    return graphObject == null ? null : graphObject.getData();
  }
}
