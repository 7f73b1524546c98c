/*
 * Posts, updates and cancels the app's status-bar notifications and plays the matching sound and
 * vibration, through one instance per process that getInstance creates from the application
 * context. Each kind of notification is posted under the ordinal of a NotificationType value as
 * its id, so a new post of the same kind replaces the one showing and the cancel methods remove it
 * by that id. Counters and id sets for new messages, friend invites, confirmed friends and failed
 * sends accumulate across notify calls and are rebuilt into the shown text each time, until the
 * matching cancel method clears them. Whether anything is shown or heard depends on the preference
 * checks in isNotifiable, showContent and playNotification. Sticker and wallpaper downloads keep a
 * builder alive between progress calls, so later calls only change the progress and texts.
 */
package com.obtazo.nemo.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationWithProgressBarBuilder;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.IntentCompat;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.crittercism.app.Crittercism;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.HomeActivity.HomeTab;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.analytics.IAnalyticsService.ForumArticleFrom;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.forum.ArticleListActivity;
import com.obtazo.nemo.forum.ArticleReplyListActivity;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.AbstractMediaMessage;
import com.obtazo.nemo.message.model.ChannelUnsubscribeMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.IDomainMessage;
import com.obtazo.nemo.message.model.IMediaMessage;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.nemo.notice.AdwaysCampaignNotice;
import com.obtazo.nemo.notice.BaseNotice;
import com.obtazo.nemo.notice.INotice;
import com.obtazo.nemo.notice.NoticeListActivity;
import com.obtazo.nemo.notice.PurchasedNotice;
import com.obtazo.nemo.notice.ReactivationStickerNotice;
import com.obtazo.nemo.notice.VersionNotice;
import com.obtazo.nemo.notice.model.ImportNoticeResult;
import com.obtazo.nemo.setting.PasscodeLockManager;
import com.obtazo.nemo.sticker.item.StickerItemActivity;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.nemo.util.BadgeUtils;
import com.obtazo.nemo.util.ExternalIntents;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;
import com.obtazo.nemo.util.Sounds;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

// wrapped the android NotificationManager
public class NotifyManager {
    static Logger debugLogger = Logger.getInstance(NotifyManager.class);

    /**
     * Each value's ordinal is the notification id posted and cancelled for that kind, and some
     * methods also use it as a PendingIntent request code, so inserting or reordering values
     * changes the ids of every later value.
     */
    enum NotificationType {
        NEW_MESSAGE, FRIEND_INVITE, //
        CONFIRM_FRIEND, //
        CONFIRM_CHANNEL_SUBSCRIPTION, //
        PURCHASED_NOTICE, DOWNLOAD_STICKER, DOWNLOAD_STICKER_FAIL, //
        DOWNLOAD_WALLPAPER, DOWNLOAD_WALLPAPER_FAIL, //
        SYSTEM_NOTICE, REACTIVATION_STICKER_NOTICE, //
        GENERAL, VOIP, CUBIE_HEAD, VERSION_UPGRADE, //
        MSG_SEND_FAILED, ADWAYS_CAMPAIGN_NOTICE,
        FORUM_REPLY_DIGEST, FORUM_MENTION_DIGEST,
        FOLLOWER_ADDED, BOARD_VOTING_SUCCESS, //
        SHARE_DETECTED_NEW_EXTERNAL_IMAGE, NEW_ACHIEVEMENT
    }

    /**
     * Categories checked by isNotifiable: CHATTING and FORUM follow their own preference switch,
     * while GLOBAL only needs the master switch.
     */
    public enum NotifyCategory {
        GLOBAL, CHATTING, FORUM
    }

    /**
     * Minimum gap in milliseconds between two sounds or vibrations in playNotification, measured
     * from the last time one actually played.
     */
    private static final long THROTTLE_DURATION = 2000;
    /**
     * Passed as the from argument of HomeActivity.CreateIntent by the friend-confirm, channel and
     * import-contacts notifications.
     */
    public static final String COMFIRM_FRIEND_NOTIFICATION = "COMFIRM_FRIEND_NOTIFICATION";
    /**
     * Passed as the from argument of HomeActivity.CreateIntent by the friend-invite notification.
     */
    public static final String FRIEND_INVITATION_NOTIFICATION = "FRIEND_INVITATION_NOTIFICATION";
    /**
     * Created on the first getInstance call and kept in this static field for the life of the
     * process.
     */
    private static NotifyManager instance;
    private final NotificationManagerCompat notificationManager;
    private final Context context;

    /**
     * Target size in pixels for every scaled large icon; fixed in the constructor, and never left
     * at zero after it.
     */
    private int largeIconWidth;
    private int largeIconHeight;

    /**
     * Inbox style reused across new-message notifications so earlier lines stay visible; null
     * until the first message shown with content, and reset by cancelNewMsgNotification.
     */
    private NotificationCompat.InboxStyle inboxStyle;
    /**
     * Id of the most recent message passed to notifyNewMsgOnStatusBarWithStyle; the big-picture
     * method only redraws when its message matches this.
     */
    private String lastMessageId;
    /**
     * Time of the last sound or vibration; the starting value of -1 makes the first throttle check
     * pass.
     */
    private long lastNotifyTime = -1;
    private Ringtone ringtone;
    /**
     * Cap on inbox lines for the message, friend import and sticker download notifications.
     */
    private static final int INBOX_STYLE_MAX_LINES = 5;
    /**
     * Number of lines added to inboxStyle so far; subtracted from newMsgCount to get the "more
     * unread" summary.
     */
    private int inboxLines;
    /**
     * Total unread messages summed from the msgCount arguments since the last
     * cancelNewMsgNotification; shown as the notification number.
     */
    private final AtomicInteger newMsgCount = new AtomicInteger(0);
    /**
     * Distinct chat group topics with unread messages; more than one switches the new-message
     * layout to the multi-group style.
     */
    private final Set<String> newMsgChatRoomTopics = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Friend ids accumulated across invite notifications until cancelFriendInviteNotification;
     * being a Set, an id arriving twice counts once.
     */
    private final Set<String> newInviteFriendIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Confirmed-friend ids accumulated across notifyFriendConfirmOnStatusBar calls until
     * cancelConfirmFriendNotification; the same id counts once.
     */
    private final Set<String> newConfirmFriendIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Topics of chats with failed sends, newest first and without duplicates; drives the
     * MSG_SEND_FAILED notification.
     */
    private final List<String> sendFailedTopics = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Live builder of the sticker download notification; null when no download notification is
     * showing, so the next progress call starts a new one.
     */
    private DownloadStickerNotification downloadStickerBuilder;
    /**
     * Live builder of the wallpaper download notification; null between downloads, so the next
     * progress call builds a new one.
     */
    private NotificationCompat.Builder downloadWallPaperBuilder;

    /**
     * Creates the single instance on first use; only the application context is kept, so an
     * Activity passed in is not held by the static field.
     */
    public static NotifyManager getInstance(Context context) {
        if (instance == null) {
            instance = new NotifyManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Removes any download progress notification still posted under the download ids before a
     * builder exists for them, since such an ongoing notification would otherwise stay with
     * nothing updating it.
     */
    private NotifyManager(Context context) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);

        // clear download notification
        this.cancelNotificationSafely(NotificationType.DOWNLOAD_STICKER.ordinal());
        this.cancelNotificationSafely(NotificationType.DOWNLOAD_WALLPAPER.ordinal());

        // Fallback size: 64 density-independent units converted by NemoUIs.toPixel, used when the
        // platform dimensions are unavailable.
        int defaultSize = NemoUIs.toPixel(context, 64);

        try {
            // The platform large-icon dimensions are read only from API 11; on older versions, or
            // if the lookup throws, both sizes stay 0 and the fallback below applies.
            if (Build.VERSION.SDK_INT >= 11) {
                largeIconWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                largeIconHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
            }
        }
        catch (Exception ignore) {
            debugLogger.error("get android.r.dimen.notification_large_icon_width failed", ignore);
        }
        // A zero here means the lookup failed or was skipped; each size falls back on its own.
        largeIconWidth = largeIconWidth == 0 ? defaultSize : largeIconWidth;
        largeIconHeight = largeIconHeight == 0 ? defaultSize : largeIconHeight;
    }

    /**
     * With the master switch off, every category gives false; otherwise CHATTING reads the
     * chatting switch, FORUM reads the forum-reply switch and GLOBAL is always true. Example:
     * master on and chatting off gives false for CHATTING but true for GLOBAL.
     */
    private boolean isNotifiable(NotifyCategory notifyType) {
        boolean notifiable = false;
        if (NemoManagers.pref.isAllNotificationEnable()) {
            if (notifyType == NotifyCategory.CHATTING) {
                notifiable = NemoManagers.pref.isChattingNotificationEnable();
            } else if (notifyType == NotifyCategory.FORUM){
                notifiable = NemoManagers.pref.isForumReplyNotificationEnable();
            } else if (notifyType == NotifyCategory.GLOBAL){
                notifiable = true;
            }
        }
        return notifiable;
    }

