/*
 * Keeps the local chat group store in step with the chat group server and tells listeners about
 * each change through the broadcast manager. Most operations that change a group on the server
 * (create, add or remove a member, rename, leave) call the service first. They then update the
 * DAOs, send a system message through the chatting service, store that message and broadcast it.
 * An AsyncException from the first service call therefore stops them before any local row changes.
 * Other methods only read or adjust local state: visibility, mute, wallpaper, draft text, member
 * active flags and owner-removal marks. Groups fetched from the server are stored through
 * saveChatGroup or saveChatGroupAsInvisible, which both drop the current user's uid from the
 * member list first.
 */
package com.obtazo.nemo.group.model;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.BroadcastManager;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.service.IChatGroupService;
import com.obtazo.nemo.client.service.IChattingService;
import com.obtazo.nemo.db.ChatGroupDao;
import com.obtazo.nemo.db.ChatGroupMemberDao;
import com.obtazo.nemo.db.DeletedMessageIdDao;
import com.obtazo.nemo.db.MessageDao;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.FriendListComparator;
import com.obtazo.nemo.friend.model.FriendManager;
import com.obtazo.nemo.message.model.AddChatGroupMemberMessage;
import com.obtazo.nemo.message.model.ChangeChatGroupOwnerMessage;
import com.obtazo.nemo.message.model.CreateChatGroupMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.LeaveChatGroupMessage;
import com.obtazo.nemo.message.model.MessageInfo;
import com.obtazo.nemo.message.model.RemoveChatGroupMemberMessage;
import com.obtazo.nemo.message.model.UpdateGroupNameMessage;
import com.obtazo.nemo.model.NotChatGroupOwnerException;
import com.obtazo.nemo.model.group.ChatGroupDto;
import com.obtazo.nemo.setting.wallpaper.WallpaperData;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.Pref;
import com.obtazo.util.DesignContract;
import com.obtazo.util.StringLean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

public class ChatGroupManager {
    private static final Logger logger = Logger.getInstance(ChatGroupManager.class);

    private final Pref pref;
    private final ChatGroupDao chatGroupDao;
    private final ChatGroupMemberDao chatGroupMemberDao;
    private final MessageDao messageDao;
    private final IChatGroupService chatGroupService;
    private final IChattingService chattingService;
    /**
     * Every broadcast in this class goes through this field: group created, updated, deleted,
     * renamed, history cleared, member added and new message.
     */
    private final BroadcastManager notificationService;
    private final FriendManager friendManager;
    private final DeletedMessageIdDao deletedMessageIdDao;

    public ChatGroupManager(Pref pref, ChatGroupDao chatGroupDao,
                            ChatGroupMemberDao chatGroupMemberDao, MessageDao messageDao,
                            IChatGroupService chatGroupService, IChattingService chattingService,
                            BroadcastManager notificationService, FriendManager friendManager,
                            DeletedMessageIdDao deletedMessageIdDao) {
        this.pref = pref;
        this.chatGroupDao = chatGroupDao;
        this.chatGroupMemberDao = chatGroupMemberDao;
        this.messageDao = messageDao;
        this.chatGroupService = chatGroupService;
        this.chattingService = chattingService;
        this.notificationService = notificationService;
        this.friendManager = friendManager;
        this.deletedMessageIdDao = deletedMessageIdDao;
    }

    /**
     * Turns the member's active flag back on; unlike deactivateMember it sends no broadcast.
     */
    public void activateMember(String topic, String senderId) {
        chatGroupMemberDao.updateActive(topic, senderId, true);
    }

    /**
     * The group must already exist locally; the server is asked to add the friend with the current
     * uid as the actor.
     */
    public void addMember(String topic, Account friend) throws AsyncException {
        ChatGroup chatGroup = findChatGroupByTopic(topic);
        chatGroupService.addMember(chatGroup, friend, pref.getUid());

        // Re-reads the whole group from the server and stores it as visible, so the local member
        // list picks up the new member before the system message is created.
        syncChatGroupFromServer(topic, true);

        chatGroup.setLastUpdateTime(new Date());
        chatGroupDao.updateLastUpdateTime(chatGroup);

        AddChatGroupMemberMessage addMemberMessage = AddChatGroupMemberMessage
                .createBySender(chatGroup.getTopic(), friend.getId());
        addMemberMessage.setMessageInfo(MessageInfo.createMessageInfo(chatGroup
                .getTopic(), pref.getUid()));
        chattingService.sendMessage(addMemberMessage);
        // The receive time is set only after sending, so the stored copy carries the local time of
        // the send.
        addMemberMessage.setReceiveTime(new Date());
        messageDao.insert(addMemberMessage);
        notificationService.broadcastNewMessage(addMemberMessage, false);
        notificationService.broadcastChatGroupMemberAdded(chatGroup.getTopic());
    }

