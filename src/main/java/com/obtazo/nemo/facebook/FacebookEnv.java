/*
 * Picks Facebook app settings for the server type in use: an app ID per environment, the Graph API
 * base URL, and the permissions to request.
 */
package com.obtazo.nemo.facebook;

import com.obtazo.nemo.Constants;

import java.util.Arrays;
import java.util.List;

public enum FacebookEnv {
	
	FB_PRODUCTION("FACEBOOK_PRODUCTION_APP_ID"),
	FB_STAGE("FACEBOOK_STAGE_APP_ID");

	private final String appId;
	
	public static FacebookEnv getInstance() {
		// Any server type that is not production uses the stage app.
		return (Constants.SERVER_TYPE.isProduction()) ? FB_PRODUCTION : FB_STAGE;
	}
	
	private FacebookEnv(String appId) {
		this.appId = appId;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public String getGraphApiUrl() {
		return "https://graph.facebook.com/v2.1/";
	}

	public List<String> getPublishPermissions() {
		String[] permissions = {"publish_actions"};
		return Arrays.asList(permissions );
	}

	public List<String> getReadPermissions() {
		String[] permissions = {
				"public_profile",
				"user_friends"
				};
		return Arrays.asList(permissions );
	}


}
