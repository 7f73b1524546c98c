/*
 * Engineer entry that inverts the static rpcAlwaysFails flag on PurchaseService on each run and
 * prints the new value to standard output.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.client.service.PurchaseService;

public final class EngineerToggleRpcAlwaysFail extends EngineerRunnable {

	public EngineerToggleRpcAlwaysFail() {
		super("PurchaseService.rpcAlwaysFails", "");
	}

	@Override
	public void run() {
		PurchaseService.rpcAlwaysFails = !PurchaseService.rpcAlwaysFails;
		System.out.println(">>>>> PurchaseService.rpcAlwaysFails: " + PurchaseService.rpcAlwaysFails);
	}

}
