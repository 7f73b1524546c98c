/*
 * Declares follow calls on a followee uid, plus listings that take a last uid (or current uid) and
 * a size. Every method returns an IFuture, and none declares a checked exception.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.follow.FollowerInfoDto;

import java.util.List;

public interface IFollowService {
	
	public IFuture<Void> follow(String followeeUid);
	
	public IFuture<Void> unfollow(String followeeUid);
	
	public IFuture<Boolean> isFollowing(String followeeUid);
	
	public IFuture<List<AccountDto>> listFollowings(String lastFolloweeUid, int size);
	
	public IFuture<List<AccountDto>> listFollowers(String lastFollowerUid, int size);

	public IFuture<List<FollowerInfoDto>> listFollowerInfos(String currentUid, int size);

}
