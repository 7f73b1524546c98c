/* Stand-in for the Facebook SDK 3.x request error. */
package com.facebook;

public class FacebookRequestError {
  private final String errorMessage;

  FacebookRequestError(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public FacebookException getException() {
    return null;
  }
}