    /**
     * Must run before the group's messages are deleted, because once they are gone this query
     * returns nothing to save.
     */
    private void cacheDeletedMessagesId(String topic) {
        // 缓存最近 50 条 message 的 id
        List<DomainMessage> lastDeletedMessages = messageDao.listByChatGroup(topic, 50, 0);
        deletedMessageIdDao.saveAll(lastDeletedMessages);
    }

    /**
     * Only messages are removed; the group row and its members stay, and the group keeps its
     * visibility.
     */
    public void clearChatGroupHistory(ChatGroup chatGroup) {
        cacheDeletedMessagesId(chatGroup.getTopic());

        messageDao.deleteAllByChatGroup(chatGroup);
        notificationService.broadcastChatGroupHistoryCleared(chatGroup.getTopic());
    }

    /**
     * The group is created on the server first and stored locally as visible; the member list it
     * returns has the current uid stripped by saveChatGroup.
     */
    public ChatGroup createChatGroup(String groupTitle, List<String> memberUids)
            throws AsyncException {
        ChatGroupDto chatGroupDto = chatGroupService.createChatGroup(pref.getUid(), groupTitle,
                memberUids);
        ChatGroup chatGroup = saveChatGroup(chatGroupDto, true);

        // create group message
        CreateChatGroupMessage createChatGroupMessage = CreateChatGroupMessage.createBySender(chatGroup.getTopic());
        createChatGroupMessage.setMessageInfo(MessageInfo.createMessageInfo(
                chatGroup.getTopic(), pref.getUid()));
        chattingService.sendMessage(createChatGroupMessage);
        createChatGroupMessage.setReceiveTime(new Date());
        messageDao.insert(createChatGroupMessage);

        notificationService.broadcastChatGroupCreated(chatGroup.getTopic());
        notificationService.broadcastNewMessage(createChatGroupMessage, false);
        return chatGroup;
    }

    /**
     * need call in background thread
     *
     * @throws AsyncException
     */
    public void createInvisibleOneToOneChatGroups(List<Account> friends) throws AsyncException {
        // Only friends with no local one-to-one group are collected, so friends that already have
        // one cause no server traffic.
        List<String> newFriendUids = new ArrayList<>();
        for (Account friend : friends) {
            ChatGroup foundGroup = chatGroupDao.findOneToOneByAccount(friend);
            if (foundGroup == null) {
                newFriendUids.add(friend.getId());
            }
        }
        // With every friend already covered the list is empty and the server is not called;
        // otherwise all missing groups are fetched in one request and stored hidden.
        if (!newFriendUids.isEmpty()) {
            List<ChatGroupDto> groups = chatGroupService.findOrCreateOneToOneGroups(newFriendUids);
            for (ChatGroupDto group : groups) {
                saveChatGroupAsInvisible(group);
            }
        }
    }

    /**
     * The member row is kept with its active flag off rather than deleted, so activateMember can
     * restore it.
     */
    public void deactivateMember(String topic, String removedUid) {
        chatGroupMemberDao.updateActive(topic, removedUid, false);
        notificationService.broadcastChatGroupUpdated(topic);
    }

    /**
     * Three cases: a one-to-one group is only hidden and emptied; a robot group or one the owner
     * removed the user from is dropped locally without a server call; any other group hands on
     * ownership, leaves on the server, then is dropped locally. An unknown topic does nothing.
     */
    public void deleteChatGroup(String topic) throws AsyncException {
        ChatGroup chatGroup = findChatGroupByTopic(topic);
        if (chatGroup != null) {
            if (chatGroup.isOneToOne()) {
                deleteOneToOneChatGroup(chatGroup);
            } else if (chatGroup.isRobot() || chatGroup.isRemovedByOwner()) {
                // only remove the local copy
                deleteLocalChatGroup(chatGroup);
                notificationService.broadcastChatGroupDeleted(chatGroup.getTopic());
                pref.setHasDeletedChatGroup(true);
            } else {
                // do elect and change then delete
                tryElectAndChangeNextOwner(chatGroup);
                // The server call comes first, so a failed removeMember keeps the local copy.
                String myUid = pref.getUid();
                chatGroupService.removeMember(topic, myUid);
                deleteLocalChatGroup(chatGroup);
                notificationService.broadcastChatGroupDeleted(chatGroup.getTopic());

                // create leave group message
                LeaveChatGroupMessage leaveMessage = LeaveChatGroupMessage
                        .createBySender(topic);
                leaveMessage.setMessageInfo(MessageInfo
                        .createMessageInfo(topic, myUid));
                // The leave message is sent but not stored, because the group's local messages
                // were just deleted.
                chattingService.sendMessage(leaveMessage);

                pref.setHasDeletedChatGroup(true);
            }
        }
    }

