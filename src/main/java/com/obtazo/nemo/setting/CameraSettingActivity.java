/*
 * Hosts a preference fragment for camera and gallery options, each checkbox backed by
 * NemoManagers.pref rather than the framework's own preference storage. Every change listener
 * writes the new value to pref, sets the checkbox by hand and returns false so the framework does
 * not persist the value itself. Hiding pictures also creates or deletes a .nomedia marker file,
 * and the original-photo option is removed when no camera is available.
 */
package com.obtazo.nemo.setting;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.MediaType;
import com.obtazo.nemo.storage.DeviceExternalStorage;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.util.FeatureSupport;

import java.io.File;
import java.io.IOException;

public class CameraSettingActivity extends BaseSettingActivity {

	public static class CameraSettingFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.activity_camera_setting);
			final CheckBoxPreference saveOriginalPhoto = (CheckBoxPreference) getPreferenceScreen()
					.findPreference("save_original_photo");
			// Without a camera the option is dropped from the screen, so no listener is attached
			// to it.
			if (FeatureSupport.isCameraAvailable(getActivity())) {
				saveOriginalPhoto.setChecked(NemoManagers.pref.isSaveOriginalPhoto());
				saveOriginalPhoto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean b = (Boolean) newValue;
						NemoManagers.pref.setSaveOriginalPhoto(b);
						saveOriginalPhoto.setChecked(b);
						// Returning false rejects the framework's own write; the checkbox was
						// already set to match pref on the line above.
						return false;
					}
				});
			} else {
				getPreferenceScreen().removePreference(saveOriginalPhoto);
			}
			final CheckBoxPreference useNativeGallery = (CheckBoxPreference) getPreferenceScreen()
					.findPreference("use_native_gallery");
			useNativeGallery.setChecked(NemoManagers.pref.isUseNativeGallery());
			useNativeGallery.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean b = (Boolean) newValue;
					NemoManagers.pref.setUseNativeGallery(b);
					useNativeGallery.setChecked(b);
					return false;
				}
			});
			final CheckBoxPreference hidePicturesFromGallery = (CheckBoxPreference) getPreferenceScreen()
					.findPreference("hide_pictures_from_gallery");
			hidePicturesFromGallery.setChecked(NemoManagers.pref.isHidePicturesFromGallery());
			hidePicturesFromGallery.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					File picturesFolder = DeviceExternalStorage.getInstance().getFile(
							MediaType.PICTURE.getLocalPreserveFolder());
					// a .nomedia file keeps the gallery from scanning the folder
					File noMediaFile = new File(picturesFolder, ".nomedia");
					boolean hide = (Boolean) newValue;
					NemoManagers.pref.setHidePicturesFromGallery(hide);
					hidePicturesFromGallery.setChecked(hide);
					if (hide) {
						// Only a missing marker is created; an existing one is left as it is.
						if (!noMediaFile.exists()) {
							try {
								noMediaFile.createNewFile();
							} catch (IOException e) {
								// If the file cannot be created, the setting and checkbox are
								// rolled back to false so they match what is on disk.
								NemoManagers.pref.setHidePicturesFromGallery(false);
								hidePicturesFromGallery.setChecked(false);
							}
						}
					} else {

						// Turning hiding off deletes the marker through the file service by its
						// external key path.
						NemoManagers.nemoFileService.delete(
								new ExternalLocalKeyPath("cubie/cubie_picture/.nomedia"));

					}
					return false;
				}
			});
		}
	}

	@Override
	protected void onSettingCreate(Bundle savedInstanceState) {
		getSupportActionBar().setTitle(getString(R.string.camera_settings_title));

		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores the existing one, so adding again would stack a duplicate.
		if (savedInstanceState == null) {
			final CameraSettingFragment fragment = new CameraSettingFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
		}
	}

}
