/*
 * Declares registration calls: creating a profile by username or with Facebook, getting or
 * requesting a pincode for a phone number, and loading friends, accounts and chat groups. Every
 * method is blocking and declares AsyncException, some with further checked exceptions for invalid
 * input, duplicates or failed Facebook authentication.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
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

import java.util.List;

public interface IRegistrationService {

	/**
	 * Eight String parameters passed by position. gcmRegistrationId is fourth here but eighth in
	 * createProfileWithFacebook, so copying an argument list between the two compiles and puts
	 * values in the wrong slots.
	 */
	public ProfileDto createProfileDto(String username, String password, String nickname, 
			String gcmRegistrationId, String locale, String deviceId,
			String invitationToken, String registerKey) 
					throws AsyncException, InvalidPincodeException, CreateAccountDuplicateException, InvalidPhoneNumberException;

	public ProfileDto createProfileWithFacebook(String username, String password, String nickname, 
			String facebookId, String facebookToken, String locale, String deviceId, String gcmRegistrationId,
			String invitationToken, String registerKey) 
					throws AsyncException, CreateAccountWithFacebookDuplicateException, FacebookAuthenticationException;
	
	/**
	 * getPincode returns a String, while requestPincode returns nothing and can also fail with
	 * InvalidSmsNumberException.
	 */
	public String getPincode(String phoneNumber, String registerKey, String countryId) throws AsyncException, InvalidPhoneNumberException;
	
	public void requestPincode(String phoneNumber, String registerKey, String countryId, String smsNumber, String locale) 
			throws AsyncException, InvalidPhoneNumberException, InvalidSmsNumberException;

	public List<FriendDto> listFriendsWithState() throws AsyncException;

	/**
	 * These three repeat signatures from IAccountService and IChatGroupService.
	 */
	public List<AccountDto> listAccountsByUids(List<String> friendUids) throws AsyncException;

	public List<ChatGroupDto> listMultiChatGroups() throws AsyncException;

	public List<ChatGroupDto> findOrCreateOneToOneGroups(List<String> uids) throws AsyncException;

}
