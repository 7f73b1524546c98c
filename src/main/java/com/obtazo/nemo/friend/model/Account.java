/*
 * Models one account in the local friend list and maps it to and from rows of the ACCOUNTS table.
 * Instances come from the nested Builder, which is fed either by an AccountDto or by fromCursor
 * reading a Cursor whose columns match PROJECTION. createContentValuesWithoutPhoneNumber turns an
 * instance back into ContentValues. Friend status is held in the FriendState enum, and
 * updateFriendState keeps beforeBlockFriendState as the state held before a block. Static helpers
 * build local and remote key paths and public URLs for icons and covers, pick a default cover from
 * the last uid character, and normalize ids for display.
 */
package com.obtazo.nemo.friend.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.model.account.AccountThumbnail;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.InternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Pref;
import com.obtazo.util.StringLean;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class Account implements Serializable {

    /**
     * The constant names are what gets written to and read from the friend-state columns, through
     * name() and valueOf.
     */
    public enum FriendState {

        NONE, WAIT_ACCEPT, WAIT_CONFIRM, FRIEND, BLOCK;

        /**
         * valueOf is exact and case-sensitive, so null, "friend" or any unknown text falls back to
         * NONE instead of throwing.
         */
        public static FriendState valueOfWithFallback(String value) {
            try {
                return FriendState.valueOf(value);
            } catch (Exception e) {
                return FriendState.NONE;
            }
        }

        /**
         * Returns a new set on each call: empty for BLOCK and FRIEND, FRIEND plus both wait states
         * for NONE, and only FRIEND for either wait state. No current constant reaches the default
         * branch; a constant added without a case would throw there.
         */
        public EnumSet<FriendState> getNotAllowedFrom() {
            EnumSet<FriendState> result = null;
            switch (this) {
                case BLOCK:
                case FRIEND:
                    result = EnumSet.noneOf(FriendState.class);
                    break;
                case NONE:
                    result = EnumSet.of(FriendState.FRIEND, FriendState.WAIT_ACCEPT, FriendState.WAIT_CONFIRM);
                    break;
                case WAIT_CONFIRM:
                case WAIT_ACCEPT:
                    result = EnumSet.of(FriendState.FRIEND);
                    break;
                default:
                    throw new IllegalStateException("no such state");
            }
            return result;
        }
    }

    public static final String TABLE_NAME = "ACCOUNTS";
    public static final String KEEP_EMAIL_AS_BLANK_FOR_ALL_ACCOUNTS = "";
    /**
     * fromCursor puts this constant in place of the phone number column, so accounts read back
     * never carry the stored phone number.
     */
    public static final String KEEP_PHONE_NUMBER_AS_BLANK_FOR_ALL_ACCOUNTS = "";

    /* column name */
    public static final String _ID = "AC_UID";
    public static final String COLUMN_NAME_NAME = "AC_NAME";
    /**
     * Email is not in PROJECTION, and none of the mapping methods here read or write it.
     */
    @Deprecated
    private static final String COLUMN_NAME_EMAIL = "AC_EMAIL";
    public static final String COLUMN_NAME_PHONE_NUMBER = "AC_PHONE_NUMBER";
    public static final String COLUMN_NAME_DESCRIPTION = "AC_DESCRIPTION";
    public static final String COLUMN_NAME_USER_NAME = "AC_USER_NAME";
    public static final String COLUMN_NAME_LAST_UPDATE_TIME = "AC_LAST_UPDATE_TIME";
    public static final String COLUMN_NAME_ICON_EXISTS = "AC_ICON_EXISTS";
    public static final String COLUMN_NAME_IS_BROADCASTER = "AC_IS_BROADCASTER";
    public static final String COLUMN_NAME_BLOCKED = "AC_COLUMN_NAME_BLOCKED";
    public static final String COLUMN_NAME_PHOTO_ID = "AC_PHOTO_ID";
    public static final String COLUMN_NAME_FRIEND_STATE = "AC_FRIEND_STATE";
    public static final String COLUMN_NAME_NICKNAME_FROM_CONTACT = "AC_NICKNAME_FROM_CONTACT";
    public static final String COLUMN_NAME_LAST_SYNC_TIME = "AC_LAST_SYNC_TIME";

    public static final String COLUMN_NAME_BEFORE_BLOCK_FRIEND_STATE = "AC_BEFORE_BLOCK_FRIEND_STATE";
    public static final String COLUMN_NAME_BECOME_FRIEND_TIME = "AC_BECOME_FRIEND_TIME";

    public static final String COLUMN_NAME_FBUID = "AC_FBUID";
    public static final String COLUMN_NAME_CONTACT_LOOKUP_KEY = "AC_CONTACT_LOOKUP_KEY";
    public static final String COLUMN_NAME_DISPLAY_NAME = "AC_DISPLAY_NAME";

    public static final String COLUMN_NAME_PALPLUSID = "AC_PALPLUSID";


    /**
     * fromCursor looks up these columns by name and reads every entry except the phone number. A
     * cursor missing any column it reads makes getColumnIndexOrThrow throw
     * IllegalArgumentException.
     */
    public static final String[] PROJECTION = {_ID, COLUMN_NAME_NAME, COLUMN_NAME_PHOTO_ID, COLUMN_NAME_PHONE_NUMBER,
            COLUMN_NAME_FRIEND_STATE, COLUMN_NAME_DESCRIPTION, COLUMN_NAME_ICON_EXISTS, COLUMN_NAME_IS_BROADCASTER,
            COLUMN_NAME_USER_NAME, COLUMN_NAME_LAST_UPDATE_TIME, COLUMN_NAME_BLOCKED, COLUMN_NAME_NICKNAME_FROM_CONTACT,
            COLUMN_NAME_BEFORE_BLOCK_FRIEND_STATE, COLUMN_NAME_LAST_SYNC_TIME, COLUMN_NAME_BECOME_FRIEND_TIME, COLUMN_NAME_FBUID, COLUMN_NAME_DISPLAY_NAME, COLUMN_NAME_PALPLUSID, COLUMN_NAME_CONTACT_LOOKUP_KEY };

    public static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * isRobot compares against this value case-insensitively.
     */
    public static final String ROBOT_UID = "18e1df3b-d427-4ed2-885c-7f4510e853b2";

    private static final long serialVersionUID = 8701426462263092179L;

    /**
     * A per-user cover file on external storage; for example, uid "abc" gives
     * cubie/temp/profile/cubie/abc/profile/cover.jpg.
     */
    public static LocalKeyPath createCoverLocalKeyPath(String uid) {
        return new ExternalLocalKeyPath(String.format("cubie/temp/profile/cubie/%s/profile/cover.jpg", uid));
    }

    @Deprecated
    public static RemoteKeyPath createLegacyCoverRemoteKeyPath(String uid) {
        return RemoteKeyPath.createDefaultRegionKeyPath(String.format("cubie/%s/profile/cover.jpg", uid));
    }

    /**
     * The current remote cover key, one file per uid under cubie/cover. resolveCoverUrl builds the
     * signed-in user's own cover URL from it.
     */
    public static RemoteKeyPath createCoverRemoteKeyPath(String uid) {
        return RemoteKeyPath.createDefaultRegionKeyPath(String.format("cubie/cover/%s.jpg", uid));
    }

    public static LocalKeyPath createDefaultCoverLocalKeyPath(String uid) {

        // Picks one of 18 numbered default covers from the uid's last character, read as a base-36
        // digit. For example, 'a' is 10, and 10 % 18 + 1 = 11 gives cover_11.jpg; 'z' is 35 and
        // gives 18; '0' gives 1. A last character that is neither a digit nor a letter makes
        // parseInt throw NumberFormatException, and an empty uid throws from charAt.
        Character lastChar = uid.charAt(uid.length() - 1);
        int coverNumber = (Integer.parseInt(lastChar.toString(), 36) % 18) + 1;

        // Locale.US keeps the %02d padding in ASCII digits whatever the device locale.
        return new ExternalLocalKeyPath(String.format(Locale.US, "cubie/temp/profile/cubie/default/profile/cover_%02d.jpg",
                coverNumber));
    }

    @Deprecated
    public static RemoteKeyPath createLegacyDefaultCoverRemoteKeyPath(String uid) {

        // Uses the same number as createDefaultCoverLocalKeyPath, so a uid maps to the same
        // numbered file locally and under this remote prefix.
        Character lastChar = uid.charAt(uid.length() - 1);
        int coverNumber = (Integer.parseInt(lastChar.toString(), 36) % 18) + 1;

        return RemoteKeyPath.createDefaultRegionKeyPath(String.format(Locale.US, "cubie/default/profile/cover_%02d.jpg", coverNumber));
    }

    /**
     * When pref's uid equals the account's uid, the cover URL is built from
     * createCoverRemoteKeyPath with the last cover update timestamp appended as a query string, so
     * the URL text changes after each cover update. Every other account uses the cover URL carried
     * by its DTO. Unlike resolveIconUrl, this method dereferences pref without a null check.
     */
    public static String resolveCoverUrl(AccountInfoDto accountInfo, Pref pref) {
        String url;
        if (pref.getUid().equals(accountInfo.getUid())) {
            url = Account.createCoverRemoteKeyPath(accountInfo.getUid()).toPublicUrl() + "?" + pref.getLastUpdateCoverTimestamp();
        } else {
            url = accountInfo.getCoverUrl();
        }
        return url;
    }

    /**
     * There are three cases. The signed-in user's own icon gets the remote icon URL plus the last
     * icon update timestamp as a query. Another account with no thumbnail URL falls back to the
     * plain remote icon URL. Otherwise the thumbnail's small variant is used. A null pref skips
     * the first case, and StringUtils.equals tolerates null uids, counting two nulls as equal.
     */
    public static String resolveIconUrl(AccountThumbnail accountThumbnail, Pref pref) {
        String url;
        if (pref != null && StringUtils.equals(pref.getUid(), accountThumbnail.getUid())) {
            url = Account.createIconRemoteKeyPath(accountThumbnail.getUid()).toPublicUrl() + "?" + pref.getLastUpdateIconTimestamp();
        } else {
            if (accountThumbnail.getThumbnailUrl() == null) {
                url = Account.createIconRemoteKeyPath(accountThumbnail.getUid()).toPublicUrl();
            } else {
                url = accountThumbnail.getThumbnailUrl().resolveSmall();
            }
        }
        return url;
    }

    /**
     * Icon files live on internal storage as icon/<uid>.jpg; the small icon below adds an _s
     * suffix to the same name.
     */
    public static LocalKeyPath createIconLocalKeyPath(String uid) {
        return new InternalLocalKeyPath(String.format("icon/%s.jpg", uid));
    }

    /**
     * The uid appears twice, as folder and as file name; for example, uid "abc" gives
     * cubie/abc/icon/abc.png.
     */
    public static RemoteKeyPath createIconRemoteKeyPath(String uid) {
        return RemoteKeyPath.createDefaultRegionKeyPath(String.format("cubie/%s/icon/%s.png", uid, uid));
    }

    public static LocalKeyPath createSmallIconLocalKeyPath(String uid) {
        return new InternalLocalKeyPath(String.format("icon/%s_s.jpg", uid));
    }

    /**
     * Reads the cursor's current row without moving the cursor. Integer flag columns become true
     * when greater than zero. The friend state goes through valueOfWithFallback, so an unknown or
     * null value reads as NONE.
     */
    public static Account fromCursor(Cursor cursor) {

        Builder builder = new Builder(
                cursor.getString(cursor.getColumnIndexOrThrow(Account._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_NAME)),
                cursor.getLong(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_LAST_UPDATE_TIME)),
                Account.FriendState.valueOfWithFallback(cursor.getString(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_FRIEND_STATE))),
                cursor.getString(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_USER_NAME)))
                .iconExists(cursor.getInt(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_ICON_EXISTS)) > 0)
                .isBroadcaster(cursor.getInt(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_IS_BROADCASTER)) > 0)
                .phoneNumber(KEEP_PHONE_NUMBER_AS_BLANK_FOR_ALL_ACCOUNTS)
                .description(cursor.getString(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_DESCRIPTION)))
                .photoId(cursor.getLong(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_PHOTO_ID)))
                .blocked(cursor.getInt(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_BLOCKED)) > 0)
                .nicknameFromContact(cursor.getString(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_NICKNAME_FROM_CONTACT)))
                .lastSyncTime(cursor.getLong(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_LAST_SYNC_TIME)))
                .becomeFriendTime(cursor.getLong(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_BECOME_FRIEND_TIME)))
                .displayName(cursor.getString(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_DISPLAY_NAME)))
                .lookupKey(cursor.getString(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_CONTACT_LOOKUP_KEY)));

        // These three columns reach the builder only when non-null, which matches
        // createContentValuesWithoutPhoneNumber writing them only when set. A null column leaves
        // the builder field null.
        String friendState = cursor.getString(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_BEFORE_BLOCK_FRIEND_STATE));
        if (friendState != null) {
            builder.beforeBlockFriendState(Account.FriendState.valueOfWithFallback(friendState));
        }
        String beforeFbuid = cursor.getString(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_FBUID));
        if (beforeFbuid != null) {
            builder.fbuid(beforeFbuid);
        }
        String palPlusId = cursor.getString(cursor.getColumnIndexOrThrow(Account.COLUMN_NAME_PALPLUSID));
        if (palPlusId != null) {
            builder.palPlusId(palPlusId);
        }
        return builder.build();
    }

    /**
     * A null friendId gives false, because equalsIgnoreCase is called on the constant and accepts
     * null.
     */
    public static boolean isRobot(String friendId) {
        return Account.ROBOT_UID.equalsIgnoreCase(friendId);
    }

    /**
     * For example, "Hello" contains an l and becomes "HELLO", "ABC" has none and becomes "abc",
     * and null stays null. Locale.ENGLISH keeps the case mapping the same on every device locale.
     */
    public static String unambiguousCubieId(String cubieId) {
        final String unambiguousCubieId;
        if (cubieId == null) {
            unambiguousCubieId = null;
        } else {
            // ids containing a lowercase 'l' are returned in upper case, all others in lower case
            String lowerCubieId = cubieId.toLowerCase(Locale.ENGLISH);
            if (lowerCubieId.contains("l")) {
                unambiguousCubieId = cubieId.toUpperCase(Locale.ENGLISH);
            } else {
                unambiguousCubieId = lowerCubieId;
            }
        }
        return unambiguousCubieId;
    }

    /**
     * equals and hashCode compare only this field, so two instances with the same uid are equal
     * whatever their other fields hold.
     */
    private final String uid;
    private String name;
    private String email;
    private String phoneNumber;
    private final String description;
    private String username;
    private long lastUpdateTime;
    private boolean iconExists;
    private boolean isBroadcaster;
    /**
     * This flag is persisted and printed, but isBlocked reads friendState instead.
     */
    private final boolean blocked;
    private final String nicknameFromContact;
    /**
     * Null until the builder sets it or updateFriendState(BLOCK) stores the state held at that
     * moment.
     */
    private FriendState beforeBlockFriendState;
    private long becomeFriendTime;
    private final String fbuid;
    private final Long photoId;
    private final String lookupKey;
    private FriendState friendState;
    private long lastSyncTime;
    private String displayName;
    private String palPlusId;

    /**
     * Copies every builder field as it is, without checks; fields the builder never set keep the
     * Java defaults null, 0 or false.
     */
    public Account(Builder builder) {
        this.uid = builder.uid;
        this.name = builder.name;
        this.photoId = builder.photoId;
        this.email = builder.email;
        this.description = builder.description;
        this.phoneNumber = builder.phoneNumber;
        this.username = builder.username;
        this.lastUpdateTime = builder.lastUpdateTime;
        this.iconExists = builder.iconExists;
        this.isBroadcaster = builder.isBroadcaster;
        this.blocked = builder.blocked;
        this.nicknameFromContact = builder.nicknameFromContact;
        this.beforeBlockFriendState = builder.beforeBlockFriendState;
        this.friendState = builder.friendState;
        this.lastSyncTime = builder.lastSyncTime;
        this.becomeFriendTime = builder.becomeFriendTime;
        this.fbuid = builder.fbuid;
        this.lookupKey = builder.lookupKey;
        this.displayName = builder.displayName;
        this.palPlusId = builder.palPlusId;
    }

    /**
     * Builds the row from beforeAccount rather than from this instance: identity, name, flags,
     * friend state and sync time. The before-block state goes through
     * resolveBeforeBlockFriendState, so null is written as NONE. The become-friend time is always
     * written as 0, which makes isNewFriend false for an account read back from that row. Photo
     * id, blocked flag, description, contact nickname, lookup key, display name, fbuid and
     * palPlusId are left out, so an update with these values leaves those columns untouched.
     */
    public ContentValues createContentValuesWithoutPhoneAndContacts(Account beforeAccount) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_NAME, beforeAccount.getName());
        values.put(_ID, beforeAccount.getId());
        values.put(COLUMN_NAME_USER_NAME, beforeAccount.getUsername());
        values.put(COLUMN_NAME_LAST_UPDATE_TIME, beforeAccount.getLastUpdateTime());
        values.put(COLUMN_NAME_ICON_EXISTS, beforeAccount.isIconExists());
        values.put(COLUMN_NAME_IS_BROADCASTER, beforeAccount.isBroadcaster());
        values.put(COLUMN_NAME_FRIEND_STATE, beforeAccount.getFriendState().name());
        values.put(COLUMN_NAME_BEFORE_BLOCK_FRIEND_STATE, beforeAccount.resolveBeforeBlockFriendState().name());
        values.put(COLUMN_NAME_LAST_SYNC_TIME, beforeAccount.getLastSyncTime());
        values.put(COLUMN_NAME_BECOME_FRIEND_TIME, 0);

        return values;
    }

    /**
     * Writes the full row except the phone number and email; friendState must be non-null because
     * name() is called on it.
     */
    public ContentValues createContentValuesWithoutPhoneNumber() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_NAME, this.name);
        values.put(COLUMN_NAME_PHOTO_ID, this.photoId);
        values.put(_ID, this.getId());
        values.put(COLUMN_NAME_USER_NAME, this.username);
        values.put(COLUMN_NAME_LAST_UPDATE_TIME, this.lastUpdateTime);
        values.put(COLUMN_NAME_ICON_EXISTS, this.iconExists);
        values.put(COLUMN_NAME_IS_BROADCASTER, this.isBroadcaster);
        values.put(COLUMN_NAME_BLOCKED, this.blocked);
        values.put(COLUMN_NAME_FRIEND_STATE, this.friendState.name());
        values.put(COLUMN_NAME_NICKNAME_FROM_CONTACT, this.nicknameFromContact);
        values.put(COLUMN_NAME_LAST_SYNC_TIME, this.lastSyncTime);
        values.put(COLUMN_NAME_BECOME_FRIEND_TIME, this.becomeFriendTime);
        values.put(COLUMN_NAME_CONTACT_LOOKUP_KEY, this.lookupKey);
        values.put(COLUMN_NAME_DISPLAY_NAME, displayName);

        // These values are put only when set, so an update never overwrites the stored column with
        // null.
        if (beforeBlockFriendState != null) {
            values.put(COLUMN_NAME_BEFORE_BLOCK_FRIEND_STATE, this.beforeBlockFriendState.name());
        }
        if (fbuid != null) {
            values.put(COLUMN_NAME_FBUID, this.fbuid);
        }
        if (palPlusId != null) {
            values.put(COLUMN_NAME_PALPLUSID, this.palPlusId);
        }
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Account other = (Account) obj;
        if (uid == null) {
            if (other.uid != null) {
                return false;
            }
        } else if (!uid.equals(other.uid)) {
            return false;
        }
        return true;
    }

    public long getBecomeFriendTime() {
        return becomeFriendTime;
    }

    public void setBecomeFriendTime(long becomeFriendTime) {
        this.becomeFriendTime = becomeFriendTime;
    }

    /**
     * createContentValuesWithoutPhoneAndContacts uses this, because the column needs a state name
     * even when none was recorded.
     */
    public FriendState resolveBeforeBlockFriendState() {
        if (this.beforeBlockFriendState == null) {
            return Account.FriendState.NONE;
        }
        return this.beforeBlockFriendState;
    }

    /* may return null; resolveBeforeBlockFriendState never does */
    public FriendState getBeforeBlockFriendState() {
        return beforeBlockFriendState;
    }

    public String getDescription() {
        return description;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Deprecated
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFbuid() {
        return fbuid;
    }

    public String getPalPlusId() {
        return palPlusId;
    }

    public FriendState getFriendState() {
        return friendState;
    }

    public String getId() {
        return uid;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getName() {
        return name;
    }

    public String getNicknameFromContact() {
        return nicknameFromContact;
    }

    @Deprecated
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Long getPhotoId() {
        return photoId;
    }

    /**
     * Returns the same field as getName.
     */
    @Deprecated
    public String getScreenName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Hashes only uid, consistent with equals: 31 * 1 + uid.hashCode(), or 31 for a null uid.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    public boolean isBlocked() {
        return FriendState.BLOCK == friendState;
    }

    public boolean isBroadcaster() {
        return isBroadcaster;
    }

    public boolean isFriend() {
        return FriendState.FRIEND == friendState;
    }

    public boolean isIconExists() {
        return iconExists;
    }

    // friends added within the last three days count as new
    public boolean isNewFriend() {
        // With becomeFriendTime at 0 the difference is the whole current epoch time, so the result
        // is false. A friend added one day ago gives about 86400000 and true.
        return (System.currentTimeMillis() - getBecomeFriendTime()) < 259200000L;
    }

    /**
     * Refreshes server-side fields from the DTO and stamps lastSyncTime with the current time. The
     * name is kept when StringLean.isBlank reports the DTO nickname as blank. Email, phone and
     * palPlusId are replaced even when the DTO holds null. Friend state, description, photo id,
     * contact fields and display name are left unchanged.
     */
    public void sync(AccountDto accountDto) {
        this.email = accountDto.getEmail();
        this.username = accountDto.getUsername();
        this.name = StringLean.isBlank(accountDto.getNickname()) ? this.name : accountDto.getNickname();
        this.lastUpdateTime = accountDto.getLastUpdateTime();
        this.phoneNumber = accountDto.getPhone();
        this.iconExists = accountDto.isIconExists();
        this.isBroadcaster = accountDto.isBroadcaster();
        this.lastSyncTime = System.currentTimeMillis();
        this.palPlusId = accountDto.getPalPlusId();
    }

    @Override
    public String toString() {
        return "Account [displayName=" + displayName +
                ", uid=" + uid +
                ", name=" + name +
                ", email=" + email +
                ", phoneNumber=" + phoneNumber +
                ", description=" + description +
                ", username=" + username +
                ", lastUpdateTime=" + lastUpdateTime +
                ", iconExists=" + iconExists +
                ", isBroadcaster=" + isBroadcaster +
                ", blocked=" + blocked +
                ", photoId=" + photoId +
                ", friendState=" + friendState +
                ", nicknameFromContact=" + nicknameFromContact +
                ", beforeBlockFriendState=" + beforeBlockFriendState +
                ", lastSyncTime=" + lastSyncTime +
                ", becomeFriendTime=" + becomeFriendTime +
                ", fbuid=" + fbuid +
                ", palPlusId=" + palPlusId +
                ", lookupKey=" + lookupKey + "]";
    }

    /**
     * Applies a requested state and returns whether it was accepted. FRIEND and NONE always
     * replace the current state. A wait state is refused while the account is FRIEND: for example,
     * current FRIEND with WAIT_ACCEPT returns false and changes nothing, while a BLOCK account can
     * move to a wait state. The final branch is reached only for null; it never changes the state
     * and returns true only when the current state is NONE.
     */
    public boolean updateFriendState(FriendState friendState) {
        if (FriendState.FRIEND == friendState) {
            this.friendState = friendState;
            return true;
        } else if (FriendState.NONE == friendState) {
            this.friendState = friendState;
            return true;
        } else if (FriendState.BLOCK == friendState) {
            // Skipping the save when the account is already BLOCK keeps the state from before the
            // first block. Moving away from BLOCK later does not clear it.
            if (this.getFriendState() != FriendState.BLOCK) {
                this.beforeBlockFriendState = this.getFriendState();
            }
            this.friendState = FriendState.BLOCK;
            return true;
        } else if (friendState == Account.FriendState.WAIT_CONFIRM || friendState == Account.FriendState.WAIT_ACCEPT) {
            if (Account.FriendState.FRIEND != this.friendState) {
                this.friendState = friendState;
                return true;
            }
            return false;
        } else {
            if (FriendState.NONE == this.friendState) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The constructors fix uid, name, friend state and last update time. Every other value is set
     * by chained calls that each return this builder.
     */
    public static class Builder {

        private final String uid;
        private final String name;
        private final FriendState friendState;
        private final long lastUpdateTime;
        private boolean iconExists;
        private boolean isBroadcaster;
        private String username;
        private boolean blocked;
        private String description;
        private String phoneNumber;
        private Long photoId;
        private String email;
        private String nicknameFromContact;
        private FriendState beforeBlockFriendState;
        private long lastSyncTime;
        private long becomeFriendTime;
        private String fbuid;
        private String lookupKey;
        private String displayName;
        private String palPlusId;

        /**
         * Takes uid, nickname as name, both flags, palPlusId, update time and username from the
         * DTO. Description, email, phone, photo id, contact fields and the sync and become-friend
         * times stay unset.
         */
        public Builder(AccountDto accountDto, FriendState friendState) {
            this.uid = accountDto.getUid();
            this.name = accountDto.getNickname();
            this.iconExists = accountDto.isIconExists();
            this.isBroadcaster = accountDto.isBroadcaster();
            this.palPlusId = accountDto.getPalPlusId();
            this.lastUpdateTime = accountDto.getLastUpdateTime();
            this.friendState = friendState;
            this.username = accountDto.getUsername();
        }

        /**
         * fromCursor uses this constructor; optional fields stay null, 0 or false until their
         * setters are called.
         */
        public Builder(String uid, String name, long lastUpdateTime, FriendState friendState, String username) {
            this.uid = uid;
            this.name = name;
            this.lastUpdateTime = lastUpdateTime;
            this.friendState = friendState;
            this.username = username;
        }

        public Builder becomeFriendTime(long becomeFriendTime) {
            this.becomeFriendTime = becomeFriendTime;
            return this;
        }

        public Builder beforeBlockFriendState(FriendState friendState) {
            this.beforeBlockFriendState = friendState;
            return this;
        }

        public Builder blocked(boolean blocked) {
            this.blocked = blocked;
            return this;
        }

        /**
         * Each call creates a new Account from the builder's current values, so one builder can
         * produce several accounts.
         */
        public Account build() {
            return new Account(this);
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder fbuid(String fbuid) {
            this.fbuid = fbuid;
            return this;
        }

        public Builder palPlusId(String palPlusId) {
            this.palPlusId = palPlusId;
            return this;
        }

        public Builder iconExists(boolean iconExists) {
            this.iconExists = iconExists;
            return this;
        }

        public Builder isBroadcaster(boolean b) {
            this.isBroadcaster = b;
            return this;
        }

        public Builder lastSyncTime(long lastSyncTime) {
            this.lastSyncTime = lastSyncTime;
            return this;
        }

        public Builder lookupKey(String lookupKey) {
            this.lookupKey = lookupKey;
            return this;
        }

        public Builder nicknameFromContact(String nicknameFromContact) {
            this.nicknameFromContact = nicknameFromContact;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder photoId(Long photoId) {
            this.photoId = photoId;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

    }

}