    /**
     * Members and messages are deleted before the group row they refer to.
     */
    public void deleteLocalChatGroup(ChatGroup chatGroup) {
        chatGroupMemberDao.deleteAllByChatGroup(chatGroup);
        messageDao.deleteAllByChatGroup(chatGroup);
        chatGroupDao.delete(chatGroup);
    }

    /**
     * Resolves through the friend list, so an account that is not a known friend results in no
     * change.
     */
    public void deleteOneToOneChatGroup(@NonNull Account account) {
        ChatGroup group = findOneToOneByAccountId(account.getId());
        if (group != null) {
            deleteOneToOneChatGroup(group);
        }
    }

    /**
     * Unlike deleteLocalChatGroup this keeps the group row and its members; it hides the group and
     * zeroes its unread count so enableOneToOneChatGroup can show it again later.
     */
    public void deleteOneToOneChatGroup(@NonNull ChatGroup chatGroup) {
        DesignContract.preCondition(chatGroup.isOneToOne(),
                "deleteOneToOneChatGroup only accept one to one chatgroup");

        cacheDeletedMessagesId(chatGroup.getTopic());

        messageDao.deleteAllByChatGroup(chatGroup);
        chatGroup.setUnreadCount(0);
        chatGroupDao.updateUnreadCount(chatGroup);
        chatGroup.setVisible(false);
        chatGroupDao.updateVisible(chatGroup);
        notificationService.broadcastChatGroupDeleted(chatGroup.getTopic());
        pref.setHasDeletedChatGroup(true);
    }

    /**
     * Returns null both when the uid is not a friend and when the friend has no local one-to-one
     * group.
     */
    public ChatGroup findOneToOneByAccountId(String uid) {
        Account friend = friendManager.findFriendByFriendId(uid);
        return friend == null ? null : chatGroupDao.findOneToOneByAccount(friend);
    }

    /**
     * Returns null without broadcasting when no local group exists for the account.
     */
    public ChatGroup enableOneToOneChatGroup(Account account) {
        ChatGroup chatGroup = chatGroupDao.findOneToOneByAccount(account);
        if (chatGroup == null) {
            return null;
        }
        chatGroup.setVisible(true);
        chatGroupDao.updateVisible(chatGroup);
        notificationService.broadcastChatGroupUpdated(chatGroup.getTopic());
        return chatGroup;
    }

    public List<ChatGroup> filterByNotChannel(List<ChatGroup> chatGroups) {
        List<ChatGroup> result = new ArrayList<>();
        for (ChatGroup chatGroup : chatGroups) {
            if (!chatGroup.isBroadcastChannel()) {
                result.add(chatGroup);
            }
        }
        return result;
    }

    /**
     * One-to-one groups are ordered by their first member, the other person, using
     * FriendListComparator; multi groups are ordered by title ignoring case, e.g. "alpha" before
     * "Beta".
     */
    public List<ChatGroup> filterByOneToOne(List<ChatGroup> chatGroups, boolean isOneToOne) {
        List<ChatGroup> result = new ArrayList<>();
        for (ChatGroup chatGroup : chatGroups) {
            if (chatGroup.isOneToOne() == isOneToOne) {
                result.add(chatGroup);
            }
        }
        //排序
        if (isOneToOne) {
            FriendListComparator friendListComparator = new FriendListComparator();
            Collections.sort(result, (lhs, rhs) ->
                    friendListComparator.compare(lhs.getMembers().get(0),
                            rhs.getMembers().get(0)));
        } else {
            Collections.sort(result, (lhs, rhs) ->
                    lhs.getTitle().compareToIgnoreCase(rhs.getTitle()));
        }
        return result;
    }

