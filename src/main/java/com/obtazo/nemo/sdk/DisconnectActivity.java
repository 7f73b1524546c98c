/*
 * Disconnects the calling app's device from the logged-in user's account without showing any
 * choice to the user. onLoggedInCreate reads DisconnectParameters from the intent extras and
 * rejects them if their uid differs from the stored one. It then runs disconnectDevice in the
 * background. Every outcome ends by finishing the activity, with a toast on errors, and no result
 * is ever set.
 */
package com.obtazo.nemo.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.InvalidOpenApiAppKeyException;
import com.obtazo.nemo.model.InvalidOpenApiAppSignatureException;
import com.obtazo.nemo.sdk.model.DisconnectParameters;
import com.obtazo.nemo.util.Contexts;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

import org.apache.commons.lang3.StringUtils;

public class DisconnectActivity extends BaseActivity {
	private static final String TAG = DisconnectActivity.class.getName();

	private void disconnect(final DisconnectParameters disconnectParameters) {
		Log.d(TAG, "disconnect:"+disconnectParameters);
		new RpcAsyncTask<Void, Void, Void>(DisconnectActivity.this){

			@Override
			protected Void doInBackground(Void... params) throws AsyncException, DomainException {
				NemoManagers.openApiDaemon.disconnectDevice(DisconnectActivity.this, disconnectParameters);
				return null;
			}

			@Override
			protected void postExecuteFail(AsyncException exception) {
				DisconnectActivity.this.finish();
			}

			@Override
			protected void postExecuteFail(DomainException exception) {
				// The localized string for the exception's i18n key is used as a format template;
				// for signature and key errors the English description is passed as its argument
				// before finishWithError adds the error_open_api prefix.
				int resId = Contexts.getStringResourceId(DisconnectActivity.this, exception.getI18nKey());
				if (exception instanceof InvalidOpenApiAppSignatureException) {
					finishWithError(getString(resId, "invalid app signature"));
				} else if (exception instanceof InvalidOpenApiAppKeyException) {
					finishWithError(getString(resId, "invalid app key"));
				} else {
					Log.e(TAG, exception.toString());
					NemoUIs.showToastFromI18nKey(DisconnectActivity.this, exception.getI18nKey());
					DisconnectActivity.this.finish();
				}
			}

			@Override
			protected void postExecute() {}

			@Override
			protected void postExecuteSuccess(Void result) {
				// Finishes only if nothing else has already started finishing the activity.
				if (!DisconnectActivity.this.isFinishing()) {
					Log.d(TAG, "disconnect successfully");
					DisconnectActivity.this.finish();
				}
			}
			
		}.execute();
	}

	private DisconnectParameters extractDisconnectParametersFromIntent() {
		DisconnectParameters disconnectParameters = null;
		Intent intent = getIntent();
	
		if (intent == null)  {
			finishWithError("no intent");
		} else {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				finishWithError("no intent extras");
			}
			else {
				disconnectParameters = DisconnectParameters.fromBundle(extras);
				
				// uid check
				if (!StringUtils.equals(NemoManagers.pref.getUid(), disconnectParameters.getUid())) {
					finishWithError("uid not matched");
					disconnectParameters = null;
				}
			}
		}
		return disconnectParameters;
	}
	
	/**
	 * The toast prefixes the localized error_open_api text to the given type before finishing.
	 */
	private void finishWithError(String type) {
		Log.e(TAG, "finishWithError:"+type);
		NemoUIs.showToast(DisconnectActivity.this, getString(R.string.error_open_api) + ": " + type);
		finish();
	}
	
	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		setContentView(R.layout.activity_disconnect);
		
		DisconnectParameters disconnectParameters = extractDisconnectParametersFromIntent();
		if (disconnectParameters != null) {
			disconnect(disconnectParameters);
		}
	}


}
