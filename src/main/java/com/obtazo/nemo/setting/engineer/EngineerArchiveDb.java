/*
 * Engineer-menu action that archives chat messages on a background task, with no summary shown.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;

public final class EngineerArchiveDb extends EngineerAsyncTask<Void, Void> {

	public EngineerArchiveDb(Context context) {
		super(context, "Archive DB", "");
	}

	@Override
	protected Void doInBackground(Void... params) throws AsyncException, DomainException {
		// The argument works out to 1 × 1000 × 60 × 60 = 3,600,000 ms, one hour.
		NemoManagers.chattingManager.archiveMessages(1 * 1000 * 60 * 60);
		return null;
	}

}