    public IFuture<ChatGroup> findChatGroupByTopicAsync(String chatGroupTopic) {
        return chatGroupDao.findByTopicAsync(chatGroupTopic);
    }

    public ChatGroup findChatGroupByTopic(String chatGroupTopic) {
        return chatGroupDao.findByTopic(chatGroupTopic);
    }

    /**
     * Counts every stored group that is not one-to-one, including hidden groups and broadcast
     * channels.
     */
    public int getMultiChatGroupCount() {
        int result = 0;
        for (ChatGroup chatGroup : chatGroupDao.listAll()) {
            if (!chatGroup.isOneToOne()) {
                result++;
            }
        }
        return result;
    }

    public Pair<Integer, Integer> getNumberOfChatGroupsWithMessages() {
        return chatGroupDao.getNumberOfChatGroupsWithMessages();
    }

    /**
     * A group's own wallpaper overrides the global one. If the group is set to a default
     * wallpaper, or its small file is missing, the result is null and there is no fallback to the
     * global file; only a group with a blank background name uses the global small wallpaper.
     */
    public File getSmallWallpaperFile(ChatGroup chatGroup) {
        File file;
        if (hasSetSpecificWallpaper(chatGroup)) {
            if (WallpaperData.isDefaultWallpaper(chatGroup.getBackgroundFileName())) {
                file = null;
            } else {
                file = WallpaperData.createLocalKeyPath(true, chatGroup.getBackgroundFileName())
                        .toFile(NemoManagers.nemoFileService);
                if (!Files.exists(file)) {
                    file = null;
                }
            }
        } else {
            file = getWallpaperFile(true);
        }
        return file;
    }

