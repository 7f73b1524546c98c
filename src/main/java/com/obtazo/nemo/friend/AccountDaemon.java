/*
 * Gathers account operations for the signed-in user: it reads the device owner's profile photo and
 * name from the Android contacts provider, imports address-book contacts in batches and turns them
 * into friend accounts, and forwards profile, follow and settings requests to the account and
 * follow services. Several asynchronous methods return a service IFuture and chain a step that
 * mirrors the new value into NemoManagers.pref. The only instance state is the Context, used for
 * content-resolver queries; the rest goes through the shared NemoManagers singletons.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.android.provider.Contacts;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.ContactInfo;
import com.obtazo.nemo.model.account.AccountCreditDto;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.model.account.AccountThumbnail;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.model.follow.FollowerInfoDto;
import com.obtazo.nemo.util.CubieProfileUrl;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.util.CollectionsLean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class AccountDaemon {
    /**
     * Caps how many contacts one import sends; larger address books are shuffled and cut to this
     * many, so each run syncs a random subset of 2000.
     */
    private static final int SYNC_CONTACT_COUNT_MAX = 2000;
    /**
     * Size of each sublist handed to convertContactInfosToFriends, so a capped import of 2000
     * contacts makes 10 calls.
     */
    private static final int SYNC_CONTACT_COUNT_PER_BATCH = 200;
    private static final Logger logger = Logger.getInstance(AccountDaemon.class);
    /**
     * Page size passed to both follow list queries.
     */
    public static final int PAGING_SIZE = 30;
    private final Context context;

    public AccountDaemon(Context context) {
        this.context = context;
    }

    /**
     * Stores the batch locally first, then asks friendManager to match it against accounts using
     * the device's ISO 3166 country code, returning the matched accounts; an AsyncException from
     * either step aborts the whole import.
     */
    private List<Account> convertContactInfosToFriends(List<ContactInfo> contactInfos) throws AsyncException {
        NemoManagers.friendManager.saveAllContactInfos(contactInfos);
        return NemoManagers.friendManager.importFromContacts(contactInfos, NemoManagers.pref.getCountryCodeIso3166());
    }

    /**
     * Copies the device owner's profile photo to a temp file, crops it to a 250-pixel square and
     * re-encodes it as JPEG into the same file. It returns null before API 14, when the profile
     * has no row, column or photo URI, when decoding fails, or on an IO or runtime error; the temp
     * file is deleted on those failures after it was created.
     */
    public File findGoogleProfileIcon() {
        // ContactsContract.Profile exists only from Ice Cream Sandwich (API 14) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return null;
        }
        final String[] projection = new String[] {
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
        };
        Cursor profileCursor = null;
        try {
            profileCursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
            // Only the first profile row is read.
            if (profileCursor != null && profileCursor.moveToNext()) {
                int photoUriColumnIndex = profileCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
                if (photoUriColumnIndex < 0) {
                    return null;
                }
                String photoUri = profileCursor.getString(photoUriColumnIndex);
                if (StringUtils.isBlank(photoUri)) {
                    return null;
                }
                File cacheFile = NemoManagers.nemoFileService.getTempFile();
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = context.getContentResolver().openInputStream(Uri.parse(photoUri));
                    out = new FileOutputStream(cacheFile);
                    // The raw photo lands in cacheFile before decoding, since the decoder is given
                    // a File, and the compressed result later overwrites that same file.
                    IOUtils.copy(in, out);

                    Bitmap bitmap = ImageUtils.decodeAndCropAsSquare(cacheFile, 250);
                    if (bitmap == null) {
                        cacheFile.delete();
                        return null;
                    }
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    ImageUtils.compressBitmapTo(format, bitmap, cacheFile);
                    return cacheFile;
                } catch (IOException e) {
                    cacheFile.delete();
                    logger.warn("IOException when preload Google profile icon, ignore");
                } catch (RuntimeException e) {
                    cacheFile.delete();
                    logger.warn("RuntimeException when preload Google profile icon, ignore");
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }
        } finally {
            // Runs on every path, including the early returns inside the try, so the cursor is
            // never left open.
            if (profileCursor != null) {
                profileCursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the display name from the first profile row, or null before API 14 or when the
     * provider gives no row.
     */
    public String findGoogleProfileName() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return null;
        }
        final String[] projection = new String[] {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        };
        Cursor profileCursor = null;
        try {
            profileCursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
            if (profileCursor != null && profileCursor.moveToNext()) {
                return profileCursor.getString(profileCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            }
        } finally {
            if (profileCursor != null) {
                profileCursor.close();
            }
        }
        return null;
    }

    /**
     * Resolves true at once when preferences already record a connected phone; otherwise fetches
     * the profile and, if the account has a non-empty phone, saves uid, nickname, username, phone
     * and PalPlusId to preferences and resolves true, else false.
     */
    public IFuture<Boolean> checkAndUpdatePhoneConnected() {
        if (NemoManagers.pref.isPhoneConnected()) {
            return Futures.value(true);
        }
        return NemoManagers.accountDaemon.findMyProfile().map((ProfileDto p) -> {
            if (TextUtils.isEmpty(p.getAccount().getPhone())) {
                return false;
            }
            NemoManagers.pref.saveAccountInfo(
                p.getAccount().getUid(),
                p.getAccount().getNickname(),
                p.getAccount().getUsername(),
                p.getAccount().getPhone(),
                p.getAccount().getPalPlusId());
            return true;
        });
    }

    /**
     * Reads all device contacts. With onlyModifiedContacts they are narrowed to those
     * friendManager reports as new; otherwise the stored contact infos are deleted first so every
     * contact is resent. The list is capped, partitioned into sublists of
     * SYNC_CONTACT_COUNT_PER_BATCH and converted one sublist at a time, collecting all matched
     * accounts.
     */
    public List<Account> importContacts(boolean onlyModifiedContacts) throws AsyncException {
        List<ContactInfo> contacts = Contacts.listContactInfos(context);
        if (onlyModifiedContacts) {
            // Wrapped in an ArrayList so the shuffle and subList below work on a list that can be
            // reordered.
            contacts = new ArrayList<ContactInfo>(NemoManagers.friendManager.listNewContactInfos(contacts));
        } else {
            NemoManagers.friendManager.deleteAllContactInfos();
        }
        // With 2500 contacts the list is shuffled and the first 2000 kept, so which 500 are left
        // out varies from run to run.
        if (contacts.size() > SYNC_CONTACT_COUNT_MAX) {
            Collections.shuffle(contacts);
            contacts = contacts.subList(0, SYNC_CONTACT_COUNT_MAX);
        }
        List<List<ContactInfo>> sub = CollectionsLean.partition(contacts, SYNC_CONTACT_COUNT_PER_BATCH);
        List<Account> ret = new ArrayList<Account>();
        for (List<ContactInfo> contactInfos : sub) {
            ret.addAll(convertContactInfosToFriends(contactInfos));
        }
        // The notification and broadcast happen only when at least one account was matched.
        if (ret.size() > 0) {
            processAndNotifyNewFriends(ret);
        }

        return ret;
    }

    /**
     * Shows a status-bar notice, broadcasts the import, then tries to send one-way friend
     * messages; an AsyncException there is swallowed so it cannot fail the import.
     */
    private void processAndNotifyNewFriends(List<Account> newFriends) {
        NemoManagers.notifyManager.notifyNewFriendFromImportContactsOnStatusBar(newFriends);
        NemoManagers.broadcastService.broadcastFriendImported();

        try {
            NemoManagers.friendManager.sendBecomeOneWayFriendMessages(newFriends);
        } catch (AsyncException e) {
            // ignore if fail to send the one-way friend messages
        }
    }

    public IFuture<Boolean> isPublicProfile(String uid) {
        return NemoManagers.accountService.isPublicProfile(uid);
    }

    /**
     * Sends the new setting for the current uid and chains a step that records it in analytics and
     * stores it in preferences.
     */
    public IFuture<Void> updateSpacePublicProfile(final Boolean publicProfile) {
        return NemoManagers.accountService.updatePublicProfile(NemoManagers.pref.getUid(), publicProfile)
            .run(() -> {
                final AnalyticsServices analytics = AnalyticsServices.getInstance();
                analytics.spacePublicProfileSetting(publicProfile);
                NemoManagers.pref.setSpacePublicProfile(publicProfile);
            });
    }

    public IFuture<ProfileDto> findMyProfile() {
        String uid = NemoManagers.pref.getUid();
        return NemoManagers.accountService.findProfile(uid);
    }

    /**
     * Does nothing when a non-blank RPC access token is already stored. Otherwise it fetches the
     * profile with any Exception mapped to a null result, so the returned future does not fail; it
     * then stores the profile's token or logs an error.
     */
    public IFuture<Void> repairRpcAccessTokenIfRequired() {
        if (!StringUtils.isBlank(NemoManagers.pref.findRpcAccessToken())) {
            return Futures.value(null);
        }
        return findMyProfile().mapError(Exception.class, e -> null).consume(profileDto -> {
            if (profileDto == null) {
                logger.error("could not fetch profileDto, ignore");
            } else {
                NemoManagers.pref.setRpcAccessToken(profileDto.getRpcAccessToken());
                logger.info("RpcAccessToken fetch success");
            }
        });
    }

    /**
     * Chains a step that writes the new PalPlusId to preferences and passes the service's result
     * through unchanged.
     */
    public IFuture<Void> createPalPlusId(final String palPlusId, String password) {
        return NemoManagers.accountService.createPalPlusId(palPlusId, password).map(v -> {
            NemoManagers.pref.updatePalPlusId(palPlusId);
            return v;
        });
    }

    /**
     * The shareable link to my profile.
     */
    public IFuture<String> findProfileUrl() {
        return Futures.value(CubieProfileUrl.getUrl(CubieProfileUrl.TrackingKey.cubie_profile_intent_share));
    }

    /**
     * Asks the server to connect the e-mail address and password to my account; the server mails
     * a confirmation link to the address.
     */
    public IFuture<Void> prepareEmailConnection(String email, String password) {
        return NemoManagers.accountService.prepareEmailConnection(email, password);
    }

    public IFuture<Void> updatePalPlusIdPassword(String password) {
        return NemoManagers.accountService.updatePalPlusIdPassword(password);
    }

    public IFuture<Void> updatePublicFavoriteBoards(Boolean publicFavoriteBoards) {
        return NemoManagers.accountService.updatePublicFavoriteBoards(NemoManagers.pref.getUid(), publicFavoriteBoards).run(() -> {
            AnalyticsServices.getInstance().publicFavoriteBoards(publicFavoriteBoards);
            NemoManagers.pref.setFavoriteBoardsPublic(publicFavoriteBoards);
        });
    }

    public IFuture<AccountInfoDto> getAccountInfoByUid(String uid) {
        return NemoManagers.accountService.getAccountInfo(uid);
    }

    public IFuture<AccountCreditDto> getCreditByUid(String uid) {
        return NemoManagers.accountService.getCreditByUid(uid);
    }

    public IFuture<AccountDto> findAccount(String accountUid) {
        // Tells the service whether the requested uid is the current user's own; a null accountUid
        // compares as false.
        final boolean isMyUid = NemoManagers.pref.getUid().equals(accountUid);
        return NemoManagers.accountService.findAccountByUid(accountUid, isMyUid);
    }

    /**
     * Resolves false without a request when the tutorial is complete, fewer than 3 articles have
     * been entered, or the account cannot be a friend; only then does it ask the server, so the
     * tutorial shows only for public profiles. For example, an enter count of 2 gives false at
     * once.
     */
    public IFuture<Boolean> canShowAddPalTutorial(String accountUid) {
        if (NemoManagers.pref.isAddPalTutorialComplete()) {
            return Futures.value(false);
        }
        final int enterArticleCount = NemoManagers.pref.getEnterArticleCount();
        if (enterArticleCount < 3) {
            return Futures.value(false);
        }
        if (!canBeFriend(accountUid)) {
            return Futures.value(false);
        }
        return NemoManagers.accountService.isPublicProfile(accountUid);
    }

    /**
     * Whether accountUid can be friend.
     *
     * @return true if the owner of accountUid can be our friend, otherwise false.
     */
    private boolean canBeFriend(String accountUid) {
        // The current user is never a candidate; an unknown uid, or one stored locally but neither
        // friend nor blocked, is.
        if (NemoManagers.pref.getUid().equals(accountUid)) {
            return false;
        }
        final Account friend = NemoManagers.friendManager.findFriendByFriendId(accountUid);
        if (friend == null) {
            return true;
        }
        if (!friend.isFriend() && !friend.isBlocked()) {
            return true;
        }
        return false;
    }

    public IFuture<Void> follow(String followingUid) {
        return NemoManagers.followService.follow(followingUid);
    }

    public IFuture<Void> unfollow(String followingUid) {
        return NemoManagers.followService.unfollow(followingUid);
    }

    /**
     * Fetches the account without the own-uid flag, resolves its icon URL from uid and thumbnail
     * URL, then downloads the image through the shared volley image loader.
     */
    public IFuture<Bitmap> findAvatarSmallBitmap(String uid) {
        return NemoManagers.accountService.findAccountByUid(uid, false)
            .map(a -> Account.resolveIconUrl(new AccountThumbnail(a.getUid(), a.getThumbnailUrl()), NemoManagers.pref))
            .flatMap(NemoManagers.volleyEnv::imageLoaderDownload);
    }

    public IFuture<Boolean> isFollowing(String uid) {
        return NemoManagers.followService.isFollowing(uid);
    }

    /**
     * startFollowingUid marks where the page starts, and PAGING_SIZE entries are requested.
     */
    public IFuture<List<AccountDto>> listFollowings(String startFollowingUid) {
        return NemoManagers.followService.listFollowings(startFollowingUid, PAGING_SIZE);
    }

    public IFuture<List<FollowerInfoDto>> listFollowers(String startFollowerUid) {
        return NemoManagers.followService.listFollowerInfos(startFollowerUid, PAGING_SIZE);
    }

}
