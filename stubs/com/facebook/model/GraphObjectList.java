/* Stand-in for the Facebook SDK 3.x list of Graph objects, read from JSON. */
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class GraphObjectList<T> extends ArrayList<T> {
  /** Wraps a JSON object as a Graph object whose "data" array reads as a list. */
  public static GraphMultiResult wrap(final JSONObject json) {
    return new GraphMultiResult() {
      @Override
      public Object getProperty(String propertyName) {
        return json.opt(propertyName);
      }

      @Override
      public GraphObjectList<GraphObject> getData() {
        JSONArray data = json.optJSONArray("data");
        if (data == null) {
          return null;
        }
        GraphObjectList<GraphObject> list = new GraphObjectList<>();
        for (int i = 0; i < data.length(); i++) {
          list.add(wrap(data.optJSONObject(i)));
        }
        return list;
      }
    };
  }
}
