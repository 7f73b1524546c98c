/*
 * AccountService forwards account operations to a server over two transports. nemoRpcService sends
 * frames named "accountService.<method>" with positional arguments and a mapper that decodes the
 * reply. rpcRestClient sends HTTP requests on "/accountService/<method>" paths, each built by a
 * lambda or anonymous RequestConfig that receives a RequestBuilder. Methods returning IFuture hand
 * back the pending result without blocking, while the others call the blocking sendFrameWithResult
 * or execute and rethrow any DomainException as a SyntaxErrorException. The class keeps no state
 * beyond the two clients set in the constructor.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.mapper.AccountDtoListMapper;
import com.obtazo.nemo.client.mapper.AccountDtoMapMapper;
import com.obtazo.nemo.client.mapper.AccountDtoMapper;
import com.obtazo.nemo.client.mapper.BooleanMapper;
import com.obtazo.nemo.client.mapper.FbuidAccountDtoMapMapper;
import com.obtazo.nemo.client.mapper.ProfileDtoMapper;
import com.obtazo.nemo.client.mapper.SubAccountDtoListMapper;
import com.obtazo.nemo.client.mapper.SubAccountDtoMapper;
import com.obtazo.nemo.client.mapper.TimedPincodeDtoMapper;
import com.obtazo.nemo.client.mapper.TwitterIdAccountDtoMapMapper;
import com.obtazo.nemo.client.mapper.VoidMapper;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.account.AccountCreditDto;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.model.account.SubAccountDto;
import com.obtazo.nemo.model.account.TimedPincodeDto;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountService implements IAccountService {
  /**
   * Channel for frame-based calls, addressed by a dotted service.method string and a positional
   * Object[] of arguments.
   */
  private final NemoRpcService nemoRpcService;
  /**
   * Channel for HTTP calls, addressed by URL path with named parameters added through
   * RequestBuilder.
   */
  private final RpcRestClient rpcRestClient;
  
  /**
   * Stores both clients without checking them, so a null client only surfaces as a
   * NullPointerException in the first method that uses it.
   */
  public AccountService(NemoRpcService nemoRpcService, RpcRestClient rpcRestClient ) {
    this.nemoRpcService = nemoRpcService;
    this.rpcRestClient = rpcRestClient;

  }
  
  /**
   * The argument array is positional, so the order uid, fbuid, gender, birthday, locale must match
   * the order the server reads them in. VoidMapper makes the future complete without a value.
   */
  @Override
  public IFuture<Void> connectFacebook(String uid, String fbuid, String gender, String birthday, String locale) {
    return nemoRpcService.sendFrameWithFuture("accountService.connectFacebook", 
        new Object[] {uid, fbuid, gender, birthday, locale}, 
        VoidMapper.INSTANCE);
  }

  /**
   * Sends an HTTP POST with two named parameters. build(Void.class) decodes the response by target
   * class instead of by a mapper instance.
   */
  @Override
  public IFuture<Void> createPalPlusId(String palPlusId, String password) {
    return rpcRestClient.executeWithFuture(config -> config.withPath("/accountService/createPalPlusId").withHttpPost()
        .withAddParam("palPlusId", palPlusId)
        .withAddParam("password", password)
        .build(Void.class));
  }

  /**
   * Only the new password is sent; the request names no account, unlike the uid-based frame calls.
   */
  @Override
  public IFuture<Void> updatePalPlusIdPassword(String password) {
    return rpcRestClient.executeWithFuture(config -> config.withPath("/accountService/updatePalPlusIdPassword").withHttpPost()
        .withAddParam("password", password)
        .build(Void.class));
  }
  
  /**
   * The boolean is handed to withAddParam as is, so its text form depends on how RequestBuilder
   * encodes parameter values.
   */
  @Override
  public IFuture<Void> updateUseOfflineSequence(boolean value) {
    return rpcRestClient.executeWithFuture(config -> config.withPath("/accountService/updateUseOfflineSequence").withHttpPost()
        .withAddParam("useOfflineSequence", value)
        .build(Void.class));
  }

  /**
   * The future resolves to the AccountDto decoded by AccountDtoMapper from the server's reply, so
   * the caller gets the updated account in the same round trip.
   */
  @Override
  public IFuture<AccountDto> connectPhone(String uid, String pincodeToken, String pincode, String rawPhoneNumber, String defaultCountryCodeISO3166) {
    return nemoRpcService.sendFrameWithFuture("accountService.connectPhone", 
        new Object[] {uid, pincodeToken, pincode, rawPhoneNumber, defaultCountryCodeISO3166},
        AccountDtoMapper.INSTANCE);
    
  }

  /**
   * twitterId goes into the frame as a long here, unlike listAccountsByTwitterIds, which converts
   * its ids to strings. The DomainException is not attached to the new exception, so its details
   * do not reach the caller.
   */
  @Override
  public void connectTwitter(String uid, long twitterId, String lang) throws AsyncException {
    try {
      nemoRpcService.sendFrameWithResult("accountService.connectTwitter", new Object[] {uid, twitterId, lang}, VoidMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }
  
  @Override
  public void disableUser(String uid) throws AsyncException {
    try {
      nemoRpcService.sendFrameWithResult("accountService.disableUser", new Object[] {uid}, VoidMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  @Override
  public void disconnectFacebook(String uid) throws AsyncException {
    try {
      nemoRpcService.sendFrameWithResult("accountService.disconnectFacebook", new Object[] {uid}, VoidMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  @Override
  public void disconnectTwitter(String uid) throws AsyncException {
    try {
      nemoRpcService.sendFrameWithResult("accountService.disconnectTwitter", new Object[] {uid}, VoidMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  /**
   * Blocks until the reply arrives and AccountDtoMapper decodes it. The parameter name is passed
   * through unchanged as the only frame argument.
   */
  @Override
  public AccountDto findAccountByUsername(String userame) throws AsyncException {
    try {
      return nemoRpcService.sendFrameWithResult("accountService.findAccountByUsername", new Object[] {userame}, AccountDtoMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  /**
   * No HTTP method is chosen here, unlike the update calls that add withHttpPost, so the request
   * uses whatever method the builder applies by default.
   */
  @Override
  public IFuture<AccountInfoDto> getAccountInfo(String uid) {
    return rpcRestClient.executeWithFuture(builder -> builder.withPath("/accountService/getAccountInfo")
        .withAddParam("uid", uid)
        .build(AccountInfoDto.class)); 
  }

  @Override
  public IFuture<AccountCreditDto> getCreditByUid(String uid) {
    return rpcRestClient.executeWithFuture(builder -> builder.withPath("/accountService/getCreditByUid")
        .withAddParam("uid", uid)
        .build(AccountCreditDto.class)); 
  }

  /**
   * The path is set after withHttpPost; the builder chain takes the two settings in either order,
   * as createPalPlusId sets them the other way round.
   */
  @Override
  public IFuture<Void> updateDescription(String description) {
    return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/accountService/updateDescription")
        .withAddParam("description", description)
        .build(Void.class));
  }

  /**
   * Uses the blocking execute instead of executeWithFuture, so the caller waits for the POST to
   * finish. The Void result is discarded.
   */
  @Override
  public void updateCoverUrl(String coverUrl) throws AsyncException {
    try {
      rpcRestClient.execute(builder -> builder.withHttpPost().withPath("/accountService/updateCoverUrl")
        .withAddParam("coverUrl", coverUrl)
        .build(Void.class));
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  /**
   * The POST response is decoded by TimedPincodeDtoMapper into the returned TimedPincodeDto. The
   * subId is the only parameter sent.
   */
  public TimedPincodeDto generateSubAccountSessionPincode(String subId) throws AsyncException {
    try {
      return rpcRestClient.execute(builder -> builder.withHttpPost()
        .withPath("/accountService/generateSubAccountSessionPincode")
        .withAddParam("subId", subId)
        .build(TimedPincodeDtoMapper.INSTANCE));
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  /**
   * Blocks on the frame call. BooleanMapper turns the reply into the returned primitive.
   */
  @Override
  public boolean isExcludeInMutualFriends(String uid) throws AsyncException {
    try {
      return nemoRpcService.sendFrameWithResult("accountService.isExcludeInMutualFriends", 
          new Object[] {uid}, BooleanMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }
  
  @Override
  public boolean isExcludeInRecommendFriends(String uid) throws AsyncException {
    try {
      return nemoRpcService.sendFrameWithResult("accountService.isExcludeInRecommendFriends", 
          new Object[] {uid}, BooleanMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  /**
   * The whole list is sent as one frame argument. FbuidAccountDtoMapMapper decodes the reply into
   * a map with String keys.
   */
  @Override
  public Map<String, AccountDto> listAccountsByFbuids(List<String> fbuids) throws AsyncException {
    try {
      return nemoRpcService.sendFrameWithResult("accountService.listAccountsByFbuids", 
          new Object[] {fbuids}, FbuidAccountDtoMapMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  /**
   * Unlike the fbuid and raw-phone lookups, the reply is decoded as a flat list.
   */
  @Override
  public List<AccountDto> listAccountsByPhones(List<String> phones) throws AsyncException {
    try {
      return nemoRpcService.sendFrameWithResult("accountService.listAccountsByPhones", 
          new Object[] {phones}, AccountDtoListMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  /**
   * countryCodeIso3166 is sent as a second argument beside the list, for the server to use with
   * the raw numbers. AccountDtoMapMapper builds the returned map.
   */
  @Override
  public Map<String, AccountDto> listAccountsByRawPhones(List<String> rawPhones, String countryCodeIso3166) throws AsyncException {
    try {
      return nemoRpcService.sendFrameWithResult("accountService.listAccountsByRawPhones", 
          new Object[] {rawPhones, countryCodeIso3166}, AccountDtoMapMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  @Override
  public Map<Long, AccountDto> listAccountsByTwitterIds(List<Long> twitterIds) throws AsyncException {
    // The conversion runs inside the try block, but a null list or null element throws
    // NullPointerException, which is not a DomainException and so escapes uncaught.
    try {
      // twitter ids are sent to the server as strings
      List<String> twitterIdsInStr = new ArrayList<String>();
      for (Long twitterId : twitterIds) {
        // For example, [123L, 456L] becomes ["123", "456"]; TwitterIdAccountDtoMapMapper then
        // decodes the reply into a map with Long keys.
        twitterIdsInStr.add(twitterId.toString());
      }
      return nemoRpcService.sendFrameWithResult("accountService.listAccountsByTwitterIds", 
          new Object[] {twitterIdsInStr}, TwitterIdAccountDtoMapMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  @Override
  public List<AccountDto> listAccountsByUids(List<String> uids) throws AsyncException {
    try {
      return nemoRpcService.sendFrameWithResult("accountService.listAccountsByUids", 
          new Object[] {uids}, AccountDtoListMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }
  
  /**
   * The lambda builds the request. Its cache mode follows ignoreCache: true selects
   * withHttpGetNoCache and false selects withHttpGetAllowCache.
   */
  @Override
  public IFuture<AccountDto> findAccountByUid(String uid, boolean ignoreCache) {
    return rpcRestClient.executeWithFuture(builder -> {
      RequestBuilder b = builder.withPath("/accountService/findAccountByUid").withAddParam("uid", uid);
      if(ignoreCache) {
        // The return value is dropped, so the mode is applied only if the builder changes itself
        // in place, which b's later build relies on.
        b.withHttpGetNoCache();
      } else {
        b.withHttpGetAllowCache();
      }
      return b.build(AccountDtoMapper.INSTANCE); });
  }

  /**
   * The map of String to Long is sent whole as one frame argument. AccountDtoListMapper decodes
   * the returned list.
   */
  @Override
  public List<AccountDto> listModifiedAccounts(Map<String, Long> userUpdateTimeMap) throws AsyncException {
    try {
      return nemoRpcService.sendFrameWithResult("accountService.listModifiedAccounts", 
          new Object[] {userUpdateTimeMap}, AccountDtoListMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  /**
   * Written with an anonymous RequestConfig instead of a lambda; the behaviour is the same. Like
   * getAccountInfo, it sets no HTTP method and sends no parameters.
   */
  public List<SubAccountDto> listSubAccounts() throws AsyncException {
    try {
      return rpcRestClient.execute(new RpcRestClient.RequestConfig<List<SubAccountDto>>() {
        @Override
        public Requestable<List<SubAccountDto>> config(RequestBuilder builder) {
          return builder.withPath("/accountService/listSubAccounts")
              .build(SubAccountDtoListMapper.INSTANCE); }
      });
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }
  
  /**
   * Sends uid and the new registration id in that order as a blocking frame call, discarding the
   * Void reply.
   */
  @Override
  public void migrateFromC2dmToGcm(String uid, String gcmRegistrationId) throws AsyncException {
    try {
      nemoRpcService.sendFrameWithResult("accountService.migrateFromC2dmToGcm", 
          new Object[] {uid, gcmRegistrationId}, VoidMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  /**
   * A parameterless POST. SubAccountDtoMapper decodes the SubAccountDto the server returns.
   */
  public SubAccountDto registerSubAccount() throws AsyncException {
    try {
      return rpcRestClient.execute(builder -> builder.withHttpPost()
        .withPath("/accountService/registerSubAccount")
        .build(SubAccountDtoMapper.INSTANCE));
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }  }

  /**
   * The boolean is boxed into the Object[] as the second argument.
   */
  @Override
  public void setExcludeInMutualFriends(String uid, boolean excludeInMutualFriends) throws AsyncException {
    try {
      nemoRpcService.sendFrameWithResult("accountService.setExcludeInMutualFriends", 
          new Object[] {uid, excludeInMutualFriends}, VoidMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  @Override
  public void setExcludeInRecommendFriends(String uid, boolean excludeInRecommendFriends) throws AsyncException {
    try {
      nemoRpcService.sendFrameWithResult("accountService.setExcludeInRecommendFriends", 
          new Object[] {uid, excludeInRecommendFriends}, VoidMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  /**
   * Same shape as updateGcmRegistrationId except for the frame name the server dispatches on.
   */
  @Override
  public void updateC2dmRegistrationId(String uid, String registration) throws AsyncException {
    try {
      nemoRpcService.sendFrameWithResult("accountService.updateC2dmRegistrationId", 
          new Object[] {uid, registration}, VoidMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  @Override
  public void updateGcmRegistrationId(String uid, String gcmRegistrationId) throws AsyncException {
    try {
      nemoRpcService.sendFrameWithResult("accountService.updateGcmRegistrationId", 
          new Object[] {uid, gcmRegistrationId}, VoidMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  @Override
  public void updateIconExists(String uid, boolean hasIcon) throws AsyncException {
    try {
      nemoRpcService.sendFrameWithResult("accountService.updateIconExists", 
          new Object[] {uid, hasIcon}, VoidMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  /**
   * Blocks until the server acknowledges. A rejection arrives as SyntaxErrorException.
   */
  @Override
  public void updateNickname(String uid, String newNickname) throws AsyncException {
    try {
      nemoRpcService.sendFrameWithResult("accountService.updateNickname", 
          new Object[] {uid, newNickname}, VoidMapper.INSTANCE);
    } catch (DomainException e) {
      throw new SyntaxErrorException();
    }
  }

  /**
   * Non-blocking frame call. The future resolves once ProfileDtoMapper decodes the reply.
   */
  @Override
  public IFuture<ProfileDto> findProfile(String uid) {
    return nemoRpcService.sendFrameWithFuture("accountService.findProfile", 
        new Object[] {uid}, 
        ProfileDtoMapper.INSTANCE);
  }
  
  /**
   * Returns a boxed Boolean future, unlike the blocking isExclude methods that return a primitive.
   */
  @Override
  public IFuture<Boolean> isPublicProfile(String uid) {
    return nemoRpcService.sendFrameWithFuture("accountService.isPublicProfile", 
        new Object[] {uid}, 
        BooleanMapper.INSTANCE);
  }

  /**
   * isChecked is a Boolean object, so a null value goes into the frame as is instead of failing at
   * unboxing.
   */
  @Override
  public IFuture<Void> updatePublicProfile(String uid, Boolean isChecked) {
    return nemoRpcService.sendFrameWithFuture("accountService.updatePublicProfile", 
        new Object[] {uid, isChecked}, 
        VoidMapper.INSTANCE);
  }
  
  @Override
  public IFuture<Void> updatePublicFavoriteBoards(String uid, Boolean isChecked) {
    return Futures.value(null);
  }

  /**
   * Connects the e-mail address and password to my account once the address is confirmed: the
   * server mails a confirmation link to it.
   */
  public IFuture<Void> prepareEmailConnection(String email, String password) {
    // The future completes when the POST returns, which is before the address is confirmed. The
    // e-mail and password are sent as named parameters.
    return rpcRestClient.executeWithFuture(config -> config.withPath("/accountService/prepareEmailConnection").withHttpPost()
        .withAddParam("email", email)
        .withAddParam("password", password)
        .build(Void.class));
  }
}
