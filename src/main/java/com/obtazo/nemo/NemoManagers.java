/*
 * Holds the app's shared objects in public static fields that init fills in one pass from a
 * context. Every field stays null until init has run, so any code reading them must run after it.
 * init builds from the bottom up: preferences, broadcasts, files and HTTP first; then one database
 * object whose table DAOs are handed out; then the remote services over the two RPC clients; then
 * the managers that combine DAOs and services; and last the daemons, which mostly take only the
 * context or nothing. Several services are built inline and are reachable only through the objects
 * that take them.
 */
package com.obtazo.nemo;

import android.accounts.AccountManager;
import android.content.Context;

import com.obtazo.nemo.achievement.AchievementDaemon;
import com.obtazo.nemo.ads.AdsManager;
import com.obtazo.nemo.android.BroadcastManager;
import com.obtazo.nemo.android.NotifyManager;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.FileTransferManager;
import com.obtazo.nemo.background.Scheduler;
import com.obtazo.nemo.chat.model.ChattingManager;
import com.obtazo.nemo.client.home.HomeServerClient;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.client.service.AccountService;
import com.obtazo.nemo.client.service.ActiveService;
import com.obtazo.nemo.client.service.AwsSecurityService;
import com.obtazo.nemo.client.service.BoardVotingService;
import com.obtazo.nemo.client.service.ChatGroupService;
import com.obtazo.nemo.client.service.ChattingService;
import com.obtazo.nemo.client.service.FollowService;
import com.obtazo.nemo.client.service.ForumService;
import com.obtazo.nemo.client.service.FriendService;
import com.obtazo.nemo.client.service.MedalService;
import com.obtazo.nemo.client.service.NemoRpcService;
import com.obtazo.nemo.client.service.NodeService;
import com.obtazo.nemo.client.service.OpenApiService;
import com.obtazo.nemo.client.service.PubChannelService;
import com.obtazo.nemo.client.service.PurchaseService;
import com.obtazo.nemo.client.service.PushService;
import com.obtazo.nemo.client.service.RegistrationService;
import com.obtazo.nemo.client.service.StickerService;
import com.obtazo.nemo.client.service.StoreChartService;
import com.obtazo.nemo.db.Backup;
import com.obtazo.nemo.db.Cleaner;
import com.obtazo.nemo.db.CustomStickerDao;
import com.obtazo.nemo.db.Dao;
import com.obtazo.nemo.db.GenericKeyValueDao;
import com.obtazo.nemo.facebook.FacebookDaemon;
import com.obtazo.nemo.forum.AdsDaemon;
import com.obtazo.nemo.forum.ForumDaemon;
import com.obtazo.nemo.forum.model.ForumManager;
import com.obtazo.nemo.friend.AccountDaemon;
import com.obtazo.nemo.friend.FriendDaemon;
import com.obtazo.nemo.friend.model.FriendManager;
import com.obtazo.nemo.friend.model.RecommendFriendManager;
import com.obtazo.nemo.friend.model.UserManager;
import com.obtazo.nemo.group.ChatGroupDaemon;
import com.obtazo.nemo.group.model.ChatGroupManager;
import com.obtazo.nemo.http.AsyncHttpClient;
import com.obtazo.nemo.http.NemoHttpService;
import com.obtazo.nemo.message.export.MessageExportManager;
import com.obtazo.nemo.message.model.MessageProcessor;
import com.obtazo.nemo.notice.NoticeMapper;
import com.obtazo.nemo.notice.NoticeService;
import com.obtazo.nemo.notice.SystemNoticeDtoMapper;
import com.obtazo.nemo.notice.model.NoticeManager;
import com.obtazo.nemo.purchase.model.PurchaseManager;
import com.obtazo.nemo.regist.RegistrationDaemon;
import com.obtazo.nemo.regist.model.RegistrationManager;
import com.obtazo.nemo.sdk.OpenApiDaemon;
import com.obtazo.nemo.sticker.StickerDaemon;
import com.obtazo.nemo.sticker.custom.model.CustomStickerDaemon;
import com.obtazo.nemo.sticker.model.StickerManager;
import com.obtazo.nemo.sticker.shop.FortumoDaemon;
import com.obtazo.nemo.storage.DeviceExternalStorage;
import com.obtazo.nemo.storage.NemoFileService;
import com.obtazo.nemo.storage.aws.S3PublicHttpClient;
import com.obtazo.nemo.tongzhi.TongZhiDaemon;
import com.obtazo.nemo.util.Pref;
import com.obtazo.nemo.voip.VoipDaemon;
import com.obtazo.volley.VolleyEnv;
import com.obtazo.volley.toolbox.ImageLoader;

/**
 * The app's managers, services and DAOs, one instance each, created once at start-up by
 * {@link NemoApplication}.
 */
public final class NemoManagers {

