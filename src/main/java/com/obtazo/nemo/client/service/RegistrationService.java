/*
 * Client calls for account setup: requesting and reading a pincode for a phone number, and
 * creating a profile from a pincode, a Facebook login or a Google ID token. They also load
 * friends, accounts and chat groups. Each call builds one request and runs it through the shared
 * RpcRestClient. The synchronous methods rethrow the checked domain exceptions they declare and
 * turn every other DomainException into SyntaxErrorException. createProfileWithGoogle instead
 * returns an IFuture and does no translation itself.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.mapper.AccountDtoListMapper;
import com.obtazo.nemo.client.mapper.ChatGroupDtoListMapper;
import com.obtazo.nemo.client.mapper.FriendDtoListMapper;
import com.obtazo.nemo.client.mapper.ProfileDtoMapper;
import com.obtazo.nemo.client.mapper.SingleWrapperMapper;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.client.rpcrest.RpcRestClient.RequestConfig;
import com.obtazo.nemo.model.CreateAccountDuplicateException;
import com.obtazo.nemo.model.CreateAccountWithFacebookDuplicateException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.FacebookAuthenticationException;
import com.obtazo.nemo.model.InvalidPhoneNumberException;
import com.obtazo.nemo.model.InvalidPincodeException;
import com.obtazo.nemo.model.InvalidSmsNumberException;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.model.friend.FriendDto;
import com.obtazo.nemo.model.group.ChatGroupDto;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

import java.util.List;
import java.util.Locale;

public class RegistrationService implements IRegistrationService {
	private final RpcRestClient rpcRestClient;
	
	public RegistrationService(RpcRestClient rpcRestClient) {
		this.rpcRestClient = rpcRestClient;
	}
	
	/**
	 * Posts the pincode token and code with the phone number and device details to createProfile.
	 * The country code goes under defaultCountryCode, osType is fixed to "android", and
	 * ProfileDtoMapper maps the reply.
	 */
	@Override
	public ProfileDto createProfileDto(final String pincodeToken, final String pincode, final String rawPhoneNumber, 
			final String countryCodeIso3166, final String device, final String nickname, final String osVersion, final String phoneModel) 
					throws AsyncException, InvalidPincodeException, CreateAccountDuplicateException, InvalidPhoneNumberException {
		try {
			return rpcRestClient.execute(new RequestConfig<ProfileDto>() {
				@Override
				public Requestable<ProfileDto> config(RequestBuilder builder) {
					return builder.withHttpPost()
							.withPath("/accountService/createProfile")
							.withAddParam("pincodeToken", pincodeToken)
							.withAddParam("pincode", pincode)
							.withAddParam("rawPhoneNumber", rawPhoneNumber)
							.withAddParam("defaultCountryCode", countryCodeIso3166)
							.withAddParam("device", device)
							.withAddParam("nickname", nickname)
							.withAddParam("osType", "android")
							.withAddParam("osVersion", osVersion)
							.withAddParam("phoneModel", phoneModel)
							.build(ProfileDtoMapper.INSTANCE);
				}
			});
		} catch (DomainException exception) {
			// The three declared types are tested in turn and rethrown unchanged. Anything else,
			// such as a plain DomainException, falls through to SyntaxErrorException.
			if (exception instanceof InvalidPincodeException) throw (InvalidPincodeException) exception;
			if (exception instanceof InvalidPhoneNumberException) throw (InvalidPhoneNumberException) exception;
			if (exception instanceof CreateAccountDuplicateException) throw (CreateAccountDuplicateException) exception;
			throw new SyntaxErrorException();
		}
	}
	
	/**
	 * The osType argument is not used, since the request always sends "android". The locale
	 * argument goes out as facebookLocale, and gender and birthday are passed as given.
	 */
	@Override
	public ProfileDto createProfileWithFacebook(final String fbuid, final String accessToken, final String device, final String nickname,
			final String osType, final String osVersion, final String phoneModel, final String gender, final String birthday, final String locale)
			throws AsyncException, CreateAccountWithFacebookDuplicateException, FacebookAuthenticationException {
		try {
			return rpcRestClient.execute(new RequestConfig<ProfileDto>() {
				@Override
				public Requestable<ProfileDto> config(RequestBuilder builder) {
					return builder.withHttpPost()
							.withPath("/accountService/createProfileWithFacebook")
							.withAddParam("fbuid", fbuid)
							.withAddParam("accessToken", accessToken)
							.withAddParam("device", device)
							.withAddParam("nickname", nickname)
							.withAddParam("osType", "android")
							.withAddParam("osVersion", osVersion)
							.withAddParam("phoneModel", phoneModel)
							.withAddParam("gender", gender)
							.withAddParam("birthday", birthday)
							.withAddParam("facebookLocale", locale)
							.build(ProfileDtoMapper.INSTANCE);
				}
			});
		} catch (DomainException exception) {
			if (exception instanceof CreateAccountWithFacebookDuplicateException) throw (CreateAccountWithFacebookDuplicateException) exception;
			if (exception instanceof FacebookAuthenticationException) throw (FacebookAuthenticationException) exception;
			throw new SyntaxErrorException();
		}
	}
	
	@Override
	public List<ChatGroupDto> findOrCreateOneToOneGroups(final List<String> friendUids) throws AsyncException {
		try {
			return rpcRestClient.execute(new RequestConfig<List<ChatGroupDto>>() {
				@Override
				public Requestable<List<ChatGroupDto>> config(RequestBuilder builder) {
					// No HTTP method is set, so the builder's default applies. The whole uid list
					// is handed to withAddParam under memberUids, and the reply is mapped to a
					// list of groups.
					return builder.withPath("/chatGroupService/findOrCreateOneToOneGroups")
							.withAddParam("memberUids", friendUids)
							.build(ChatGroupDtoListMapper.INSTANCE);
				}
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
	
	@Override
	public String getPincode(final String rawPhoneNumber, final String countryCodeIso3166, final String pincodeToken) throws AsyncException, InvalidPhoneNumberException {
		try {
			return rpcRestClient.execute(new RequestConfig<String>() {
				@Override
				public Requestable<String> config(RequestBuilder builder) {
					// Sends the same phone number, country code and token trio as requestPincode,
					// and reads the pincode back as a single String through SingleWrapperMapper.
					return builder.withPath("/accountService/getPincode")
							.withAddParam("rawPhoneNumber", rawPhoneNumber)
							.withAddParam("defaultCountryCode", countryCodeIso3166)
							.withAddParam("pincodeToken", pincodeToken)
							.build(new SingleWrapperMapper());
				}
			});
		} catch (InvalidPhoneNumberException e) {
			// InvalidPhoneNumberException is caught ahead of DomainException so that it reaches
			// the caller with its own type.
			throw e;
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	@Override
	public List<AccountDto> listAccountsByUids(final List<String> uids) throws AsyncException {
		try {
			return rpcRestClient.execute(new RequestConfig<List<AccountDto>>() {
				@Override
				public Requestable<List<AccountDto>> config(RequestBuilder builder) {
					// As in findOrCreateOneToOneGroups, no HTTP method is set and a list is passed
					// as one parameter; AccountDtoListMapper builds the result.
					return builder.withPath("/accountService/listAccountsByUids")
						.withAddParam("uids", uids)
						.build(AccountDtoListMapper.INSTANCE);
				}
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	@Override
	public List<FriendDto> listFriendsWithState() throws AsyncException {
		try {
			return rpcRestClient.execute(new RequestConfig<List<FriendDto>>() {
				@Override
				public Requestable<List<FriendDto>> config(RequestBuilder builder) {
					// No parameters are sent, only the path, and FriendDtoListMapper maps the
					// reply to FriendDto objects.
					return builder.withPath("/friendService/listFriendsWithState")
						.build(FriendDtoListMapper.INSTANCE);
				}
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	@Override
	public List<ChatGroupDto> listMultiChatGroups() throws AsyncException {
		try {
			return rpcRestClient.execute(new RequestConfig<List<ChatGroupDto>>() {
				@Override
				public Requestable<List<ChatGroupDto>> config(RequestBuilder builder) {
					return builder.withPath("/chatGroupService/listMultiChatGroups")
						.build(ChatGroupDtoListMapper.INSTANCE);
				}
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
	
	@Override
	public void requestPincode(final String rawPhoneNumber, final String countryCodeIso3166, final String pincodeToken, 
			final String mobileCountryCode, final String mobileNetworkCode) throws AsyncException, InvalidPhoneNumberException, InvalidSmsNumberException {
		try {
			// The locale is read once from the JVM default before the request is built, so the
			// request carries the default at call time. Locale.toString gives forms such as
			// "en_US", or just "en" when no country is set.
			final String locale = Locale.getDefault().toString();
			rpcRestClient.execute(new RequestConfig<Void>() {
				@Override
				public Requestable<Void> config(RequestBuilder builder) {
					return builder.withHttpPost()
							.withPath("/accountService/requestPincodeWithSmsEx")
							.withAddParam("rawPhoneNumber", rawPhoneNumber)
							.withAddParam("defaultCountryCode", countryCodeIso3166)
							.withAddParam("pincodeToken", pincodeToken)
							.withAddParam("mobileCountryCode", mobileCountryCode)
							.withAddParam("mobileNetworkCode", mobileNetworkCode)
							.withAddParam("locale", locale)
							.build(Void.class);
					}
			});
		} catch (InvalidPhoneNumberException e) {
			// Phone and SMS number failures are rethrown with their own types, and other domain
			// failures become SyntaxErrorException.
			throw e;
		} catch (InvalidSmsNumberException e) {
			throw e;
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
		
	}
	


	/**
	 * Finds or creates the profile of the Google account the ID token was issued for.
	 */
	public IFuture<ProfileDto> createProfileWithGoogle(final String idToken, final String device, final String nickname,
			final String osVersion, final String phoneModel) {
		// Runs through executeWithFuture and returns without waiting for the reply. No exception
		// translation happens here, so how failures reach the caller depends on the IFuture that
		// executeWithFuture returns. osType is fixed to "android" as in the other profile calls.
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost()
				.withPath("/accountService/createProfileWithGoogle")
				.withAddParam("idToken", idToken)
				.withAddParam("device", device)
				.withAddParam("nickname", nickname)
				.withAddParam("osType", "android")
				.withAddParam("osVersion", osVersion)
				.withAddParam("phoneModel", phoneModel)
				.build(ProfileDtoMapper.INSTANCE));
	}
}
