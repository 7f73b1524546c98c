/*
 * Keeps the local friend list in step with the friend service. It turns server account records,
 * phone contacts and Facebook friends into stored Account rows that carry a friend state. Most
 * state changes follow one order: call the remote service, write the new friend state through
 * accountDao, then broadcast so listeners reload. One-to-one chat groups are created or removed
 * through a ChatGroupManager, which is not passed to the constructor and must be set with
 * setChatGroupManager before recoverFriends, importFromContacts, deleteFriendLocally or
 * inviteFriend(AccountDto) run. Cover and icon files are fetched through fileTransferManager, with
 * default images used when the remote key does not exist.
 */
package com.obtazo.nemo.friend.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.android.BroadcastManager;
import com.obtazo.nemo.android.service.FileTransferManager;
import com.obtazo.nemo.android.service.FileTransferManager.DefaultFileTransferListener;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.service.IAccountService;
import com.obtazo.nemo.client.service.IChatGroupService;
import com.obtazo.nemo.client.service.IFriendService;
import com.obtazo.nemo.db.AccountDao;
import com.obtazo.nemo.db.ChatGroupDao;
import com.obtazo.nemo.db.ChatGroupMemberDao;
import com.obtazo.nemo.db.ContactInfoDao;
import com.obtazo.nemo.friend.facebook.FacebookGraphUser;
import com.obtazo.nemo.friend.model.Account.FriendState;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.group.model.ChatGroupManager;
import com.obtazo.nemo.message.model.BecomeOneWayFriendMessage;
import com.obtazo.nemo.message.model.ConfirmFriendMessage;
import com.obtazo.nemo.message.model.InviteFriendMessage;
import com.obtazo.nemo.message.model.MessageInfo;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.group.ChatGroupDto;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.NemoFileService;
import com.obtazo.nemo.storage.aws.DataTransferProgressListener;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.Pref;
import com.obtazo.util.DesignContract;
import com.obtazo.util.StringLean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class FriendManager {
    /**
     * Used in two places: as the freshness limit for cached cover files in
     * downloadCoverIfRequired, and as the minimum gap between server checks of one account in
     * syncAccounts. The product is 1000 * 30 * 60 = 1,800,000 ms.
     */
    private static final long SYNC_INTERVAL = 1000 * 30 * 60; // 30 minutes

    private final Logger logger = Logger.getInstance();

    private final Pref pref;
    private final AccountDao accountDao;
    private final ContactInfoDao contactInfoDao;
    private final ChatGroupDao chatGroupDao;
    private final ChatGroupMemberDao chatGroupMemberDao;
    private final IAccountService accountService;
    private final IFriendService friendService;
    private final IChatGroupService chatGroupService;
    private final NemoFileService nemoFileService;
    private final BroadcastManager broadcastManager;
    private final FileTransferManager fileTransferManager;
    /**
     * Not final and not set by the constructor, so it stays null until setChatGroupManager is
     * called. Any method that reaches it before that throws a NullPointerException.
     */
    private ChatGroupManager chatGroupManager;

    public FriendManager(Pref pref,
                         AccountDao accountDao,
                         ContactInfoDao contactInfoDao,
                         ChatGroupDao chatGroupDao,
                         ChatGroupMemberDao chatGroupMemberDao,
                         IAccountService accountService,
                         IFriendService friendService,
                         IChatGroupService chatGroupService,
                         NemoFileService nemoFileService,
                         BroadcastManager broadcastManager,
                         FileTransferManager fileTransferManager) {

        this.pref = pref;
        this.accountDao = accountDao;
        this.contactInfoDao = contactInfoDao;
        this.chatGroupDao = chatGroupDao;
        this.chatGroupMemberDao = chatGroupMemberDao;
        this.accountService = accountService;
        this.friendService = friendService;
        this.chatGroupService = chatGroupService;
        this.nemoFileService = nemoFileService;
        this.broadcastManager = broadcastManager;
        this.fileTransferManager = fileTransferManager;
    }

    /**
     * The precondition rejects the local user's own uid. recoverFriends with asFriend true then
     * marks a stored account as FRIEND, or fetches and inserts an unknown one, and in both cases
     * tells the server.
     */
    public void addFriend(String uid) throws AsyncException {
        DesignContract.preCondition(!pref.getUid().equals(uid), "can't update self as visible");

        recoverFriends(Arrays.asList(uid), true);
    }

    /**
     * The account must already be stored locally, because a null from findById fails on
     * getFriendState. If this side is already a friend or has already sent an invitation
     * (WAIT_ACCEPT), the request is treated as mutual and confirmed at once. Otherwise only this
     * user's wait-confirm state is set.
     */
    public void addWaitConfirmFriend(String targetId) throws AsyncException {
        Account account = accountDao.findById(targetId);
        if (Account.FriendState.FRIEND == account.getFriendState() || Account.FriendState.WAIT_ACCEPT == account.getFriendState()) {
            confirmFriendInvitation(targetId);
        } else {
            friendService.setFriendWaitConfirm(pref.getUid(), targetId);
            // The server is told first. The local row is written only when updateFriendState
            // reports a change, and the broadcast is sent only when the DAO write succeeds.
            if (account.updateFriendState(Account.FriendState.WAIT_CONFIRM)) {
                boolean result = accountDao.updateFriendState(account);
                if (result) {
                    broadcastManager.broadcastFriendUpdated(targetId);
                }
            }
        }
    }

    /**
     * Changes only the local row. Neither return value is checked and nothing is broadcast;
     * blockFriend adds the server call and the broadcast around this.
     */
    public void blockAccount(@NonNull Account account) {
        account.updateFriendState(Account.FriendState.BLOCK);
        accountDao.updateFriendState(account);
    }

    /**
     * Fields that come from the server are taken from the DTO. Fields that exist only locally are
     * copied from any stored row: friend state, state before block, contact nickname, Facebook id
     * and user-given display name. A new account starts as NONE. The merged account is saved and
     * returned.
     */
    public Account mergeAccountDto(AccountDto accountDto) {
        Account exist = accountDao.findById(accountDto.getUid());
        Account.Builder accountBuilder;
        if (exist != null) {
            accountBuilder = new Account.Builder(accountDto, exist.getFriendState())
                    .beforeBlockFriendState(exist.getBeforeBlockFriendState())
                    .nicknameFromContact(exist.getNicknameFromContact())
                    .fbuid(exist.getFbuid())
                    .displayName(exist.getDisplayName());
        } else {
            accountBuilder = new Account.Builder(accountDto, Account.FriendState.NONE);
        }
        Account account = accountBuilder.build();
        accountDao.save(account);
        return account;
    }

    /**
     * recoverFriends with asFriend false makes sure the account row and its invisible one-to-one
     * group exist, but does not mark it as a friend. Without a one-to-one group the method returns
     * false and makes no server call.
     */
    public boolean confirmFriendInvitation(String id) throws AsyncException {
        recoverFriends(Arrays.asList(id), false);

        Account account = accountDao.findById(id);
        ConfirmFriendMessage confirmFriendMessage = new ConfirmFriendMessage(false);
        boolean result = false;
        // confirm friend need send a message
        ChatGroup chatGroup = chatGroupDao.findOneToOneByAccount(account);
        if (chatGroup != null) {
            friendService.addFriends(pref.getUid(), Arrays.asList(id));
            // The confirmation is posted as a message in the pair's one-to-one group topic, with
            // the local user as sender.
            confirmFriendMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(), pref.getUid()));
            boolean confirmed = friendService.confirmFriendInvitation(confirmFriendMessage);
            // Short-circuit order matters: the local state is written only after the server
            // confirms. true is returned only when the state actually changed and the DAO write
            // succeeded.
            if (confirmed && account.updateFriendState(Account.FriendState.FRIEND) && accountDao.updateFriendState(account)) {
                broadcastManager.broadcastFriendUpdated(id);
                result = true;
            }
        }

        return result;
    }

    /**
     * Sends exactly one CoverResult for the uid whether the copy succeeds or throws, so a listener
     * waiting on the cover always gets an answer.
     */
    private void copyDefaultCoverToUserCoverAndBroadcast(String uid) {
        try {
            nemoFileService.copyLocalKeyPathToLocalKeyPath(Account.createDefaultCoverLocalKeyPath(uid),
                    Account.createCoverLocalKeyPath(uid));
            broadcastManager.broadcastDownloadCoverResult(new CoverResult(uid, true));
        } catch (IOException e) {
            logger.error("copy default profile cover to friend's folder failed", e);
            broadcastManager.broadcastDownloadCoverResult(new CoverResult(uid, false));
        }
    }

    public void deleteAllContactInfos() {
        contactInfoDao.deleteAll();
    }

    /**
     * The own uid produces an already failed future and makes no server call. Otherwise the local
     * removal runs in the map continuation of the server call's future, and the Void result is
     * passed through unchanged.
     */
    public IFuture<Void> deleteFriend(String uid) {
        return pref.getUid().equals(uid) ?
                Futures.error(new IllegalArgumentException("can't update self as invisible")) :
                friendService.deleteFriend(pref.getUid(), uid).map(aVoid -> {
                    deleteFriendLocally(uid);
                    return aVoid;
                });
    }

    /**
     * Sets the state to NONE rather than deleting the row, so cached account data survives. The
     * account must be stored locally, because a null from findById is dereferenced.
     */
    public void deleteFriendLocally(String uid) {
        Account account = accountDao.findById(uid);
        account.updateFriendState(Account.FriendState.NONE);
        accountDao.updateFriendState(account);
        ChatGroup group = chatGroupDao.findOneToOneByAccount(account);
        if (group != null) {
            // Removes the pair's one-to-one chat group, if there is one, once the friendship ends.
            chatGroupManager.deleteOneToOneChatGroup(group);
        }
    }

    /**
     * A download is started only when the cached cover is missing or stale. When the file is up to
     * date, nothing is downloaded and nothing is broadcast.
     */
    public void downloadCoverIfRequired(String uid) {
        LocalKeyPath coverLocalKeyPath = Account.createCoverLocalKeyPath(uid);
        File coverFile = nemoFileService.getKeyPathFile(coverLocalKeyPath);

        // Example: a cover modified 40 minutes ago is older than now minus 30 minutes, so
        // isFileNewer returns false and the cover is downloaded again.
        long outOfDateTime = System.currentTimeMillis() - SYNC_INTERVAL;
        if (!Files.exists(coverFile) || !FileUtils.isFileNewer(coverFile, outOfDateTime)) {
            fileTransferManager.downloadKeyPath(Account.createLegacyCoverRemoteKeyPath(uid),
                    coverLocalKeyPath, new DefaultFileTransferListener() {
                        @Override
                        public void onComplete() {
                            broadcastManager.broadcastDownloadCoverResult(new CoverResult(uid, true));
                        }

                        @Override
                        public void onFailed(DataTransferProgressListener.ErrorCode errorCode) {
                            // NO_SUCH_KEY means the user has no own cover on the server, so the
                            // default cover is used instead. Any other error broadcasts nothing.
                            if (DataTransferProgressListener.ErrorCode.NO_SUCH_KEY.equals(errorCode)) {
                                downloadDefaultCoverIfRequired(uid);
                            }
                        }
                    });
        }
    }

	/**
	 * Reuses a default cover already downloaded for this uid if one exists. Otherwise it downloads
	 * the default cover first. Any download failure broadcasts a failed CoverResult.
	 */
	private void downloadDefaultCoverIfRequired(final String uid) {
		LocalKeyPath defaultCoverLocalKeyPath = Account.createDefaultCoverLocalKeyPath(uid);
		File defaultCover = nemoFileService.getKeyPathFile(defaultCoverLocalKeyPath);
		if (Files.exists(defaultCover)) {
			copyDefaultCoverToUserCoverAndBroadcast(uid);
		} else {
			fileTransferManager.downloadKeyPath(
					Account.createLegacyDefaultCoverRemoteKeyPath(uid), defaultCoverLocalKeyPath,
					new DefaultFileTransferListener() {
						@Override
						public void onComplete() {
							copyDefaultCoverToUserCoverAndBroadcast(uid);
						}

						@Override
						public void onFailed(DataTransferProgressListener.ErrorCode error) {
							broadcastManager.broadcastDownloadCoverResult(new CoverResult(uid,
									false));
						}
					});
		}
	}

    /**
     * isExist chooses the action: true downloads the full icon and derives the small one from it,
     * false deletes both local files. The application context is captured in the asynchronous
     * listener, so the listener does not keep a short-lived context such as an activity alive.
     */
    public void downloadOrDeleteUserIcon(Context context, String uid, boolean isExist) {

        final Context applicationContext = context.getApplicationContext();
        final LocalKeyPath iconLocalKeyPath = Account.createIconLocalKeyPath(uid);
        final LocalKeyPath smallIconLocalKeyPath = Account.createSmallIconLocalKeyPath(uid);

        if (isExist) {
            fileTransferManager.downloadKeyPath(Account.createIconRemoteKeyPath(uid),
                    iconLocalKeyPath,
                    new DefaultFileTransferListener() {
                        @Override
                        public void onComplete() {
                            // The small icon is built from the freshly downloaded full icon before
                            // the broadcast, so listeners find both files in place.
                            ImageUtils.saveSmallUserIcon(applicationContext, iconLocalKeyPath, smallIconLocalKeyPath);
                            broadcastManager.broadcastAccountIconUpdated(uid);
                        }

                        @Override
                        public void onFailed(DataTransferProgressListener.ErrorCode errorCode) {
                            // A missing remote key means the user has no uploaded icon, so the
                            // bundled defaults are written instead. Other errors leave the local
                            // files untouched and broadcast nothing.
                            if (DataTransferProgressListener.ErrorCode.NO_SUCH_KEY.equals(errorCode)) {
                                copyDefaultIconFromResource(applicationContext, iconLocalKeyPath, smallIconLocalKeyPath);
                            }
                        }

                        // Decodes two different bundled drawables, one for the full icon and one
                        // for the small icon, and writes each as JPEG to its own path. A drawable
                        // that fails to decode is skipped. No broadcast follows.
                        private void copyDefaultIconFromResource(Context context, LocalKeyPath iconLocalKeyPath, LocalKeyPath smallIconLocalKeyPath) {
                            Bitmap normalIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.forum_user_default_icon);
                            if (normalIcon != null) {
                                ImageUtils.compressBitmapTo(Bitmap.CompressFormat.JPEG, normalIcon,iconLocalKeyPath.toFile(nemoFileService));
                            }

                            Bitmap smallIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_member_icon);
                            if (smallIcon != null) {
                                ImageUtils.compressBitmapTo(Bitmap.CompressFormat.JPEG, smallIcon,smallIconLocalKeyPath.toFile(nemoFileService));
                            }
                        }
                    });
        } else {
            nemoFileService.delete(iconLocalKeyPath);
            nemoFileService.delete(smallIconLocalKeyPath);
        }
    }

    /**
     * Uses the icon flag stored on the local Account to decide between download and delete.
     */
    public void downloadUserIcon(Context context, Account account) {
        downloadOrDeleteUserIcon(context, account.getId(), account.isIconExists());
    }

    /**
     * Same as the Account overload, but takes the uid and icon flag from a server DTO.
     */
    public void downloadUserIcon(Context context, AccountDto accountDto) {
        downloadOrDeleteUserIcon(context, accountDto.getUid(), accountDto.isIconExists());
    }

    /**
     * Returns a new list without broadcaster accounts and keeps the input order. The input list is
     * not modified.
     */
    private List<Account> filterByNotChannel(List<Account> accounts) {
        List<Account> result = new ArrayList<Account>();

        for (Account account : accounts) {
            if (!account.isBroadcaster()) {
                result.add(account);
            }
        }

        return result;
    }

    public Account findFriendByFriendId(String uid) {
        return accountDao.findById(uid);
    }

    public Account findFriendByUsername(String username) {
        return accountDao.findByUsername(username);
    }

    public Account findFriendByPalPlusId(String palPlusId) {
        return accountDao.findByPalPlusId(palPlusId);
    }

    /**
     * Looks up the candidate on the server by username and does not read the local store.
     */
    public AccountDto findFriendCandidateByUsername(String cubieId) throws AsyncException {
        return friendService.findFriendCandidateByUsername(cubieId);
    }

    /**
     * Broadcaster accounts are removed before the sort.
     */
    public List<Account> findFriendsByName(String friendInfo) {
        List<Account> friends = filterByNotChannel(accountDao.findFriendsByName(friendInfo));

        Collections.sort(friends, new FriendListComparator());

        return friends;
    }

    /**
     * The local user's nickname comes from preferences, not from the account table. When no stored
     * nickname exists, robot uids get the localized robot name and every other uid gets "?".
     */
    public String getNickname(Context context, String uid) {
        String nickname;
        if (StringUtils.equals(pref.getUid(), uid)) {
            nickname = pref.getNickname();
        } else {
            List<String> nicknames = accountDao.listNicknamesByUids(Arrays.asList(uid));
            if (nicknames.isEmpty()) {
                nickname = Account.isRobot(uid) ? context.getString(R.string.robot_nickname) : "?";
            } else {
                nickname = nicknames.get(0);
            }
        }

        return nickname;
    }

    /**
     * Returns only contacts that became friends through this call, although every matched contact
     * is saved as FRIEND. Contacts are keyed by phone number, so when two contacts share a number
     * the later one supplies the details, while the number is still sent twice.
     */
    public List<Account> importFromContacts(Collection<ContactInfo> contacts, String countryCodeIso3166) throws AsyncException {
        Map<String, ContactInfo> contactsMap = new HashMap<String, ContactInfo>();
        List<String> phoneList = new ArrayList<String>();
        for (ContactInfo contact : contacts) {
            phoneList.add(contact.getPhoneNumber());
            contactsMap.put(contact.getPhoneNumber(), contact);
        }

        List<Account> newFriends = new ArrayList<Account>();
        List<Account> friends = new ArrayList<Account>();
        // Each key in the returned map must be one of the submitted numbers, because the matching
        // contact is dereferenced without a null check.
        Map<String, AccountDto> result = accountService.listAccountsByRawPhones(phoneList, countryCodeIso3166);
        for (Entry<String, AccountDto> entry : result.entrySet()) {
            ContactInfo contactInfo = contactsMap.get(entry.getKey());
            AccountDto accountDto = entry.getValue();
            String nickname;
            // The server nickname wins. The contact's name is used only when the server nickname
            // is blank.
            if (!StringLean.isBlank(accountDto.getNickname())) {
                nickname = accountDto.getNickname();
            } else {
                nickname = contactInfo.getName();
            }

            Account found = accountDao.findById(accountDto.getUid());
            // Blocked accounts are left alone, so an import never brings a blocked user back.
            if (found != null && found.isBlocked()) {
                continue;
            }
            // The new state is always FRIEND and the contact fields come from the phone. The
            // Facebook id and display name are copied from any stored row so a re-import does not
            // erase them.
            Account.Builder builder = new Account.Builder(accountDto.getUid(), nickname, accountDto.getLastUpdateTime(), FriendState.FRIEND, accountDto.getUsername())
                    .photoId(contactInfo.getPhotoId())
                    .phoneNumber(contactInfo.getPhoneNumber())
                    .iconExists(accountDto.isIconExists())
                    .isBroadcaster(accountDto.isBroadcaster())
                    .nicknameFromContact(contactInfo.getName())
                    .fbuid(found == null ? null : found.getFbuid())
                    .palPlusId(accountDto.getPalPlusId())
                    .lastSyncTime(System.currentTimeMillis())
                    .lookupKey(contactInfo.getLookupKey())
                    .displayName(found == null ? null : found.getDisplayName());
            Account friend = builder.build();
            // skip self
            if (!friend.getId().equals(pref.getUid())) {
                // An account counts as new when it is not stored or is stored in a non-FRIEND
                // state. The become-friend time is set on the built object after build, which
                // still works because this same object is saved below.
                Account accountInDb = findFriendByFriendId(friend.getId());
                if (accountInDb == null || !accountInDb.isFriend()) {
                    newFriends.add(friend);
                    friend.setBecomeFriendTime(System.currentTimeMillis());
                }
                friends.add(friend);
            }
        }

        // Order: save the rows, create their invisible one-to-one groups, broadcast the import,
        // then register only the new friends with the server. Example: 3 matches, of which 1 is
        // already a friend, means 3 rows are saved and 2 uids are sent.
        if (!friends.isEmpty()) {
            accountDao.saveAll(friends);
            chatGroupManager.createInvisibleOneToOneChatGroups(friends);
            broadcastManager.broadcastFriendImported();
            if (!newFriends.isEmpty()) {
                sendFriendsToServer(newFriends);
            }
            // only the newly added friends are returned
            friends = newFriends;
        }

        return friends;
    }

    /**
     * Matches Facebook ids to app accounts through the server. Candidates are then removed if they
     * are the local user, already friends or blocked. Every remaining match is saved as FRIEND,
     * registered with the server and returned.
     */
    public List<Account> importFromFacebookFriends(List<FacebookGraphUser> facebookFriends) throws AsyncException {
        List<String> fbuids = new ArrayList<String>();
        for (FacebookGraphUser facebookFriend : facebookFriends) {
            fbuids.add(facebookFriend.getId());
        }
        Map<String, AccountDto> accountDtosByFbuids = accountService.listAccountsByFbuids(fbuids);
        Map<String, FacebookGraphUser> fbFriendsByUids = new HashMap<String, FacebookGraphUser>();
        for (FacebookGraphUser fbFriend : facebookFriends) {

            String fbuid = fbFriend.getId();
            // Attaches the DTO to the caller's FacebookGraphUser object and re-keys it by app uid.
            // If two Facebook ids map to one uid, the later one wins.
            if (accountDtosByFbuids.containsKey(fbuid)) {
                fbFriend.setAccount(accountDtosByFbuids.get(fbuid));
                fbFriendsByUids.put(fbFriend.getAccount().getUid(), fbFriend);
            }
        }
        fbFriendsByUids.remove(pref.getUid());

        // filter existFriends
        List<Account> existFriends = accountDao.listFriends();
        for (Account exist : existFriends) {
            fbFriendsByUids.remove(exist.getId());
        }
        List<Account> blockedFriends = accountDao.listBlockedFriends();
        for (Account blocked : blockedFriends) {
            fbFriendsByUids.remove(blocked.getId());
        }
        List<Account> newFriends = new ArrayList<Account>();

        for (FacebookGraphUser candidate : fbFriendsByUids.values()) {
            AccountDto account = candidate.getAccount();
            // The Facebook id is recorded on the account so later contact merges can keep it.
            Account.Builder builder = new Account.Builder(account.getUid(), account.getNickname(), account.getLastUpdateTime(), Account.FriendState.FRIEND,
                    account.getUsername());
            builder.phoneNumber(account.getPhone())
                    .iconExists(account.isIconExists())
                    .isBroadcaster(account.isBroadcaster())
                    .fbuid(candidate.getId())
                    .palPlusId(account.getPalPlusId())
                    .lastSyncTime(System.currentTimeMillis());
            newFriends.add(builder.build());
        }

        if (!newFriends.isEmpty()) {
            accountDao.saveAll(newFriends);
            sendFriendsToServer(newFriends);
        }

        return newFriends;
    }

    /**
     * Requires the server to find or create exactly one one-to-one group; any other count returns
     * false. If the other side has already invited this user (WAIT_CONFIRM), the invitation
     * becomes a confirmation.
     */
    public boolean inviteFriend(Account account) throws AsyncException {
        boolean success = false;
        List<ChatGroupDto> groups = chatGroupService.findOrCreateOneToOneGroups(Arrays.asList(account.getId()));

        if (groups.size() == 1) {
            ChatGroupDto chatGroupDto = groups.get(0);
            if (Account.FriendState.WAIT_CONFIRM == account.getFriendState()) {
                success = confirmFriendInvitation(account.getId());
            } else {
                // The server state is set before the invite message is posted in the group topic.
                // The result is true once the message is sent, even when the local state was
                // already WAIT_ACCEPT and no write happens.
                friendService.setFriendWaitAccept(pref.getUid(), account.getId());

                InviteFriendMessage inviteFriendMessage = new InviteFriendMessage();
                inviteFriendMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroupDto.getTopic(), pref.getUid()));
                boolean result = friendService.sendInviteFriendMessage(inviteFriendMessage);
                if (result) {
                    if (account.updateFriendState(Account.FriendState.WAIT_ACCEPT)) {
                        accountDao.updateFriendState(account);
                        broadcastManager.broadcastFriendUpdated(account.getId());
                    }
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * An account that is already stored as a friend returns true with no server call. An unknown
     * account is inserted locally as WAIT_ACCEPT, and an existing non-friend is moved to
     * WAIT_ACCEPT.
     */
    public boolean inviteFriend(AccountDto accountDto) throws AsyncException {
        boolean success = true;

        Account found = accountDao.findById(accountDto.getUid());
        if (found == null || !found.isFriend()) {

            List<ChatGroupDto> groups = chatGroupService.findOrCreateOneToOneGroups(Arrays.asList(accountDto.getUid()));

            if (groups.size() != 1) {
                success = false;
            } else {
                ChatGroupDto chatGroupDto = groups.get(0);
                // found is checked for null here because an unknown account cannot be in
                // WAIT_CONFIRM.
                if (found != null && Account.FriendState.WAIT_CONFIRM == found.getFriendState()) {
                    success = confirmFriendInvitation(found.getId());
                } else {
                    friendService.setFriendWaitAccept(pref.getUid(), accountDto.getUid());

                    InviteFriendMessage inviteFriendMessage = new InviteFriendMessage();
                    inviteFriendMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroupDto.getTopic(), pref.getUid()));
                    boolean result = friendService.sendInviteFriendMessage(inviteFriendMessage);
                    if (!result) {
                        success = false;
                    } else {
                        // A new row gets a broadcastFriendInvited event, while an existing row
                        // gets broadcastFriendUpdated.
                        if (found == null) {
                            Account account = new Account.Builder(accountDto, FriendState.WAIT_ACCEPT).lastSyncTime(System.currentTimeMillis()).build();
                            boolean insertResult = accountDao.insert(account);
                            // The group is saved as invisible whether or not the insert succeeded.
                            chatGroupManager.saveChatGroupAsInvisible(chatGroupDto);
                            if (insertResult) {
                                broadcastManager.broadcastFriendInvited(account.getId());
                            }
                        } else {
                            if (found.updateFriendState(Account.FriendState.WAIT_ACCEPT)) {
                                accountDao.updateFriendState(found);
                                broadcastManager.broadcastFriendUpdated(found.getId());
                            }
                        }
                    }
                }
            }
        }
        return success;
    }

    public List<Account> listBlockedFriends() {
        return accountDao.listBlockedFriends();
    }

    public List<Account> listFriendsByUids(List<String> uids) {
        // Empty input returns an immutable empty list without a DAO query.
        return uids.isEmpty() ? Collections.<Account>emptyList() : accountDao.listByUids(uids);
    }

    public List<Account> listFriendsInTopic(String topic) {
        return accountDao.listByChatGroup(topic);
    }

    /**
     * Only active members of the topic are included, looked up by uid in the account table.
     */
    public List<String> listFriendsNicknameInTopic(String topic) {
        List<String> memberIds = chatGroupMemberDao.listActiveMemberIdsByTopic(topic);
        return accountDao.listNicknamesByUids(memberIds);
    }

    /**
     * Keeps contacts whose phone number is not yet in the contact table and drops those with a
     * blank number. Being a HashSet, the result merges contacts that ContactInfo.equals treats as
     * equal.
     */
    public Set<ContactInfo> listNewContactInfos(Collection<ContactInfo> newContactInfos) {
        Set<ContactInfo> result = new HashSet<ContactInfo>();

        for (ContactInfo contact : newContactInfos) {
            if (!StringUtils.isBlank(contact.getPhoneNumber())) {
                ContactInfo contactInDb = contactInfoDao.findByPhoneNumber(contact.getPhoneNumber());
                if (contactInDb == null) {
                    result.add(contact);
                }
            }
        }

        return result;
    }

    /**
     * Lists friends from the DAO, removes broadcasters and sorts with FriendListComparator.
     */
    public List<Account> listSelectableFriends() {
        List<Account> friends = filterByNotChannel(accountDao.listFriends());

        Collections.sort(friends, new FriendListComparator());

        return friends;
    }

    /**
     * Only the FRIEND state is queried. The filter and sort run in the map continuation of the DAO
     * future.
     */
    public IFuture<List<Account>> listSelectableFriendsAsync() {
        ArrayList<FriendState> friendStates = new ArrayList<>();
        friendStates.add(FriendState.FRIEND);
        return accountDao.listFriendsAsync(friendStates).map(accounts -> {
            List<Account> friends = filterByNotChannel(accounts);
            Collections.sort(friends, new FriendListComparator());
            return friends;
        });
    }

    /**
     * Also includes pending invitations in both directions (WAIT_ACCEPT and WAIT_CONFIRM), unlike
     * the selectable list.
     */
    public IFuture<List<Account>> listVisibleFriendsAsync() {
        ArrayList<FriendState> friendStates = new ArrayList<>();
        friendStates.add(FriendState.FRIEND);
        friendStates.add(FriendState.WAIT_ACCEPT);
        friendStates.add(FriendState.WAIT_CONFIRM);
        return accountDao.listFriendsAsync(friendStates).map(accounts -> {
            List<Account> friends = filterByNotChannel(accounts);
            Collections.sort(friends, new FriendListComparator());
            return friends;
        });
    }

    public List<Account> listSelectableFriends(String topic) {
        List<Account> friends = listSelectableFriends();

        List<Account> members = listFriendsInTopic(topic);

        // removeAll relies on Account equality to remove friends who are already members of the
        // topic.
        friends.removeAll(members);

        Collections.sort(friends, new FriendListComparator());

        return friends;
    }

    /**
     * From the visible accounts, keeps FRIEND and invitations this user sent (WAIT_ACCEPT); all
     * other states are dropped.
     */
    public List<Account> listWaitAcceptFriendsAndFriends() {
        List<Account> visibleFriends = accountDao.listVisibleFriends();

        List<Account> result = new ArrayList<Account>();
        for (Account account : visibleFriends) {
            switch (account.getFriendState()) {
                case WAIT_ACCEPT:
                    result.add(account);
                    break;
                case FRIEND:
                    result.add(account);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * From the visible accounts, keeps FRIEND and invitations this user received (WAIT_CONFIRM).
     */
    public List<Account> listWaitConfirmFriendsAndFriends() {
        List<Account> visibleFriends = accountDao.listVisibleFriends();

        List<Account> result = new ArrayList<Account>();
        for (Account account : visibleFriends) {
            switch (account.getFriendState()) {
                case FRIEND:
                    result.add(account);
                    break;
                case WAIT_CONFIRM:
                    result.add(account);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Makes sure each uid has a local account and an invisible one-to-one group. With asFriend
     * true, it also makes each one a friend on the server and locally. Example: uids [self, a, b],
     * with a stored as NONE and b unknown: a gets a group and becomes FRIEND after
     * addFriends([a]), then b is fetched, sent with addFriends([b]) and inserted as FRIEND.
     */
    public void recoverFriends(List<String> uids, boolean asFriend) throws AsyncException {
        // Works on a copy so the caller's list is not changed. remove(Object) drops only the first
        // occurrence of the own uid.
        List<String> candidates = new ArrayList<String>(uids);
        candidates.remove(pref.getUid());

        if (candidates.size() == 0) {
            return;
        }

        List<Account> friendsByUids = accountDao.listByUids(candidates);
        List<Account> updatedFriends = new ArrayList<Account>();
        List<String> updatedFriendIds = new ArrayList<String>();
        for (Account friend : friendsByUids) {
            if (asFriend && !friend.isFriend()) {
                updatedFriends.add(friend);
                updatedFriendIds.add(friend.getId());
            }
            // Every stored candidate gets its group, including ones that are already friends or
            // that are recovered with asFriend false.
            chatGroupManager.createInvisibleOneToOneChatGroups(Arrays.asList(friend));
            // After this loop, candidates holds only uids that have no local row.
            candidates.remove(friend.getId());
        }

        if (!updatedFriendIds.isEmpty()) {
            // One server call covers the whole batch, and it happens before any local write. If it
            // throws AsyncException, no local state has been changed yet.
            friendService.addFriends(pref.getUid(), updatedFriendIds);
        }
        for (Account friend : updatedFriends) {
            friend.updateFriendState(Account.FriendState.FRIEND);
            accountDao.updateFriendState(friend);
            broadcastManager.broadcastFriendAdded(friend.getId());
        }

        // accounts not stored locally are fetched from the server
        if (candidates.size() != 0) {
            List<Account> missingAccounts = new ArrayList<Account>();
            List<String> beFriendIds = new ArrayList<String>();
            List<AccountDto> accountDtos = accountService.listAccountsByUids(candidates);
            for (AccountDto accountDto : accountDtos) {
                String nickname;
                if (!StringLean.isBlank(accountDto.getNickname())) {
                    nickname = accountDto.getNickname();
                } else {
                    // Falls back to the phone number when the server nickname is blank.
                    nickname = accountDto.getPhone();
                }
                // With asFriend false the account is stored as NONE with a become-friend time of
                // 0, and no server friend call is made for it.
                Account.Builder builder = new Account.Builder(accountDto.getUid(), nickname, accountDto.getLastUpdateTime(), asFriend
                    ? FriendState.FRIEND
                    : FriendState.NONE, accountDto.getUsername()).phoneNumber(accountDto.getPhone())
                    .iconExists(accountDto.isIconExists())
                    .isBroadcaster(accountDto.isBroadcaster())
                    .lastSyncTime(System.currentTimeMillis())
                    .becomeFriendTime(asFriend ? System.currentTimeMillis() : 0)
                    .palPlusId(accountDto.getPalPlusId());
                Account account = builder.build();
                missingAccounts.add(account);
                if (asFriend) {
                    beFriendIds.add(account.getId());
                }
            }

            if (!beFriendIds.isEmpty()) {
                friendService.addFriends(pref.getUid(), beFriendIds);
            }

            for (Account account : missingAccounts) {
                boolean result = accountDao.insert(account);
                // The group and the broadcast follow only a successful insert.
                if (result) {
                    chatGroupManager.createInvisibleOneToOneChatGroups(Arrays.asList(account));
                    broadcastManager.broadcastFriendAdded(account.getId());
                }
            }
        }
    }

    public void saveAllContactInfos(Collection<ContactInfo> contacts) {
        contactInfoDao.saveAll(contacts);
    }

    /**
     * recoverFriends runs first so each account is stored and has a one-to-one group. Only then is
     * the message posted per group. An account without a group is skipped silently.
     */
    public void sendBecomeOneWayFriendMessages(List<Account> accounts) throws AsyncException {
        List<String> friendUids = new ArrayList<String>();
        for (Account account : accounts) {
            friendUids.add(account.getId());
        }
        recoverFriends(friendUids, true);
        for (Account account : accounts) {
            ChatGroup chatGroup = chatGroupDao.findOneToOneByAccount(account);
            if (chatGroup != null) {
                BecomeOneWayFriendMessage becomeOneWayFriendMessage = new BecomeOneWayFriendMessage();

                becomeOneWayFriendMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(), pref.getUid()));
                boolean result = friendService.sendBecomeOneWayFriendMessage(becomeOneWayFriendMessage);
                // The state is written only after the message is sent, and the broadcast only
                // after the state changed and the DAO write succeeded.
                if (result && account.updateFriendState(Account.FriendState.FRIEND) && accountDao.updateFriendState(account)) {
                    broadcastManager.broadcastFriendUpdated(account.getId());
                }
            }
        }
    }

    /**
     * Makes one server call with every uid and changes nothing locally. An empty list still
     * produces the call.
     */
    public void sendFriendsToServer(List<Account> accounts) throws AsyncException {
        List<String> accountUids = new ArrayList<String>(accounts.size());
        for (Account account : accounts) {
            accountUids.add(account.getId());
        }
        friendService.addFriends(pref.getUid(), accountUids);
    }

    public void setChatGroupManager(ChatGroupManager chatGroupManager) {
        this.chatGroupManager = chatGroupManager;
    }

    public void syncAccounts() throws AsyncException {
        List<Account> friends = accountDao.rawList();
        // Checks every stored account row, whatever its friend state.
        syncAccounts(friends);
    }

    /**
     * Accounts last synced more than SYNC_INTERVAL ago are grouped into maps of uid to last update
     * time, at most 50 per map, with one server query per map. Every DTO the server returns is
     * merged into its local account, saved and broadcast.
     */
    public void syncAccounts(List<Account> accounts) throws AsyncException {
        Map<String, Account> accountsMap = new HashMap<String, Account>();
        List<Map<String, Long>> lastUpdateTimeMaps = new ArrayList<Map<String, Long>>();
        Map<String, Long> lastUpdateTimeMap = new HashMap<String, Long>();
        for (Account account : accounts) {
            accountsMap.put(account.getId(), account);
            // Example: 120 stale accounts produce batches of 50, 50 and 20. Accounts synced within
            // the last 30 minutes are left out.
            if (System.currentTimeMillis() - account.getLastSyncTime() > SYNC_INTERVAL) {
                // requests are sent in batches of at most 50 accounts
                if (lastUpdateTimeMap.size() >= 50) {
                    lastUpdateTimeMaps.add(lastUpdateTimeMap);
                    lastUpdateTimeMap = new HashMap<String, Long>();
                }
                lastUpdateTimeMap.put(account.getId(), account.getLastUpdateTime());
                // lastSyncTime is stored before the server is asked. If the request later fails,
                // the account is not retried until the interval passes again.
                account.setLastSyncTime(System.currentTimeMillis());
                accountDao.update(account);
            }
        }
        // The last, possibly partial batch is always added. It is empty when no account was stale.
        lastUpdateTimeMaps.add(lastUpdateTimeMap);
        for (Map<String, Long> resultMap : lastUpdateTimeMaps) {
            // An empty batch makes no request.
            if (resultMap.keySet().isEmpty()) {
            } else {
                List<AccountDto> accountDtos = accountService.listModifiedAccounts(resultMap);
                for (AccountDto account : accountDtos) {
                    // Each returned uid must be one of the submitted accounts, because the lookup
                    // result is dereferenced without a null check.
                    Account existsAccount = accountsMap.get(account.getUid());
                    existsAccount.sync(account);
                    accountDao.update(existsAccount);
                    broadcastManager.broadcastFriendUpdated(existsAccount.getId());
                }
            }
        }
    }

    /**
     * Blocks the friend here at once and tells the server, which records the state it had before.
     */
    public void blockFriend(String uid) throws AsyncException {
        Account account = accountDao.findById(uid);
        // The server receives the current state before blockAccount overwrites it. If the call
        // throws, the local row stays unchanged.
        friendService.blockFriend(pref.getUid(), uid, account.getFriendState());
        blockAccount(account);
        broadcastManager.broadcastFriendUpdated(uid);
    }

    public List<Account> listVisibleFriendsOrderByState() {
        // Broadcasters are removed, and the rest is ordered by FriendStateComparator instead of
        // the friend list order.
        List<Account> friends = filterByNotChannel(accountDao.listVisibleFriends());
        Collections.sort(friends, new FriendStateComparator());
        return friends;
    }

    public List<Account> findVisibleAccountByName(String name) {
        List<Account> friends = filterByNotChannel(accountDao.findVisibleAccountByName(name));
        Collections.sort(friends, new FriendStateComparator());
        return friends;
    }

    /**
     * Contact lookup keys of the contacts already linked to an account, which need no invitation.
     */
    public List<String> listNotInvitableFriendsLookupKeys() {
        List<String> lookupKeys = new ArrayList<String>();
        // Reads every stored row regardless of friend state and skips rows without a lookup key.
        for (Account account : accountDao.rawList()) {
            if (account.getLookupKey() != null) {
                lookupKeys.add(account.getLookupKey());
            }
        }
        return lookupKeys;
    }

    /**
     * A null displayName removes the name the user gave this friend.
     */
    public void updateDisplayName(Account friend, String displayName) {
        // Local only: nothing is sent to the server and nothing is broadcast.
        friend.setDisplayName(displayName);
        accountDao.updateDisplayName(friend);
    }

    public void unblockAccount(@NonNull Account account) {
        // Restores whatever resolveBeforeBlockFriendState returns. Like blockAccount, this is
        // local only and broadcasts nothing.
        account.updateFriendState(account.resolveBeforeBlockFriendState());
        accountDao.updateFriendState(account);
    }

    public IFuture<Void> follow(String followUid) {
        // Delegates to the shared accountDaemon. The analytics event is recorded in the flatMap
        // continuation, and the daemon's result is replaced by a null value.
        return NemoManagers.accountDaemon.follow(followUid).flatMap(input -> {
            AnalyticsServices.getInstance().follow();
            return Futures.value(null);
        });
    }

    public IFuture<Void> unfollow(String followUid) {
        // Mirrors follow, recording the unfollow analytics event in the continuation.
        return NemoManagers.accountDaemon.unfollow(followUid).flatMap(input -> {
            AnalyticsServices.getInstance().unfollow();
            return Futures.value(null);
        });
    }
}
