/*
 * Declares the analytics event sink the app reports user and system actions through; almost every
 * method is a void call that records one event. The nested enums fix the allowed values for where
 * an action started or how it was carried out, so callers pass a constant instead of free text. It
 * extends IDeprecatedAnalyticsService, so any implementation must also provide all of the older
 * deprecated events. Picture send events carry extra detail in a PictureParameters map, and the
 * session hooks take the Activity they are reported from.
 */
package com.obtazo.nemo.analytics;

import android.app.Activity;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.android.provider.MediaInfo;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.model.forum.BoardCategory;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public interface IAnalyticsService extends IDeprecatedAnalyticsService {
	/**
	 * Where the user came from when opening a board, passed to enterForumBoard and to
	 * favoriteBoardFrom.
	 */
	public enum ForumBoardFrom {
		category,
		/**
		 * from favorite boards
		 */
		favorite,
		/**
		 * from recommended boards
		 */
		recommend,
		/**
		 * from search
		 */
		search,
		/**
		 * from the board creator
		 */
		creator,
		/**
		 * from web
		 */
		web,
		/**
		 * from hot articles
		 */
		hot,
		/**
		 * after user has created article.
		 */
		create_article,
		/**
		 * from game
		 */
		game,
		/**
		 * from the board banner on the reply list
		 */
		reply_list_board_banner,
		/**
		 * from sdk
		 */
		sdk,
		/**
		 * from voting notification
		 */
		voting_gcm,
		/**
		 * from tong zhi
		 */
		tong_zhi,
		/**
		 * on voting article page
		 */
		voting_article,
		url;
	}
	public enum ForumArticleFrom {
		/**
		 * from hot articles
		 */
		hot,
		/**
		 * from article list
		 */
		article_list,
		/**
		 * from tong_zhi
		 */
		tong_zhi,
		/**
		 * from notify_forum_reply_digest
		 */
		notify_forum_reply_digest,
		/**
		 * from profile
		 */
		profile,
		/**
		 * from notification of mentioning user
		 */
		notify_forum_mention_digest,
		/**
		 * for restart
		 */
		restart,
		hashtag;
	}
	/**
	 * Origin of a timeline visit, passed to enterTimeline.
	 */
	public enum EnterTimelineFrom {
		/**
		 * from the article in replies list
		 */
		replies_list_article,
		/**
		 * from chat group list
		 */
		chat_group_list,
		/**
		 * from reply_list's reply
		 */
		replies_list_reply,
		/**
		 * from my pals
		 */
		my_pals,
		/**
		 * from search palplus ID
		 */
		search_palplus_id,
		/**
		 * from fb pal list
		 */
		fb_friend_list,
		/**
		 * from pals tab recommend
		 */
		pals_tab_recommend,
		/**
		 * from profile url
		 */
		profile_url,
		/**
		 * from chat_group_info
		 */
		chat_group_info,
		/**
		 * from chatting group
		 */
		chatting,
		/**
		 * from chat group member list
		 */
		chat_group_member,
		/**
		 * from self timeline, settings/me
		 */
		settings_me,
		/**
		 * from tong zhi
		 */
		tong_zhi,
		/**
		 * from self timeline, pals/me
		 */
		pals_tab_me,
		/**
		 * from self following list(pals/settings)
		 */
		my_following, 
		/**
		 * from my follower list(pals/settings)
		 */
		my_follower;
	}
	/**
	 * Source of an invitation, passed to invitePalPlusFriendFrom; the separate inviteFriendFrom
	 * method takes a plain string instead of this enum.
	 */
	public enum InviteFriendFrom {
		facebook, 
		twitter, 
		search_cubie_id,
		recommend,
		recommend_in_main,
		resend,
		forum,
		forum_article_reply,
		forum_article,
		recommend_pal,
		my_pals,
		search_profile_url,
		my_following,
		my_follower,
		space
 	} 
	/**
	 * Origin of an article like, passed to likeArticle.
	 */
	public enum LikeArticleFrom {
		hot, article_list, article_reply_list;
	}
	/**
	 * Passed to goToProfilePage to record which kind of profile was opened.
	 */
	public enum TimelineType {
		user, add, friend, wait_accept, wait_confirm, stranger, block
	}
	/**
	 * Screen the sticker shop was opened from, passed to goToStickerShop.
	 */
	public enum EnterShopFrom {
		emoji_widget, chattinglite, main, main_chat_group_list, chat_sticker, reply_sticker
	}
	public enum CreateArticleFrom {
		home_first_picture_btn,
		home_second_picture_btn,
		home_normal_btn,
		home_paste_btn,
		home_camera_btn,
		home, 
		article_list,
		sdk,
		web_share,
		finish_create_voting
	}
	/**
	 * Camera used for a recorded video, passed to chattingSendCameraVideoMessage; unknown gives
	 * callers a value to pass when the facing is not known.
	 */
	public enum CameraFacing {
		front, rear, unknown;
	}
	/**
	 * How a text, secret text, sticker or custom sticker message was sent; each chattingSend
	 * method for those kinds takes one of these.
	 */
	public enum ShareTextOrStickerVia {
		activity, lite, intent
	}
	/**
	 * Passed only to chattingSendSecretPictureMessage.
	 */
	public enum ShareSecretPictureFrom {
		gallery, camera, paint
	}
	/**
	 * Route a picture or video reached the chat by; every media chattingSend method takes one.
	 */
	public enum ShareMediaVia {
		chat,
		main,
		external_intent,
		/**
		 * Still a member of EXTERNAL_VIAS below, so a membership test treats media from the
		 * deprecated share board as arriving from outside the app.
		 */
		@Deprecated share_board,
		camera,
		detected_external_image;

		/**
		 * vias through which media arrives from outside the app
		 */
		public static final EnumSet<ShareMediaVia> EXTERNAL_VIAS = EnumSet.of(ShareMediaVia.external_intent,
				ShareMediaVia.share_board, ShareMediaVia.detected_external_image);
	}
	/**
	 * Passed to chattingSendCameraPictureMessage together with a ShareMediaVia.
	 */
	public enum ShareCameraPicFrom {
		normal, ask_message
	}
	/**
	 * This enum and the result enum below are the two classifiers of clickOnOpenApiAppMessage:
	 * which control was tapped and what opening it led to.
	 */
	public enum OpenApiAppMessageActionType {
		link, button
	}
	public enum OpenApiAppMessageActionResult {
		open_app, open_store, not_available
	}
	/**
	 * Passed to sendLikePictureMessage.
	 */
	public enum LikeVia {
		button, double_tap
	}
	/**
	 * Constant names match the ad callback names; adMobEvent has an overload that also takes an
	 * error reason string.
	 */
	public enum AdMobEvent {
		onDismissScreen,
		onFailedToReceiveAd,
		onLeaveApplication,
		onPresentScreen,
		onReceiveAd
	}
	/**
	 * Passed to addFriendFrom.
	 */
	public enum AddFriendFrom {
		dialog_group_info,
		dialog_system_message,
		dialog_long_click,
		add_all,
		profile,
		receive_confirm,
		receive_one_way_friend
	}
	/**
	 * Passed to addCustomSticker.
	 */
	public enum AddCustomStickerBy {
		self, copy
	}
	/**
	 * Argument type of showShowcaseView: the screen whose showcase was shown.
	 */
	public enum ShowCaseType {
		forum
	}
	
	void beginRegistrationPalPlus();
	
	void createPalPlusId();
	
	void registerSubAccount();
	
	void setUser(String id, String nuid);
	
	/**
	 * The only method in this interface that returns a value rather than recording an event.
	 */
	AbTestGroup getUserAbTestGroup();
	
	void shareArticle(String pageId);
	
	void publicFavoriteBoards(boolean isPublicFavoriteBoards);
	
	/**
	 * Takes the exception itself, while beginPhoneVerificationOnError takes a Throwable and the
	 * deprecated overload takes a reason string.
	 */
	void phoneVerificationError(String verificationType,
			Exception e);
	
	void invitePalPlusFriendFrom(InviteFriendFrom type);
	
	void addFriendFrom(AddFriendFrom from);
	
	void setGroup(int group);
	
	void setFriend(int friend);
	
	@Deprecated
	void error(String string, Exception exception);
	
	void spacePublicProfileSetting(boolean publicSpace);
	
	void sendLikePictureMessage(LikeVia via);
	
	/**
	 * One of three methods with the same media array and receiver list shape, one for each
	 * constant in EXTERNAL_VIAS: this one, shareMediaViaDetectedExternalImage and the deprecated
	 * shareMediaViaShareBoard.
	 */
	void shareMediaViaExternalIntent(MediaInfo[] infos,
			List<ChatGroup> sendToChatGroups);
	
	void enterTimeline(EnterTimelineFrom timeline);
	
	void goToProfilePage(TimelineType timelineType);
	
	void createForumBoard(BoardCategory category);
	
	/**
	 * Takes both originalTitle and title as separate strings along with the new article id.
	 */
	void createForumArticle(BoardCategory category, String originalTitle,
			String articleId,
			String title, int imageSize);

	void enterForumBoard(ForumBoardFrom from, BoardCategory category,
			String boardId, String name);
	
	void favoriteBoardFrom(ForumBoardFrom boardFrom);

	void clickOnAdItem(long placement, int position, String campaignId);

	void goToStickerShop(EnterShopFrom from);

	void shareAppUsingOtherApps(String appPackage);

	/**
	 * Has the same parameters as purchaseSuccessWithStickerItem; the caller picks the method by
	 * what was bought.
	 */
	void purchaseSuccessWithProduct(String productId, String purchaseFrom);

	void purchaseSuccessWithStickerItem(String productId, String purchaseFrom);
	
	void enterForumArticle(String articleId);

	void enterForumCategory(BoardCategory category);

	void createForumArticleReply(BoardCategory category, boolean iOwnThisPost,
			boolean supported);

	void likeArticle(LikeArticleFrom from);

	void sharePaintToFacebookInChattingActivity(String feedbackVia);

	void unfavoriteBoard();

	/**
	 * Starts a flow whose end is reported through beginPhoneVerificationOnCancel,
	 * beginPhoneVerificationOnError or finishPhoneVerification.
	 */
	void beginPhoneVerification(String verifyBy);

	void beginPhoneVerificationOnCancel();

	void beginPhoneVerificationOnError(Throwable e);

	void finishPhoneVerification();

	void addCustomSticker(AddCustomStickerBy addBy);
	
	void inviteFriendFrom(String by);
	
	void skipSyncingDataFromServer();

	/**
	 * Paired with finishRestoringData or finishRestoringDataOnError for the outcome.
	 */
	void beginRestoringData();

	void finishRestoringData();

	void finishRestoringDataOnError();

	void brokenDataMissingAccount();

	void selectMyAccountIcon();

	void selectMyAccountIconSkip();

	void firstTimeEnteringMainActivity();

	void createChatGroup();

	void setChatGroupCountForOneToOne(int count);

	void setChatGroupCountForGroup(int count);
	
	void setNotificationChange(Map<String, String> change);
	
	void enterIntroduction();
	
	/**
	 * The caller passes the start time itself, so the duration can be derived without the
	 * interface keeping any state from enterIntroduction.
	 */
	void leaveIntroduction(String type, long startTime);
	
	void enterMigrateIntro();
	
	/**
	 * Outcome follows through connectToTwitter on success or cancelOrFailOnLoginToTwitter with a
	 * type string.
	 */
	void beginConnectToTwitter();

	void connectToTwitter();
	
	void shareMediaMessageViaImageViewer(String viewerName, String shareBy);
	
	void cancelOrFailOnLoginToTwitter(String type);
	
	void switchHomePage(HomeActivity.HomeTab tab);
	
	void receiveReactivationStickerNotification();
	
	void limitedTimeOfferReactivationSticker();
	
	@Deprecated
	void clickReactivationStickerNotification();

	/**
	 * These five hooks each take the Activity they are reported from; their names pair create with
	 * destroy and start or resume with end.
	 */
	void startSessionInActivity(Activity activity);
	
	void resumeSessionInActivity(Activity activity);
	
	void endSessionInActivity(Activity activity);
	
	void createInActivity(Activity activity);
	
	void destroyInActivity(Activity activity);	
	
	void receiveOpenApiAppMessage();
	
	void clickOnOpenApiAppMessage(String packageName,
			OpenApiAppMessageActionType actionType,
			OpenApiAppMessageActionResult result);
	
	/**
	 * One argumentless receive event per incoming message kind, running down to
	 * receivePubChannelMessage.
	 */
	void receiveTextMessage();
	
	void receiveStickerMessage();
	
	void receivePictureMessage();
	
	void receiveVideoMessage();
	
	void receiveAudioMessage();
	
	void receiveLocationMessage();
	
	void receiveAskPictureMessage();
	
	void receiveAskLocationMessage();
	
	void receiveLikePictureMessage();
	
	void receivePaintMessage();
	
	void receiveVoiceMessage();
	
	void receiveSecretTextMessage();
	
	void receiveCustomStickerMessage();
	
	void receiveYoutubeMessage();
	
	void receivePubChannelMessage();
	
	/**
	 * Text and sticker sends report a count and a via, while the media sends below report the
	 * receiving chat groups instead.
	 */
	void chattingSendTextMessage(int count, ShareTextOrStickerVia via);
	
	void chattingSendSecretTextMessage(int count, ShareTextOrStickerVia via);
	
	void chattingSendStickerMessage(String stickerSetName, int position, ShareTextOrStickerVia via);
	
	void chattingSendCustomStickerMessage(int position, ShareTextOrStickerVia via);
	
	/**
	 * The PictureParameters map carries optional picture details such as paint and text usage.
	 */
	void chattingSendPictureMessage(List<ChatGroup> chatGroups, ShareMediaVia shareVia, int pictureSize, PictureParameters parameters);
	
	void chattingSendVideoMessage(List<ChatGroup> chatGroups, ShareMediaVia shareVia, int videoSize);
	
	void chattingSendLocationMessage(List<ChatGroup> chatGroups);
	
	void chattingSendCameraPictureMessage(List<ChatGroup> chatGroups, ShareCameraPicFrom camera, ShareMediaVia via, PictureParameters parameters);
	
	void chattingSendSecretPictureMessage(ShareSecretPictureFrom from, List<ChatGroup> chatGroups, ShareMediaVia shareVia, PictureParameters parameters, int pictureSize);
	
	void chattingSendCameraVideoMessage(List<ChatGroup> chatGroups, ShareMediaVia shareVia, CameraFacing cameraFacing, long videoDuration);
	
	void shareMediaViaDetectedExternalImage(MediaInfo[] infos, List<ChatGroup> receivers);
	
	void createUser(String userId, String hashCubieNumber);
	
	void deleteAccount(String type);
	
	void receiveFriendInvitation(int invitationCount);
	
	void enableReceiveMessage(boolean show);
	
	/**
	 * Each share channel has a start event and a separate success event, so the two counts can be
	 * compared per channel.
	 */
	void shareAppFromFacebook();
	
	void shareAppSuccessFromFacebook();
	
	void shareAppFromTwitterDM();
	
	void shareAppSuccessFromTwitterDM();
	
	void shareAppFromFbTimelines();
	
	void shareAppSuccessFromFbTimelines();
	
	void shareAppFromTwitterTimelines();
	
	void shareAppSuccessFromTwitterTimelines();
	
	void follow();
	
	void unfollow();
	
	void enterMyChatGroup();
	
	void enterMyFollower();
	
	void enterMyFollowing();
	
	void voipDialerCallLog(int count, long selectedTime);
	
	void voipDial(String device, boolean callback);
	
	void voipAnswer(boolean reject);
	
	void voipMissedCall();
	
	void voipReject();
	
	void editPhoto();
	
	void syncContactsDaily(int count);
	
	void syncContactsInMainActivity(int count);
	
	void chattingSendYoutubeMessage(List<ChatGroup> sendToChatGroups, String linkto);
	
	void chattingSendPaintMessage(int stickers, int texts, int voices);
	
	void chattingSendVoiceMessage(int duration);
	
	void boardApplyArticle();
	
	/**
	 * Takes a boxed Boolean, so a caller may pass null as well as true or false.
	 */
	void boardApplyVote(Boolean successed);
	
	void boardApply(BoardCategory category);
	
	void reportArticle();
	
	/**
	 * Maps a user id to whether that user has the app.
	 */
	void setHasApp(Map<String, Boolean> userIdHasAppMap);
	
	void adMobEvent(AdMobEvent event);
	
	/**
	 * Overload of adMobEvent that also carries an error reason.
	 */
	void adMobEvent(AdMobEvent event, String errorReason);
	
	void clickOnPubChanneMessage(String segmentTitle);

	void forwardMessage(DomainMessage message, int chatGroupCount, String forwardFrom);

	void clickOnStickerItemButton(String outsideNuid, String packageName,
			String buttonName);

	/**
	 * Records the chosen endpoint with its measured latency.
	 */
	void pickS3EndPoint(String endPoint, long latency);

	void addInstallRefferer(String referrer);

	void refererFromFacebookUrl(String url);
}
