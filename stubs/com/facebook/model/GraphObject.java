/* Stand-in for the Facebook SDK 3.x Graph object: a property read over JSON. */
package com.facebook.model;

public interface GraphObject {
  Object getProperty(String propertyName);
}
