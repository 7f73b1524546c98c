/*
 * Holds the label, icon, package and class name of one installed activity found by
 * TargetedIntentMatcher. It builds an ACTION_SEND intent addressed to exactly that component, with
 * no type or extras yet.
 */
package com.obtazo.nemo.targetedintent;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class LaunchableActivity {

	private final String appName;
	private final Drawable appIcon;
	private final String packageName;
	private final String className;
	
	public LaunchableActivity(String appName, Drawable appIcon, String packageName, String className) {
		this.appName = appName;
		this.appIcon = appIcon;
		this.packageName = packageName;
		this.className = className;
	}

	Drawable getAppIcon() {
		return appIcon;
	}

	String getAppName() {
		return appName;
	}

	public Intent getTargetedSendIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setClassName(packageName, className);
		return intent;
	}

}
