/*
 * Engineer menu entry that, when run, empties both the Volley cache and the RPC REST client cache.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.NemoManagers;

public final class EngineerEvictAll extends EngineerRunnable {

	public EngineerEvictAll() {
		super("Evict All Cache", "");
	}

	@Override
	public void run() {
		NemoManagers.volleyEnv.evictAll();
		NemoManagers.rpcRestClient.evictAll();
	}
}
