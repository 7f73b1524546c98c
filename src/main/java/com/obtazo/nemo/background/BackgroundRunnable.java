/*
 * A unit of background work that can travel serialized inside an intent.
 */
package com.obtazo.nemo.background;

import android.content.Context;

import java.io.Serializable;

public interface BackgroundRunnable extends Serializable {
	public void runInBackground(Context context);
}