    /**
     * Cancels by id, but logs a NullPointerException from the manager instead of propagating it,
     * so the constructor and the cancel methods carry on.
     */
    private void cancelNotificationSafely(int id) {
        try {
            notificationManager.cancel(id);
        }
        catch(NullPointerException npe) {
            debugLogger.error("setNotificationVisible: cancel notificationManager npe", npe);
        }
    }

    /**
     * Clears every notice-type notification and both friend notifications, including their
     * accumulated id sets, so the next invite or confirm notification counts from zero.
     */
    public void cancelAllNoticeNotification() {
        this.cancelNotificationSafely(NotificationType.SYSTEM_NOTICE.ordinal());
        this.cancelNotificationSafely(NotificationType.PURCHASED_NOTICE.ordinal());
        this.cancelNotificationSafely(NotificationType.REACTIVATION_STICKER_NOTICE.ordinal());
        this.cancelFriendInviteNotification();
        this.cancelConfirmFriendNotification();
    }

    /**
     * Clearing the set as well as the notification resets the "and N others" count for the next
     * confirm notification.
     */
    public void cancelConfirmFriendNotification() {
        this.cancelNotificationSafely(NotificationType.CONFIRM_FRIEND.ordinal());
        this.newConfirmFriendIds.clear();
    }

    public void cancelFriendInviteNotification() {
        this.cancelNotificationSafely(NotificationType.FRIEND_INVITE.ordinal());
        this.newInviteFriendIds.clear();
    }

    /**
     * Empties the failed-topic list so that later failures start a fresh list.
     */
    public void cancelMessageSendFailedNotification() {
        sendFailedTopics.clear();
    }

    /**
     * Removes one topic, then redraws the notification from the remaining list, or cancels it when
     * none remain. Example: [A, B] minus A redraws with B alone, so a tap opens B directly.
     */
    public void cancelMessageSendFailedNotification(String topic) {
        sendFailedTopics.remove(topic);
        // redraw
        if (sendFailedTopics.isEmpty()) {
            this.cancelNotificationSafely(NotificationType.MSG_SEND_FAILED.ordinal());
        }
        else {
            notifyMessageSendFailed();
        }
    }

    /**
     * Resets every piece of new-message state along with the notification: the count, topics,
     * inbox lines, style and lastMessageId. The empty id means a pending big-picture redraw for an
     * older message no longer matches.
     */
    public void cancelNewMsgNotification() {
        this.cancelNotificationSafely(NotificationType.NEW_MESSAGE.ordinal());
        newMsgCount.set(0);
        newMsgChatRoomTopics.clear();
        inboxLines = 0;
        inboxStyle = null;
        lastMessageId = "";
    }

    /**
     * The VOIP notification is ongoing and not removed on tap, so this call is how it goes away.
     */
    public void cancelVoipNotification() {
        this.cancelNotificationSafely(NotificationType.VOIP.ordinal());
    }

    /**
     * Shared base for most notifications: removed on tap, the app's small icon, and a green light
     * blinking 300 ms on and 1000 ms off.
     */
    private Builder decorateDefaultNotifcation(Builder builder) {
        return builder.setAutoCancel(true) //
                .setSmallIcon(R.drawable.notif_icon_small) //
                .setLights(Color.GREEN, 300, 1000);
    }

    /**
     * Base for the download-failure notifications: the default decoration, the current time, the
     * platform warning icon at its own size, and a content intent wrapping an empty Intent.
     */
    private Builder decorateDownloadFailedBuilder(Builder builder) {
        return decorateDefaultNotifcation(new Builder(context)) //
                .setWhen(System.currentTimeMillis()) //
                .setLargeIcon(getLargeIconFromResource(android.R.drawable.stat_sys_warning, false)) //
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
    }

    /**
     * Builds a tap target that opens the chat group on top of HomeActivity, so Back from the chat
     * lands on the home screen. The request code keeps the PendingIntents of different groups
     * apart; with one shared code, FLAG_UPDATE_CURRENT would make them resolve to one
     * PendingIntent and overwrite its extras.
     */
    private PendingIntent getChatGroupIntent(String chatGroupTopic, int requestCode) {
        Intent intent = new ChattingActivity.CreateIntent(context, chatGroupTopic);
        intent.putExtra("CHAT_GROUP_TOPIC", chatGroupTopic);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent resultPendingIntent;
        // From API 11 the back stack is given explicitly as two intents; older versions use
        // TaskStackBuilder with the chat intent alone and request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent rootIntent = IntentCompat.makeMainActivity(new ComponentName(context, HomeActivity.class));
            rootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            // each chat group gets its own request code so the pending intents stay distinct
            resultPendingIntent = PendingIntent.getActivities(context, requestCode,
                    new Intent[] { rootIntent, intent }, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            resultPendingIntent = TaskStackBuilder.create(context).addNextIntent(intent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return resultPendingIntent;
    }

    /**
     * Builds but does not post an ongoing, minimum-priority notification, and returns it with the
     * CUBIE_HEAD id for the caller to use.
     */
    public Pair<Integer, Notification> getCubieHeadNotification() {
        Builder builder = new Builder(context) //
                .setWhen(System.currentTimeMillis()) //
                .setContentTitle(context.getString(R.string.cubie_head_notification_title)) //
                .setOngoing(true) //
                .setAutoCancel(false) //
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0)) //
                .setPriority(Notification.PRIORITY_MIN) //
                .setSmallIcon(R.drawable.notif_icon_small);

        return new Pair<Integer, Notification>(NotificationType.CUBIE_HEAD.ordinal(), builder.build());
    }

    private Bitmap getLargeIconDefault() {
        return getLargeIconFromResource(R.drawable.notif_icon_large, true);
    }

    /**
     * Picks the chat's large icon: an empty-group image when the group is unknown or empty, the
     * group's own icon or the generic group image for multi-member groups, and the first member's
     * friend icon for one-to-one chats. Every branch ends at the large-icon size.
     */
    private Bitmap getLargeIconForChatGroup(String chatGroupId) {
        ChatGroup chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(chatGroupId);
        Bitmap icon;
        if (chatGroup == null || chatGroup.isEmpty()) {
            icon = BitmapFactory.decodeResource (context.getResources(), R.drawable.default_empty_chat_group_icon);
            icon = Bitmap.createScaledBitmap(icon, largeIconWidth, largeIconHeight, true);
        }
        else if (!chatGroup.isOneToOne()) {
            File f = chatGroup.getLocalKeyPathOfIcon().toFile(NemoManagers.nemoFileService);
            if (Files.exists(f) && f.length() > 0) {
                Bitmap tmpBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (tmpBitmap != null) {
                    icon = Bitmap.createScaledBitmap(tmpBitmap, largeIconWidth, largeIconHeight, true);
                }
                else {
                    icon = BitmapFactory.decodeResource (context.getResources(), R.drawable.notif_icon_group);
                    icon = Bitmap.createScaledBitmap(icon, largeIconWidth, largeIconHeight, true);
                }
            }
            else {
                icon = BitmapFactory.decodeResource (context.getResources(), R.drawable.notif_icon_group);
                icon = Bitmap.createScaledBitmap(icon, largeIconWidth, largeIconHeight, true);
            }
        }
        else {
            // The first member of a one-to-one chat is taken as the peer; with no members, the
            // default member icon is used.
            if (!chatGroup.getMembers().isEmpty()) {
                Account peer = chatGroup.getMembers().get(0);
                return getLargeIconForFriend(peer.getId());
            }
            else {
                return defaultLargeMemberIcon();
            }
        }
        return icon;
    }

    /**
     * Uses the friend's locally cached icon file; a missing, empty or undecodable file gives the
     * default member icon instead.
     */
    private Bitmap getLargeIconForFriend(String userId) {
        File f = Account.createIconLocalKeyPath(userId).toFile(NemoManagers.nemoFileService);
        Bitmap friendIcon = null;
        if (Files.exists(f) && f.length() > 0) {
            Bitmap tmpBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (tmpBitmap != null) {
                friendIcon = Bitmap.createScaledBitmap(tmpBitmap, largeIconWidth, largeIconHeight, true);
            }
            else {
                friendIcon = defaultLargeMemberIcon();
            }
        }
        else {
            friendIcon = defaultLargeMemberIcon();
        }

        return friendIcon;
    }

