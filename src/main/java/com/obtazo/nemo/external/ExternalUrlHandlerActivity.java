/*
 * Entry screen for external URLs. Once the user is logged in, it passes the intent's data URI to
 * ExternalUrlHandler. It finishes at once when there is no intent, no URI or no accepting handler.
 */
package com.obtazo.nemo.external;

import android.net.Uri;
import android.os.Bundle;

import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.R;

public class ExternalUrlHandlerActivity extends BaseFragmentActivity {
	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		if(getIntent() == null) {
			finish();
		} else {
			Uri uri = getIntent().getData();
			if(uri == null) {
				finish();
			} else {
				ExternalUrlHandler externalUrlHandler = new ExternalUrlHandler();
				if(externalUrlHandler.canHandle(uri.toString())) {
					setContentView(R.layout.activity_external_url_handler);
					externalUrlHandler.handle(this, uri);
				} else {
					finish();
				}
			}
		}
	}
				
}
