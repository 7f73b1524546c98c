/*
 * Bridges device registration between the remote registration service and the local Backup store.
 * Most methods forward their arguments to one of the two and return its result unchanged.
 * createInvisibleOneToOneChatGroups and findLocalMissingAccount combine them: they check the local
 * store first so that only data missing locally is requested or reported. The Facebook profile
 * path also fills in device details from android.os.Build instead of taking them from the caller.
 */
package com.obtazo.nemo.regist.model;

import android.accounts.AccountManager;
import android.os.Build;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.service.IRegistrationService;
import com.obtazo.nemo.db.Backup;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.model.CreateAccountDuplicateException;
import com.obtazo.nemo.model.CreateAccountWithFacebookDuplicateException;
import com.obtazo.nemo.model.FacebookAuthenticationException;
import com.obtazo.nemo.model.InvalidPhoneNumberException;
import com.obtazo.nemo.model.InvalidPincodeException;
import com.obtazo.nemo.model.InvalidSmsNumberException;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.model.friend.FriendDto;
import com.obtazo.nemo.model.group.ChatGroupDto;

import java.util.ArrayList;
import java.util.List;

public class RegistrationManager {
	private final AccountManager accountManager;
	private final IRegistrationService registrationService;

	private final Backup backup;
	
	public RegistrationManager(AccountManager accountManager,
			IRegistrationService registrationService, Backup backup) {
		super();
		this.accountManager = accountManager;
		this.registrationService = registrationService;
		this.backup = backup;
	}

	/**
	 * Collects the ids of friends with no local one-to-one group, asks the server for all of them
	 * in one call, then stores each returned group locally for myUid. For example, with three
	 * friends where only one already has a local group, two ids are sent and whatever groups come
	 * back are saved.
	 */
	public void createInvisibleOneToOneChatGroups(List<Account> friends, String myUid) throws AsyncException {
		List<String> newFriendUids = new ArrayList<String>();
		for (Account friend : friends) {
			ChatGroup foundGroup = backup.findOneToOneByAccount(friend);
			if (foundGroup == null) {
				newFriendUids.add(friend.getId());
			}
		}
		// An empty friend list, or one where every friend already has a group, makes no server
		// call at all.
		if (!newFriendUids.isEmpty()) {
			List<ChatGroupDto> groups = registrationService
					.findOrCreateOneToOneGroups(newFriendUids);
			for (ChatGroupDto group : groups) {
				// The same false flag is passed for every group stored here.
				backup.createChatGroup(group, false, myUid);
			}
		}
	}
	
	/**
	 * Keeps input order and duplicates, so [a, b, a] with only b stored locally yields [a, a]; an
	 * empty input gives an empty list.
	 */
	public List<String> findLocalMissingAccount(List<String> memberUids) {
		List<String> result = new ArrayList<String>();
		for (String uid : memberUids) {
			if (backup.findAccountById(uid) == null)
				result.add(uid);
		}
		return result;
	}

	public ProfileDto findOrCreateProfile(String pincodeToken, String pincode,
			String rawPhoneNumber, String countryCodeIso3166, String device,
			String nickname, String osVersion, String phoneModel)
			throws InvalidPincodeException,
			CreateAccountDuplicateException,
			InvalidPhoneNumberException, AsyncException {
		// Despite the name, nothing is looked up locally; the profile comes entirely from the
		// service call with the arguments passed through as given.
		return registrationService.createProfileDto(pincodeToken, pincode,
				rawPhoneNumber, countryCodeIso3166, device, nickname, osVersion, phoneModel);
	}

	public ProfileDto findOrCreateProfileWithFacebook(String fbuid,
			String accessToken, String device, String nickname, String gender,
			String birthday, String locale) throws AsyncException,
			CreateAccountWithFacebookDuplicateException,
			FacebookAuthenticationException {
		// Device description sent to the server is assembled from the Build model, manufacturer
		// and device fields.
		String phoneModel = String.format("model: %s, manufacturer: %s, deivce: %s", Build.MODEL,
				Build.MANUFACTURER, Build.DEVICE);
		// Platform is fixed as "android" and the OS version comes from Build.VERSION.RELEASE,
		// whereas the phone-number path takes both from its caller.
		return registrationService.createProfileWithFacebook(fbuid,
				accessToken, device, nickname, "android",  
				Build.VERSION.RELEASE, phoneModel, 
				gender, birthday, locale);
	}
	
	public String getPincodeForSendSms(String rawPhoneNumber, String defaultCountryCode, String pincodeToken) 
			throws AsyncException, InvalidPhoneNumberException {
		return registrationService.getPincode(rawPhoneNumber, defaultCountryCode, pincodeToken);
	}
	
	public boolean isBackupExists(String uid) {
		return backup.isBackupExists(uid);
	}
	
	public List<AccountDto> listAccountsByUids(List<String> uids) throws AsyncException {
		return registrationService.listAccountsByUids(uids);
	}
	
	public List<FriendDto> listFriendsWithState() throws AsyncException {
		return registrationService.listFriendsWithState();
	}

	public List<ChatGroupDto> listMultiChatGroupsFromServer() throws AsyncException {
		return registrationService.listMultiChatGroups();
	}
	
	public void requestPincode(String rawPhoneNumber,
			String countryCodeIso3166, String pincodeToken, String mcc, String mnc)
			throws AsyncException, InvalidPhoneNumberException,
			InvalidSmsNumberException {
		registrationService.requestPincode(rawPhoneNumber, countryCodeIso3166,
				pincodeToken, mcc, mnc);
	}
	
	public boolean restoreBackup(String uid, String deviceId) {
		return backup.restoreBackup(uid, deviceId);
	}
	
	/**
	 * Writes are delegated to Backup; unlike the service methods these declare no checked
	 * exceptions.
	 */
	public void saveAccounts(List<Account> accounts) {
		backup.saveAllAccounts(accounts);
	}

	public List<Account> saveFriendsDataFromServer(List<FriendDto> friendsFromServer) {
		return backup.saveFriendData(friendsFromServer);
	}
	
	public List<ChatGroup> saveMultiChatGroups(List<ChatGroupDto> chatGroupDtos, String myUid) {
		return backup.saveMultiChatGroups(chatGroupDtos, myUid);
	}
	
	public void truncateNemoDb() {
		backup.truncateNemoDb();
	}

}
