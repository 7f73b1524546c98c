/*
 * Base activity for screens shown before login. Its final onCreate and onResume run the shared
 * analytics hooks first, then hand off to the subclass's onNotLoggedInCreate and
 * onNotLoggedResume, so subclasses cannot skip that setup. Analytics sessions start in onStart and
 * end in onStop. A receiver registered during onCreate finishes the activity when the
 * FINISH_SIGN_UP_ACTION broadcast arrives, and it is released in onDestroy. Two progress dialogs,
 * a plain waiting one and a data-restoring one, are built on demand by id.
 */
package com.obtazo.nemo.regist;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.util.NemoUIs;

public abstract class AbstractRegistActivity extends ActionBarActivity {

	protected static final int WAITING_KEY = 0;
	protected static final int WAITING_RESTORE_DATA_KEY = 1;
	private BroadcastReceiver receiver;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsServices.getInstance().createInActivity(this);
		registerBroadcastReceiver();
		onNotLoggedInCreate(savedInstanceState);
	}

	abstract protected void onNotLoggedInCreate(Bundle savedInstanceState);
	
	/**
	 * Returns null for any id other than the two waiting keys.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case WAITING_KEY:
			dialog = NemoUIs.createProgressDialog(this, false, R.string.waiting);
			break;
		case WAITING_RESTORE_DATA_KEY:
			dialog = NemoUIs.createProgressDialog(this, false, R.string.restoring_data);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		AnalyticsServices.getInstance().destroyInActivity(this);
		unregisterBroadcastReceiver();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected final void onResume() {
		super.onResume();
		AnalyticsServices.getInstance().resumeSessionInActivity(this);
		onNotLoggedResume();
	}
	
	abstract protected void onNotLoggedResume();

	@Override
	protected void onStart() {
		AnalyticsServices.getInstance().startSessionInActivity(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		AnalyticsServices.getInstance().endSessionInActivity(this);
		super.onStop();
	}
	
	private void registerBroadcastReceiver() {
		// The null check keeps a repeated call from registering a second receiver; unregistering
		// resets the field so the pair can run again.
		if(receiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.obtazo.nemo.regist.FINISH_SIGN_UP_ACTION");
			
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Each live subclass instance closes on this broadcast, whatever step of
					// sign-up it is showing.
					AbstractRegistActivity.this.finish();
				}
			};
	
			registerReceiver(receiver, intentFilter);
		}
	}
	
	private void unregisterBroadcastReceiver() {
		if(receiver != null) {
			// Clearing the field after unregistering means a second onDestroy-style call does
			// nothing.
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

}
