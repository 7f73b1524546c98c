/*
 * Share target bound to one installed activity through setTarget, which must be called before
 * getAppIcon, getAppName or startActivity. startActivity tracks first, then takes the activity's
 * send intent and lets the subclass's decorate add type and extras before launching.
 */
package com.obtazo.nemo.targetedintent;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

public abstract class TargetedAction {

	protected final String trackingKey;

	private LaunchableActivity launchableActivity;

	public TargetedAction(String trackingKey) {
		this.trackingKey = trackingKey;
	}

	public Drawable getAppIcon() {
		return launchableActivity.getAppIcon();
	}

	public String getAppName() {
		return launchableActivity.getAppName();
	}

	public void setTarget(LaunchableActivity launchableActivity) {
		this.launchableActivity = launchableActivity;
	}

	public void startActivity(Context context) {
		track();
		Intent intent = launchableActivity.getTargetedSendIntent();
		decorate(intent);
		context.startActivity(intent);
	}

	protected void track() {
	}

	protected abstract void decorate(Intent intent);
}
