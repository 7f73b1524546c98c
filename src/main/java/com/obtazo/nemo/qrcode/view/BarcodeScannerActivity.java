package com.obtazo.nemo.qrcode.view;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;
import com.obtazo.nemo.BaseActivity;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

	public static final String SCANNED_TEXT_RESULT_KEY = "scannedText";
	private ZXingScannerView mScannerView;
	
	/**
	 * Callers should check for RESULT_OK first, because a cancelled scan returns no intent and
	 * there would be no extras to read.
	 */
	public static String extractScannedText(Intent data) {
		return data.getStringExtra(SCANNED_TEXT_RESULT_KEY);
	}
	
	@Override
	protected ActionBarStyle getActionBarStyle() {
		return ActionBarStyle.NO;
	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		mScannerView = new ZXingScannerView(this);// Programmatically initialize the scanner view
		setContentView(mScannerView);// Set the scanner view as the content view
	}

	@Override
	public void onLoggedInResume() {
		// This pairs with stopCamera in onPause, so the camera is held only while the screen is in
		// the foreground.
		mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
		mScannerView.startCamera(); // Start camera on resume
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		mScannerView.stopCamera();           // Stop camera on pause
	}

	@Override
	public void handleResult(Result rawResult) {
		// A null result is reported as a cancel rather than as a success with empty text.
		if(rawResult == null) {
			this.setResult(RESULT_CANCELED);
			finish();
		} else {
			Intent intent = new Intent();
			intent.putExtra(SCANNED_TEXT_RESULT_KEY, rawResult.getText());
			this.setResult(RESULT_OK, intent);
			finish();
		}
	}

}
