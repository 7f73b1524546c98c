/*
 * Engineer-menu action that sets nine tip and showcase preferences back to their show-again
 * values.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.NemoManagers;

public final class EngineerResetAllTips extends EngineerRunnable {

	public EngineerResetAllTips() {
		super("再次顯示所有 tips", "");
	}

	@Override
	public void run() {
		NemoManagers.pref.setShowDoubleTapToLikeArtworkDescription(true);
		NemoManagers.pref.setShowDragHandleTips(true);
		NemoManagers.pref.setShowSecretMessageUnlockTips(true);
		NemoManagers.pref.setShowSDCardMemoryLowWarning(true);
		NemoManagers.pref.setShowVoiceMessageSettingTips(true);

		NemoManagers.pref.setShowCustomStickerTips(true);
		NemoManagers.pref.setShowCaseForum(true);
		NemoManagers.pref.setShowCaseForumArticleList(true);
		// Unlike the others, this flag is set to false, since it records completion rather than
		// whether to show.
		NemoManagers.pref.setAddPalTutorialComplete(false);
	}
}
