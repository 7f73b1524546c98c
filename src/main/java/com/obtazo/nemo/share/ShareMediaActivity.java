/*
 * Shows recent media from external storage in a list whose items can be checked, and passes the
 * checked items to SelectSharingChatGroupActivity. The adapter is built and filled when the
 * logged-in screen is created. It reloads when storage is mounted or removed while still readable,
 * and when a share event carrying REFRESH arrives. The broadcast receiver is registered in
 * onLoggedInStart and unregistered in onStop, and a flag makes repeated or unmatched calls
 * harmless.
 */
package com.obtazo.nemo.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.provider.MediaInfo;
import com.obtazo.nemo.util.ImageLoader;

import java.util.Set;

@Deprecated
public class ShareMediaActivity extends BaseActivity {
	
	private ShareMediaAdapter shareMediaAdapter;
	private ListView shareMediaListView;
	/**
	 * Keeps registration paired: Context.unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered, so onStop without a prior start must skip it.
	 */
	private boolean broadcastReceiverRegistered = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) || Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())) {
				
				String status = Environment.getExternalStorageState();
				
				// Removal broadcasts also reach this branch, but the list is only reloaded while
				// storage is still readable (mounted or read-only).
				if(Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
					refresh();
				}
				
			} else if("com.obtazo.nemo.share.SHARE_EVENT".equals(intent.getAction())) {
				// Any code other than ShareEvent.REFRESH, including a missing extra, is ignored.
				Object shareEvent = intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				if(ShareEvent.REFRESH.equals(shareEvent)) {
					refresh();
				}
			}
		}
		
	};

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(R.string.share);

		this.setContentView(R.layout.activity_share_media);
		
		shareMediaAdapter = new ShareMediaAdapter(this, ImageLoader.createImageLoader(this));

		shareMediaListView = (ListView) findViewById(R.id.shareMediaListView);
		shareMediaListView.setAdapter(shareMediaAdapter);
		shareMediaListView.setFocusable(false);
		shareMediaListView.setClickable(false);

		Button shareMediaBtn = (Button) findViewById(R.id.shareMediaBtn);
		
		shareMediaBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Set<MediaInfo> mediaInfos = shareMediaAdapter.getCheckedMediaInfos();
				if(mediaInfos.size() == 0) {
					Toast.makeText(ShareMediaActivity.this, R.string.select_at_least_one_share_item, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(ShareMediaActivity.this, SelectSharingChatGroupActivity.class);
					// The cast makes putExtra use its Parcelable[] overload, so the checked items
					// travel as a parcelable array.
					intent.putExtra("SELECT_PICTURE_ID", (Parcelable[]) mediaInfos.toArray(new MediaInfo[0]));
					startActivity(intent);
				}
			}
		});

		refresh();
	}
	
	@Override
	protected void onLoggedInStart() {
		registerReceiver();
	}
	
	@Override
	protected void onStop() {
		unregisterReceiver();
		super.onStop();
	}
	private void refresh() {
		shareMediaAdapter.reset();
	}

	private void registerReceiver() {
		if(!broadcastReceiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			intentFilter.addAction("com.obtazo.nemo.share.SHARE_EVENT");
			// Because a data scheme is set, only intents carrying file-scheme data match, and that
			// includes the SHARE_EVENT broadcast.
			intentFilter.addDataScheme("file");
			registerReceiver(receiver, intentFilter);
			broadcastReceiverRegistered = true;
		}
	}
	
	private void unregisterReceiver() {
		if(broadcastReceiverRegistered) {
			unregisterReceiver(receiver);
			broadcastReceiverRegistered = false;
		}
	}

}
