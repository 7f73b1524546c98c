/*
 * Holds the full profile of the signed-in account as the server sends it. It wraps an AccountDto
 * with its creation time, push-notification registration ids for several services, linked social
 * ids, device details, an access token and privacy flags. Jackson builds it through the annotated
 * constructor, which reads the nested AccountDto with that class's own constructor. The fields are
 * final and there are no setters. There is no equals, so two profiles are equal only when they are
 * the same object.
 */
package com.obtazo.nemo.model.account;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ProfileDto implements IDataTransferObject {

    /**
     * Kept fixed so that serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The nested account, built by Jackson through AccountDto's own annotated constructor.
     */
    private final AccountDto account;
    private final long createTime;
    private final String c2dmRegistrationId;
    private final String apnsDeviceToken;
    private final String apnsSound;
    /**
     * These three use the Boolean wrapper, so each can be null as well as true or false. Code
     * reading them must handle null before unboxing, or the unboxing throws a
     * NullPointerException.
     */
    private final Boolean excludeInMutualFriends;
    private final Boolean excludeInRecommendFriends;
    private final Boolean disabled;
    private final String fbuid;
    /**
     * A Long wrapper that can be null, unlike createTime, which is a plain long.
     */
    private final Long twitterId;
    private final String osType;
    private final String osVersion;
    private final String phoneModel;
    private final String gcmRegistrationId;
    private final String rpcAccessToken;
    /**
     * publicProfile and useOfflineSequence are plain booleans, so they can never be null.
     */
    private final boolean publicProfile;
    /**
     * Held separately from the nested account's email, and the constructor does not keep the two
     * in step.
     */
    private final String email;
    private final boolean useOfflineSequence;

    /**
     * Each parameter is filled from the JSON key named in its annotation. The wrapper types here
     * allow null, while the primitive ones do not.
     */
    @JsonCreator
    public ProfileDto(
            @JsonProperty("account") AccountDto account,
            @JsonProperty("createTime") long createTime,
            @JsonProperty("c2dmRegistrationId") String c2dmRegistrationId,
            @JsonProperty("apnsDeviceToken") String apnsDeviceToken,
            @JsonProperty("apnsSound") String apnsSound,
            @JsonProperty("excludeInMutualFriends") Boolean excludeInMutualFriends,
            @JsonProperty("excludeInRecommendFriends") Boolean excludeInRecommendFriends,
            @JsonProperty("disabled") Boolean disabled,
            @JsonProperty("fbuid") String fbuid,
            @JsonProperty("twitterId") Long twitterId,
            @JsonProperty("osType") String osType,
            @JsonProperty("osVersion") String osVersion,
            @JsonProperty("phoneModel") String phoneModel,
            @JsonProperty("gcmRegistrationId") String gcmRegistrationId,
            @JsonProperty("rpcAccessToken") String rpcAccessToken,
            @JsonProperty("publicProfile") boolean publicProfile,
            @JsonProperty("email") String email,
            @JsonProperty("useOfflineSequence") boolean useOfflineSequence) {
        this.account = account;
        this.createTime = createTime;
        this.c2dmRegistrationId = c2dmRegistrationId;
        this.apnsDeviceToken = apnsDeviceToken;
        this.apnsSound = apnsSound;
        this.excludeInMutualFriends = excludeInMutualFriends;
        this.excludeInRecommendFriends = excludeInRecommendFriends;
        this.disabled = disabled;
        this.fbuid = fbuid;
        this.twitterId = twitterId;
        this.osType = osType;
        this.osVersion = osVersion;
        this.phoneModel = phoneModel;
        this.gcmRegistrationId = gcmRegistrationId;
        this.rpcAccessToken = rpcAccessToken;
        this.publicProfile = publicProfile;
        this.email = email;
        this.useOfflineSequence = useOfflineSequence;
    }

    public AccountDto getAccount() {
        return account;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getC2dmRegistrationId() {
        return c2dmRegistrationId;
    }

    public String getApnsDeviceToken() {
        return apnsDeviceToken;
    }

    public String getApnsSound() {
        return apnsSound;
    }

    /**
     * Returns the wrapper unchanged, so callers receive null when the server sent none.
     */
    public Boolean getExcludeInMutualFriends() {
        return excludeInMutualFriends;
    }

    public Boolean getExcludeInRecommendFriends() {
        return excludeInRecommendFriends;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public String getFbuid() {
        return fbuid;
    }

    /**
     * May return null. Unboxing it to a long without a check throws a NullPointerException.
     */
    public Long getTwitterId() {
        return twitterId;
    }

    public String getOsType() {
        return osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public String getGcmRegistrationId() {
        return gcmRegistrationId;
    }

    public String getRpcAccessToken() {
        return rpcAccessToken;
    }

    public boolean isPublicProfile() {
        return publicProfile;
    }

    public String getEmail() {
        return email;
    }

    public boolean isUseOfflineSequence() {
        return useOfflineSequence;
    }

    @Override
    public String toString() {
        // The nested account appears through AccountDto's own toString. Wrapper fields print as
        // "null" when absent.
        return "ProfileDto{" + "account=" + account + ", "
                + "createTime=" + createTime + ", "
                + "c2dmRegistrationId=" + c2dmRegistrationId + ", "
                + "apnsDeviceToken=" + apnsDeviceToken + ", "
                + "apnsSound=" + apnsSound + ", "
                + "excludeInMutualFriends=" + excludeInMutualFriends + ", "
                + "excludeInRecommendFriends=" + excludeInRecommendFriends + ", "
                + "disabled=" + disabled + ", "
                + "fbuid=" + fbuid + ", "
                + "twitterId=" + twitterId + ", "
                + "osType=" + osType + ", "
                + "osVersion=" + osVersion + ", "
                + "phoneModel=" + phoneModel + ", "
                + "gcmRegistrationId=" + gcmRegistrationId + ", "
                + "rpcAccessToken=" + rpcAccessToken + ", "
                + "publicProfile=" + publicProfile + ", "
                + "email=" + email + ", "
                + "useOfflineSequence=" + useOfflineSequence + "}";
    }
}
