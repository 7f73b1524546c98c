/*
 * Stand-in for the Facebook SDK 4.x CallbackManager: the stand-in login answers at once, so no
 * activity result ever carries a Facebook outcome.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  class Factory {
    public static CallbackManager create() {
      return (requestCode, resultCode, data) -> false;
    }
  }
}
