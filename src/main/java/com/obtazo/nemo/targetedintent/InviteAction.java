/*
 * Base for invite actions whose launch is tracked as sharing the app under their tracking key.
 */
package com.obtazo.nemo.targetedintent;

import com.obtazo.nemo.analytics.AnalyticsServices;

abstract class InviteAction extends TargetedAction {

	public InviteAction(String trackingKey) {
		super(trackingKey);
	}

	@Override
	protected void track() {
		AnalyticsServices.getInstance().shareAppUsingOtherApps(trackingKey);
	}

}
