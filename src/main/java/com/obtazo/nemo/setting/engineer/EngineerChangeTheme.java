/*
 * An engineer menu entry that lets a tester pick a theme from a dialog, saves the choice in
 * preferences, broadcasts a theme refresh and then closes the host activity; its summary starts as
 * the saved theme's name and is updated after each pick.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.theme.NemoThemeEnum;
import com.obtazo.nemo.util.KeyValueAdapter;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

/**
 * 為了測試不同Theme，開這支後門程式
 *
 */
public class EngineerChangeTheme extends EngineerRunnable {

	private FragmentActivity activity;

	public EngineerChangeTheme(FragmentActivity activity) {
		super("切換Theme", "當前 Theme：" + NemoManagers.pref.getThemeEnum().name());
		this.activity = activity;
	}

	@Override
	public void run() {
		CustomAlertDialogBuilder.create(activity)
				.setAdapter(new KeyValueAdapter(NemoThemeEnum.getAllStringTypes()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						// The clicked position is read as an enum ordinal, so the adapter list
						// must keep the enum's order.
						NemoThemeEnum themeType = NemoThemeEnum.fromOrdinal(i);
						NemoManagers.pref.setThemeEnum(themeType);
						Toast.makeText(activity, String.format("Theme已切換至 : %1$s", themeType.name()), Toast.LENGTH_SHORT).show();
						updateSummary(themeType.name());
						NemoManagers.broadcastService.broadcastRefreshTheme(themeType);
						dialog.dismiss();
						activity.finish();
					}
				}).show();
	}
}
