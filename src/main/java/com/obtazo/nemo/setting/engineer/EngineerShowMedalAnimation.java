/*
 * Engineer menu entry for replaying the medal animation: it fetches the current user's
 * achievements into a list shared with a three-option dialog, and each click hands either one
 * achievement or the whole list to NewAchievementDialogFragment. The fetch is started before the
 * dialog opens, and clicks that arrive before it delivers do nothing.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.obtazo.future.Consumer;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.achievement.NewAchievementDialogFragment;
import com.obtazo.nemo.model.achievement.AchievementDto;
import com.obtazo.nemo.model.achievement.MedalDto;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.nemo.util.KeyValueAdapter;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 為了測試成就動畫，開這支後門程式
 *
 */
public class EngineerShowMedalAnimation extends EngineerRunnable {

	private FragmentActivity fragmentActivity;

	public EngineerShowMedalAnimation(FragmentActivity activity) {
		super("測試成就動畫", "");
		this.fragmentActivity = activity;
	}

	@Override
	public void run() {
		// Option positions: 0 and 1 each show one achievement, and 2 plays every fetched
		// achievement.
		final String[] values = new String[]{"NORMAL", "PRIME", "Play All"};
		final ArrayList<AchievementDto> achievementDtos = new ArrayList<AchievementDto>(Arrays.asList(
				new AchievementDto[]{
						new AchievementDto(true,
								100L,
								new MedalDto("aCode",
										new ThumbnailUrl("http://dummyimage.com/80x80", null, null, null),
										"NORMAL",
										"aName",
										"aDesc")
						),
						new AchievementDto(true,
								100L,
								new MedalDto("aCode",
										new ThumbnailUrl("http://dummyimage.com/80x80", null, null, null),
										"PRIME",
										"aName",
										"aDesc")
						),
						new AchievementDto(true,
								100L,
								new MedalDto("aCode",
										new ThumbnailUrl("http://dummyimage.com/80x80", null, null, null),
										"PRIME",
										"aName",
										"aDesc")
						),

				}));


		// The list is emptied here, so only entries delivered by listAchievements below reach the
		// dialog.
		achievementDtos.clear();

		NemoManagers.achievementDaemon.listAchievements(NemoManagers.pref.getUid())
				.consume(new Consumer<List<AchievementDto>>() {
					@Override
					public void run(List<AchievementDto> param) {
						// Appends the fetched achievements to the same list the click handler
						// reads.
						achievementDtos.addAll(param);
					}
				});


		CustomAlertDialogBuilder.create(fragmentActivity)
				.setAdapter(new KeyValueAdapter(values), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Until listAchievements delivers, there is nothing to show.
						if (achievementDtos.isEmpty()) {
							return;
						}
						// The last option, index 2, passes the whole fetched list to a single
						// fragment.
						if (which == values.length - 1) {
							NewAchievementDialogFragment.createForEngineer(achievementDtos)
									.show(fragmentActivity.getSupportFragmentManager(),
											NewAchievementDialogFragment.class.getSimpleName());
						} else {
							// Options 0 and 1 pick by list position, not by medal type: clicking 1
							// shows the second fetched achievement, wrapped in a one-element list.
							NewAchievementDialogFragment.createForEngineer(new ArrayList<AchievementDto>(Arrays.asList(new AchievementDto[]{achievementDtos.get(which)})))
									.show(fragmentActivity.getSupportFragmentManager(),
											NewAchievementDialogFragment.class.getSimpleName());

						}
					}
				}).show();
	}
}
