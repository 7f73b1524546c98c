/*
 * Declares the account calls a client can make, from nickname, device registration and profile
 * updates to lookups by uid, phone, Facebook or Twitter id. Methods come in two styles: blocking
 * ones that declare AsyncException and return directly, and ones that return an IFuture.
 * findProfile mixes both, returning a future while also declaring AsyncException.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.account.AccountCreditDto;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.model.account.ProfileDto;

import java.util.List;
import java.util.Map;

public interface IAccountService {
	
	public void updateNickname(String uid, String nickname) throws AsyncException;

	public void updateIconExists(String uid, boolean iconExists) throws AsyncException;
	
	/**
	 * These three take the same two strings in the order registrationId, then deviceId, so a swap
	 * compiles silently.
	 */
	public void updateC2dmRegistrationId(String registrationId, String deviceId) throws AsyncException;

	public void updateGcmRegistrationId(String registrationId, String deviceId) throws AsyncException;

	public void migrateFromC2dmToGcm(String registrationId, String deviceId) throws AsyncException;

	public AccountDto findAccountByUsername(String username) throws AsyncException;

	public List<AccountDto> listAccountsByUids(List<String> uids) throws AsyncException;

	/**
	 * The lookups by fbuids, raw phones and Twitter ids return maps: String-keyed for the first
	 * two, Long-keyed for Twitter. The lookups by uids and by phones return plain lists.
	 */
	public Map<String, AccountDto> listAccountsByFbuids(List<String> fbuids) throws AsyncException;

	public Map<String, AccountDto> listAccountsByRawPhones(List<String> rawPhones, String coutryCode) throws AsyncException;

	public List<AccountDto> listAccountsByPhones(List<String> phones) throws AsyncException;

	public Map<Long, AccountDto> listAccountsByTwitterIds(List<Long> twitterIds) throws AsyncException;

	/**
	 * Takes a map from String keys to Long times and returns the matching accounts as a list.
	 */
	public List<AccountDto> listModifiedAccounts(Map<String, Long> lastModifiedTimes) throws AsyncException;

	public IFuture<ProfileDto> findProfile(String uid) throws AsyncException;

	public void disableUser(String uid) throws AsyncException;
	
	public boolean isExcludeInMutualFriends(String uid) throws AsyncException;
	
	public void setExcludeInMutualFriends(String uid, boolean exclude) throws AsyncException;

	public boolean isExcludeInRecommendFriends(String uid) throws AsyncException;

	public void setExcludeInRecommendFriends(String uid, boolean exclude) throws AsyncException;

	public void connectTwitter(String uid, long twitterId, String twitterOauthAccessToken) throws AsyncException;

	public void disconnectTwitter(String uid) throws AsyncException;

	/**
	 * Takes no uid, as do connectPhone, connectFacebook, updatePalPlusIdPassword, createPalPlusId,
	 * updateUseOfflineSequence and updateDescription.
	 */
	public void updateCoverUrl(String coverUrl) throws AsyncException;

	public IFuture<AccountCreditDto> getCreditByUid(String uid);

	public IFuture<AccountInfoDto> getAccountInfo(final String uid);

	public IFuture<AccountDto> findAccountByUid(String uid, boolean includeInactive);

	public IFuture<Boolean> isPublicProfile(String uid);

	/**
	 * The boxed Boolean here and in updatePublicFavoriteBoards admits null, unlike the primitive
	 * boolean in setExcludeInMutualFriends.
	 */
	public IFuture<Void> updatePublicProfile(String uid, Boolean publicProfile);

	public IFuture<Void> updatePublicFavoriteBoards(String uid, Boolean publicFavoriteBoards);

	/**
	 * Five String parameters passed by position; their order matters, and a swap compiles.
	 */
	public IFuture<AccountDto> connectPhone(String phoneNumber, String countryCode, String rawPhoneNumber, String registerKey, String pincode);

	public IFuture<Void> connectFacebook(String facebookId, String facebookAccessToken, String email, String locale, String name);

	public void disconnectFacebook(String uid) throws AsyncException;
	
	public IFuture<Void> updatePalPlusIdPassword(String newPassword);

	public IFuture<Void> createPalPlusId(String newPalPlusId, String newPassword);
	
	public IFuture<Void> updateUseOfflineSequence(boolean useOfflineSequence);
	
	public IFuture<Void> updateDescription(String description);

}
