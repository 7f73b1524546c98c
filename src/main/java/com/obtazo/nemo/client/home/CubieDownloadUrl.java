/*
 * Maps each place the app offers a download or share link to a fixed pair of URLs: a full download
 * URL carrying a campaign referrer, and a shortened link. Callers pick the constant for their
 * context and read either string through the getters. Nothing is computed or changed at run time.
 */
package com.obtazo.nemo.client.home;

public enum CubieDownloadUrl {
	
	/**
	 * In each referrer value, %3D and %26 are the percent-encoded = and &, so the whole
	 * utm_source/utm_medium/utm_campaign query travels inside a single referrer parameter. Here
	 * the medium is action and the campaign is loginError.
	 */
	LOGIN_ERROR(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3Daction%26utm_campaign%3DloginError",
			"http://bit.ly/1Nivk2S"),
	/**
	 * Share entries mostly differ only in utm_medium (intent, sms, fbTimeline and so on) and use
	 * campaign shareApp. The exceptions are upgrade, stickerShop, unknownMsg, loginError and
	 * sendSmsDirectly.
	 */
	SHARE_TO_INTENT(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3Dintent%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR151M"),
	SHARE_TO_SMS_CONTACT(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3Dsms%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR151N"),
	UPGRADE(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3Daction%26utm_campaign%3Dupgrade",
			"http://bit.ly/1CR1aCv"),
	STICKER_SHOP(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3Daction%26utm_campaign%3DstickerShop",
			"http://bit.ly/1CR151Q"),
	UNKNOWN_MESSAGE(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3Daction%26utm_campaign%3DunknownMsg",
			"http://bit.ly/1CR151R"),
	SHARE_TO_FB_TIMELINE(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3DfbTimeline%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR1aCC"),
	SHARE_TO_TWITTER_TIMELINE(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3Dtwitter%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR1aCF"),
	SHARE_TO_TWITTER_DM(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3DtwitterDM%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR1aCI"),
	SHARE_ARTWORK_TO_FB(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3DfbPhoto%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR1aSZ"),
	SHARE_TO_WHATSAPP(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3Dwhatsapp%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR17Xo"),
	SHARE_TO_KIK(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3Dkik%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR17Xt"),
	SHARE_TO_LINE(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3Dline%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR1aT2"),
	/**
	 * Uses the same sms medium as SHARE_TO_SMS_CONTACT but a separate sendSmsDirectly campaign, so
	 * the two paths stay apart in referrer data.
	 */
	SHARE_TO_SMS_CONTACT_DIRECTLY(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3Dsms%26utm_campaign%3DsendSmsDirectly",
			"http://bit.ly/1CR1aT3"),
	SHARE_TO_FB_WALL_TO_WALL(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3DfbWallToWall%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR1aT6"),
	SHARE_TO_WECHAT(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3Dwechat%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR1aT7"),
	SHARE_TO_FB_MESSENGER(
			"https://app-download.example/download?referrer=utm_source%3DcubieAnd%26utm_medium%3DfbMessenger%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR17Xy"),
	/**
	 * The _IOS entries switch utm_source from cubieAnd to cubieIOS and keep medium and campaign in
	 * the same shape as their Android counterparts.
	 */
	SHARE_TO_SMS_CONTACT_IOS(
			"https://app-download.example/download?referrer=utm_source%3DcubieIOS%26utm_medium%3Dsms%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR17XB"),
	SHARE_TO_LINE_IOS(
			"https://app-download.example/download?referrer=utm_source%3DcubieIOS%26utm_medium%3Dline%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR18dR"),
	SHARE_TO_WHATSAPP_IOS(
			"https://app-download.example/download?referrer=utm_source%3DcubieIOS%26utm_medium%3Dwhatsapp%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR1aT8"),
	SHARE_TO_KAKAO_IOS(
			"https://app-download.example/download?referrer=utm_source%3DcubieIOS%26utm_medium%3Dkakao%26utm_campaign%3DshareApp",
			"http://bit.ly/1CR1aT9");

	/**
	 * The full URL with the encoded referrer, stored next to the short link so each caller can
	 * choose either.
	 */
	private final String originalUrl;
	private final String bitlyUrl;
	
	private CubieDownloadUrl(String originalUrl, String bitlyUrl) {
		this.originalUrl = originalUrl;
		this.bitlyUrl = bitlyUrl;
	}
	
	/**
	 * Returns the shortened link exactly as written in the constant; nothing here checks that it
	 * matches originalUrl.
	 */
	public String getBitlyUrl() {
		return bitlyUrl;
	}
	public String getOriginalUrl() {
		return originalUrl;
	}
}