  /**
   * Plumbing shared by everything below; pref is also read directly, for example for the account
   * check at launch.
   */
  public static Pref pref;
  public static BroadcastManager broadcastService;
  public static NotifyManager notifyManager;
  public static Scheduler scheduler;
  public static NemoFileService nemoFileService;
  public static NemoHttpService httpService;
  public static AsyncHttpClient asyncHttpClient;
  public static VolleyEnv volleyEnv;
  public static ImageLoader imageLoader;
  public static RpcRestClient rpcRestClient;
  /**
   * Services below take this client, rpcRestClient, or both, for their remote calls.
   */
  public static NemoRpcService nemoRpcServiceForChat;
  public static MessageProcessor messageProcessor;
  public static GenericKeyValueDao genericKeyValueDao;
  public static CustomStickerDao customStickerDao;
  public static Backup backup;
  public static Cleaner cleaner;
  public static FileTransferManager fileTransferManager;

  /**
   * Remote services, each built over nemoRpcServiceForChat, rpcRestClient or both.
   */
  public static AccountService accountService;
  public static ActiveService activeService;
  public static AwsSecurityService awsSecurityService;
  public static BoardVotingService boardVotingService;
  public static ChattingService chattingService;
  public static FollowService followService;
  public static ForumService forumService;
  public static FriendService friendService;
  public static MedalService medalService;
  public static NodeService nodeService;
  public static PubChannelService pubChannelService;
  public static PushService pushService;
  public static StoreChartService storeChartService;

  /**
   * Managers that combine DAOs, services and the broadcast manager.
   */
  public static FriendManager friendManager;
  public static ChatGroupManager chatGroupManager;
  public static NoticeManager noticeManager;
  public static ChattingManager chattingManager;
  public static RecommendFriendManager recommendFriendManager;
  public static ForumManager forumManager;
  public static StickerManager stickerManager;
  public static PurchaseManager purchaseManager;
  public static RegistrationManager registrationManager;
  public static MessageExportManager messageExportManager;
  public static UserManager userManager;
  public static AdsManager adsManager;

  /**
   * Daemons, created at the end of init except stickerDaemon.
   */
  public static AccountDaemon accountDaemon;
  public static AchievementDaemon achievementDaemon;
  public static AdsDaemon adsDaemon;
  public static ChatGroupDaemon chatGroupDaemon;
  public static CustomStickerDaemon customStickerDaemon;
  public static FacebookDaemon facebookDaemon;
  public static FortumoDaemon fortumoDaemon;
  public static ForumDaemon forumDaemon;
  public static FriendDaemon friendDaemon;
  public static OpenApiDaemon openApiDaemon;
  public static RegistrationDaemon registrationDaemon;
  public static StickerDaemon stickerDaemon;
  public static TongZhiDaemon tongZhiDaemon;
  public static VoipDaemon voipDaemon;

  private NemoManagers() {
  }

