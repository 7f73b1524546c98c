package com.obtazo.nemo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Contexts {

  private Contexts() {
  }

  /**
   * The id of the string resource of that name in the app package; 0 when there is none.
   */
  public static int getStringResourceId(Context context, String name) {
    return context.getResources().getIdentifier(name, "string", context.getPackageName());
  }

  /**
   * The id of the drawable resource of that name in the app package; 0 when there is none.
   */
  public static int getDrawableResourceId(Context context, String name) {
    return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
  }

  /**
   * The package of the activity that would handle the intent; null when none would.
   */
  public static String resolvePackageNameForIntent(Context context, Intent intent) {
    ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (info == null || info.activityInfo == null) {
      return null;
    }
    return info.activityInfo.packageName;
  }

  /**
   * Base64 of the SHA-1 of the package's first signing certificate; null when the package is
   * unknown or unsigned.
   */
  public static String getSignatureHash(Activity activity, String packageName) {
    if (packageName == null) {
      return null;
    }
    try {
      PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      Signature[] signatures = info.signatures;
      if (signatures == null || signatures.length == 0) {
        return null;
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      return Base64.encodeToString(digest.digest(signatures[0].toByteArray()), Base64.NO_WRAP);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
