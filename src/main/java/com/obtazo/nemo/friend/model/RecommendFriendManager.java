/*
 * Keeps recommended friends in three stores that it updates together: a FIFO queue of entries not
 * yet shown, a uid-keyed map of all current recommendations, and database tables of recommended
 * friends and their mutual-friend links. reloadRecommendFriends fetches from the server at most
 * once per 30 minutes and replaces all three stores. Between fetches it refills the queue and map
 * from the database when either runs low. listRecommendFriends drains the queue up to three
 * entries per call, and removeRecommendFriend removes one uid from every store. A private lock
 * guards the queue and map; retrieveRecommendFriendsFromDB takes no lock itself and, within this
 * class, runs inside reloadRecommendFriends while that lock is held.
 */
package com.obtazo.nemo.friend.model;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.BroadcastManager;
import com.obtazo.nemo.android.service.FileTransferManager;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.service.IFriendService;
import com.obtazo.nemo.db.AccountDao;
import com.obtazo.nemo.db.MutualFriendRelationshipDao;
import com.obtazo.nemo.db.RecommendFriendDao;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.RecommendFriendDto;
import com.obtazo.nemo.util.Pref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class RecommendFriendManager {

    /** クエリ間隔の時間 (ミリ秒) */
    private static final long QUERY_RECOMMEND_FRIEND_INTERVAL = 30 * 60 * 1000;

    /** おすすめ友達数の最小値 */
    private static final int MIN_RECOMMEND_FRIEND_SIZE = 10;

    /** サーバからおすすめ友達を取得する個数 */
    private static final int RECOMMEND_FRIENDS_QUERY_SIZE = 30;

    /** おすすめ友達表示部分のアカウント数 */
    public static final int RECOMMEND_SIZE = 3;

    private final Pref pref;

    private final FileTransferManager fileTransferManager;

    private final AccountDao accountDao;

    private final IFriendService friendService;

    private final BroadcastManager notificationService;

    private final RecommendFriendDao recommendFriendDao;

    private final MutualFriendRelationshipDao mutualFriendRelationshipDao;

    /**
     * Entries polled by listRecommendFriends leave the queue until the next reload or database
     * refill puts them back.
     */
    private final Queue<RecommendFriendDto> recommendFriends = new LinkedList<RecommendFriendDto>();

    /**
     * Insertion order follows the server or database order. Putting an existing uid again replaces
     * the value but keeps its original position.
     */
    private final LinkedHashMap<String, RecommendFriendDto> allRecommendFriends = new LinkedHashMap<String, RecommendFriendDto>();

    // Private Lock
    private final Object lock = new Object();

    public RecommendFriendManager(Pref pref, AccountDao accountDao, IFriendService friendService,
            BroadcastManager notificationService, FileTransferManager fileTransferManager, RecommendFriendDao recommendFriendDao,
            MutualFriendRelationshipDao mutualFriendRelationshipDao) {

        this.pref = pref;
        this.accountDao = accountDao;
        this.friendService = friendService;
        this.notificationService = notificationService;
        this.fileTransferManager = fileTransferManager;
        this.recommendFriendDao = recommendFriendDao;
        this.mutualFriendRelationshipDao = mutualFriendRelationshipDao;
    }

    /**
     * The server is told first, so if it throws AsyncException the local stores and database are
     * left unchanged.
     */
    public void addFilterdRecommendFriend(String myUid, String friendUid) throws AsyncException {
        friendService.addFilteredRecommendFriend(myUid, friendUid);
        removeRecommendFriend(friendUid);
    }

    public AccountDto findRecommendFriendById(String friendUid) {
        // This reads the database, not the in-memory map, so it can find entries that have already
        // been polled from the queue.
        RecommendFriend recommendFriend = recommendFriendDao.findById(friendUid);
        if(recommendFriend != null){
            return recommendFriend.getAccountDto();
        }
        return null;
    }

    public RecommendFriendDto findRecommendFriendDto(String uid) {
        // Reads the map while holding lock.
        synchronized (lock) {
            // Only entries loaded by the last reload or refill are found; any other uid returns
            // null.
            return allRecommendFriends.get(uid);
        }
    }

    /**
     * Ids with no stored account are skipped, so the result can be shorter than uids. Each dto
     * copies the id, screen name, username, icon flag and update time, with empty strings for the
     * two other text fields and false for the last flag.
     */
    public List<AccountDto> getAccountDtoByIds(List<String> uids) {
        List<AccountDto> result = new ArrayList<AccountDto>();
        for (String id : uids) {
            Account findById = accountDao.findById(id);
            if (findById != null) {
                result.add(new AccountDto(findById.getId(), "", "", findById.getScreenName(), findById.getUsername(),
                        findById.isIconExists(), findById.getLastUpdateTime(), false));
            }
        }
        return result;
    }

    private List<RecommendFriendDto> getAllRecommendFriendInDb() {
        List<RecommendFriendDto> result = new ArrayList<RecommendFriendDto>();
        List<RecommendFriend> reFriend = recommendFriendDao.listAll();
        for (RecommendFriend recommendFriend : reFriend) {
            // Mutual friends whose accounts are missing from accountDao are dropped by
            // getAccountDtoByIds.
            List<String> uids = mutualFriendRelationshipDao.listMutualFriendIdsByRecommendFriendId(recommendFriend
                    .getUid());
            result.add(new RecommendFriendDto(recommendFriend.getAccountDto(), getAccountDtoByIds(uids)));
        }
        return result;
    }

    public List<RecommendFriendDto> listAllRecommendFriends() {
        synchronized (lock) {
            // The values are copied into a new list under the lock, so later changes to the map do
            // not show through the returned list.
            return Collections.unmodifiableList(new ArrayList<RecommendFriendDto>(allRecommendFriends.values()));
        }
    }

    public List<Account> listMutualFriendsByUid(String friendUid) {
        List<String> mutualFriendUids = mutualFriendRelationshipDao
                .listMutualFriendIdsByRecommendFriendId(friendUid);
        return accountDao.listByUids(mutualFriendUids);
    }

    /**
     * Holds lock only while polling the queue. Every call removes entries from the queue, including the visible friends
     * it skips. It returns at most RECOMMEND_SIZE (3) entries, or fewer once the queue is empty.
     */
    public List<RecommendFriendDto> listRecommendFriends() {
        Set<String> visibleUids = new HashSet<String>();
        // Visible friend ids are read before taking the lock, so this database query does not hold
        // it.
        List<Account> visibleFriends = accountDao.listVisibleFriends();
        for (Account account : visibleFriends) {
            visibleUids.add(account.getId());
        }
        // キューからおすすめ友達を取得
        // 同時にキューから取得し続け、
        // キューが空 or アカウント数以上に達した場合終了

        List<RecommendFriendDto> result = new ArrayList<RecommendFriendDto>(RECOMMEND_SIZE);
        int count = 0;
        synchronized (lock) {
            // Trace: with a queue of [A, B, C, D, E] and A visible, A is polled and discarded,
            // then B, C and D are added, count reaches 3, and E stays queued.
            do {
                RecommendFriendDto recommendFriend = recommendFriends.poll();
                if (recommendFriend == null) {
                    break;
                }
                // すでに存在するユーザはリストに含まない
                if (!visibleUids.contains(recommendFriend.getUid())) {
                    result.add(recommendFriend);
                    count++;
                }
            } while (count < RECOMMEND_SIZE);
        }
        return result;
    }

    public void reloadRecommendFriends(String myUid) {
        synchronized (lock) {
            // For example, a last query 10 minutes ago gives 600,000 ms, which is not over
            // 1,800,000, so the else branch runs instead of a server fetch.
            if (System.currentTimeMillis() - pref.getLastQueryRecommendFriendTime() > QUERY_RECOMMEND_FRIEND_INTERVAL) {
                try {
                    // If this server call throws, the catch below skips every update and the query
                    // time is not saved, so the next call tries again.
                    List<RecommendFriendDto> newRecommendFriends = friendService.listRecommendFriendsWithMutualFriends(
                            myUid, RECOMMEND_FRIENDS_QUERY_SIZE);
                    // データベース用のDtoに変換
                    List<RecommendFriend> recommends = new ArrayList<RecommendFriend>();
                    List<MutualFriendRelationship> mutualFriendRelationships = new ArrayList<MutualFriendRelationship>();
                    List<String> uids = new ArrayList<String>();
                    for (RecommendFriendDto dto : newRecommendFriends) {
                        uids.add(dto.getUid());
                        recommends.add(new RecommendFriend(dto.getRecommendFriend()));
                        List<AccountDto> mutualFriendDtos = dto.getMutualFriends();
                        for (AccountDto mFriendDto : mutualFriendDtos) {
                            mutualFriendRelationships.add(new MutualFriendRelationship(dto.getUid(), mFriendDto
                                    .getUid()));
                        }
                    }
                    // サーバから取得した最新のおすすめ友達をキューにコピー
                    recommendFriends.clear();
                    recommendFriends.addAll(newRecommendFriends);
                    // 全体と同期するためにマップにもコピー
                    allRecommendFriends.clear();
                    for (RecommendFriendDto recommendFriendDto : newRecommendFriends) {
                        allRecommendFriends.put(recommendFriendDto.getUid(), recommendFriendDto);
                    }
                    // データベースをクリア
                    recommendFriendDao.deleteAll();
                    mutualFriendRelationshipDao.deleteAll();
                    // 新しい値をセット
                    recommendFriendDao.saveAll(recommends);
                    mutualFriendRelationshipDao.insertAll(mutualFriendRelationships);
                    // 最終クエリ時刻を保存
                    pref.saveLastQueryRecommendFriendTime();
                } catch (Exception e) {
                }
            } else {
                // おすすめ友達クエリ間隔内なので更新しない
                // ただし、キューが少ないまたはアカウント数が足りない場合はデータベースから読み直す
                if (recommendFriends.size() <= RECOMMEND_SIZE || allRecommendFriends.size() <= MIN_RECOMMEND_FRIEND_SIZE) {
                    retrieveRecommendFriendsFromDB();
                }
            }
            // This broadcast is sent on every call, even when nothing changed or the server call
            // failed.
            notificationService.broadcastFriendReloadRecommend();
        }
    }

    public void removeRecommendFriend(String friendUid) {
        synchronized (lock) {
            // The loop stops right after removing the first match, because further iteration over
            // the modified LinkedList would throw ConcurrentModificationException.
            for (RecommendFriendDto recommendFriend : recommendFriends) {
                if (recommendFriend.getUid().equals(friendUid)) {
                    recommendFriends.remove(recommendFriend);
                    break;
                }
            }
            // The map entry is removed even when the uid was already polled from the queue and so
            // was not found above.
            allRecommendFriends.remove(friendUid);
            // データベースからも削除する
            mutualFriendRelationshipDao.deleteAllByRecommendFriendId(friendUid);
            recommendFriendDao.deleteById(friendUid);
            NemoManagers.broadcastService.broadcastFriendRemoveRecommend(friendUid);
        }
    }

    public void retrieveRecommendFriendsFromDB() {
        List<RecommendFriendDto> allRecommendFriendInDb = getAllRecommendFriendInDb();
        // The map and the queue are both rebuilt from the full database list. Visible friends are
        // not filtered out here; listRecommendFriends filters them when it polls.
        allRecommendFriends.clear();
        // 全体と同期するためにマップにもコピー
        for (RecommendFriendDto recommendFriendDto : allRecommendFriendInDb) {
            allRecommendFriends.put(recommendFriendDto.getUid(), recommendFriendDto);
        }
        recommendFriends.clear();
        recommendFriends.addAll(allRecommendFriendInDb);
    }
}
