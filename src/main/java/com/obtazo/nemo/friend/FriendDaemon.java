/*
 * Entry point for friend operations. Most calls pass straight through to friendService.
 * Recommended pals are cached behind a timer. PalPlus-ID lookups check the user's own ID and local
 * friends before asking the server. Block and unblock change local state and broadcast the change
 * only after the service call's future maps successfully.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.forum.view.Mentionable;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.AccountThumbnail;
import com.obtazo.nemo.model.friend.ExplorePalDto;
import com.obtazo.nemo.util.CountDownTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class FriendDaemon {

    private final Context context;
    /**
     * While this timer has not run out, listRecommendPals serves recommendPalsCache instead of
     * calling the service.
     */
    private final CountDownTimer recommendPalTimer = CountDownTimer.minute(10);
    /**
     * Starts as an empty list, so a cache read before any fetch has completed returns an empty
     * list.
     */
    private final AtomicReference<List<AccountDto>> recommendPalsCache = new AtomicReference<List<AccountDto>>(Collections.emptyList());

    public FriendDaemon(Context context) {
        this.context = context;
    }

    public IFuture<AccountDto> findFriendCandidateByUid(String pattern) {
        return NemoManagers.friendService.findFriendCandidateByUid(pattern)
                ;
    }

    public IFuture<List<AccountDto>> listRecommendPals(int sns) {
        IFuture<List<AccountDto>> loader;
        // The timer restarts before the fetch finishes, so calls made during the fetch get the
        // previous cache. The cache ignores sns: inside the window, a call with a different sns
        // gets the list fetched for the earlier one.
        if (recommendPalTimer.isTimeUp()) {
            recommendPalTimer.restart();
            loader = NemoManagers.friendService.listRecommendPals(sns)
                    .map(it -> {
                        recommendPalsCache.set(it);
                        // Callers receive a copy, so changing the returned list never alters the
                        // cache.
                        return new ArrayList<>(it);
                    });

        } else {
            loader = Futures.<List<AccountDto>>value(new ArrayList<>(recommendPalsCache.get()));
        }
        return loader;
    }

    public IFuture<List<ExplorePalDto>> listRecommendedPalsWithForumInfo(int sns) {
        return NemoManagers.friendService.listExploreRecommendPals(sns)
                ;
    }

    public IFuture<Void> skipRecommendPal(String friendUid) {
        // Forces the next listRecommendPals call to fetch again instead of returning the cached
        // list, which this call does not change.
        recommendPalTimer.timeUpImmediately();
        return NemoManagers.friendService.addFilteredRecommendFriend(friendUid);
    }

    public IFuture<FindFriendResult> findFriendCandidateByPalPlusId(String palPlusId) {
        IFuture<FindFriendResult> future;
        // Matching the user's own PalPlus ID returns ME after Futures.delayed(1000). A local
        // account whose friend state is neither null nor NONE returns LOCAL after the same delay.
        // Anything else is resolved by the server.
        if (StringUtils.equals(palPlusId, NemoManagers.pref.getPalPlusId())) {
            future = Futures.delayed(1000)
                    .map((Void it) -> FindFriendResult.me());
        } else {
            Account account = NemoManagers.friendManager.findFriendByPalPlusId(palPlusId);
            if (account != null && account.getFriendState() != null && account.getFriendState() != Account.FriendState.NONE) {
                future = Futures.delayed(1000)
                        .map((Void it) -> FindFriendResult.local(account));
            } else {
                future = NemoManagers.friendService.findFriendCandidateByPalPlusId(palPlusId)
                        .map((AccountDto it) -> FindFriendResult.server(it));
            }
        }
        return future;
    }

    public IFuture<List<Mentionable>> listMentionableFriends() {
        return NemoManagers.friendManager.listSelectableFriendsAsync()
                .map(accounts -> {
                    List<Mentionable> mentionables = new ArrayList<>();
                    for (Account account : accounts) {
                        // The icon URL is built from a thumbnail that carries only the account id,
                        // with null as its second argument.
                        mentionables.add(new Mentionable(account.getId(), account.getName(), Account.resolveIconUrl(new AccountThumbnail(account.getId(), null), NemoManagers.pref)));
                    }
                    return mentionables;
                });
    }

    /**
     * The uid is taken up front for the broadcast. The local block, the one-to-one chat deletion
     * and the broadcast run only inside map, after the server call succeeds.
     */
    public IFuture<Void> blockAccount(@NonNull Account account) {
        String uid = account.getId();
        return NemoManagers.friendService.blockFriend(NemoManagers.pref.getUid(), uid, account.getFriendState())
                .map((Void it) -> {

                    NemoManagers.friendManager.blockAccount(account);
                    NemoManagers.chatGroupDaemon.deleteOneToOneChatGroup(account);
                    NemoManagers.broadcastService.broadcastFriendBlocked(uid);
                    return it;
                });
    }

    public IFuture<Void> blockAccount(@NonNull AccountDto accountDto) {
        // Merges the DTO into a local Account first, so the Account overload can read its id and
        // friend state.
        Account account = NemoManagers.friendManager.mergeAccountDto(accountDto);
        return blockAccount(account);
    }

    public IFuture<Void> unblockAccount(@NonNull Account account) {
        // The state to restore is read before unblockAccount changes the local account.
        Account.FriendState beforeFriendState = account.resolveBeforeBlockFriendState();
        return NemoManagers.friendService.unblockFriend(NemoManagers.pref.getUid(), account.getId(), beforeFriendState)
                .map((Void it) -> {
                    NemoManagers.friendManager.unblockAccount(account);
                    NemoManagers.broadcastService.broadcastFriendUnblocked(account.getId());
                    return it;
                });
    }

}
