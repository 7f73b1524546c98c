/* Stand-in for the Facebook SDK's HTTP method names. */
package com.facebook;

public enum HttpMethod {
  GET, POST, DELETE
}
