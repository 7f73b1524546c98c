/*
 * Groups older analytics events that remain declared so existing callers still compile, every
 * method carrying @Deprecated. IAnalyticsService extends this interface, so any implementation of
 * it must still provide each one here. Apart from isInTestGroup, which returns a boolean, every
 * method is a void event record.
 */
package com.obtazo.nemo.analytics;

import android.content.Context;

import com.obtazo.nemo.android.provider.MediaInfo;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.util.CubieProfileUrl;

import java.util.List;

public interface IDeprecatedAnalyticsService {
	@Deprecated
	void clickOnNoticeAds();

	@Deprecated
	void clickOnPaintSettingBtn();

	@Deprecated
	void clickOnLocationSettingBtn();

	@Deprecated
	void savePaintInChattingActivity();

	@Deprecated
	void shareAppBySms(String userCountries);

	/**
	 * Start of a Facebook connect flow whose outcome is reported by connectToFacebook,
	 * connectToFacebookOnCancel or connectToFacebookOnError.
	 */
	@Deprecated
	void beginConnectToFacebook(String loginBy);

	@Deprecated
	void connectToFacebook();

	@Deprecated
	void connectToFacebookOnCancel();

	@Deprecated
	void connectToFacebookOnError(Throwable e);

	@Deprecated
	void importFriends(String from, int size);

	@Deprecated
	void importFriendsSkip(String from);

	@Deprecated
	void followCubieOnTwitter();

	@Deprecated
	void likeCubieFacebookPage();

	@Deprecated
	void pasteToDrawingBoard(Class<?> clazz, String source);

	@Deprecated
	void deleteCustomSticker();

	@Deprecated
	void goToNoticeView();

	/**
	 * Overloads the Throwable version in IAnalyticsService, so both remain callable with different
	 * argument types.
	 */
	@Deprecated
	void beginPhoneVerificationOnError(String reason);

	@Deprecated
	void cancelOnLoginToFacebook();

	@Deprecated
	void showAdwaysAdsBanner();

	@Deprecated
	void clickAdwaysCampaignSticker(String string);

	@Deprecated
	void clickAdwaysCampaignApp(String string);

	@Deprecated
	void finishAdwaysCampaign(String cat, String array);

	@Deprecated
	void clickAdwaysStickerShopBanner();

	@Deprecated
	void replyInChattingActivity();

	@Deprecated
	void cubieProfileUrl(CubieProfileUrl.TrackingKey trackingKey);

	@Deprecated
	void sharePaintInChattingActivity();

	@Deprecated
	void muteChatGroup(boolean muted);

	@Deprecated
	void shareImageWithOtherApps(String viewName);

	@Deprecated
	void migrateFromC2DMToGCM();

	@Deprecated
	void exportChatGroupMessages();

	@Deprecated
	void viewStickerItem(String ui);

	@Deprecated
	void backupManually();

	@Deprecated
	void downloadStickerWhenReceiveUnknownStickerMessage(String viewName);

	/**
	 * Takes the same BoardCategory argument as enterForumCategory in IAnalyticsService.
	 */
	@Deprecated
	void onForumCategorySelect(BoardCategory category);

	@Deprecated
	void enterRobotGroup();

	@Deprecated
	void shareAppWithFriend();

	@Deprecated
	void changeProfileUserIcon();

	@Deprecated
	void changeProfileCover();

	@Deprecated
	void changeProfileNickname();

	@Deprecated
	void goToCubieSpace();

	@Deprecated
	void changeWallpaperUsingCustomizedPhoto();

	@Deprecated
	void changeWallpaperWithDownloaded(String className);

	@Deprecated
	void hideFriendRelationship(boolean hide);

	@Deprecated
	void goToMediaLibrary();

	@Deprecated
	void shareVideoWithOtherApps(String event);

	@Deprecated
	void upgradeCubieWhenReceiveUnknownStickerMessage();

	@Deprecated
	void goToDesktopPage();
	
	/**
	 * Pairs with the deprecated share_board constant of ShareMediaVia.
	 */
	@Deprecated
	void shareMediaViaShareBoard(MediaInfo[] infos, List<ChatGroup> receivers);
	
	@Deprecated
	void setPasscodeLock();
	
	@Deprecated
	void goToStickerManage(String category);
	
	/**
	 * Needs a Context and an AbTestKey, unlike getUserAbTestGroup, which takes no arguments.
	 */
	@Deprecated
	boolean isInTestGroup(Context context, AbTestKey abTestKey);
}
