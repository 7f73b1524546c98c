/*
 * Engineer entry whose run never returns: it sleeps in thirty-second steps and ignores interrupts.
 */
package com.obtazo.nemo.setting.engineer;

public final class EngineerTriggerANR extends EngineerRunnable {

	public EngineerTriggerANR() {
		super("Trigger ANR", "");
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(30 * 1000);
			} catch (InterruptedException e) {
			}
		}
	}
}
