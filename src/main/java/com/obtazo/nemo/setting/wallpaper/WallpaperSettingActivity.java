/*
 * Lets the user pick a chat wallpaper, either from the built-in WallpaperData list or by cropping
 * an image to screen size, and stores it for one chat group when a CHAT_GROUP_TOPIC extra is
 * given, otherwise as the user's default. A preset tap arrives as an "ON_WALLPAPER_CLICK"
 * broadcast and a finished crop arrives through onLoggedInActivityResult, and both lead to
 * saveSelectedWallpaperFile. A bound file-transfer service gives the list of wallpapers still
 * downloading, and wallpaper transfer broadcasts refresh it. The receiver is registered and the
 * service bound in onLoggedInCreate, and both are released in onDestroy.
 */
package com.obtazo.nemo.setting.wallpaper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.android.service.FileTransferInfo;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.BroadcastEventMatcher;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.crop.CropImageActivity;
import com.obtazo.nemo.widget.Wallpaper;
import com.obtazo.util.StringLean;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class WallpaperSettingActivity extends BaseActivity {

	private String chatGroupTopic;
	private ListView wallpaperView;
	private WallpaperAdapter wallpaperAdapter;
	private Toast toastSetSuccess;
	/**
	 * Request code passed to startActivityForResult for the crop screen, and checked against the
	 * result in onLoggedInActivityResult.
	 */
	private static final int CROP_IMAGE_CODE = 3;
	private Wallpaper wallpaper;
	private String originalWallpaperCode = "";
	/**
	 * True when the wallpaper being saved is a cropped image rather than a preset; each save path
	 * sets it before calling saveSelectedWallpaperFile.
	 */
	private boolean customize = false;

	/**
	 * Crop output target with a fixed name, so each crop overwrites the last one; saving copies it
	 * to a UUID-named file and then deletes it.
	 */
	public static File getTempWallpaperFile() {
		return WallpaperData.createLocalKeyPath("temp-wallpaper").toFile(NemoManagers.nemoFileService);
	}
	/**
	 * Deletes only names that WallpaperData.isCustomize accepts, so preset wallpaper files are
	 * kept; it is called after the new name has been stored.
	 */
	private void deletePreviousBackgroudFile(String prevBgName) {
		if (prevBgName != null && WallpaperData.isCustomize(prevBgName)) {
			File preFile = WallpaperData.createLocalKeyPath(prevBgName).toFile(NemoManagers.nemoFileService);
			if (Files.exists(preFile)) {
				preFile.delete();
			}
		}
	}
	private void deleteTempFile() {
		File tempWallpaperFile = getTempWallpaperFile();
		if (Files.exists(tempWallpaperFile)) {
			tempWallpaperFile.delete();
		}
	}

	/**
	 * Set as soon as bindService is called, not when the connection arrives, so doUnbindService
	 * also unbinds a connection that never completed.
	 */
	private boolean isFileTransferServiceBound;
	private FileTransferInfo fileTransferInfo;
	/**
	 * fileTransferInfo stays null until the service connects and again after it disconnects, and
	 * the receiver checks for that before using it.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			fileTransferInfo = ((FileTransferAndroidService.LocalBinder) service).getFileTransferInfo();
			if (wallpaperAdapter != null) {
				// Seeds the adapter with downloads already in progress at the moment the
				// connection arrives.
				wallpaperAdapter.updateDownloadingList(fileTransferInfo.listDownloading());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			fileTransferInfo = null;
		}
	};

	private void doBindService() {
		bindService(new Intent(this, FileTransferAndroidService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		isFileTransferServiceBound = true;
	}

	private void doUnbindService() {
		if (isFileTransferServiceBound) {
			unbindService(serviceConnection);
			isFileTransferServiceBound = false;
		}
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered before the adapter is built in onLoggedInCreate, so
			// broadcasts in that window are ignored.
			if (wallpaperAdapter != null) {
				if ("ON_WALLPAPER_CLICK".equals(intent.getAction())) {
					// A preset tap saves as non-custom; saveSelectedWallpaperFile reads the choice
					// from the adapter's selected position.
					customize = false;
					saveSelectedWallpaperFile(customize);
				}
				// Wallpaper download events re-read the downloading list so the rows' download
				// state is redrawn.
				if (BroadcastEventMatcher.matchExtraFileTransferEvent(intent, ExtraFileType.WALLPAPER)) {
					if (fileTransferInfo != null) {
						wallpaperAdapter.updateDownloadingList(fileTransferInfo.listDownloading());
						wallpaperAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		doUnbindService();
		super.onDestroy();
	}

	@Override
	protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result except a cancel is taken as a finished crop, with the image expected in the
		// temp file.
		if (RESULT_CANCELED != resultCode) {
			if (CROP_IMAGE_CODE == requestCode) {
				customize = true;
				saveSelectedWallpaperFile(customize);
			}
		}
	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ON_WALLPAPER_CLICK");
		intentFilter.addAction("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
		registerReceiver(receiver, intentFilter);

		chatGroupTopic = getIntent().getStringExtra("CHAT_GROUP_TOPIC");
		getSupportActionBar().setTitle(R.string.wallpaper_setting_title);

		setContentView(R.layout.activity_wallpaper_setting);

		String defaultWallpaperFileName = NemoManagers.pref.getDefaultWallpaperFileName();
		// Starts from the user default even in chat-group mode; each save path overwrites it.
		customize = WallpaperData.isCustomize(defaultWallpaperFileName);

		wallpaper = (Wallpaper) WallpaperSettingActivity.this.findViewById(R.id.backGround);
		// Begins as the user default and is replaced by the group's own background when that name
		// is non-blank, so the list highlights the wallpaper in effect.
		String selectedWallaperCode = NemoManagers.pref.getDefaultWallpaperFileName();

		if (StringLean.isBlank(chatGroupTopic)) {
			wallpaper.loadUserDefaultBackground();
		} else {
			ChatGroup chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(chatGroupTopic);
			wallpaper.loadChatGroupBackground(chatGroup);
			String backgroundFileName = chatGroup.getBackgroundFileName();
			if (!StringLean.isBlank(backgroundFileName)) {
				selectedWallaperCode = backgroundFileName;
			}
		}

		originalWallpaperCode = defaultWallpaperFileName;

		wallpaperView = (ListView) findViewById(R.id.wallpaperGridView);
		toastSetSuccess = Toast.makeText(this, R.string.set_wallpaper_success, Toast.LENGTH_SHORT);
		Button pickImageBtn = (Button) findViewById(R.id.pickImageBtn);
		pickImageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int width = NemoUIs.getScreenWidth(WallpaperSettingActivity.this);
				int height = NemoUIs.getScreenHeight(WallpaperSettingActivity.this);
				// Output size equals the screen size in both dimensions, saved as PNG into the
				// temp file.
				Intent intent = CropImageActivity.createStartActivityIntent(WallpaperSettingActivity.this, width, height, width, height, Bitmap.CompressFormat.PNG.toString(), false, getTempWallpaperFile());
				WallpaperSettingActivity.this.startActivityForResult(intent, CROP_IMAGE_CODE);
			}
		});

		// The adapter lists every WallpaperData value in declaration order, and position 0 is
		// drawn from a bundled drawable when saving.
		wallpaperAdapter = new WallpaperAdapter(this, ImageLoader.createImageLoader(this), Arrays.asList(WallpaperData.values()), NemoUIs.getScreenWidth(this), selectedWallaperCode);
		wallpaperView.setAdapter(wallpaperAdapter);

		// Bound last, after the adapter exists, so onServiceConnected has a list to update.
		doBindService();
	}

	@Override
	public boolean onLoggedInCreateOptionsMenu(Menu menu) {
		// The reset item exists only in chat-group mode; returning false shows no menu for the
		// user default.
		if (StringUtils.isBlank(chatGroupTopic)) {
			return false;

		} else {

			getMenuInflater().inflate(R.menu.activity_wallpaper_setting, menu);
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.resetWallpaperItem:
			if (!StringUtils.isBlank(chatGroupTopic)) {
				ChatGroup chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(chatGroupTopic);
				if (chatGroup != null) {
					// An empty name clears the group's own background, and the preview falls back
					// to the user default.
					chatGroup.setBackgroundFileName("");
					NemoManagers.chatGroupManager.modifyChatGroupBackground(chatGroup);
					wallpaper.loadUserDefaultBackground();
				}
				}
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void saveSelectedWallpaperFile(boolean customize) {
		String bgFileName;
		if (customize) {
			// A fresh UUID name keeps the new custom file apart from the one in use, which is
			// deleted after the switch.
			String fileBaseName = UUID.randomUUID().toString();
			File destFile = WallpaperData.createLocalKeyPath(fileBaseName).toFile(NemoManagers.nemoFileService);
			try {
				File srcFile = getTempWallpaperFile();
				FileUtils.copyFile(srcFile, destFile);

			} catch (IOException e) {
				Toast.makeText(this, getText(R.string.error_please_try_later), Toast.LENGTH_SHORT).show();
				// Returning here leaves the setting, the temp file and the previous background
				// untouched.
				return;
			}
			wallpaper.setImageDrawable(destFile);
			bgFileName = fileBaseName;

		} else {
			int selectedPosition = wallpaperAdapter.getSelectedPosition();
			WallpaperData wallpaperData = wallpaperAdapter.getSelectedWallpaperData();

			// Position 0 is the bundled background resource, not a downloaded file.
			if (selectedPosition == 0) {
				wallpaper.setImageResource(R.drawable.background);
			} else {
				File file = wallpaperData.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
				wallpaper.setImageDrawable(file);
			}

			bgFileName = wallpaperData.getCode();
		}
		// Captured before being overwritten so the old custom file can be removed afterwards; it
		// stays null when the topic names no group, so nothing is deleted.
		String prevBgName = null;
		if (!StringLean.isBlank(chatGroupTopic)) {
			ChatGroup chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(chatGroupTopic);
			if (chatGroup != null) {
				prevBgName = chatGroup.getBackgroundFileName();
				chatGroup.setBackgroundFileName(bgFileName);
				NemoManagers.chatGroupManager.modifyChatGroupBackground(chatGroup);
			}
		} else {
			prevBgName = NemoManagers.pref.getDefaultWallpaperFileName();
			NemoManagers.pref.saveDefaultWallpaperCode(bgFileName);
		}
		// RESULT_OK tells the caller that the wallpaper changed.
		setResult(RESULT_OK);
		toastSetSuccess.show();
		// The temp file is deleted only after it has been copied and the new name stored.
		deleteTempFile();
		deletePreviousBackgroudFile(prevBgName);
	}
}
