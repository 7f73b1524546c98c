/*
 * Engineer-menu action that calls clear on the generic key-value DAO on the calling thread, with
 * no feedback.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.NemoManagers;

public final class EngineerClearGenericKeyValue extends EngineerRunnable {

	public EngineerClearGenericKeyValue() {
		super("clear GenericKeyValue", "");
	}

	@Override
	public void run() {
		NemoManagers.genericKeyValueDao.clear();
	}

}
