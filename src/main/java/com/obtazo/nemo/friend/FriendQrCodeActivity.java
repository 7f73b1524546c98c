/*
 * Shows the signed-in user's own QR code and icon, and lets them scan another person's code to
 * look up that profile. onLoggedInCreate encodes a friend URL built from the stored username into
 * a 480-pixel bitmap and sets it as the background of a QrCodeSquare, which draws a border and a
 * centered overlay image on top. The scan button starts BarcodeScannerActivity for a result. A
 * successful result is parsed as a Uri and forwarded to SearchProfileUrlActivity; missing or
 * unparseable text shows a toast instead.
 */
package com.obtazo.nemo.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.QrCodeFriendUrl;
import com.obtazo.nemo.qrcode.QrCodes;
import com.obtazo.nemo.qrcode.view.BarcodeScannerActivity;
import com.obtazo.nemo.util.Logger;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

public class FriendQrCodeActivity extends BaseActivity {
    private final Logger logger = Logger.getInstance(FriendQrCodeActivity.class);
    /**
     * Matched in onLoggedInActivityResult to recognise the scanner's result.
     */
    public static final int SCANNER_REQUEST_CODE = 11;

    
    
    @Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_friend_qr_code);
		
		getSupportActionBar().setTitle(R.string.qr_code_search);
		
		QrCodeFriendUrl qrCodeFriendUrl = new QrCodeFriendUrl(NemoManagers.pref.getUsername());
		// Encoded at QR_CODE_IMG_WIDTH, the same width QrCodeSquare uses to compute its overlay
		// scale.
		Bitmap bitmap = QrCodes.encode(qrCodeFriendUrl.toUrl(), QR_CODE_IMG_WIDTH);
		
		QrCodeSquare qrCodeSquare = (QrCodeSquare)findViewById(R.id.qrCode);
		qrCodeSquare.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
		
		findViewById(R.id.openBarcodeScanner).setOnClickListener((v)->{
			Intent intent = new Intent(this, BarcodeScannerActivity.class);
			startActivityForResult(intent, SCANNER_REQUEST_CODE);
		});
		
		CircleNetworkImageView iconImageView = (CircleNetworkImageView)findViewById(R.id.userIconImageView);
		// The icon URL is built from the user's uid, while the QR code uses the username.
		String iconUrl = Account.createIconRemoteKeyPath(NemoManagers.pref.getUid()).toPublicUrl();
		iconImageView.setImageUrl(iconUrl, NemoManagers.imageLoader);
	}

	@Override
	protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled scans and other request codes are ignored without any message.
		if (requestCode == SCANNER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Uri uri = tryExtractScannedUri(data);
			if (uri != null) {
				Intent intent = new Intent(this, SearchProfileUrlActivity.class);
				intent.setData(uri);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.qr_code_scan_failed, Toast.LENGTH_LONG).show();
			}
		}
	}
    
    /**
     * Returns null when the scanner gave no text or parsing threw; the caller turns that into the
     * failure toast.
     */
    private Uri tryExtractScannedUri(Intent data){
    	String scannedText = BarcodeScannerActivity.extractScannedText(data);
		Uri uri = null;
		if(scannedText!=null){
			try{
				uri = Uri.parse(scannedText);
			}catch(RuntimeException re){
				//ignore
				logger.error("ignore parse uri of scannedText error", re);
			}
		}
		return uri;
    }
    
    /**
     * Reference width for the overlay: views narrower than this shrink it proportionally.
     */
    public static final int QR_CODE_IMG_WIDTH = 480;
    public static class QrCodeSquare extends View{
        private Paint paint = new Paint();
        private Rect rect = new Rect( 0, 0, 0, 0 );
        /**
         * The overlay is decoded once in each constructor.
         */
        private Bitmap bitmap;
    	
    	public QrCodeSquare(Context context) {
    		super(context);
    		this.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qr_code_overlay);
    	}
    	
    	public QrCodeSquare(Context context, AttributeSet attrs){
    		super(context, attrs);
    		this.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qr_code_overlay);
    	}
    	
    	public QrCodeSquare(Context context, AttributeSet attrs, int defStyle) {
    		super(context, attrs, defStyle);
    		this.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qr_code_overlay);
		}
    	
        /**
         * Sets the height equal to the width spec's size, so the view is square whatever height it
         * is offered.
         */
        protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ){
            int minw = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
            this.setMeasuredDimension(minw, minw);
        }
        
        protected void onDraw(Canvas canvas){
            // The border uses the width for both sides, which matches the square size set in
            // onMeasure.
            rect.set(0, 0, getWidth(), getWidth());
            paint.setARGB(0xff, 0xbc, 0xbc, 0xbc);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setDither(false);
            paint.setFilterBitmap(false);
            paint.setAntiAlias(true);
            canvas.drawRect(rect, paint);
            
            // A width of 240 gives a scale of 0.5, so a 100-pixel overlay is drawn at 50; a width
            // of 960 gives 2, which is clamped to 1, so the overlay is never enlarged.
            float scale = getWidth() / (float)QR_CODE_IMG_WIDTH; 
            scale = Math.min(1, scale);
            
            int scaledItemW = Math.round(bitmap.getWidth() * scale);
            int scaledItemH = Math.round(bitmap.getHeight() * scale);
            rect.set( 0, 0, scaledItemW, scaledItemH);
            // Centers the overlay: at width 240 with a 50-pixel overlay, the offset is (95, 95).
            rect.offsetTo( (getWidth()-scaledItemW)/2, (getWidth()-scaledItemH)/2 );

            paint.setAntiAlias(true);
            // Filtering and dithering are on for the scaled bitmap but off for the border drawn
            // above.
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawBitmap(bitmap, null, rect, paint);
        }
    }
    
}
