/*
 * Describes an account as the server sends it, with contact details, names, icon state,
 * broadcaster flag and thumbnail. Jackson builds it through the annotated constructor, and the
 * shorter constructor leaves the last two fields null. equals and hashCode both compare the same
 * ordered array from values(), so a field added to the class must also be added there.
 * toAccountThumbnail reduces the account to its uid and thumbnail.
 */
package com.obtazo.nemo.model.account;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class AccountDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String uid;
    private final String phone;
    private final String email;
    private final String nickname;
    private final String username;
    private final boolean iconExists;
    private final long lastUpdateTime;
    /**
     * Stored under the JSON key "isBroadcaster", both when read through the constructor and when
     * written through the annotated getter.
     */
    private final boolean broadcaster;
    private final String palPlusId;
    private final ThumbnailUrl thumbnailUrl;

    @JsonCreator
    public AccountDto(
            @JsonProperty("uid") String uid,
            @JsonProperty("phone") String phone,
            @JsonProperty("email") String email,
            @JsonProperty("nickname") String nickname,
            @JsonProperty("username") String username,
            @JsonProperty("iconExists") boolean iconExists,
            @JsonProperty("lastUpdateTime") long lastUpdateTime,
            @JsonProperty("isBroadcaster") boolean broadcaster,
            @JsonProperty("palPlusId") String palPlusId,
            @JsonProperty("thumbnailUrl") ThumbnailUrl thumbnailUrl) {
        this.uid = uid;
        this.phone = phone;
        this.email = email;
        this.nickname = nickname;
        this.username = username;
        this.iconExists = iconExists;
        this.lastUpdateTime = lastUpdateTime;
        this.broadcaster = broadcaster;
        this.palPlusId = palPlusId;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUsername() {
        return username;
    }

    public boolean isIconExists() {
        return iconExists;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Without this annotation Jackson would name the property "broadcaster" after the getter and
     * write a key that the constructor does not read.
     */
    @JsonProperty("isBroadcaster")
    public boolean isBroadcaster() {
        return broadcaster;
    }

    public String getPalPlusId() {
        return palPlusId;
    }

    public ThumbnailUrl getThumbnailUrl() {
        return thumbnailUrl;
    }

    public AccountDto(String uid, String phone, String email, String nickname, String username, boolean iconExists,
            long lastUpdateTime, boolean broadcaster) {
        // palPlusId and thumbnailUrl start as null. An account built this way is unequal to one
        // with those fields set.
        this(uid, phone, email, nickname, username, iconExists, lastUpdateTime, broadcaster, null, null);
    }

    public AccountThumbnail toAccountThumbnail() {
        // The new object shares this account's ThumbnailUrl reference.
        return new AccountThumbnail(uid, thumbnailUrl);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Arrays.equals compares element by element. The boxed boolean and long values compare by
        // value, and two nulls in the same slot count as equal.
        return Arrays.equals(values(), ((AccountDto) o).values());
    }

    @Override
    public int hashCode() {
        // Built from the same array as equals, so equal accounts always give the same hash.
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // The order of the array must stay the same for equals and hashCode to agree.
        return new Object[] {uid, phone, email, nickname, username, iconExists, lastUpdateTime, broadcaster, palPlusId, thumbnailUrl};
    }

    @Override
    public String toString() {
        return "AccountDto{" + "uid=" + uid + ", "
                + "phone=" + phone + ", "
                + "email=" + email + ", "
                + "nickname=" + nickname + ", "
                + "username=" + username + ", "
                + "iconExists=" + iconExists + ", "
                + "lastUpdateTime=" + lastUpdateTime + ", "
                + "broadcaster=" + broadcaster + ", "
                + "palPlusId=" + palPlusId + ", "
                + "thumbnailUrl=" + thumbnailUrl + "}";
    }
}