    /**
     * Reads the global wallpaper name from the shared preferences rather than the pref field; null
     * means a default wallpaper is in use or its local file is missing.
     */
    public File getWallpaperFile(boolean isSmall) {
        String wallpaperBaseNameOrCode = NemoManagers.pref.getDefaultWallpaperFileName();
        if (!WallpaperData.isDefaultWallpaper(wallpaperBaseNameOrCode)) {
            File file = WallpaperData.createLocalKeyPath(isSmall, wallpaperBaseNameOrCode)
                    .toFile(NemoManagers.nemoFileService);
            if (Files.exists(file)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Same rules as getSmallWallpaperFile, but resolves the full-size file through the
     * single-argument key path.
     */
    public File getWallpaperFile(ChatGroup chatGroup) {
        File file;
        if (hasSetSpecificWallpaper(chatGroup)) {
            if (WallpaperData.isDefaultWallpaper(chatGroup.getBackgroundFileName())) {
                file = null;
            } else {
                file = WallpaperData.createLocalKeyPath(chatGroup.getBackgroundFileName())
                        .toFile(NemoManagers.nemoFileService);
                if (!Files.exists(file)) {
                    file = null;
                }
            }
        } else {
            file = getWallpaperFile(false);
        }
        return file;
    }

    /**
     * A blank background name means the group follows the global wallpaper.
     */
    public boolean hasSetSpecificWallpaper(ChatGroup chatGroup) {
        return !StringLean.isBlank(chatGroup.getBackgroundFileName());
    }

    /**
     * Counts messages per sender over the 500 newest and returns sender ids, most messages first.
     * Example: A sent 3 and B sent 5, giving [B, A]. Collections.sort is stable, so senders with
     * equal counts keep the map's key-set order, which is not defined.
     */
    private List<String> listMostActiveMembers(String chatGroupTopic) {
        // 从最新的消息 往前分析, 以免消息过多的情况下, 分析消息操作太耗时
        List<DomainMessage> recentMessages = messageDao.listByChatGroup(chatGroupTopic, 500, 0);

        ConcurrentMap<String, Integer> activeCounts = new ConcurrentHashMap<>();
        for (DomainMessage domainMessage : recentMessages) {
            String key = domainMessage.getSenderId();
            activeCounts.putIfAbsent(key, 0);
            activeCounts.put(key, activeCounts.get(key) + 1);
        }
        ArrayList<String> members = new ArrayList<>(activeCounts.keySet());
        Collections.sort(members, (m1, m2) -> -activeCounts.get(m1).compareTo(activeCounts.get(m2)));
        return members;
    }

    /**
     * One-to-one groups survive only when their first member is still marked as a friend;
     * one-to-one groups with no members are dropped, and every multi group is kept.
     */
    final List<ChatGroup> filterActiveChatGroup(List<ChatGroup> chatGroups) {
        List<ChatGroup> activeChatGroups = new ArrayList<>();

        for (ChatGroup chatGroup : chatGroups) {
            if(chatGroup.isOneToOne()){
                // 1 对 1 对话, 只保留对方仍是好友的
                if(!chatGroup.getMembers().isEmpty()){
                    Account account = chatGroup.getMembers().get(0);
                    if(account.isFriend()){
                        activeChatGroups.add(chatGroup);
                    }
                }
            }else{
                activeChatGroups.add(chatGroup);
            }
        }

        return activeChatGroups;
    }


    /**
     * Filtering runs on the future's result, so callers get the filtered list once the DAO query
     * completes.
     */
    public IFuture<List<ChatGroup>> listActiveChatGroupsByTopics(List<String> topics) {
        return chatGroupDao.listByTopics(topics).map(chatGroups -> filterActiveChatGroup(chatGroups));
    }

    public IFuture<List<ChatGroup>> listMultiChatGroups() {
        return chatGroupDao.listMultiChatGroups();
    }

    public IFuture<List<ChatGroup>> listActiveChatGroups() {
        return chatGroupDao.listAllAsync().map(chatGroups -> filterActiveChatGroup(chatGroups));
    }

    /**
     * Reads all groups synchronously and keeps visible ones in DAO order.
     */
    public List<ChatGroup> listVisibleChatGroups() {
        List<ChatGroup> visibleChatGroups = new ArrayList<>();
        for (ChatGroup chatGroup : chatGroupDao.listAll()) {
            if (chatGroup.isVisible()) {
                visibleChatGroups.add(chatGroup);
            }
        }
        return visibleChatGroups;
    }

    /**
     * Groups a message can be shared into: active ones that are not broadcast channels.
     */
    public List<ChatGroup> listShareableChatGroups() {
        return filterByNotChannel(filterActiveChatGroup(chatGroupDao.listAll()));
    }

    public List<ChatGroup> filterByOneToOneOrNot(List<ChatGroup> chatGroups, boolean isOneToOne) {
        return filterByOneToOne(chatGroups, isOneToOne);
    }

    /**
     * Topics of the groups holding at least one message of the type (a DomainMessage simple class
     * name).
     */
    public Set<String> listChatGroupTopicsWithMessageType(String messageType) {
        // The counts map's keys are copied into a new set, so callers can change the result
        // freely.
        return new HashSet<>(messageDao.listAllChatgroupMessageCount("MESSAGES", messageType).keySet());
    }

    /**
     * An unknown topic is ignored silently.
     */
    public void updateHasRecentPicture(String topic, boolean hasRecentPicture) {
        ChatGroup chatGroup = chatGroupDao.findByTopic(topic);
        if (chatGroup != null) {
            chatGroup.setHasRecentPicture(hasRecentPicture);
            chatGroupDao.updateHasRecentPicture(chatGroup);
        }
    }

    /**
     * Only persists the background already set on the passed object; nothing is broadcast, so
     * callers refresh the UI themselves.
     */
    public void modifyChatGroupBackground(ChatGroup chatGroup) {
        chatGroupDao.updateBackground(chatGroup);
    }

    /**
     * The server rename happens before any local change, so an AsyncException leaves the old name
     * in place. The group must exist locally, since its result is used without a null check.
     */
    public void modifyChatGroupName(String topic, String name)
            throws AsyncException {
        chatGroupService.updateChatGroupName(topic, name, pref.getUid());

        ChatGroup chatGroup = findChatGroupByTopic(topic);
        chatGroup.setName(name);
        chatGroup.setLastUpdateTime(new Date());

        chatGroupDao.updateName(chatGroup);
        chatGroupDao.updateLastUpdateTime(chatGroup);

        UpdateGroupNameMessage updateGroupNameMessage = UpdateGroupNameMessage
                .createBySender(topic, name);
        updateGroupNameMessage.setMessageInfo(MessageInfo.createMessageInfo(
                topic, pref.getUid()));
        chattingService.sendMessage(updateGroupNameMessage);

        updateGroupNameMessage.setReceiveTime(new Date());
        messageDao.insert(updateGroupNameMessage);

        notificationService.broadcastChatGroupTitleChanged(chatGroup.getTopic());
        notificationService.broadcastNewMessage(updateGroupNameMessage, false);
    }

    /**
     * Updates the object and its row; no broadcast is sent.
     */
    public void muteChatGroup(ChatGroup chatGroup, boolean mute) {
        chatGroup.setMute(mute);
        chatGroupDao.updateMute(chatGroup);
    }

    /**
     * @param visible if true, broadcast change
     */
    public ChatGroup recoverChatGroup(String topic, boolean visible) throws AsyncException {
        // With visible false an existing group keeps its current visibility; the flag only decides
        // whether to make it visible and broadcast.
        ChatGroup chatGroup = chatGroupDao.findByTopic(topic);
        if (chatGroup != null) {
            if (visible) {
                chatGroup.setVisible(visible);
                chatGroupDao.updateVisible(chatGroup);
                notificationService.broadcastChatGroupUpdated(chatGroup.getTopic());
            }
            // A local group the user was not removed from is returned as is; a missing group or
            // one marked removed by its owner is rebuilt from the server.
            if (!chatGroup.isRemovedByOwner()) {
                return chatGroup;
            }
        }
        chatGroup = recoverChatGroupFromServer(topic, visible);
        return chatGroup;
    }

    public ChatGroup recoverChatGroupFromServer(String topic, boolean visible) throws AsyncException {
        ChatGroupDto chatGroupDto = chatGroupService.getChatGroup(topic);

        // The current uid is taken out before recovering friends so the user is not treated as a
        // friend of themselves.
        List<String> memberUids = chatGroupDto.getMemberUids();
        memberUids.remove(pref.getUid());

        friendManager.recoverFriends(memberUids, false);

        ChatGroup chatGroup = saveChatGroup(chatGroupDto, visible);

        // The group is in the user's list again, so the owner-removal mark is cleared in memory
        // and in the database.
        if (chatGroup.isRemovedByOwner()) {
            chatGroup.setRemovedByOwner(false);
            chatGroupDao.updateRemovedByOwner(chatGroup);
        }

        return chatGroup;
    }

    /**
     * Both preconditions check only local state. The server copy is then reloaded, because the
     * local owner may be stale.
     */
    public void removeMemberByOwner(ChatGroup chatGroup, Account removeMember)
            throws NotChatGroupOwnerException, AsyncException {
        DesignContract.preCondition(chatGroup.isOneToOne() == false,
                "only multi group allow remove member");

        final String myUid = pref.getUid();
        DesignContract.preCondition(chatGroup.resolveOwnerUid().equals(myUid),
                "only Chat group owner can remove member");

        // 检查是否真正是群主
        ChatGroupDto reloaded = chatGroupService.getChatGroup(chatGroup.getTopic());
        // When the server names another owner, the local copy is corrected from the server and a
        // broadcast is sent before throwing, so the UI shows the real owner.
        if (!myUid.equals(reloaded.getOwnerUid())){
            logger.error("removeMemberByOwner, but not chat group owner: " + chatGroup + ", start patching...");
            saveChatGroup(reloaded, true);
            notificationService.broadcastChatGroupUpdated(reloaded.getTopic());
            throw new NotChatGroupOwnerException(reloaded.getTopic(), myUid);
        }

        // first send message to remove member
        RemoveChatGroupMemberMessage messageForToBeRemoved =
                RemoveChatGroupMemberMessage.createForToBeRemoved(
                        chatGroup.getTopic(), myUid, removeMember.getId(), removeMember.getName());
        messageForToBeRemoved.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(),
                myUid));
        messageForToBeRemoved.setReceiveTime(new Date());
        chattingService.sendMessage(messageForToBeRemoved);

        try {
            chatGroupService.removeMemberByOwner(chatGroup.getTopic(), removeMember.getId(), myUid);
        } catch (NotChatGroupOwnerException e) {
            throw new RuntimeException("remove member state error", e);
        }

        RemoveChatGroupMemberMessage message = RemoveChatGroupMemberMessage.createByOwner(
                chatGroup.getTopic(), myUid, removeMember.getId(), removeMember.getName());
        message.setMessageInfo(MessageInfo.createMessageInfo(chatGroup.getTopic(), myUid));
        message.setReceiveTime(new Date());
        // The owner-side message is stored and broadcast locally before it is sent to the rest of
        // the group.
        messageDao.insert(message);

        notificationService.broadcastNewMessage(message, false);

        chattingService.sendMessage(message);

        // Marks the member inactive and broadcasts a group update as the last step.
        deactivateMember(chatGroup.getTopic(), removeMember.getId());
    }

    /**
     * Drops the current uid from the member list before storing, so the local members list holds
     * the other participants.
     */
    private ChatGroup saveChatGroup(ChatGroupDto chatGroupDto, boolean visible) {
        chatGroupDto.getMemberUids().remove(pref.getUid());
        return chatGroupDao.insertOrUpdateChatGroupWithMembers(chatGroupDto, visible);
    }

    public ChatGroup saveChatGroupAsInvisible(ChatGroupDto chatGroupDto) {
        chatGroupDto.getMemberUids().remove(pref.getUid());
        return chatGroupDao.insertOrUpdateChatGroupWithMembers(chatGroupDto, false);
    }

    public void setRemovedByOwner(ChatGroup chatGroup) {
        chatGroup.setRemovedByOwner(true);
        chatGroupDao.updateRemovedByOwner(chatGroup);
    }

    public void setVisible(ChatGroup chatGroup) {
        chatGroup.setVisible(true);
        chatGroupDao.updateVisible(chatGroup);
        notificationService.broadcastChatGroupUpdated(chatGroup.getTopic());
    }

    /**
     * Every multi group the server lists is stored and made visible; local groups missing from the
     * server's list are not touched.
     */
    public void syncAllMultiChatGroupsFromServer() throws AsyncException {
        List<ChatGroupDto> all = chatGroupService.listMultiChatGroups();
        for (ChatGroupDto chatGroupDto : all) {
            saveChatGroup(chatGroupDto, true);
        }
    }

    /**
     * Overwrites the local copy with the server's state and returns the stored group.
     */
    public ChatGroup syncChatGroupFromServer(String topic, boolean visible) throws AsyncException {
        ChatGroupDto reloaded = chatGroupService.getChatGroup(topic);
        return saveChatGroup(reloaded, visible);
    }

    /**
     * Does nothing unless the current user owns the group and it has members. It prefers the most
     * active sender who is still a member. Example: X sent 7 messages but has left, Y sent 3, so Y
     * becomes owner. If no remaining member sent anything, the first listed member is chosen.
     */
    private void tryElectAndChangeNextOwner(ChatGroup chatGroup) throws AsyncException {
        if (!chatGroup.amIOwner(pref.getUid()) || chatGroup.isEmpty()) {
            return;
        }
        String nextOwnerUid = null;
        List<String> memberUidsOrderByActive = listMostActiveMembers(chatGroup.getTopic());
        List<String> candidateUids = chatGroup.listMemberUids();
        for (String activeUid : memberUidsOrderByActive) {
            if (candidateUids.contains(activeUid)) {
                // skip senders who are no longer members
                nextOwnerUid = activeUid;
                break;
            }
        }
        if (nextOwnerUid == null) {
            // when member has no message
            if (candidateUids.isEmpty()) {
                return;
            }
            nextOwnerUid = candidateUids.get(0);
        }
        try {
            chatGroupService.changeOwner(chatGroup.getTopic(), nextOwnerUid, pref.getUid());

            // send change owner message
            ChangeChatGroupOwnerMessage changeOwnerMessage = ChangeChatGroupOwnerMessage
                    .createBySender(chatGroup.getTopic(), nextOwnerUid, pref.getUid());
            changeOwnerMessage.setMessageInfo(MessageInfo.createMessageInfo(
                    chatGroup.getTopic(), pref.getUid()));
            chattingService.sendMessage(changeOwnerMessage);

        } catch (NotChatGroupOwnerException e) {
            syncChatGroupFromServer(chatGroup.getTopic(), chatGroup.isVisible());
            throw new AssertionError("unexpected, force crash and let user restart to clean app state");
        }
    }

    /**
     * Persists the last action type on the row; nothing is broadcast.
     */
    public void updateLastAction(ChatGroup chatGroup, ChatGroup.ChatGroupLastActionType type) {
        chatGroup.setLastActionState(type);
        chatGroupDao.updateLastAction(chatGroup);
    }

    public void updateUnfinishedMessage(ChatGroup chatGroup, String unfinishedMessage) {
        // StringUtils.equals treats two nulls as equal, so the database is written only when the
        // draft actually changes, including to or from null.
        if (!StringUtils.equals(chatGroup.getUnfinishedMessage(), unfinishedMessage)) {
            chatGroup.setUnfinishedMessage(unfinishedMessage);
            chatGroupDao.updateUnfinishedMessage(chatGroup);
        }
    }
}