    /**
     * Unlike the other icon helpers, this one can return null: a missing file gives the default
     * app icon, but an existing file that fails to decode gives null, which
     * setStickerDownloadLargeIcon treats as a reason to try again later.
     */
    private Bitmap getLargeIconForSticker(String iconPath) {
        File stickerFile = NemoManagers.nemoFileService.getExternalKeyPathFile(iconPath);
        if (!Files.exists(stickerFile)) {
            return getLargeIconDefault();
        }
        else {
            Bitmap bitmap = BitmapFactory.decodeFile(stickerFile.getAbsolutePath());
            if (bitmap == null) {
                return null;
            }
            return Bitmap.createScaledBitmap(bitmap, largeIconWidth, largeIconHeight, true);
        }
    }

    /**
     * Decodes a drawable and scales it to the large-icon size only when asked; the
     * download-failure icon is used at its own size.
     */
    private Bitmap getLargeIconFromResource(int resID, boolean scaled) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), resID);
        if (scaled) {
            icon = Bitmap.createScaledBitmap(icon, largeIconWidth, largeIconHeight, true);
        }
        return icon;
    }

    /**
     * Builds the same back stack as getChatGroupIntent but always with request code 0, so every
     * call updates one shared PendingIntent to point at the latest message's chat.
     */
    private PendingIntent getLastChatGroupIntent(IDomainMessage msg) {
        PendingIntent resultPendingIntent;
        Intent intent = new ChattingActivity.CreateIntent(context, msg.getChatGroupTopic());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent rootIntent = IntentCompat.makeMainActivity(new ComponentName(context, HomeActivity.class));
            rootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            resultPendingIntent = PendingIntent.getActivities(context, 0,
                    new Intent[] { rootIntent, intent }, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            resultPendingIntent = TaskStackBuilder.create(context).addNextIntent(intent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return resultPendingIntent;

    }

    /**
     * Opens HomeActivity on the CHATS tab, with the from string naming the notification that
     * opened it. Home intents use request code 0, so the latest one posted updates the extras of
     * the shared PendingIntent.
     */
    private PendingIntent createHomeIntentWithChatGroupListDialog(String from) {
        Intent intent = new HomeActivity.CreateIntent(context, from, HomeActivity.HomeTab.CHATS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Like the chat-list intent, but with a tab chosen by the caller.
     */
    private PendingIntent createHomeIntentWithDefaultTab(String from, HomeTab homeTab) {
        Intent intent = new HomeActivity.CreateIntent(context, from, homeTab);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Base for the new-message notifications: high priority and the running unread total as the
     * number. A new builder is made for each post, so actions added to earlier posts do not carry
     * over.
     */
    private Builder getNewMsgNotificationBuilder() {
        Builder builder = decorateDefaultNotifcation(new Builder(context)) //
                .setWhen(System.currentTimeMillis())//
                .setPriority(Notification.PRIORITY_HIGH)//
                .setNumber(newMsgCount.get());

        return builder;
    }

    /**
     * Resolves notification text arguments: an Integer is read as a string resource id, and
     * anything else goes through toString. Example: {R.string.x, "Ann"} becomes {the text of that
     * resource, "Ann"}.
     */
    private String[] getParamResults(Object[] params) {
        String[] paramResults = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Integer) {
                paramResults[i] = context.getResources().getString((Integer) params[i]);
            }
            else {
                paramResults[i] = params[i].toString();
            }
        }
        return paramResults;
    }

    /**
     * Opens the given user's timeline; with request code 0 there is one shared PendingIntent whose
     * extras follow the latest post.
     */
    private PendingIntent createTimelinePendingIntent(String uid) {

        Intent intent = TimelineActivity.createIntent(context, uid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sounds are skipped during a call; a device without a telephony service counts as idle.
     */
    private boolean isCallStateIdle() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Posted without checking notification preferences and without a sound; a tap opens
     * HomeActivity on the CHATS tab.
     */
    public void notifyAdwaysCampaignNoticeOnStatusBar(AdwaysCampaignNotice notice) {
        String title = notice.getDisplayTitle(this.context);

        Intent intent = new HomeActivity.CreateIntent(context, "notifyAdwaysCampaignNoticeOnStatusBar", HomeTab.CHATS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Builder builder = decorateDefaultNotifcation(new Builder(this.context))
            .setWhen(System.currentTimeMillis()) //
            .setTicker(title) //
            .setContentTitle(title) //
            .setContentIntent(pendingIntent) //
            .setLargeIcon(getLargeIconDefault());

        notificationManager.notify(NotificationType.ADWAYS_CAMPAIGN_NOTICE.ordinal(), builder.build());
    }

    /**
     * Posted under CONFIRM_CHANNEL_SUBSCRIPTION, which the unsubscribe notification also uses, so
     * each replaces the other. When content is hidden, only the app name and a count of 1 are
     * shown.
     */
    public void notifyChannelSubscription(Account channelAccount) {
        // check setting
        if (!isNotifiable(NotifyCategory.CHATTING)) {
            return;
        }

        Builder builder = decorateDefaultNotifcation(new Builder(context)).setWhen(System.currentTimeMillis()).setNumber(1);

        if (this.showContent()) {
            builder.setTicker(context.getString(R.string.confirm_channel_subscription_title, channelAccount.getScreenName())) //
                .setContentTitle(context.getString(R.string.confirm_channel_subscription_title, channelAccount.getScreenName())) //
                .setLargeIcon(getLargeIconForFriend(channelAccount.getId())) //
                .setContentIntent(createTimelinePendingIntent(channelAccount.getId())); //
        }
        else {
            builder.setContentTitle(context.getString(R.string.app_name))//
                .setContentText(String.format(context.getString(R.string.unread_message_with_count), String.valueOf(1))) //
                .setContentIntent(createHomeIntentWithChatGroupListDialog(COMFIRM_FRIEND_NOTIFICATION));
        }
        Notification notification = builder.build();
        notification.number = 1;
        notificationManager.notify(NotificationType.CONFIRM_CHANNEL_SUBSCRIPTION.ordinal(), notification); //
    }

    /**
     * Same layout as the subscription notification, but the text comes from the unsubscribe
     * message and a tap opens the chat list instead of the channel's timeline.
     */
    public void notifyChannelUnsubscription(ChannelUnsubscribeMessage unsubscribeMsg, Account channelAccount) {
        // check setting
        if (!isNotifiable(NotifyCategory.CHATTING)) {
            return;
        }

        Builder builder = decorateDefaultNotifcation(new Builder(context)).setWhen(System.currentTimeMillis()).setNumber(1);

        if (this.showContent()) {
            builder.setTicker(unsubscribeMsg.getNotificationMsg(context, channelAccount.getScreenName())) //
                .setContentTitle(unsubscribeMsg.getNotificationMsg(context, channelAccount.getScreenName())) //
                .setLargeIcon(getLargeIconForFriend(channelAccount.getId())) //
                .setContentIntent(createHomeIntentWithChatGroupListDialog(COMFIRM_FRIEND_NOTIFICATION));
        }
        else {
            builder.setContentTitle(context.getString(R.string.app_name))//
                .setContentText(String.format(context.getString(R.string.unread_message_with_count), String.valueOf(1))) //
                .setContentIntent(createHomeIntentWithChatGroupListDialog(COMFIRM_FRIEND_NOTIFICATION));
        }
        Notification notification = builder.build();
        notification.number = 1;
        notificationManager.notify(NotificationType.CONFIRM_CHANNEL_SUBSCRIPTION.ordinal(), notification); //
    }

    /**
     * Cancels only when the sticker manager reports no downloads left, so finishing one package
     * while others run keeps the progress notification. Dropping the builder lets a later download
     * start a new one.
     */
    public void notifyDownloadStickerComplete() {
        debugLogger.debug("notifyDownloadStickerComplete: getNumberOfDownloadingStickers:" + NemoManagers.stickerManager.getNumberOfDownloadingStickers());
        if (NemoManagers.stickerManager.getNumberOfDownloadingStickers() == 0) {
            this.cancelNotificationSafely(NotificationType.DOWNLOAD_STICKER.ordinal());
            downloadStickerBuilder = null;
        }
    }

    /**
     * Posts the failure under its own id, then drops the progress notification and its builder; a
     * later progress call for any package rebuilds it through notifyDownloadStickerStart.
     */
    public void notifyDownloadStickerFailed(StickerPackageDto packageDto) {
        debugLogger.debug("notifyDownloadStickerFailed:" + packageDto.getCode());
        Builder builder = decorateDownloadFailedBuilder(new Builder(context)) //
                .setTicker(context.getString(R.string.download_sticker_failed)) //
                .setContentTitle(context.getString(R.string.download_sticker_failed));

        notificationManager.notify(NotificationType.DOWNLOAD_STICKER_FAIL.ordinal(), builder.build());
        this.cancelNotificationSafely(NotificationType.DOWNLOAD_STICKER.ordinal());
        downloadStickerBuilder = null;
    }

    /**
     * The first progress call, or any call after the builder was dropped, goes through
     * notifyDownloadStickerStart. Later calls update the title, bar, pending list and icon on the
     * kept builder.
     */
    public void notifyDownloadStickerProgress(StickerPackageDto packageDto, int max, int progress, String imagePath) {
        debugLogger.debug("notifyDownloadStickerProgress:" + packageDto.getCode() + " " + max + " " + progress);
        if (downloadStickerBuilder == null) {
            notifyDownloadStickerStart(packageDto, max, progress, imagePath);
        }
        else {
            downloadStickerBuilder.getBuilder().setContentTitle(packageDto.getTitle()).setProgress(max, progress, false);
            this.setStickerDownloadInbox(packageDto);

            this.setStickerDownloadLargeIcon(packageDto, imagePath);

            Notification notification = downloadStickerBuilder.getBuilder().build();
            // The number shown is the sticker manager's count of downloading packages.
            notification.number = NemoManagers.stickerManager.getNumberOfDownloadingStickers();
            notificationManager.notify(NotificationType.DOWNLOAD_STICKER.ordinal(), notification);
        }
    }

    /**
     * Creates the ongoing progress builder only if none exists. When one already exists, this only
     * refreshes the pending list and reposts, keeping the title and bar from earlier calls.
     */
    public void notifyDownloadStickerStart(StickerPackageDto packageDto, int max, int progress, String imagePath) {
        debugLogger.debug("notifyDownloadStickerStart:" + packageDto.getCode() + " " + max + " " + progress);
        if (downloadStickerBuilder == null) {
            downloadStickerBuilder = new DownloadStickerNotification(new NotificationWithProgressBarBuilder(context) //
                .setOngoing(true)
                .setSmallIcon(R.drawable.notif_icon_small) //
                .setContentTitle(packageDto.getTitle()) //
                .setProgress(max, progress, false) //
                .setWhen(0) //
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0)));

            this.setStickerDownloadLargeIcon(packageDto, imagePath);
        }

        // list the other downloading packages, without the current one
        this.setStickerDownloadInbox(packageDto);

        notificationManager.notify(NotificationType.DOWNLOAD_STICKER.ordinal(), downloadStickerBuilder.getBuilder().build());
    }

    /**
     * Removes the progress notification and drops the builder, so the next progress call starts
     * fresh.
     */
    public void notifyDownloadWallpaperComplete() {
        this.cancelNotificationSafely(NotificationType.DOWNLOAD_WALLPAPER.ordinal());
        downloadWallPaperBuilder = null;
    }

    /**
     * Posts the failure under its own id and removes the progress notification, using the same
     * failure base as the sticker download.
     */
    public void notifyDownloadWallpaperFailed() {
        Builder builder = decorateDownloadFailedBuilder(new Builder(context)) //
                .setTicker(context.getString(R.string.download_wallpaper_failed))//
                .setContentTitle(context.getString(R.string.download_wallpaper_failed));

        notificationManager.notify(NotificationType.DOWNLOAD_WALLPAPER_FAIL.ordinal(), builder.build());
        this.cancelNotificationSafely(NotificationType.DOWNLOAD_WALLPAPER.ordinal());
        downloadWallPaperBuilder = null;
    }

    /**
     * Progress is a percentage, since the bar maximum is fixed at 100. The first call builds the
     * ongoing notification with its ticker, and later calls only move the bar. Example: a progress
     * of 40 shows 40 of 100.
     */
    public void notifyDownloadWallpaperProgress(int progress) {
        // for wallpaper
        if (downloadWallPaperBuilder == null) {
            downloadWallPaperBuilder = new NotificationWithProgressBarBuilder(context).setSmallIcon(R.drawable.notif_icon_small) //
                    .setLargeIcon(getLargeIconDefault()).setOngoing(true).setWhen(0) //
                    .setProgress(100, progress, false) //
                    .setTicker(context.getString(R.string.download_wallpaper_title_status_bar)) //
                    .setContentTitle(context.getString(R.string.download_wallpaper_title_status_bar)) //
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
        }
        else {
            downloadWallPaperBuilder.setProgress(100, progress, false);
        }
        notificationManager.notify(NotificationType.DOWNLOAD_WALLPAPER.ordinal(), downloadWallPaperBuilder.build());
    }

    /**
     * Adds this batch's friend ids to the running set and formats the text with the caller's
     * params plus one trailing argument, the count minus one. Example: params {"Ann"} with the set
     * now {a, b, c} give arguments {"Ann", "2"}, a title count of 3 and one inbox line per
     * nickname. The set grows even when chatting notifications are off, because the preference is
     * checked only before posting.
     */
    public void notifyFriendConfirmOnStatusBar(IDomainMessage message, Set<String> newFriendsInThisProcess, Object... params) {
        // build paramResults
        String[] paramResults = new String[params.length + 1];
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Integer) {
                paramResults[i] = context.getResources().getText((Integer) params[i]).toString();
            }
            else {
                paramResults[i] = params[i].toString();
            }
        }
        newConfirmFriendIds.addAll(newFriendsInThisProcess);
        int countOfConfirmFriends = newConfirmFriendIds.size();
        // The extra slot holds how many confirmed friends there are besides the one named.
        paramResults[params.length] = String.valueOf(countOfConfirmFriends - 1);

        Builder builder = decorateDefaultNotifcation(new Builder(context)) //
        .setWhen(System.currentTimeMillis()) //
        .setNumber(countOfConfirmFriends);

        if (this.showContent()) {
            builder.setTicker(message.getNotificationMsg(context, paramResults));
        }
        if (this.showContent()) {
            if (countOfConfirmFriends > 1) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                // Lists every accumulated id, with no five-line cap, unlike the import-contacts
                // notification.
                for (String friendId : newConfirmFriendIds) {
                    String nickname = NemoManagers.friendManager.getNickname(context, friendId);
                    style.addLine(nickname);
                }
                builder //
                    .setContentTitle(String.format(context.getString(R.string.confirm_invite_friend_messages_title), countOfConfirmFriends)) // contents
                    .setContentText(String.format(context.getString(R.string.confirm_multiple_invite_friend_messages_content), (Object[]) paramResults)) //
                    .setStyle(style).setLargeIcon(this.getLargeIconDefault()) //
                    .setContentIntent(createHomeIntentWithChatGroupListDialog(COMFIRM_FRIEND_NOTIFICATION));
            }
            else {
                String lastCofirmFriendId = newConfirmFriendIds.iterator().next();
                builder.setContentTitle(String.format(context.getString(R.string.confirm_invite_friend_messages_title), countOfConfirmFriends)) //
                    .setContentText(String.format(context.getString(R.string.confirm_single_invite_friend_messages_content), (Object[]) paramResults)) //
                    .setLargeIcon(this.getLargeIconForFriend(lastCofirmFriendId)) //
                    .setContentIntent(createTimelinePendingIntent(lastCofirmFriendId));
            }
        }
        else {
            builder.setContentTitle(context.getString(R.string.app_name))//
                .setContentText(String.format(context.getString(R.string.unread_message_with_count), String.valueOf(countOfConfirmFriends))) //
                .setContentIntent(createHomeIntentWithChatGroupListDialog(COMFIRM_FRIEND_NOTIFICATION));
        }

        // The preference is checked only after the state is updated and the builder is filled.
        if (isNotifiable(NotifyCategory.CHATTING)) {
            Notification notification = builder.build();
            notification.number = countOfConfirmFriends;
            notificationManager.notify(NotificationType.CONFIRM_FRIEND.ordinal(), notification);
        }
    }

    /**
     * Shown under FOLLOWER_ADDED, so a newer follower replaces the older one. A null icon falls
     * back to the default member icon, and a sound follows, subject to playNotification's checks.
     */
    public void notifyFollowerAdded(String followerUid, String followerNickname, Bitmap followerIcon) {
        if (!isNotifiable(NotifyCategory.GLOBAL)) {
            return;
        }
        Builder builder = decorateDefaultNotifcation(new Builder(context)) //
                .setWhen(System.currentTimeMillis());

        builder.setTicker(context.getString(R.string.tong_zhi_followed, followerNickname)) //
                .setContentTitle(context.getString(R.string.tong_zhi_followed, followerNickname)) //
                .setAutoCancel(true) //
                .setLargeIcon(followerIcon == null ? this.defaultLargeMemberIcon() : followerIcon) //
                .setContentIntent(createTimelinePendingIntent(followerUid)); //
        notificationManager.notify(NotificationType.FOLLOWER_ADDED.ordinal(), builder.build()); //

        playNotification(NotifyCategory.GLOBAL);
    }

    /**
     * Generic member icon at the large-icon size; the fallback for friends without a usable icon.
     */
    private Bitmap defaultLargeMemberIcon() {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notif_icon_member);
        icon = Bitmap.createScaledBitmap(icon, this.largeIconWidth, this.largeIconHeight, true);
        return icon;
    }

    /**
     * Accumulates ids in the invite set the same way the confirm notification does. The trailing
     * argument is the count minus one; several ids give an inbox of nicknames that opens the CHATS
     * tab, and a single id shows that friend and opens their timeline. Example: the set {a, b}
     * gives a count of 2 and a trailing "1".
     */
    public void notifyFriendInviteOnStatusBar(IDomainMessage message, Set<String> newFriendsInThisProcess, Object... params) {
        // build paramResults
        String[] paramResults = new String[params.length + 1];
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Integer) {
                paramResults[i] = context.getResources().getText((Integer) params[i]).toString();
            }
            else {
                paramResults[i] = params[i].toString();
            }
        }
        newInviteFriendIds.addAll(newFriendsInThisProcess);
        int countOfInviteFriends = newInviteFriendIds.size();
        paramResults[params.length] = String.valueOf(countOfInviteFriends - 1);

        Builder builder = decorateDefaultNotifcation(new Builder(context)) //
                .setWhen(System.currentTimeMillis()) //
                .setNumber(countOfInviteFriends);

        if (this.showContent()) {
            // create notification
            builder.setTicker(message.getNotificationMsg(context, paramResults));

            if (countOfInviteFriends > 1) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                for (String friendId : newInviteFriendIds) {
                    String nickname = NemoManagers.friendManager.getNickname(context, friendId);
                    style.addLine(nickname);
                }
                builder //
                    .setContentTitle(String.format(context.getString(R.string.receive_invite_friend_messages_title), countOfInviteFriends)) // contents
                    .setContentText(String.format(context.getString(R.string.receive_multiple_invite_friend_messages_content), (Object[]) paramResults)) //
                    .setStyle(style) //
                    .setLargeIcon(this.getLargeIconDefault()) //
                    .setContentIntent(createHomeIntentWithDefaultTab(FRIEND_INVITATION_NOTIFICATION, HomeTab.CHATS));
            }
            else {
                String lastInviteFriendId = newInviteFriendIds.iterator().next();
                builder.setContentTitle(String.format(context.getString(R.string.receive_invite_friend_messages_title), countOfInviteFriends)) //
                    .setContentText(String.format(context.getString(R.string.receive_single_invite_friend_messages_content), (Object[]) paramResults)) //
                    .setLargeIcon(this.getLargeIconForFriend(lastInviteFriendId)) //
                    .setContentIntent(createTimelinePendingIntent(lastInviteFriendId));
            }
        }
        else {
            builder.setContentTitle(context.getString(R.string.app_name))//
                .setContentText(String.format(context.getString(R.string.unread_message_with_count), String.valueOf(countOfInviteFriends))) //
                .setContentIntent(createHomeIntentWithDefaultTab(FRIEND_INVITATION_NOTIFICATION, HomeTab.CHATS));
        }

        if (isNotifiable(NotifyCategory.CHATTING)) {
            Notification notification = builder.build();
            notification.number = countOfInviteFriends;
            notificationManager.notify(NotificationType.FRIEND_INVITE.ordinal(), notification);
        }
    }

    /**
     * Posted without preference checks or sound; with the single GENERAL id, a newer general
     * message replaces the older one.
     */
    public void notifyGeneral(String title) {
        Intent intent = new HomeActivity.CreateIntent(context, "notifyGeneral");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Builder builder = decorateDefaultNotifcation(new Builder(this.context))
            .setWhen(System.currentTimeMillis()) //
            .setTicker(title) //
            .setContentTitle(title)
            .setContentIntent(pendingIntent) //
            .setLargeIcon(getLargeIconDefault());

        notificationManager.notify(NotificationType.GENERAL.ordinal(), builder.build());
    }

    /**
     * Unlike notifyGeneral, this respects the master switch and plays a sound.
     */
    public void notifyNewAchievement() {
        if (!isNotifiable(NotifyCategory.GLOBAL)) {
            return;
        }
        Intent intent = new HomeActivity.CreateIntent(context, "notifyNewAchievement");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.medal_title);
        Builder builder = decorateDefaultNotifcation(new Builder(context))
            .setWhen(System.currentTimeMillis())
            .setTicker(title)
            .setContentTitle(title)
            .setContentIntent(pendingIntent)
            .setLargeIcon(getLargeIconDefault());
        notificationManager.notify(NotificationType.NEW_ACHIEVEMENT.ordinal(), builder.build());
        playNotification(NotifyCategory.GLOBAL);
    }

    /**
     * Offers to share pictures just taken outside the app; count is how many were detected.
     */
    public void notifyShareDetectedNewExternalImage(Bitmap picture, PendingIntent contentIntent, PendingIntent deleteIntent, int count) {
        // Only the master switch matters for this notification.
        if (!isNotifiable(NotifyCategory.GLOBAL)) {
            return;
        }
        String title = context.getString(R.string.share_detected_new_external_image, count);
        // Shows the picture scaled as the large icon and at full size in the expanded view. The
        // caller supplies both the tap and the dismiss intents, so handling of either action
        // happens in code the caller controls.
        Builder builder = decorateDefaultNotifcation(new Builder(context))
            .setWhen(System.currentTimeMillis())
            .setTicker(title)
            .setContentTitle(title)
            .setNumber(count)
            .setLargeIcon(Bitmap.createScaledBitmap(picture, largeIconWidth, largeIconHeight, true))
            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(title))
            .setContentIntent(contentIntent)
            .setDeleteIntent(deleteIntent);
        notificationManager.notify(NotificationType.SHARE_DETECTED_NEW_EXTERNAL_IMAGE.ordinal(), builder.build());
    }

    public void cancelShareDetectedNewExternalImage() {
        this.cancelNotificationSafely(NotificationType.SHARE_DETECTED_NEW_EXTERNAL_IMAGE.ordinal());
    }

    /**
     * Rebuilds the failed-send notification from sendFailedTopics. It is not removed on tap, and
     * dismissing it sends the broadcast from DeleteNotificationReceiver.createIntent. One topic
     * opens that chat directly; several open the chat list and add one action per group still
     * known, with request codes 1, 2 and so on. A topic whose group is gone gets no action and
     * uses no index.
     */
    public void notifyMessageSendFailed() {
        if (!isNotifiable(NotifyCategory.CHATTING)) {
            return;
        }

        Builder builder = decorateDefaultNotifcation(new Builder(context))
                .setWhen(System.currentTimeMillis())//
                .setAutoCancel(false);

        builder.setTicker(context.getString(R.string.message_send_failed_title))//
                .setContentTitle(context.getString(R.string.message_send_failed_title)) //
                .setContentText(String.format(context.getString(R.string.message_send_failed_text), sendFailedTopics.size())) //
                .setStyle(null)//
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0, DeleteNotificationReceiver.createIntent(context, NotificationType.MSG_SEND_FAILED),
                        0)); // 0 is for request code;

        if (sendFailedTopics.size() == 1) {
            builder.setContentIntent(getChatGroupIntent(sendFailedTopics.get(0), 1));
        }
        else {
            builder.setContentIntent(createHomeIntentWithChatGroupListDialog(NotificationType.MSG_SEND_FAILED.name()));
            int index = 1;
            for (String topic : sendFailedTopics) {
                ChatGroup group = NemoManagers.chatGroupManager.findChatGroupByTopic(topic);
                if (group == null) {
                    continue;
                }
                String title = group.getTitle();
                builder.addAction(R.drawable.notif_icon_enter_chat, title, getChatGroupIntent(topic, index++));
            }
        }
        // create the notification
        Notification notification = builder.build();
        notificationManager.notify(NotificationType.MSG_SEND_FAILED.ordinal(), notification);
    }

    /**
     * Moves each message's topic to the front, removing an earlier entry first, so the list stays
     * duplicate-free and newest first. Example: [A, B] with failures in B and then C becomes [C,
     * B, A].
     */
    public void notifyMessageSendFailed(List<? extends AbstractMediaMessage> messages) {
        for (AbstractMediaMessage message : messages) {
            if (sendFailedTopics.indexOf(message.getChatGroupTopic()) != -1) {
                sendFailedTopics.remove(message.getChatGroupTopic());
            }
            sendFailedTopics.add(0, message.getChatGroupTopic());
        }
        notifyMessageSendFailed();
    }

    /**
     * Reports friends added from contacts under the CONFIRM_FRIEND id, replacing any confirm
     * notification, and a tap always opens the chat list. When content is shown, the list must
     * hold at least one account, since the single-friend branch reads element 0.
     */
    public void notifyNewFriendFromImportContactsOnStatusBar(List<Account> newFriend) {
        int countOfNewFriends = newFriend.size();

        Builder builder = decorateDefaultNotifcation(new Builder(context)) //
            .setWhen(System.currentTimeMillis()) //
            .setNumber(countOfNewFriends);

        if (this.showContent()) {
            builder.setTicker(String.format(context.getString(R.string.confirm_invite_friend_messages_title), String.valueOf(countOfNewFriends)));
        }

        PendingIntent pendingIntent = createHomeIntentWithChatGroupListDialog(COMFIRM_FRIEND_NOTIFICATION);

        if (this.showContent()) {
            if (countOfNewFriends > 1) {
                // The arguments are the last account's name and how many others there are.
                // Example: 8 friends give {name of the 8th, "7"}.
                String[] paramResults = new String[] { newFriend.get(countOfNewFriends - 1).getScreenName(), String.valueOf(countOfNewFriends - 1) };
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                int i = 0;
                for (Account friend : newFriend) {
                    style.addLine(friend.getScreenName());
                    // max five lines
                    if (++i == INBOX_STYLE_MAX_LINES) {
                        break;
                    }
                }
                // unread friend request exceed 5, use summary
                if (newFriend.size() > INBOX_STYLE_MAX_LINES) {
                    style.setSummaryText(String.format(context.getString(R.string.notify_new_friend_summary), newFriend.size() - INBOX_STYLE_MAX_LINES));
                }
                builder //
                    .setContentTitle(String.format(context.getString(R.string.confirm_invite_friend_messages_title), countOfNewFriends)) // contents
                    .setContentText(String.format(context.getString(R.string.confirm_multiple_invite_friend_messages_content), (Object[]) paramResults)) //
                    .setStyle(style) //
                    .setLargeIcon(this.getLargeIconDefault()); //
            }
            else {
                String[] paramResults = new String[] { newFriend.get(0).getScreenName() };
                builder //
                    .setContentTitle(String.format(context.getString(R.string.confirm_invite_friend_messages_title), countOfNewFriends)) // contents
                    .setContentText(String.format(context.getString(R.string.confirm_single_invite_friend_messages_content), (Object[]) paramResults)) //
                    .setLargeIcon(this.getLargeIconForFriend(newFriend.get(0).getId())); //
            }
        }
        else {
            builder.setContentTitle(context.getString(R.string.app_name)) //
                .setContentText(String.format(context.getString(R.string.unread_message_with_count), String.valueOf(countOfNewFriends))); //
        }

        builder.setContentIntent(pendingIntent);
        if (isNotifiable(NotifyCategory.CHATTING)) {
            Notification notification = builder.build();
            notification.number = countOfNewFriends;
            notificationManager.notify(NotificationType.CONFIRM_FRIEND.ordinal(), notification);
        }
    }

    /**
     * Redraws the new-message notification with the picture of a media message, but only while the
     * unread total is 1 and this message is the last one notified; after a later message or a
     * reset, the call does nothing. Nothing is posted when setBigPictureStyle cannot load the
     * image, so the text version stays.
     */
    public void notifyNewMsgOnStatusBarWithBigPictureStyle(IDomainMessage msg) {
        if (!isNotifiable(NotifyCategory.CHATTING)) {
            return;
        }
        if (this.showContent()) {
            // only when the single pending message is the last one notified
            if (msg.getMessageId().equals(lastMessageId) && newMsgCount.get() == 1) {
                Builder builder = getNewMsgNotificationBuilder()
                    .setLargeIcon(getLargeIconForChatGroup(msg.getChatGroupTopic()))
                    .setContentTitle(NemoManagers.chatGroupManager.findChatGroupByTopic(msg.getChatGroupTopic()).getTitle())
                    .setContentText(msg.getNotificationMsg(context, NemoManagers.friendManager.getNickname(context, msg.getSenderId())))//
                    .setContentIntent(getLastChatGroupIntent(msg));//
                if (this.setBigPictureStyle(builder, msg)) {
                    notificationManager.notify(NotificationType.NEW_MESSAGE.ordinal(), builder.build()); //
                }
            }
        }
    }

    /**
     * Main path for incoming messages: it records the message id, adds msgCount to the running
     * total and the chat's topic to the set, then chooses the layout. One topic gives the chat's
     * own title, icon and intent; two or more give a summary title, the chat-list intent and one
     * action per group. With content hidden, only the app name and the total are shown, and any
     * style is removed. The state is updated even when the chatting switch is off.
     */
    public void notifyNewMsgOnStatusBarWithStyle(IDomainMessage msg, int msgCount, Object... params) {
        lastMessageId = msg.getMessageId();

        String[] paramResults = getParamResults(params);
        int count = newMsgCount.addAndGet(msgCount);
        newMsgChatRoomTopics.add(msg.getChatGroupTopic());

        Builder builder = this.getNewMsgNotificationBuilder();

        if (this.showContent()) {
            // The inbox style is created once and kept, so lines from earlier calls remain.
            if (inboxStyle == null) {
                inboxStyle = new NotificationCompat.InboxStyle(builder);
            }

            // Checked after the current topic is added, so a second distinct chat switches the
            // layout on this same call.
            if (newMsgChatRoomTopics.size() > 1) {
                // multi-chat group, always update inbox style
                setMultiChatGroupsStyle(builder, count, msg, paramResults);
            }
            else {
                setSingleChatGroupStyle(builder, count, msg, paramResults);
            }
        }
        else {
            builder.setContentTitle(context.getString(R.string.app_name)) //
                .setContentText(String.format(context.getString(R.string.unread_message_with_count), String.valueOf(count))) //
                .setContentIntent(getLastChatGroupIntent(msg)).setStyle(null); // clear style
        }

        if (isNotifiable(NotifyCategory.CHATTING)) {
            Notification notification = builder.build();
            notification.number = newMsgCount.get();
            notificationManager.notify(NotificationType.NEW_MESSAGE.ordinal(), notification);
        }
    }

    /**
     * The title carries the number of new notices, and the text shows the last notice in the list,
     * which must be a BaseNotice for the cast. A tap opens NoticeListActivity.
     */
    private void notifyNewNotices(List<INotice> newNotices) {
        int size = newNotices.size();

        String title = String.format(context.getString(R.string.new_system_notice_title), size);
        BaseNotice newNoticeMsg = (BaseNotice) newNotices.get(size - 1);
        String content = newNoticeMsg.getDisplayTitle(this.context);

        // for clicking notification item to redirect to NoticeListActivity
        Intent intent = new Intent(this.context, NoticeListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Builder builder = decorateDefaultNotifcation(new Builder(this.context)) //
        .setWhen(System.currentTimeMillis()) //
        .setTicker(title) //
        .setContentTitle(title) //
        .setContentText(content) //
        .setContentIntent(pendingIntent) //
        .setLargeIcon(getLargeIconDefault()) //
        .setNumber(size);

        Notification notification = builder.build();
        notification.number = size;

        notificationManager.notify(NotificationType.SYSTEM_NOTICE.ordinal(), notification); //
    }

    /**
     * Both a new-notice sound and an upgrade sound can be requested here; once the first has
     * played, the second falls inside the 2000 ms throttle and is skipped. With no upgrade notice,
     * any earlier upgrade notification is removed.
     */
    public void notifyNotices(ImportNoticeResult importNoticeResult) {
        if (!importNoticeResult.getNewNotices().isEmpty()) {
            notifyNewNotices(importNoticeResult.getNewNotices());
            playNotification(NotifyCategory.GLOBAL);
        }

        VersionNotice versionNotice = importNoticeResult.findUpgrade();
        if (versionNotice != null) {
            notifyVersionUpgrade(versionNotice);
            playNotification(NotifyCategory.GLOBAL);
        }
        else {
            this.cancelNotificationSafely(NotificationType.VERSION_UPGRADE.ordinal());
        }
    }

    /**
     * An empty list posts nothing; otherwise only the last notice's title is shown, replacing any
     * earlier purchase notification.
     */
    public void notifyPurchasedNoticeOnStatusBar(List<PurchasedNotice> purchaseNotices) {
        if (!purchaseNotices.isEmpty()) {
            PurchasedNotice purchaseNotice = purchaseNotices.get(purchaseNotices.size() - 1);
            String title = purchaseNotice.getDisplayTitle(this.context);

            // for clicking notification item to redirect to NoticeListActivity
            Intent intent = new Intent(this.context, NoticeListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Builder builder = decorateDefaultNotifcation(new Builder(this.context)) //
            .setWhen(System.currentTimeMillis()) //
            .setTicker(title) //
            .setContentTitle(title) //
            .setContentIntent(pendingIntent) //
            .setLargeIcon(getLargeIconDefault()); //

            notificationManager.notify(NotificationType.PURCHASED_NOTICE.ordinal(), builder.build()); //
        }
    }

    /**
     * A tap opens the sticker item on top of HomeActivity through TaskStackBuilder, so Back
     * returns to the home screen; the title comes from the caller.
     */
    public void notifyReactivationStickerNotice(String title, ReactivationStickerNotice reactivationNoticeMsg) {
        StickerItemActivity.CreateIntent intent = new StickerItemActivity.CreateIntent( //
            this.context, reactivationNoticeMsg.getPackageCode(), reactivationNoticeMsg.getProductId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // for clicking notification item to redirect to StickerItemActivity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
        stackBuilder.addNextIntent(new HomeActivity.CreateIntent(context, "notifyReactivationStickerNotice"));
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Builder builder = decorateDefaultNotifcation(new Builder(this.context)) //
        .setWhen(System.currentTimeMillis()) //
        .setTicker(title) //
        .setContentTitle(title).setContentIntent(pendingIntent) //
        .setLargeIcon(getLargeIconDefault());

        notificationManager.notify(NotificationType.REACTIVATION_STICKER_NOTICE.ordinal(), builder.build()); //
    }

    /**
     * A tap opens the store page built by ExternalIntents.createGooglePlayIntent with a null
     * second argument.
     */
    private void notifyVersionUpgrade(VersionNotice versionNoticeMsg) {
        String title = versionNoticeMsg.getDisplayTitle(this.context);

        // for clicking notification item to redirect to google play market
        Intent intent = ExternalIntents.createGooglePlayIntent(context, null);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Builder builder = decorateDefaultNotifcation(new Builder(this.context)) //
        .setWhen(System.currentTimeMillis()) //
        .setTicker(title) //
        .setContentTitle(title) //
        .setContentIntent(pendingIntent) //
        .setLargeIcon(getLargeIconDefault()); //

        notificationManager.notify(NotificationType.VERSION_UPGRADE.ordinal(), builder.build());//
    }

    /**
     * The caller's intent becomes the tap target with request code 0. The notification is ongoing,
     * not removed on tap and at maximum priority, so it stays until cancelVoipNotification.
     */
    public void notifyVoip(Account peer, Intent extra) {
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, extra, PendingIntent.FLAG_UPDATE_CURRENT);

        String ticker = context.getResources().getString(R.string.voip_notification_ticker, peer.getScreenName());
        String contentTitle = context.getResources().getString(R.string.voip_notification_content_title);

        Builder builder = decorateDefaultNotifcation(new Builder(context))//
            .setWhen(System.currentTimeMillis())//
            .setTicker(ticker)//
            .setContentTitle(contentTitle)//
            .setContentIntent(resultPendingIntent) //
            .setAutoCancel(false) //
            .setOngoing(true)//
            .setPriority(Notification.PRIORITY_MAX)//
            .setLargeIcon(getLargeIconForFriend(peer.getId()));

        notificationManager.notify(NotificationType.VOIP.ordinal(), builder.build());
    }

    /**
     * With the time window off, every moment qualifies. Otherwise only the hour and minute of now
     * are kept, placed on the fixed date that Date(0, 0, 0, h, m) produces, and compared with the
     * stored start and end, which must sit on that same date. Both ends count as inside. Example:
     * a window of 08:00 to 22:00 admits 22:00 but not 22:01.
     */
    private boolean isWithinNotificationTime() {
        boolean result = false;
        if (NemoManagers.pref.isNotificationTimeEnable()) {
            Date now = new Date();
            Calendar cal = new GregorianCalendar();
            cal.setTime(now);
            int nowHour = cal.get(Calendar.HOUR_OF_DAY);
            int nowMin = cal.get(Calendar.MINUTE);
            now = new Date(0, 0, 0, nowHour, nowMin);

            Date notificationStartTime = NemoManagers.pref.getNotificationStartTime();
            Date notificationEndTime = NemoManagers.pref.getNotificationEndTime();
            if (!(now.before(notificationStartTime) || now.after(notificationEndTime))){
                result = true;
            }
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Plays the sound and vibration only when no call is active, the category is enabled, at least
     * 2000 ms have passed since the last one that played, and the time window allows it. Example:
     * calls at 0 ms, 1500 ms and 2100 ms play at 0 and 2100 only.
     */
    public void playNotification(NotifyCategory category) {
        if (this.isCallStateIdle() && this.isNotifiable(category) && System.currentTimeMillis() - lastNotifyTime >= THROTTLE_DURATION
                && this.isWithinNotificationTime()) {

            AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        	// When a broadcast or notification is received we only play
        	// the ring tone. If the ring tone is already being played, we do not
        	// play anything.
            if (NemoManagers.pref.getRingtoneSetting()) {
                // When no notification sound is found, the ringtone step is skipped, and vibration
                // may still run.
                Uri ringtone = Sounds.findNotificationSound(context);

                if (ringtone != null) {
                    this.ringtone = RingtoneManager.getRingtone(context, ringtone);

                    if (this.ringtone != null && !this.ringtone.isPlaying()) {
                        // The notification stream is raised by 2 steps, capped at its maximum, for
                        // the play call and then put back, and a volume of 0 plays nothing.
                        // Example: a volume of 6 out of 7 plays at 7, then returns to 6.
                        try {
                            // Get the current volume
                            int volume = audioMgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

                            // Don't ring when no volume
                            if (volume != 0) {
                                // Get the max volume level
                                int maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

                                // Set the tone volume +2 higher
                                audioMgr.setStreamVolume(AudioManager.STREAM_NOTIFICATION, Math.min(volume + 2, maxVolume), 0);
                                this.ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                                this.ringtone.play();
                                audioMgr.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
                            }
                        } catch (IllegalStateException e) {
                            // An IllegalStateException from the ringtone or audio calls is logged
                            // as handled and does not stop the vibration step.
                            Crittercism.logHandledException(e);
                        }
                    }
                }
            }

            // Vibration is independent of the ringtone setting but is skipped in silent ringer
            // mode. The pattern waits 0 ms, vibrates for 500, pauses for 300 and vibrates for 200,
            // and -1 means it does not repeat.
            if (NemoManagers.pref.getVibrationSetting()) {
                int ringValue = audioMgr.getRingerMode();
                if (ringValue != AudioManager.RINGER_MODE_SILENT) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    long[] pattern = { 0, 500, 300, 200 };
                    vibrator.vibrate(pattern, -1);
                }
            }

            // The throttle clock restarts only when every check passed, even if the settings
            // allowed neither sound nor vibration.
            lastNotifyTime = System.currentTimeMillis();
        }
    }

    /**
     * Message variant: an unknown or muted chat group makes no sound; otherwise the CHATTING rules
     * apply.
     */
    public void playNotification(DomainMessage msg) {
        ChatGroup chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(msg.getChatGroupTopic());
        if (chatGroup != null && !chatGroup.isMute()) {
            playNotification(NotifyCategory.CHATTING);
        }
    }

    /**
     * Sets a big-picture style only for exactly one unread media message whose local file exists.
     * A paint message is drawn over a solid background by ImageUtils, and a picture message is
     * decoded scaled down to the screen width. Returns false in every other case, including a
     * failed decode, so callers can fall back to the inbox style.
     */
    private boolean setBigPictureStyle(Builder builder, IDomainMessage msg) {
        if (newMsgCount.get() == 1 && msg instanceof IMediaMessage) {
            IMediaMessage mediaMsg = (IMediaMessage) msg;
            File f = mediaMsg.getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService);
            if (Files.exists(f)) {
                if (msg instanceof PaintMessage) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder)
                        .bigPicture(ImageUtils.createBitmapWithBackground(f, 0xFFEDEDED));
                    builder.setStyle(bigPictureStyle);
                    return true;
                }
                else if (msg instanceof PictureMessage) {
                    Optional<Bitmap> optBitmap = ImageUtils.decodeAndScaleDownToBitmap(f.getAbsolutePath(), 0, NemoUIs.getScreenWidth(context));
                    if (optBitmap.isPresent()) {
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder).bigPicture(optBitmap.get());
                        builder.setStyle(bigPictureStyle);
                        return true;
                    }
                    return false;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Works on a copy of the topic set, so the group count in the title and the per-group actions
     * come from the same snapshot. Actions use request codes 1, 2 and so on, and groups that can
     * no longer be found are skipped.
     */
    private void setMultiChatGroupsStyle(Builder builder, int count, IDomainMessage msg, String[] paramResults) {
        Set<String> topics = new HashSet<String>(newMsgChatRoomTopics);
        builder.setSmallIcon(R.drawable.notif_icon_small) //
                .setTicker(msg.getNotificationMsg(context, paramResults))//
                .setContentTitle(String.format(context.getString(R.string.new_messages_and_chat_groups), String.valueOf(count), topics.size()))
                .setContentText(msg.getNotificationMsg(context, paramResults)) //
                .setContentIntent(createHomeIntentWithChatGroupListDialog(NotificationType.NEW_MESSAGE.name()));

        int index = 1;
        for (String topic : topics) {
            ChatGroup group = NemoManagers.chatGroupManager.findChatGroupByTopic(topic);
            if (group != null) {
                String title = group.getTitle();
                builder.addAction(R.drawable.notif_icon_enter_chat, title, getChatGroupIntent(topic, index++));
            }
        }

        // add new inboxstyle line
        if (inboxStyle != null) {
            // Lines are added while the running total stays at 5 or below; after that, only the
            // summary changes. Example: a first call with 3 messages adds a line and sets
            // inboxLines to 1; a second with 3 more makes the total 6, so the summary reports 6 -
            // 1 = 5 more.
            if (newMsgCount.get() <= INBOX_STYLE_MAX_LINES) {
                inboxStyle.addLine(msg.getNotificationMsg(context, paramResults));
                inboxLines++;
            }
            else {
                // set summary if unread message exceeds inbox lines
                inboxStyle.setSummaryText(String.format(context.getString(R.string.new_message_unread), newMsgCount.get() - inboxLines));
            }
            builder.setStyle(inboxStyle);
        }
    }

    /**
     * Single-chat layout: the chat's icon, title and intent, with the message as both ticker and
     * text. The inbox line is updated first, then the big-picture style replaces it when the
     * message is a single image that loads.
     */
    private void setSingleChatGroupStyle(Builder builder, int count, IDomainMessage msg, String[] paramResults) {
        builder.setLargeIcon(getLargeIconForChatGroup(msg.getChatGroupTopic()))//
            .setTicker(msg.getNotificationMsg(context, paramResults)) //
            .setContentTitle(NemoManagers.chatGroupManager.findChatGroupByTopic(msg.getChatGroupTopic()).getTitle()) //
            .setContentText(msg.getNotificationMsg(context, paramResults)) //
            .setContentIntent(getLastChatGroupIntent(msg))//
            .setNumber(count);

        if (inboxStyle != null) {
            if (newMsgCount.get() <= INBOX_STYLE_MAX_LINES) {
                inboxStyle.addLine(msg.getNotificationMsg(context, paramResults));
                inboxLines++;
            }
            else {
                // set summary if unread message exceeds inbox lines
                inboxStyle.setSummaryText(String.format(context.getString(R.string.new_message_unread), newMsgCount.get() - inboxLines));
            }
        }
        if (!this.setBigPictureStyle(builder, msg) && inboxStyle != null) {
            builder.setStyle(inboxStyle);
        }
    }

    /**
     * With more than one package downloading, the text reports how many others are pending, and an
     * inbox lists up to five of their titles, skipping any title equal to the current package's.
     * Example: titles [A, B, C] while B downloads give "2" pending and the lines A and C. With one
     * package or none, the text and style are cleared.
     */
    private void setStickerDownloadInbox(StickerPackageDto packageDto) {
        List<String> stickerTitles = NemoManagers.stickerManager.getDownloadingStickerTitles();
        if (stickerTitles.size() > 1) {
            downloadStickerBuilder.getBuilder().setContentText(
                    String.format(context.getString(R.string.download_sticker_pending_items), stickerTitles.size() - 1));
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(downloadStickerBuilder.getBuilder()).setSummaryText(
                    String.format(context.getString(R.string.download_sticker_pending_items), stickerTitles.size() - 1));
            int i = 0;
            for (String title : stickerTitles) {
                if (!title.equals(packageDto.getTitle())) {
                    style.addLine(title);
                    // max five lines
                    if (++i == INBOX_STYLE_MAX_LINES) {
                        break;
                    }
                }
            }
        }
        else {
            downloadStickerBuilder.getBuilder().setContentText("").setStyle(null);
        }
    }

    /**
     * Loads the icon only when the package code differs from the last one shown, so repeated
     * progress calls do not reload it. When loading returns null, the stored code is left
     * unchanged and the next call tries again.
     */
    private void setStickerDownloadLargeIcon(StickerPackageDto packageDto, String imagePath) {
        if (!StringUtils.equals(downloadStickerBuilder.getCurrentSticker(), packageDto.getCode())) {
            Bitmap largeIcon = getLargeIconForSticker(imagePath);
            if (largeIcon != null) {
                downloadStickerBuilder.getBuilder().setLargeIcon(largeIcon);
                downloadStickerBuilder.setCurrentSticker(packageDto.getCode());
            }
        }
    }

    /**
     * Content is shown only when both the notification preference and PasscodeLockManager allow
     * it; otherwise the notifications fall back to a generic app-name text.
     */
    private boolean showContent() {
        return NemoManagers.pref.isNotificationShowContent() && PasscodeLockManager.isNotificationShowContent();
    }

    /**
     * The reply and mention digests share notifyForumDigest and differ only in id, analytics
     * source and text resource.
     */
    public void notifyForumReplyDigest(String replierNickname, Bitmap replierIcon, ForumBoardDto board, Article article) {
        NotificationType notificationType = NotificationType.FORUM_REPLY_DIGEST;
        ForumArticleFrom analyticsFrom = ForumArticleFrom.notify_forum_reply_digest;
        int digestRes = R.string.forum_reply_digest;
        notifyForumDigest(replierNickname, replierIcon, board, article, notificationType, analyticsFrom, digestRes);
    }

    /**
     * Removes the previous digest of this type, posts a new one for the latest article, then plays
     * the forum sound. StringUtils.abbreviate cuts the article title to at most 20 characters,
     * ellipsis included. Example: a 30-character title becomes its first 17 characters plus "...".
     * The request code is the type's ordinal, so the reply and mention digests keep separate tap
     * targets.
     */
    private void notifyForumDigest(String replierNickname, Bitmap replierIcon, ForumBoardDto board, Article article, NotificationType notificationType, ForumArticleFrom analyticsFrom, int digestRes) {
        if (!isNotifiable(NotifyCategory.FORUM)) {
            return;
        }

        // close the previous notification of this type before pushing a new one.
        notificationManager.cancel(notificationType.ordinal());

        String digestMsg = context.getString(digestRes, replierNickname, StringUtils.abbreviate(article.getArticleBody().getTitle(), 20));

        ArticleReplyListActivity.CreateIntent intent = new ArticleReplyListActivity.CreateIntent(
                context, board.getId(), article.getArticleInfo().getArticleId(), analyticsFrom);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = //
                PendingIntent.getActivity(context, notificationType.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Builder builder = decorateDefaultNotifcation(new Builder(this.context))
            .setLargeIcon(replierIcon)//
            .setTicker(digestMsg)//
            .setContentTitle(board.getTitle()) //
            .setContentText(digestMsg) //
            .setAutoCancel(true)//
            .setContentIntent(pendingIntent);

        notificationManager.notify(notificationType.ordinal(), builder.build());

        playNotification(NotifyCategory.FORUM);
    }

    public void notifyForumMentionDigest(String replierNickname, Bitmap replierIcon, ForumBoardDto board, Article article) {
        NotificationType notificationType = NotificationType.FORUM_MENTION_DIGEST;
        ForumArticleFrom analyticsFrom = ForumArticleFrom.notify_forum_mention_digest;
        int digestRes = R.string.forum_mention_digest;
        notifyForumDigest(replierNickname, replierIcon, board, article, notificationType, analyticsFrom, digestRes);
    }

    /**
     * Like the forum digests, but for a board whose voting succeeded: the board title is
     * abbreviated to 20 characters, a tap opens its article list with request code 0, and the
     * previous success notification is removed first.
     */
    public void notifyBoardVotingSuccess(String votingStarterUid, String votingStarterNickname, ForumBoardDto newBoard) {
        if (!isNotifiable(NotifyCategory.FORUM)) {
            return;
        }

        notificationManager.cancel(NotificationType.BOARD_VOTING_SUCCESS.ordinal());

        String digestMsg = context.getString(R.string.APNS_BVS, StringUtils.abbreviate(newBoard.getTitle(), 20));

        ArticleListActivity.CreateIntent intent = new ArticleListActivity.CreateIntent(
                context, newBoard, IAnalyticsService.ForumBoardFrom.voting_gcm);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Builder builder = decorateDefaultNotifcation(new Builder(this.context))
                .setTicker(digestMsg).setContentTitle(newBoard.getTitle()).setContentText(digestMsg)
                .setAutoCancel(true).setContentIntent(pendingIntent);

        notificationManager.notify(NotificationType.BOARD_VOTING_SUCCESS.ordinal(), builder.build());

        playNotification(NotifyCategory.FORUM);
    }

    /**
     * The launcher badge is capped at 99. Example: 150 unread gives 99, and 7 gives 7.
     */
    public void setIconBadge(Long totalNeedToReadMessageCount) {
        BadgeUtils.setBadge(context, (int) Math.min(totalNeedToReadMessageCount, 99));
    }

    /**
     * Pairs the sticker progress builder with the code of the package whose icon it shows, so
     * setStickerDownloadLargeIcon can skip reloading the icon.
     */
    class DownloadStickerNotification {
        Builder builder;
        String currentSticker;

        public DownloadStickerNotification(Builder builder) {
            this.builder = builder;
        }

        public final Builder getBuilder() {
            return builder;
        }

        public final String getCurrentSticker() {
            return currentSticker;
        }

        public final void setCurrentSticker(String currentSticker) {
            this.currentSticker = currentSticker;
        }

    }
}
