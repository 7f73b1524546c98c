/*
 * Lets a calling app obtain an access token for the logged-in user. onLoggedInCreate reads
 * ConnectParameters from the intent extras, and authorizeApp checks the app key against the
 * caller's signature in the background. On success, displayAuthorizeDialog swaps the loading view
 * for the app's name, icon and agree and disagree buttons. Agree runs getAccessToken, which ends
 * the activity with RESULT_OK and the token in the result extras; errors and disagree simply
 * finish. A broadcast receiver, registered at create and unregistered in onDestroy, reloads the
 * icon once its file transfer completes.
 */
package com.obtazo.nemo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.InvalidOpenApiAppKeyException;
import com.obtazo.nemo.model.InvalidOpenApiAppSignatureException;
import com.obtazo.nemo.model.openapi.OpenApiAppDto;
import com.obtazo.nemo.model.openapi.OpenApiUserAccessTokenDto;
import com.obtazo.nemo.sdk.model.ConnectParameters;
import com.obtazo.nemo.sdk.model.SdkAccessToken;
import com.obtazo.nemo.util.BroadcastEventMatcher;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RoundedLoadableImage;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.nemo.util.urlimage.UrlLoadableImage;

import org.apache.commons.lang3.StringUtils;

public class ConnectActivity extends BaseActivity {
	private static final String TAG = ConnectActivity.class.getName();
	
	private View loadingView;
	private View authorizeLayout;
	private View agreeBtn;
	private ImageView appIcon;
	private TextView appName;
	private View disagreeBtn;
	private ImageLoader imageLoader;