  /**
   * Creates every manager over the application context. Later ones take earlier ones, so the order
   * of the lines matters.
   */
  static void init(Context context) {
    // Pref comes first, since rpcRestClient, chattingService and several managers take it.
    pref = new Pref(context);
    broadcastService = BroadcastManager.getInstance(context);
    notifyManager = NotifyManager.getInstance(context);
    scheduler = Scheduler.getInstance();
    // nemoFileService must precede httpService, which takes it. NemoApplication also uses it right
    // after init to set up the folders.
    nemoFileService = new NemoFileService(context, DeviceExternalStorage.getInstance());
    httpService = new NemoHttpService(nemoFileService);
    asyncHttpClient = new AsyncHttpClient(httpService, broadcastService);
    volleyEnv = new VolleyEnv(context);
    // imageLoader is the loader owned by volleyEnv, not a separate instance.
    imageLoader = volleyEnv.getImageLoader();
    rpcRestClient = new RpcRestClient(pref, context.getCacheDir());
    // Built with the context and ChattingAndroidService's class; many services below take it for
    // their RPC calls.
    nemoRpcServiceForChat = new NemoRpcService(new NemoRpcService.IntentServiceHelper(context, ChattingAndroidService.class));
    messageProcessor = MessageProcessor.getInstance();

    // This one Dao supplies every table DAO used below. Only genericKeyValueDao and
    // customStickerDao are kept as fields, and the Dao itself is not kept.
    Dao dao = Dao.getInstance(context, messageProcessor, NoticeMapper.getInstance());
    genericKeyValueDao = dao.genericKeyValueDao;
    customStickerDao = dao.customStickerDao;
    // backup and cleaner work over the whole Dao. backup is also handed to registrationManager
    // further down.
    backup = new Backup(dao, nemoFileService);
    cleaner = new Cleaner(dao);
    fileTransferManager = new FileTransferManager(context);

    accountService = new AccountService(nemoRpcServiceForChat, rpcRestClient);
    activeService = new ActiveService(nemoRpcServiceForChat);
    awsSecurityService = new AwsSecurityService(nemoRpcServiceForChat);
    boardVotingService = new BoardVotingService(rpcRestClient);
    chattingService = new ChattingService(nemoRpcServiceForChat, messageProcessor, broadcastService, pref, rpcRestClient);
    followService = new FollowService(rpcRestClient);
    forumService = new ForumService(rpcRestClient);
    friendService = new FriendService(nemoRpcServiceForChat, messageProcessor, rpcRestClient);
    medalService = new MedalService(rpcRestClient);
    nodeService = new NodeService(rpcRestClient);
    pubChannelService = new PubChannelService(nemoRpcServiceForChat, rpcRestClient);
    pushService = new PushService(rpcRestClient);
    storeChartService = new StoreChartService(rpcRestClient);
    // These two are locals. chatGroupService goes only to friendManager and chatGroupManager;
    // homeServerClient goes only to the notice service and voipDaemon.
    ChatGroupService chatGroupService = new ChatGroupService(nemoRpcServiceForChat, rpcRestClient);
    // Reading Constants.SERVER_TYPE here initializes Constants during init.
    HomeServerClient homeServerClient = new HomeServerClient(Constants.SERVER_TYPE, httpService, SystemNoticeDtoMapper.getInstance());

    // friendManager and chatGroupManager need each other. friendManager is built first and passed
    // into chatGroupManager, then receives it back through the setter, so until that setter runs
    // its chat group manager is unset.
    friendManager = new FriendManager(pref, dao.accountDao, dao.contactInfoDao, dao.chatGroupDao, dao.chatGroupMemberDao,
        accountService, friendService, chatGroupService, nemoFileService, broadcastService, fileTransferManager);
    chatGroupManager = new ChatGroupManager(pref, dao.chatGroupDao, dao.chatGroupMemberDao, dao.messageDao,
        chatGroupService, chattingService, broadcastService, friendManager, dao.deletedMessageIdDao);
    // Closes that cycle; anything that uses friendManager's chat group manager must come after
    // this line.
    friendManager.setChatGroupManager(chatGroupManager);
    noticeManager = new NoticeManager(dao.noticeDao, dao.existingSystemNoticeDao, new NoticeService(homeServerClient), broadcastService);
    // Built here, ahead of the other daemons, because chattingManager takes it.
    stickerDaemon = new StickerDaemon(context);
    // Takes the most dependencies, so it must follow friendManager, chatGroupManager,
    // noticeManager and stickerDaemon.
    chattingManager = new ChattingManager(pref, dao.accountDao, dao.chatGroupDao, dao.messageDao, chattingService,
        friendManager, nemoFileService, chatGroupManager, broadcastService, notifyManager, fileTransferManager,
        new S3PublicHttpClient(), noticeManager, dao.deletedMessageIdDao, accountService, stickerDaemon);
    recommendFriendManager = new RecommendFriendManager(pref, dao.accountDao, friendService, broadcastService,
        fileTransferManager, dao.recommendFriendDao, dao.mutualFriendRelationshipDao);
    forumManager = new ForumManager(dao.favoriteForumBoardDao, dao.reportAbuseForumBoardDao, dao.reportAbuseForumArticleDao,
        dao.reportAbuseForumArticleReplyDao, dao.likedForumItemDao, dao.genericKeyValueDao, dao.activityLogDao);
    // Needs noticeManager and volleyEnv from above. NemoApplication calls its loadStickerConfig
    // after init when an account exists.
    stickerManager = new StickerManager(context, pref, new StickerService(nemoRpcServiceForChat, rpcRestClient), noticeManager,
        dao.stickerDao, nemoFileService, fileTransferManager, broadcastService, notifyManager, volleyEnv);
    purchaseManager = new PurchaseManager(new PurchaseService(nemoRpcServiceForChat, rpcRestClient), broadcastService,
        dao.googlePlayPurchaseDao, dao.fortumoPurchaseDao);
    // Uses Android's AccountManager for this context together with the backup built above.
    registrationManager = new RegistrationManager(AccountManager.get(context), new RegistrationService(rpcRestClient), backup);
    messageExportManager = new MessageExportManager(pref, dao.messageDao, dao.accountDao, nemoFileService);
    userManager = new UserManager(context);
    adsManager = new AdsManager(context);

    // Most daemons take only the context or nothing and can be reordered among themselves;
    // customStickerDaemon, openApiDaemon and voipDaemon also depend on objects built earlier.
    accountDaemon = new AccountDaemon(context);
    achievementDaemon = new AchievementDaemon();
    adsDaemon = new AdsDaemon(context);
    chatGroupDaemon = new ChatGroupDaemon(context);
    customStickerDaemon = new CustomStickerDaemon(context, fileTransferManager);
    facebookDaemon = new FacebookDaemon();
    fortumoDaemon = new FortumoDaemon(context);
    forumDaemon = new ForumDaemon(context);
    friendDaemon = new FriendDaemon(context);
    openApiDaemon = new OpenApiDaemon(new OpenApiService(nemoRpcServiceForChat, rpcRestClient));
    registrationDaemon = new RegistrationDaemon(context);
    tongZhiDaemon = new TongZhiDaemon();
    // voipDaemon comes last and reuses the local homeServerClient.
    voipDaemon = new VoipDaemon(context, homeServerClient);
  }
}
