/* Stand-in for Google sign-in's account (a sign-in service): an id token and a display name. */
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

public class GoogleSignInAccount implements Parcelable {
  public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
    @Override
    public GoogleSignInAccount createFromParcel(Parcel in) {
      return new GoogleSignInAccount(in.readString(), in.readString());
    }

    @Override
    public GoogleSignInAccount[] newArray(int size) {
      return new GoogleSignInAccount[size];
    }
  };

  private final String idToken;
  private final String displayName;

  public GoogleSignInAccount(String idToken, String displayName) {
    this.idToken = idToken;
    this.displayName = displayName;
  }

  /**
   * Gives the constructor's token; Play services returns null here unless the options requested an
   * id token.
   */
  public String getIdToken() {
    return idToken;
  }

  public String getDisplayName() {
    return displayName;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(idToken);
    dest.writeString(displayName);
  }
}
