/*
 * Shows a one-button alert with the error text carried in the launching intent, and finishes the
 * activity when OK is tapped.
 */
package com.obtazo.nemo.voip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.R;

public class VoipErrorDialogActivity extends Activity {
	
	/**
	 * Builds an intent aimed at the enclosing activity, storing the text under the same "desc" key
	 * that getDescription reads back.
	 */
	static class CreateIntent extends Intent {
		
		public static String getDescription(Intent intent) {
			return intent.getStringExtra("desc");
		}
		
		public CreateIntent(Context context, String desc) {
			super(context, CreateIntent.class.getEnclosingClass());
			putExtra("desc", desc);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String description = CreateIntent.getDescription(this.getIntent());
		new AlertDialog.Builder(this)
			.setMessage(description)
			.setTitle(R.string.voip_voice_call)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
	}
	
}
