/*
 * Answers whether the device offers location, a camera or a contacts provider. The first two ask
 * the package manager for a system feature; the contacts check tries to reach the provider itself.
 */
package com.obtazo.nemo.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

public class FeatureSupport {
	
	public static boolean isLocationAvailable(Context context) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION);
	}
	
	public static boolean isCameraAvailable(Context context) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	public static boolean isSupportContacts(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// A null client means no provider answers for the contacts URI.
		ContentProviderClient client = contentResolver.acquireContentProviderClient(ContactsContract.Contacts.CONTENT_URI);
		if (client != null) {
			// The client is only needed as proof, so it is released at once.
			client.release();
			return true;
		} else {
			return false;
		}
	}

}