	/**
	 * Set only when the dialog is shown with a non-blank image URL; loadAppIcon reads it both from
	 * the dialog and from the receiver.
	 */
	private String appIconUrl;
	/**
	 * Keeps registration and unregistration paired, so onDestroy never unregisters a receiver that
	 * was not registered.
	 */
	private boolean isBroadcastReceiverRegistered;
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only transfer-complete events for this file type trigger a reload, so the icon
			// appears once its file has been fetched.
			if (BroadcastEventMatcher.matchUrlFileTransferCompleteEvent(
					intent, UrlFileType.OPEN_API_APP_MSG_BUTTON)) {
				loadAppIcon();
			}
		}
	};
	
	private void authorizeApp(final ConnectParameters connectParameters) {
		Log.d(TAG, "authorizeApp:"+connectParameters);
		new RpcAsyncTask<Void, Void, OpenApiAppDto>(ConnectActivity.this){

			@Override
			protected OpenApiAppDto doInBackground(Void... params)
					throws AsyncException, DomainException {
				return NemoManagers.openApiDaemon.authorize(ConnectActivity.this, connectParameters.getAppKey());
			}

			@Override
			protected void postExecuteFail(AsyncException exception) {
				// Transport failure finishes without a toast or setResult, so the caller sees the
				// default cancelled result.
				ConnectActivity.this.finish();
			}

			@Override
			protected void postExecuteFail(DomainException exception) {
				// Signature and key failures get a fixed English description in the toast; any
				// other domain error shows the localized message for its i18n key.
				if (exception instanceof InvalidOpenApiAppSignatureException) {
					finishWithError("invalid app signature");
				} else if (exception instanceof InvalidOpenApiAppKeyException) {
					finishWithError("invalid app key");
				} else {
					Log.e(TAG, exception.toString());
					NemoUIs.showToastFromI18nKey(ConnectActivity.this, exception.getI18nKey());
					ConnectActivity.this.finish();
				}
				
			}

			@Override
			protected void postExecute() {}

			@Override
			protected void postExecuteSuccess(OpenApiAppDto result) {
				// Skips the dialog if the user has already left, for example by pressing disagree
				// while authorization was running.
				if (!ConnectActivity.this.isFinishing())
					displayAuthorizeDialog(result, connectParameters);
			}
			
		}.execute();
	}

	protected void displayAuthorizeDialog(final OpenApiAppDto openApiAppDto, final ConnectParameters loginCredential) {
		Log.d(TAG, "displayAuthorizeDialog:"+openApiAppDto);
		loadingView.setVisibility(View.GONE);
		authorizeLayout.setVisibility(View.VISIBLE);
		
		appName.setText(openApiAppDto.getName());
		
		// A blank or null URL leaves the icon as laid out and appIconUrl unchanged.
		if (!StringUtils.isBlank(openApiAppDto.getImageUrl())) {
			appIconUrl = openApiAppDto.getImageUrl();
			loadAppIcon();
		}
		
		agreeBtn .setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts the token request and returns the screen to its loading state until the
				// request finishes the activity.
				getAccessToken(openApiAppDto, loginCredential);
				loadingView.setVisibility(View.VISIBLE);
				authorizeLayout.setVisibility(View.GONE);
				
			}
		});
	}

	/**
	 * Returns null after already calling finishWithError when the intent or its extras are
	 * missing, so callers must check for null.
	 */
	private ConnectParameters extractConnectParametersFromIntent() {
		ConnectParameters parameters = null;
		Intent intent = getIntent();
	
		if (intent == null)  {
			finishWithError("no intent");
		} else {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				finishWithError("no intent extras");
			}
			else {
				parameters = ConnectParameters.fromBundle(extras);
			}
		}
		return parameters;
	}
	

	/**
	 * A null result still finishes with RESULT_OK, but with an intent that carries no token
	 * extras.
	 */
	protected void finishWithAccessToken(OpenApiUserAccessTokenDto result) {
		Log.d(TAG, "finishWithAccessToken");
		Intent resultIntent = new Intent();
		if (result != null) {
			SdkAccessToken sdkAccessToken = new SdkAccessToken(
				result.getUid(),
				result.getOpenApiAppId(),
				result.getAccessToken(),
				result.getExpireTime()
			);
			Log.d(TAG, "accessToken created");
			resultIntent.putExtras(sdkAccessToken.toBundle());
		}
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * The toast joins the localized error_open_api text and the description; no result is set, so
	 * the caller receives a cancelled result.
	 */
	private void finishWithError(String description) {
		Log.e(TAG, "finishWithError:"+description);
		NemoUIs.showToast(ConnectActivity.this, getString(R.string.error_open_api) + ": " + description);
		finish();
	}

	protected void getAccessToken(final OpenApiAppDto openApiAppDto, final ConnectParameters loginCredential) {
		Log.d(TAG, "getAccessToken:"+openApiAppDto);
		new RpcAsyncTask<Void, Void, OpenApiUserAccessTokenDto>(ConnectActivity.this) {
			@Override
			protected OpenApiUserAccessTokenDto doInBackground(Void... params)
					throws AsyncException, DomainException {
				return NemoManagers.openApiDaemon.connect(openApiAppDto, loginCredential);
			}

			@Override
			protected void postExecuteFail(AsyncException exception) {
				ConnectActivity.this.finish();
			}

			@Override
			protected void postExecute() {}

			@Override
			protected void postExecuteSuccess(OpenApiUserAccessTokenDto result) {
				// Guards against delivering a token after the activity has already started
				// finishing.
				if (!ConnectActivity.this.isFinishing())
					finishWithAccessToken(result);
			}
		}.execute();
	}
	
	private void loadAppIcon() {
		// Icon is requested at a fixed 100 by 100 size and wrapped in RoundedLoadableImage before
		// loading into the view.
		imageLoader.loadImage(appIcon, new RoundedLoadableImage(
				UrlLoadableImage.createFixedSize(appIconUrl,
						UrlFileType.OPEN_API_APP_MSG_BUTTON, 100, 100, false),
				100, 100, 10));
	}
	
	@Override
	protected void onDestroy() {
		// Receiver is removed before the superclass tears the activity down.
		unregistBroadcastReceiver();
		super.onDestroy();
	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		getSupportActionBar().setTitle(R.string.connect_title);
		setContentView(R.layout.activity_connect);
		imageLoader = ImageLoader.createImageLoader(this);
		
		loadingView = findViewById(R.id.loading);
		authorizeLayout = findViewById(R.id.authorizeLayout);
		agreeBtn = findViewById(R.id.agreeBtn);
		appIcon = (ImageView) findViewById(R.id.appIcon);
		appName = (TextView) findViewById(R.id.appName);
		disagreeBtn = findViewById(R.id.disagreeBtn);
		disagreeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConnectActivity.this.finish();
			}
		});
		
		// When parameters are missing the activity is already finishing; authorization is skipped
		// but the receiver is still registered, and onDestroy removes it.
		ConnectParameters connectParameters = extractConnectParametersFromIntent();
		if (connectParameters != null) {
			authorizeApp(connectParameters);
		}
		registBroadCastReceiver();
	}

	private void registBroadCastReceiver() {
		if (!isBroadcastReceiverRegistered) {
			isBroadcastReceiverRegistered = true;
			IntentFilter intentFilter = new IntentFilter();
			// This action must match the one broadcast when a URL file transfer completes; the
			// matcher in onReceive narrows it further by file type.
			intentFilter.addAction("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.ACTION_NAME");
			registerReceiver(receiver, intentFilter);
		}
	}
	
	private void unregistBroadcastReceiver() {
		if (isBroadcastReceiverRegistered) {
			isBroadcastReceiverRegistered = false;
			unregisterReceiver(receiver);
		}
	}
}
