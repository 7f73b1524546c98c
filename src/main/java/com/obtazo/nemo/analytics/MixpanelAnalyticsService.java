/*
 * Turns app actions into analytics events and per-user counters sent through the Mixpanel Android
 * library, for a sample of installs on the production server and for every install on any other
 * server. An activity lifecycle call (createInActivity, resumeSessionInActivity or
 * destroyInActivity) must reach initMixpanel first. initMixpanel decides enableTracking from the
 * install id, creates the MixpanelAPI client and registers identity and super properties once.
 * Until then mixpanelApi is null, and every Mixpanel event, counter or property call returns
 * without effect. Event methods build key/value pairs that funnel into the private track
 * overloads, and profile counters and fields go through the incPeopleProperty/ies and
 * setPeopleProperty/ies helpers, all locking on the service instance.
 */
package com.obtazo.nemo.analytics;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.provider.MediaInfo;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.android.provider.VideoInfo;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.util.CubieProfileUrl;
import com.obtazo.nemo.util.InstallReferrer;
import com.obtazo.nemo.util.Logger;
import com.obtazo.util.StringLean;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client, the sampling flag and the A/B group are set by initMixpanel and read by the
 * synchronized helpers under the same instance lock. enableReceiveMessage is the only field
 * changed without that lock, which is why it is volatile.
 */
public class MixpanelAnalyticsService implements IAnalyticsService {
    /**
     * Picks the project token by server type: getInstance returns PRODUCTION only when
     * Constants.SERVER_TYPE.isProduction() is true and STAGE for any other server, so
     * non-production builds send with the STAGE token.
     */
    private enum MixpanelEnv {
        STAGE("YOUR_MIXPANEL_STAGE_TOKEN"),
        PRODUCTION("YOUR_MIXPANEL_PRODUCTION_TOKEN");

        public static MixpanelEnv getInstance() {
            if (Constants.SERVER_TYPE.isProduction()) {
                return PRODUCTION;
            }
            return STAGE;
        }

        private final String token;

