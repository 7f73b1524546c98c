/* Stand-in for the Facebook SDK 3.x multi-result Graph object (its "data" array). */
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
  GraphObjectList<GraphObject> getData();
}