        MixpanelEnv(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Stays null until initMixpanel runs with tracking enabled. The null check in each helper is
     * what turns calls made before initialization, or made for unsampled installs, into no-ops.
     */
    private MixpanelAPI mixpanelApi;
    /**
     * True for sampled installs and for every install on a non-production server. It is decided by
     * the first initMixpanel call and is not changed afterwards.
     */
    private boolean enableTracking = false;
    /**
     * Set once the first initMixpanel call finishes, whether or not tracking was enabled, so later
     * lifecycle calls skip the setup block.
     */
    private boolean initialized = false;
    private final Logger logger = Logger.getInstance(MixpanelAnalyticsService.class);
    /**
     * Derived from the install id in initMixpanel, so getUserAbTestGroup returns null until the
     * first lifecycle call has run.
     */
    private AbTestGroup userAbTestGroup;
    /**
     * increaseReceiveMessage reads this without the instance lock, so volatile makes a change from
     * enableReceiveMessage visible to other threads. It gates only the recv_* counters, not
     * receiveFriendInvitation or any event.
     */
    private volatile boolean enableReceiveMessage = true;

    /**
     * Typical pairing used throughout: the event carries the detail (here by), while the
     * add_custom_sticker people counter grows by one per call for the identified user.
     */
    @Override
    public void addCustomSticker(AddCustomStickerBy by) {
        track("add_custom_sticker", "by", by.name());
        incPeopleProperty("add_custom_sticker", 1);
    }

    @Override
    public void addFriendFrom(AddFriendFrom type) {
        track("add_friend", "type", type.name());
        incPeopleProperty("add_friend", 1);

    }

    /**
     * StringUtils.isBlank treats null, "" and whitespace-only text as blank, so those cases send
     * the bare event rather than a from property with an empty value.
     */
    @Override
    public void addInstallRefferer(String referrer) {
        if (StringUtils.isBlank(referrer)) {
            track("install_referrer");
        } else {
            track("install_referrer", "from", referrer);
        }
    }

    /**
     * Registers two super properties in one call. The Mixpanel library attaches registered super
     * properties to every later event, so these values appear on events without being passed to
     * track. A JSONException from put drops the whole registration.
     */
    private synchronized void addSuperProperties(String key1, Object value1, String key2, Object value2) {
        if (mixpanelApi != null && enableTracking) {
            try {
                JSONObject superProperties = new JSONObject();
                superProperties.put(key1, value1);
                superProperties.put(key2, value2);
                mixpanelApi.registerSuperProperties(superProperties);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Single-pair form used by initMixpanel. Java monitors are reentrant, so calling this from the
     * synchronized initMixpanel does not block on the lock that method already holds.
     */
    private synchronized void addSuperProperty(String key1, Object value1) {
        if (mixpanelApi != null && enableTracking) {
            try {
                JSONObject superProperties = new JSONObject();
                superProperties.put(key1, value1);
                mixpanelApi.registerSuperProperties(superProperties);
            } catch (JSONException ignored) {
            }
        }
    }

    @Override
    public void adMobEvent(AdMobEvent event) {
        track("admob", "admob_event", event.name());
    }

    /**
     * error_code carries the supplied name as given. A null name leaves that key out, as explained
     * at the list-based track.
     */
    @Override
    public void adMobEvent(AdMobEvent event, String adMobErrorCodeName) {
        track("admob", "admob_event", event.name(), "error_code", adMobErrorCodeName);
    }

    @Override
    public void backupManually() {
        track("backup_manually");
    }

    @Override
    @Deprecated
    public void beginConnectToFacebook(String from) {
        track("begin_connect_to_facebook", "from", from);
    }

    @Override
    public void beginConnectToTwitter() {
        track("begin_connect_to_twitter");
    }

    @Override
    public void beginPhoneVerification(String by) {
        track("begin_phone_verification", "by", by);
    }

    @Override
    public void beginPhoneVerificationOnCancel() {
        track("begin_phone_verification_on_cancel");
    }

    @Override
    public void beginPhoneVerificationOnError(String errorMessage) {
        track("begin_phone_verification_on_error", "message", errorMessage);
    }

    @Override
    public void beginPhoneVerificationOnError(Throwable e) {
        // Records the exception's simple class name and its message. getMessage can return null,
        // in which case the message key is left out of the event.
        track("begin_phone_verification_on_error", "class", e.getClass().getSimpleName(), "message", e.getMessage());
    }

    @Override
    public void beginRegistrationPalPlus() {
        track("begin_registration_palplus");
    }

    @Override
    public void beginRestoringData() {
        track("begin_restoring_data");
    }

    @Override
    public void brokenDataMissingAccount() {
        track("broken_data_chat_group_missing_account");
    }

    @Override
    public void cancelOnLoginToFacebook() {
        track("cancel_on_login_to_facebook");
    }

    @Override
    public void cancelOrFailOnLoginToTwitter(String message) {
        track("cancel_fail_on_login_to_twitter", "error", message);
    }

    @Override
    public void changeProfileCover() {
        track("change_profile_cover");
    }

    @Override
    public void changeProfileNickname() {
        track("change_profile_nickname");
    }

    @Override
    public void changeProfileUserIcon() {
        track("change_profile_user_icon");
    }

    @Override
    public void changeWallpaperUsingCustomizedPhoto() {
        track("change_wallpaper_using_customized_photo");
    }

    @Override
    public void changeWallpaperWithDownloaded(String wallpaperCode) {
        track("change_wallpaper_with_downloaded", "wallpaper_code", wallpaperCode);
    }

    @Override
    public void chattingSendCameraPictureMessage(List<ChatGroup> chatGroups, ShareCameraPicFrom from, ShareMediaVia via, PictureParameters pictureParameters) {
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before addAll
        // appends the PictureParameters entries; without the copy addAll would throw
        // UnsupportedOperationException. The appended entries are read as further key/value pairs,
        // so the combined list must keep an even length.
        List<Object> parameters = new ArrayList<>(Arrays.asList("type", "camera_pic", "chatgroups", chatGroups.size(), "receivers", getTotalMemberCount(chatGroups), "from", from.name(), "via", via.name()));
        parameters.addAll(pictureParameters.toList());
        track("send_message", parameters);
        // Bumps the overall send_message counter and the per-type counter together in one
        // increment call.
        incPeopleProperties("send_message", 1, "send_camera_pic_msg", 1);
    }

    @Override
    public void chattingSendCameraVideoMessage(List<ChatGroup> chatGroups, ShareMediaVia via, CameraFacing facing, long duration) {
        // Unlike the picture variants, all properties are passed inline through the varargs track.
        // duration is sent exactly as received.
        track("send_message", "type", "camera_vid", "chatgroups", chatGroups.size(), "receivers", getTotalMemberCount(chatGroups), "via", via.name(), "facing", facing.name(), "duration", duration);
        incPeopleProperties("send_message", 1, "send_camera_vid_msg", 1);
    }

    @Override
    public void chattingSendCustomStickerMessage(int numberOfReceivers, ShareTextOrStickerVia via) {
        track("send_message", "type", "custom_sticker", "receivers", numberOfReceivers, "via", via.name());
        incPeopleProperties("send_message", 1, "send_custom_sticker_msg", 1);
    }

    @Override
    public void chattingSendLocationMessage(List<ChatGroup> chatGroups) {
        // chatgroups is the number of selected groups, while receivers is the member total summed
        // over them by getTotalMemberCount.
        track("send_message", "type", "location", "chatgroups", chatGroups.size(), "receivers", getTotalMemberCount(chatGroups));
        incPeopleProperties("send_message", 1, "send_loc_msg", 1);
    }

    @Override
    public void chattingSendPaintMessage(int numberOfReceivers, int numberOfPaintText, int numberOfPaintSticker) {
        track("send_message", "type", "paint", "receivers", numberOfReceivers, "paintTexts", numberOfPaintText, "paintStickers", numberOfPaintSticker);
        incPeopleProperties("send_message", 1, "send_paint_msg", 1);
    }

    @Override
    public void chattingSendPictureMessage(List<ChatGroup> chatGroups, ShareMediaVia via, int count, PictureParameters pictureParameters) {
        // Follows the same pattern as the camera picture case. count is the number of pictures,
        // and shareMediaVia calls this with a freshly built PictureParameters.
        List<Object> parameters = new ArrayList<>(Arrays.asList("type", "picture", "chatgroups", chatGroups.size(), "receivers", getTotalMemberCount(chatGroups), "via", via.name(), "count", count));
        parameters.addAll(pictureParameters.toList());
        track("send_message", parameters);
        incPeopleProperties("send_message", 1, "send_pic_msg", 1);
    }

    @Override
    public void chattingSendSecretPictureMessage(ShareSecretPictureFrom from, List<ChatGroup> chatGroups, ShareMediaVia via, PictureParameters pictureParameters, int count) {
        // Order in the list matters only for pairing keys with values. The resulting JSON object
        // does not keep that order.
        List<Object> parameters = new ArrayList<>(Arrays.asList("type", "secret_picture", "from", from.name(), "chatgroups", chatGroups.size(), "receivers", getTotalMemberCount(chatGroups), "via", via.name(), "count", count));
        parameters.addAll(pictureParameters.toList());
        track("send_message", parameters);
        incPeopleProperties("send_message", 1, "send_secret_picture_msg", 1);
    }

    @Override
    public void chattingSendSecretTextMessage(int numberOfReceivers, ShareTextOrStickerVia via) {
        track("send_message", "type", "secret_text", "receivers", numberOfReceivers, "via", via.name());
        incPeopleProperties("send_message", 1, "send_secret_text_msg", 1);
    }

    @Override
    public void chattingSendStickerMessage(String stickerCode, int numberOfReceivers, ShareTextOrStickerVia via) {
        track("send_message", "type", "sticker", "sticker_code", stickerCode, "receivers", numberOfReceivers, "via", via.name());
        incPeopleProperties("send_message", 1, "send_sticker_msg", 1);
    }

    @Override
    public void chattingSendTextMessage(int numberOfReceivers, ShareTextOrStickerVia via) {
        track("send_message", "type", "text", "receivers", numberOfReceivers, "via", via.name());
        incPeopleProperties("send_message", 1, "send_text_msg", 1);
    }

    @Override
    public void chattingSendVideoMessage(List<ChatGroup> chatGroups, ShareMediaVia via, int count) {
        // Called directly and from shareMediaVia, which passes the number of VideoInfo items it
        // found.
        track("send_message", "type", "video", "via", via.name(), "chatgroups", chatGroups.size(), "receivers", getTotalMemberCount(chatGroups), "count", count);
        incPeopleProperties("send_message", 1, "send_video_msg", 1);
    }

    @Override
    public void chattingSendVoiceMessage(int numberOfReceivers) {
        track("send_message", "type", "voice", "receivers", numberOfReceivers);
        incPeopleProperties("send_message", 1, "send_voice_msg", 1);
    }

    @Override
    public void chattingSendYoutubeMessage(List<ChatGroup> chatGroups, String via) {
        // via here is a free-form string rather than an enum name, so any text the caller passes
        // becomes the property value.
        track("send_message", "type", "youtube", "chatgroups", chatGroups.size(), "receivers", getTotalMemberCount(chatGroups), "via", via);
        incPeopleProperties("send_message", 1, "send_youtube_msg", 1);
    }

    @Override
    public void clickAdwaysCampaignApp(String campaignId) {
        track("click_adways_campaign_app", "campaignId", campaignId);
    }

    @Override
    public void clickAdwaysCampaignSticker(String stickerProductId) {
        track("click_adways_campaign_sticker", "stickerProductId", stickerProductId);
    }

    @Override
    public void clickAdwaysStickerShopBanner() {
        track("click_adways_sticker_shop_banner");
    }

    @Override
    public void clickOnAdItem(long adId, int displayCount, String adItemType) {
        track("click_on_ad_item", "ad_id", adId, "display_count", displayCount, "ad_item_type", adItemType);
    }

    @Override
    public void clickOnLocationSettingBtn() {
        track("click_on_location_setting_btn");
    }

    @Override
    @Deprecated
    public void clickOnNoticeAds() {
        track("click_on_notice_ads");
    }

    @Override
    public void clickOnOpenApiAppMessage(String appName, OpenApiAppMessageActionType openApiAppMessageActionType, OpenApiAppMessageActionResult openApiAppMessageActionResult) {
        track("open_api_app", "app_name", appName, "action_type", openApiAppMessageActionType.name(), "action_result", openApiAppMessageActionResult.name());
    }

    @Override
    public void clickOnPaintSettingBtn() {
        track("click_on_paint_setting_btn");
    }

    @Override
    public void clickOnPubChanneMessage(String linkUrl) {
        track("pub_channel", "link_url", linkUrl);
    }

    @Override
    public void clickOnStickerItemButton(String itemCode, String type, String marketType) {
        track("sticker_item_action", "item", itemCode, "type", type, "market_type", marketType);
        // The counter name is built from type, so each distinct type value creates its own profile
        // property; for type "download" the counter is sticker_item_download.
        incPeopleProperty("sticker_item_" + type, 1);
    }

    @Override
    public void clickReactivationStickerNotification() {
        track("click_reactivation_sticker_notification");
    }

    @Override
    @Deprecated
    public void connectToFacebook() {
        track("connect_to_facebook");
    }

    @Override
    public void connectToFacebookOnCancel() {
        track("connect_to_facebook_on_cancel");
    }

    @Override
    public void connectToFacebookOnError(Throwable e) {
        track("connect_to_facebook_on_error", "class", e.getClass().getSimpleName(), "message", e.getMessage());
    }

    @Override
    public void connectToTwitter() {
        track("connect_to_twitter");
    }

    @Override
    public void createChatGroup() {
        track("create_chat_group");
        incPeopleProperty("create_chat_group", 1);
    }

    /**
     * One of three lifecycle entry points that run initMixpanel. Whichever of create, resume or
     * destroy arrives first performs the one-time setup.
     */
    @Override
    public void createInActivity(Activity activity) {
        initMixpanel(activity);
    }

    @Override
    public void createUser(String username, String nickname) {
        // The metadata call runs whether or not tracking is enabled; only the Mixpanel calls that
        // follow are gated.
        CrittercismService.getInstance().addUserMetadata(username);
        // Registering username and mp_name_tag as super properties makes every later event carry
        // them. The $-prefixed keys below set the profile's reserved username and name fields.
        addSuperProperties("username", username, "mp_name_tag", nickname);
        setPeopleProperties("$username", username, "$name", nickname);
    }

    @Override
    public void cubieProfileUrl(CubieProfileUrl.TrackingKey trackingKey) {
        // A null trackingKey passes null as the value, so the event is sent without a from key.
        track("cubie_profile_url", "from", trackingKey == null ? null : trackingKey.name());
    }

    @Override
    public void deleteAccount(String accountId) {
        track("delete_account", "account_id", accountId);
    }

    @Override
    public void deleteCustomSticker() {
        track("delete_custom_sticker");
        incPeopleProperty("delete_custom_sticker", 1);
    }

    @Override
    public void destroyInActivity(Activity activity) {
        // Initializes first so that a destroy with no earlier create still has a client. It then
        // asks the library to send its queued data.
        initMixpanel(activity);
        flushMixpanel();
    }

    @Override
    @Deprecated
    public void downloadStickerWhenReceiveUnknownStickerMessage(String stickerCategory) {
        track("download_sticker", "from", "unknown_sticker", "sticker_category", stickerCategory);
    }

    @Override
    public void editPhoto() {
        track("edit_photo");
        incPeopleProperty("edit_photo", 1);
    }

    @Override
    public void enableReceiveMessage(boolean enable) {
        // Only flips the flag; counters that were already incremented are not changed.
        enableReceiveMessage = enable;
    }

    @Override
    public void endSessionInActivity(Activity activity) {
    }

    @Override
    public void enterIntroduction() {
        track("enter_introduction");
    }

    @Override
    public void enterMigrateIntro() {
        track("enter_migrate_introduction");
    }

    @Override
    public void enterRobotGroup() {
        track("enter_robot_group");
    }

    @Override
    @Deprecated
    public void error(String message, Exception e) {
        track("error", "class", e.getClass().getSimpleName(), "message", e.getMessage());
    }

    @Override
    public void exportChatGroupMessages() {
        track("export_chat_group_messages");
    }

    @Override
    public void finishAdwaysCampaign(String campaignId, String stickerProductId) {
        track("finish_adways_campaign", "campaignId", campaignId, "stickerProductId", stickerProductId);
    }

    @Override
    public void finishPhoneVerification() {
        track("finish_phone_verification");
    }

    @Override
    public void finishRestoringData() {
        track("finish_restoring_data");
    }

    @Override
    public void finishRestoringDataOnError() {
        track("finish_restoring_data_on_error");
    }

    @Override
    public void firstTimeEnteringMainActivity() {
        track("first_time_entering_main");
    }

    @Override
    public void follow() {
        track("follow");
        incPeopleProperty("follow", 1);
    }

    @Override
    public void unfollow() {
        track("unfollow");
    }

    @Override
    public void enterMyFollowing() {
        track("enter_my_following");
    }

    @Override
    public void enterMyFollower() {
        track("enter_my_follower");
    }

    @Override
    public void boardApply(BoardCategory category) {
        // region is read from forumDaemon at call time, so it reflects whatever country that
        // object holds when the event fires.
        track("board_apply", "category", category.name(), "region", NemoManagers.forumDaemon.getCountry());
    }

    @Override
    public void boardApplyArticle() {
        track("board_apply_article", "region", NemoManagers.forumDaemon.getCountry());
    }

    @Override
    public void boardApplyVote(Boolean vote) {
        track("board_apply_vote", "agree", vote, "region", NemoManagers.forumDaemon.getCountry());
    }

    /**
     * Guarded like the other helpers, so a flush before initialization, or for an unsampled
     * install, does nothing.
     */
    private synchronized void flushMixpanel() {
        if (mixpanelApi != null && enableTracking) {
            mixpanelApi.flush();
        }
    }

    @Override
    public void followCubieOnTwitter() {
        track("follow_cubie_on_twitter");
    }

    @Override
    public void forwardMessage(DomainMessage domainMessage, int receivers, String from) {
        // When StringLean.isBlank reports from as blank, the from key is left out. type is the
        // runtime simple class name, so each DomainMessage subclass shows as its own value.
        if (StringLean.isBlank(from)) {
            track("forward_message", "type", domainMessage.getClass().getSimpleName(), "receivers", receivers);
        } else {
            track("forward_message", "type", domainMessage.getClass().getSimpleName(), "from", from, "receivers", receivers);
        }
        incPeopleProperty("forward_message", 1);
    }

    /**
     * Sums member counts across groups without removing duplicates, so a user in two selected
     * groups counts twice. Groups of 3 and 2 members give 5, and an empty list gives 0.
     */
    private int getTotalMemberCount(List<ChatGroup> chatGroups) {
        int i = 0;
        for (ChatGroup chatGroup : chatGroups) {
            i += chatGroup.getMembers().size();
        }
        return i;
    }

    @Override
    public AbTestGroup getUserAbTestGroup() {
        return userAbTestGroup;
    }

    @Override
    @Deprecated
    public void goToCubieSpace() {
        track("go_to_cubie_space");
    }

    @Override
    public void goToDesktopPage() {
        track("go_to_desktop_page");
    }

    @Override
    public void goToMediaLibrary() {
        track("go_to_media_library");
    }

    @Override
    public void goToNoticeView() {
        track("go_to_notice_view");
    }

    @Override
    public void goToProfilePage(TimelineType timelineType) {
        track("go_to_profile_page", "from", timelineType.name());
    }

    @Override
    public void goToStickerManage(String from) {
        track("sticker_manage", "from", from);
    }

    @Override
    public void goToStickerShop(EnterShopFrom from) {
        track("sticker_shop", "from", from.name());
    }

    @Override
    public void hideFriendRelationship(boolean turnOff) {
        track("hide_friend_relationship", "hide", turnOff);
    }

    @Override
    public void importFriends(String type, int count) {
        track("import_friends", "type", type, "count", count);
    }

    @Override
    public void importFriendsSkip(String type) {
        track("import_friends_skip", "type", type);
    }

    /**
     * Sends both counters in one increment call built from a HashMap. If name1 equals name2, the
     * second put replaces the first and only inc2 is applied. Local logging happens only on
     * non-production servers.
     */
    private synchronized void incPeopleProperties(String name1, long inc1, String name2, long inc2) {
        if (mixpanelApi != null && enableTracking) {
            Map<String, Long> map = new HashMap<String, Long>();
            map.put(name1, inc1);
            map.put(name2, inc2);
            mixpanelApi.getPeople().increment(map);
            if (!Constants.SERVER_TYPE.isProduction()) {
                logger.info("mixpanel people: " + name1 + " => " + inc1 + "   " + name2 + " => " + inc2);
            }
        }
    }

    /**
     * Increments by inc, which may be negative; unfavoriteBoard passes -1 to lower favorite_board.
     */
    private synchronized void incPeopleProperty(String name, long inc) {
        if (mixpanelApi != null && enableTracking) {
            mixpanelApi.getPeople().increment(name, inc);
            if (!Constants.SERVER_TYPE.isProduction()) {
                logger.info("mixpanel people: " + name + " => " + inc);
            }
        }
    }

    /**
     * Adds one to the shared recv_message counter and one to the per-type counter, but only while
     * enableReceiveMessage is true.
     */
    private void increaseReceiveMessage(String recvMessageType) {
        if (enableReceiveMessage) {
            incPeopleProperties("recv_message", 1, recvMessageType, 1);
        }
    }

    /**
     * Runs its setup block once. Every call then re-registers cubieVersion, except the first call
     * for an unsampled install, which returns before reaching that line.
     */
    private synchronized void initMixpanel(Activity activity) {
        if (!initialized) {
            // The install id drives both the A/B group and the sampling decision. isSamplingUser
            // depends only on the id, so an install keeps its sampling result across launches
            // while its id is unchanged.
            String installId = NemoManagers.pref.getInstallId();
            userAbTestGroup = AbTestGroup.getInstance(installId);
            boolean isSamplingUser = isSamplingUser(installId);
            if (isSamplingUser) {
                enableTracking = true;
            } else {
                enableTracking = false;
            }

            // Outside production every install is tracked, which overrides the sampling result
            // above.
            if (!Constants.SERVER_TYPE.isProduction()) {
                enableTracking = true;
            }

            // Unsampled production installs stop here with mixpanelApi still null, which makes
            // every guarded helper a no-op for them.
            if (!enableTracking) {
                initialized = true;
                return;
            }

            // The library returns its instance for this context and token. The token is chosen by
            // server type through MixpanelEnv.
            mixpanelApi = MixpanelAPI.getInstance(activity, MixpanelEnv.getInstance().getToken());

            boolean needToInitSuperProperties = false;
            // The library keeps the distinct id across launches, so the mismatch occurs on the
            // first run for this install id. Only then are the super properties below initialized,
            // which keeps values such as created from being reset on each launch.
            if (!installId.equals(mixpanelApi.getDistinctId())) {
                mixpanelApi.identify(installId);
                needToInitSuperProperties = true;
            }

            boolean needToInitPeopleAnalytics = false;
            // People analytics has its own distinct id, which is checked and identified
            // separately. Profile fields are therefore written the first time this id is seen
            // there, even if the event identity already matched.
            if (!installId.equals(mixpanelApi.getPeople().getDistinctId())) {
                mixpanelApi.getPeople().identify(installId);
                needToInitPeopleAnalytics = true;
            }

            if (needToInitSuperProperties) {
                // Recomputes the group from installId with the same call that set userAbTestGroup,
                // so both hold the same group.
                addSuperProperty("testGroup", AbTestGroup.getInstance(installId).name());
                addSuperProperty("platform", "android");

                String locale = Locale.getDefault().toString();
                addSuperProperty("locale", locale);
                InstallReferrer ir = NemoManagers.pref.getInstallReferrer();
                // Blank referrers are skipped, so the property is absent rather than empty.
                if (!StringLean.isBlank(ir.getReferrer())) {
                    addSuperProperty("install_referrer", ir.getReferrer());
                }

                // The null check skips the carrier properties when no telephony service is
                // returned for this context.
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // getNetworkOperator gives the MCC+MNC digits of the current network, sent as
                    // mccmnc. A blank value, for example with no registered network, is skipped.
                    String networkOperator = telephonyManager.getNetworkOperator();
                    if (!StringLean.isBlank(networkOperator)) {
                        addSuperProperty("mccmnc", networkOperator);
                    }

                    String countryIso = telephonyManager.getNetworkCountryIso();
                    if (!StringLean.isBlank(countryIso)) {
                        addSuperProperty("country_iso", countryIso);
                    }
                }

                // created is stamped with the current time as UTC text, both as a super property
                // and on the people profile, and only on this first-identify path.
                addSuperProperty("created", toMixpanelDateFormat(new Date()));
                setPeopleProperty("$created", toMixpanelDateFormat(new Date()));
            }

            // Mirrors the super-property values as people properties, without testGroup and
            // created, for the case where the people identity was new.
            if (needToInitPeopleAnalytics) {
                setPeopleProperty("platform", "android");

                String locale = Locale.getDefault().toString();
                setPeopleProperty("locale", locale);
                InstallReferrer ir = NemoManagers.pref.getInstallReferrer();
                if (!StringLean.isBlank(ir.getReferrer())) {
                    setPeopleProperty("install_referrer", ir.getReferrer());
                }

                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    String networkOperator = telephonyManager.getNetworkOperator();
                    if (!StringLean.isBlank(networkOperator)) {
                        setPeopleProperty("mccmnc", networkOperator);
                    }

                    String countryIso = telephonyManager.getNetworkCountryIso();
                    if (!StringLean.isBlank(countryIso)) {
                        setPeopleProperty("country_iso", countryIso);
                    }
                }
            }

            initialized = true;
        }
        // Registered on each call after setup, so after an app update the new version appears on
        // events from the next lifecycle call without a new identify.
        addSuperProperty("cubieVersion", Constants.CURRENT_VERSION.toString());
    }

    @Override
    public void inviteFriendFrom(String type) {
        track("invite_friend", "type", type);
        incPeopleProperty("invite_friend", 1);
    }

    @Override
    public void invitePalPlusFriendFrom(InviteFriendFrom from) {
        // A null from sends nothing.
        if (from != null) {
            track("invite_pal_plus_friend", "from", from.name());
        }
    }

    @Override
    public boolean isInTestGroup(Context context, AbTestKey abTestKey) {
        // context is not used. The install id is read from preferences, and the group is the one
        // stored by initMixpanel.
        return isInTestGroup(NemoManagers.pref.getInstallId(), userAbTestGroup, abTestKey);
    }

    boolean isInTestGroup(String installId, AbTestGroup userAbTestGroup, AbTestKey abTestKey) {
        // Decision order: a dev key on a non-production server passes at once. Otherwise the
        // install must be sampled, and only then is the key matched against the group, so an
        // unsampled install is in no test group whatever its group.
        if (abTestKey.isDev() && !Constants.SERVER_TYPE.isProduction()) {
            return true;
        }

        if (!isSamplingUser(installId)) {
            return false;
        }

        return abTestKey.isMatch(userAbTestGroup);
    }

    /**
     * Example: install id "abc" hashes to 96354, whose remainder is 54, so it is not sampled. A
     * hash of -1207 gives an absolute value of 1207 and a remainder of 7, so it is sampled.
     */
    boolean isSamplingUser(String installId) {
        // sampled when abs(installId.hashCode()) % 100 is below 10
        return Math.abs(installId.hashCode()) % 100 < 10;
    }

    @Override
    public void leaveIntroduction(String by, long duration) {
        // duration is divided by 1000 with long division, so 2500 becomes 2 and anything below
        // 1000 becomes 0.
        track("leave_introduction", "exitBy", by, "duration", duration / 1000);
    }

    @Override
    public void likeCubieFacebookPage() {
        track("like_cubie_facebook_page");
    }

    @Override
    public void limitedTimeOfferReactivationSticker() {
        track("limited_time_offer_reactivation_sticker");
    }

    @Override
    public void migrateFromC2DMToGCM() {
        track("migrate_gcm");
    }

    @Override
    public void muteChatGroup(boolean mute) {
        track("mute_chat_group", "mute", mute);
    }

    @Override
    public void pasteToDrawingBoard(Class<?> mediaMessageClass, String from) {
        // As in forwardMessage, a blank from omits the key; the counter is bumped either way.
        if (StringLean.isBlank(from)) {
            track("paste_to_sketch_board", "type", mediaMessageClass.getSimpleName());
        } else {
            track("paste_to_sketch_board", "type", mediaMessageClass.getSimpleName(), "from", from);
        }
        incPeopleProperty("paste_to_sketch_board", 1);
    }

    @Override
    public void phoneVerificationError(String by, Exception ex) {
        track("phone_verification_error", "by", by, "error", ex.getClass().getSimpleName(), "message", ex.getMessage());
    }

    @Override
    public void pickS3EndPoint(String location, long duration) {
        track("pick_s3_endpoint", "location", location, "duration", duration);
    }

    @Override
    public void purchaseSuccessWithProduct(String productId, String marketType) {
        // Product and item purchases share the sticker_item_action event and are told apart by the
        // product versus item key.
        track("sticker_item_action", "product", productId, "type", "purchase_success", "market_type", marketType);
    }

    @Override
    public void purchaseSuccessWithStickerItem(String itemCode, String marketType) {
        track("sticker_item_action", "item", itemCode, "type", "purchase_success", "market_type", marketType);
    }

    @Override
    public void receiveAskLocationMessage() {
        increaseReceiveMessage("recv_ask_loc_msg");
    }

    @Override
    public void receiveAskPictureMessage() {
        increaseReceiveMessage("recv_ask_pic_msg");
    }

    @Override
    public void receiveAudioMessage() {
        increaseReceiveMessage("recv_audio_msg");
    }

    @Override
    public void receiveCustomStickerMessage() {
        increaseReceiveMessage("recv_custom_sticker_msg");
    }

    @Override
    public void receiveFriendInvitation(int count) {
        // Adds count to invite_recv directly. Unlike the receive* message methods it ignores
        // enableReceiveMessage, and a count of 0 leaves the counter unchanged.
        incPeopleProperty("invite_recv", count);
    }

    @Override
    public void receiveLikePictureMessage() {
        increaseReceiveMessage("recv_like_pic_msg");
    }

    @Override
    public void receiveLocationMessage() {
        increaseReceiveMessage("recv_loc_msg");
    }

    @Override
    public void receiveOpenApiAppMessage() {
        increaseReceiveMessage("recv_open_api_app_msg");
    }

    @Override
    public void receivePaintMessage() {
        increaseReceiveMessage("recv_paint_msg");
    }

    @Override
    public void receivePictureMessage() {
        increaseReceiveMessage("recv_picture_msg");
    }

    @Override
    public void receivePubChannelMessage() {
        increaseReceiveMessage("recv_pub_channel_msg");
    }

    @Override
    public void receiveReactivationStickerNotification() {
        track("receive_reactivation_sticker_notification");
    }

    @Override
    public void receiveSecretTextMessage() {
        increaseReceiveMessage("recv_secret_text_msg");
    }

    @Override
    public void receiveStickerMessage() {
        increaseReceiveMessage("recv_sticker_msg");
    }

    @Override
    public void receiveTextMessage() {
        increaseReceiveMessage("recv_text_msg");
    }

    @Override
    public void receiveVideoMessage() {
        increaseReceiveMessage("recv_video_msg");
    }

    @Override
    public void receiveVoiceMessage() {
        increaseReceiveMessage("recv_voice_msg");
    }

    @Override
    public void receiveYoutubeMessage() {
        increaseReceiveMessage("recv_youtube_msg");
    }

    @Override
    public void refererFromFacebookUrl(String url) {
        track("referer_from_facebook_url", "url", url);
    }

    @Override
    public void registerSubAccount() {
        track("register_sub_account");
    }

    @Override
    public void replyInChattingActivity() {
        track("reply_in_chatting");
    }

    @Override
    public void resumeSessionInActivity(Activity activity) {
        initMixpanel(activity);
        // Throttles the resume event to once per 30 minutes: 30*60*1000 is 1,800,000 ms. With a
        // stored time of 1,000,000 and now 2,900,000, the gap of 1,900,000 exceeds the limit and
        // the event fires; at 2,000,000 the gap of 1,000,000 does not.
        if (System.currentTimeMillis() - NemoManagers.pref.getLastResumeTime() > 30 * 60 * 1000) {
            track("resume_activity");
            incPeopleProperty("resume_activity", 1);
            setPeopleProperty("$last_login", toMixpanelDateFormat(new Date()));
            // Flushing sends the resume data right away. The stored time is updated only when the
            // event fires, so a resume inside the window does not extend it.
            flushMixpanel();
            NemoManagers.pref.setLastResumeTime();
        }
    }

    @Override
    public void savePaintInChattingActivity() {
        track("save_message", "type", "paint");
    }

    @Override
    public void selectMyAccountIcon() {
        track("select_my_account_icon");
    }

    @Override
    public void selectMyAccountIconSkip() {
        track("select_my_account_icon_skip");
    }

    @Override
    public void sendLikePictureMessage(LikeVia via) {
        track("send_message", "type", "like_pic", "via", via.name());
        incPeopleProperties("send_message", 1, "send_like_pic_msg", 1);
    }

    @Override
    public void setChatGroupCountForGroup(int count) {
        // These set absolute values on the profile, replacing the previous number rather than
        // adding to it.
        setPeopleProperty("chatgroup_count_group", count);
    }

    @Override
    public void setChatGroupCountForOneToOne(int count) {
        setPeopleProperty("chatgroup_count_one", count);
    }

    @Override
    public void setFriend(int count) {
        setPeopleProperty("friends", count);
    }

    @Override
    public void setGroup(int count) {
        setPeopleProperty("groups", count);
    }

    @Override
    public void setHasApp(Map<String, Boolean> apps) {
        // Each app becomes its own profile key: {"x": true} sets has_app_x to true, and an empty
        // map sets nothing.
        for (Map.Entry<String, Boolean> entry : apps.entrySet()) {
            setPeopleProperty("has_app_" + entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void setNotificationChange(Map<String, String> params) {
        // JSONObject copies the map's entries, so the event properties are exactly the given keys
        // and values. This call goes through the JSONObject overload of track, not the key/value
        // list.
        JSONObject properties = new JSONObject(params);
        track("set_notification_change", properties);
    }

    @Override
    public void setPasscodeLock() {
        track("set_passcode_lock");
    }

    /**
     * Base for the three multi-key overloads below. They build a JSONObject and hand it here, so
     * only this method needs the lock and the tracking guard.
     */
    private synchronized void setPeopleProperties(JSONObject proprties) {
        if (mixpanelApi != null && enableTracking) {
            if (!Constants.SERVER_TYPE.isProduction()) {
                logger.info("mixpanel people: " + proprties);
            }
            mixpanelApi.getPeople().set(proprties);
        }
    }

    private void setPeopleProperties(String key1, Object value1, String key2, Object value2) {
        // A JSONException while building drops the whole update, and nothing is sent for any of
        // the keys.
        try {
            JSONObject properties = new JSONObject();
            properties.put(key1, value1);
            properties.put(key2, value2);
            setPeopleProperties(properties);
        } catch (JSONException ignored) {
        }
    }

    private void setPeopleProperties(String key1, Object value1, String key2, Object value2, String key3, Object value3) {
        try {
            JSONObject properties = new JSONObject();
            properties.put(key1, value1);
            properties.put(key2, value2);
            properties.put(key3, value3);
            setPeopleProperties(properties);
        } catch (JSONException ignored) {
        }
    }

    private void setPeopleProperties(String key1, Object value1, String key2, Object value2, String key3, Object value3, String key4, Object value4) {
        try {
            JSONObject properties = new JSONObject();
            properties.put(key1, value1);
            properties.put(key2, value2);
            properties.put(key3, value3);
            properties.put(key4, value4);
            setPeopleProperties(properties);
        } catch (JSONException ignored) {
        }
    }

    private synchronized void setPeopleProperty(String name, Object value) {
        if (mixpanelApi != null && enableTracking) {
            if (!Constants.SERVER_TYPE.isProduction()) {
                logger.info("mixpanel people: " + name + " => " + value);
            }
            mixpanelApi.getPeople().set(name, value);
        }
    }

    @Override
    public void setUser(String username, String nickname) {
        CrittercismService.getInstance().addUserMetadata(username);
        // Unlike createUser, no super properties are registered, so later events do not gain
        // username or mp_name_tag from this call.
        setPeopleProperties("$username", username, "$name", nickname);
    }

    @Override
    public void shareAppBySms(String via) {
        // Each share_app variant sends the same event name and bumps the one share_app counter;
        // only from, and via here, tells them apart.
        track("share_app", "from", "sms_contact_list", "via", via);
        incPeopleProperty("share_app", 1);
    }

    @Override
    public void shareAppFromFacebook() {
        track("share_app", "from", "facebook_wall_to_wall");
        incPeopleProperty("share_app", 1);
    }

    @Override
    public void shareAppFromFbTimelines() {
        track("share_app", "from", "facebook_timelines");
        incPeopleProperty("share_app", 1);
    }

    @Override
    public void shareAppFromTwitterDM() {
        track("share_app", "from", "twitter_dm");
        incPeopleProperty("share_app", 1);
    }

    @Override
    public void shareAppFromTwitterTimelines() {
        track("share_app", "from", "twitter_timelines");
        incPeopleProperty("share_app", 1);
    }

    @Override
    public void shareAppSuccessFromFacebook() {
        // Success events use a separate event name and, unlike the share_app events, bump no
        // counter.
        track("share_app_success", "from", "facebook_wall_to_wall");
    }

    @Override
    public void shareAppSuccessFromFbTimelines() {
        track("share_app_success", "from", "facebook_timelines");
    }

    @Override
    public void shareAppSuccessFromTwitterDM() {
        track("share_app_success", "from", "twitter_dm");
    }

    @Override
    public void shareAppSuccessFromTwitterTimelines() {
        track("share_app_success", "from", "twitter_timelines");
    }

    @Override
    public void shareAppUsingOtherApps(String app) {
        track("share_app", "from", app);
        incPeopleProperty("share_app", 1);
    }

    @Override
    public void shareAppWithFriend() {
        track("share_app", "from", "intent");
        incPeopleProperty("share_app", 1);
    }

    @Override
    public void shareImageWithOtherApps(String app) {
        track("share_image", "from", app);
        incPeopleProperty("share_image", 1);
    }

    @Override
    public void shareMediaMessageViaImageViewer(String event, String type) {
        // The event name is supplied by the caller, so any string passed in becomes its own event.
        track(event, "type", type, "from", "image_viewer");
    }

    /**
     * Splits the shared media by runtime type and sends at most one picture and one video
     * send_message event. Two PictureInfo items and one VideoInfo give a picture event with count
     * 2 and a video event with count 1, bumping send_message twice. Other MediaInfo types are
     * ignored, and an empty array sends nothing.
     */
    private void shareMediaVia(MediaInfo[] mediaInfos, List<ChatGroup> chatGroups, ShareMediaVia via) {
        int pictureCount = 0;
        int videoCount = 0;

        for (MediaInfo mediaInfo : mediaInfos) {
            if (mediaInfo instanceof PictureInfo) {
                pictureCount++;
            } else if (mediaInfo instanceof VideoInfo) {
                videoCount++;
            }
        }

        if (pictureCount > 0) {
            // A new PictureParameters is passed, so the picture event carries whatever pairs that
            // freshly built object's toList returns.
            chattingSendPictureMessage(chatGroups, via, pictureCount, new PictureParameters());
        }
        if (videoCount > 0) {
            chattingSendVideoMessage(chatGroups, via, videoCount);
        }
    }

    @Override
    public void shareMediaViaDetectedExternalImage(MediaInfo[] mediaInfos, List<ChatGroup> chatGroups) {
        shareMediaVia(mediaInfos, chatGroups, ShareMediaVia.detected_external_image);
    }

    @Override
    public void shareMediaViaExternalIntent(MediaInfo[] mediaInfos, List<ChatGroup> chatGroups) {
        shareMediaVia(mediaInfos, chatGroups, ShareMediaVia.external_intent);
    }

    @Override
    public void shareMediaViaShareBoard(MediaInfo[] mediaInfos, List<ChatGroup> chatGroups) {
        shareMediaVia(mediaInfos, chatGroups, ShareMediaVia.share_board);
    }

    @Override
    public void sharePaintInChattingActivity() {
        track("share_paint", "type", "intent");
        incPeopleProperty("share_paint", 1);
    }

    @Override
    public void sharePaintToFacebookInChattingActivity(String from) {
        track("share_paint", "type", "facebook", "from", from);
        incPeopleProperty("share_paint", 1);
    }

    @Override
    public void shareVideoWithOtherApps(String app) {
        track("share_video", "from", app);
        incPeopleProperty("share_video", 1);
    }

    @Override
    public void showAdwaysAdsBanner() {
        track("show_adways_campaign_banner");
    }

    @Override
    public void skipSyncingDataFromServer() {
        track("skip_restoring_data");
    }

    @Override
    public void startSessionInActivity(Activity activity) {
    }

    @Override
    public void syncContactsDaily(int count) {
        // The event name is sent exactly as written in upper case.
        track("SYNC_CONTACTS_DAILY", "type", "facebook", "count", count);
    }

    @Override
    public void syncContactsInMainActivity(int count) {
        track("sync_contacts", "from", "main", "count", count);
    }

    String toMixpanelDateFormat(Date date) {
        // Mixpanel date format, e.g. "2006-03-06T16:00:00" in UTC
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // SimpleDateFormat keeps mutable state, so a new formatter is built per call instead of
        // being shared.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Sends the event with no properties. A call such as track("x") binds here rather than to the
     * varargs overload, because Java prefers the non-varargs match.
     */
    private synchronized void track(String event) {
        if (mixpanelApi != null && enableTracking) {
            if (!Constants.SERVER_TYPE.isProduction()) {
                logger.info("mixpanel event: " + event);
            }
            mixpanelApi.track(event, null);
        }
    }

    /**
     * Every property-carrying event ends here, under the instance lock and the same guard as the
     * other helpers.
     */
    private synchronized void track(String event, JSONObject properties) {
        if (mixpanelApi != null && enableTracking) {
            if (!Constants.SERVER_TYPE.isProduction()) {
                logger.info("mixpanel event: " + event + ", properties: " + properties.toString());
            }
            mixpanelApi.track(event, properties);
        }
    }

    /**
     * Reads args as alternating keys and values: ("type", "text", "receivers", 3) becomes {type:
     * text, receivers: 3}. Keys use toString, and a repeated key keeps its last value. A null
     * value leaves its key out, because JSONObject.put removes the mapping for null.
     */
    private void track(String event, List<Object> args) {
        try {
            JSONObject properties = new JSONObject();
            // An odd length throws RuntimeException, which the JSONException catch does not
            // handle, so it reaches the caller. A JSONException from put drops the event.
            if (args.size() % 2 != 0) {
                throw new RuntimeException("track [" + event + "] missing values");
            }

            for (int i = 0; i < args.size(); i += 2) {
                properties.put(args.get(i).toString(), args.get(i + 1));
            }

            track(event, properties);
        } catch (JSONException e) {
        }
    }

    /**
     * Varargs entry used by most event methods; it wraps args in a list. A List<Object> argument,
     * as in chattingSendPictureMessage, binds to the List overload directly instead of being
     * wrapped as a single value.
     */
    protected void track(String event, Object... args) {
        track(event, Arrays.asList(args));
    }

    @Override
    public void upgradeCubieWhenReceiveUnknownStickerMessage() {
        track("upgrade_cubie", "from", "unknown_sticker");
    }

    @Override
    public void viewStickerItem(String itemCode) {
        track("sticker_item_view", "item", itemCode);
    }

    @Override
    public void voipAnswer(boolean wifi) {
        track("voip_answer", "wifi", wifi);
        // The voip counters count calls per user, while wifi is recorded only on the event.
        incPeopleProperty("voip_answer", 1);
    }

    @Override
    public void voipDial(String from, boolean wifi) {
        track("voip_dial", "from", from, "wifi", wifi);
        incPeopleProperty("voip_dial", 1);
    }

    @Override
    public void voipDialerCallLog(int durationInMinutes, long avgPingPongDuration) {
        track("voip_dialer_call_log", "duration_in_minutes", durationInMinutes, "avg_ping_pong_duration", avgPingPongDuration);
    }

    @Override
    public void voipMissedCall() {
        track("voip_missed_call");
        incPeopleProperty("voip_missed_call", 1);
    }

    @Override
    public void voipReject() {
        track("voip_reject");
        incPeopleProperty("voip_reject", 1);
    }

    @Override
    public void enterForumBoard(ForumBoardFrom from, BoardCategory category, String boardId, String title) {
        // Forum events send category and from as enum names and add region from forumDaemon at
        // call time.
        track("enter_forum_board", "from", from.name(), "category", category.name(), "boardId", boardId, "boardTitle", title, "region", NemoManagers.forumDaemon.getCountry());
    }

    @Override
    public void enterForumCategory(BoardCategory category) {
        track("enter_forum_category", "category", category.name(), "region", NemoManagers.forumDaemon.getCountry());
    }

    @Override
    public void enterForumArticle(String from) {
        track("enter_forum_article", "from", from, "region", NemoManagers.forumDaemon.getCountry());
    }

    @Override
    public void createPalPlusId() {
        track("create_pal_plus_id");
    }

    @Override
    public void createForumBoard(BoardCategory category) {
        track("create_forum_board", "category", category.name());
    }

    @Override
    public void onForumCategorySelect(BoardCategory category) {
        track("on_forum_category_select", "category", category.name());
    }

    @Override
    public void createForumArticle(BoardCategory category, String type, String from, String title, int imageCount) {
        track("create_forum_article", "type", type, "from", from, "category", category.name(), "boardTitle", title, "imageCount", imageCount, "region", NemoManagers.forumDaemon.getCountry());
        // The counter is named create_article while the event is create_forum_article, so profile
        // reports use the shorter name.
        incPeopleProperty("create_article", 1);
    }

    @Override
    public void createForumArticleReply(BoardCategory category, boolean hasPicture, boolean hasMention) {
        track("create_forum_article_reply", "hasPicture", hasPicture, "category", category.name(), "hasMention", hasMention, "region", NemoManagers.forumDaemon.getCountry());
        incPeopleProperty("create_reply", 1);
    }

    @Override
    public void favoriteBoardFrom(ForumBoardFrom from) {
        track("favorite_board_from", "from", from.name());
        incPeopleProperty("favorite_board", 1);
    }

    @Override
    public void unfavoriteBoard() {
        // Decrements favorite_board by one and sends no event. The counter is therefore the net of
        // favoriteBoardFrom and this method.
        incPeopleProperty("favorite_board", -1);
    }

    @Override
    public void enterTimeline(EnterTimelineFrom from) {
        track("enter_timeline", "from", from);
    }

    @Override
    public void enterMyChatGroup() {
        track("enter_my_chat_group");
    }

    @Override
    public void reportArticle() {
        // Only a counter is bumped; no event is sent for a report.
        incPeopleProperty("report_article", 1);
    }

    @Override
    public void shareArticle(String with) {
        track("share_article", "share_article_with", with);
    }

    @Override
    public void spacePublicProfileSetting(boolean value) {
        track("space_public_profile_setting", "enable", value);
    }

    @Override
    public void likeArticle(LikeArticleFrom from) {
        track("like_article", "from", from.name());
        incPeopleProperty("like_article", 1);
    }

    @Override
    public void switchHomePage(HomeActivity.HomeTab from) {
        // page carries the tab enum's name.
        track("switch_home_page", "page", from.name());
    }

    @Override
    public void publicFavoriteBoards(boolean value) {
        track("public_favorite_boards", "enable", value);
    }
}
