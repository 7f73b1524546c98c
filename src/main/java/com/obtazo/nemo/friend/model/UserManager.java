/*
 * Runs account changes for the signed-in user against the account service, the file transfer
 * manager, local files and Pref. Several methods block: upload and await park the calling thread
 * on a latch for up to WAIT_SECONDS and turn a timeout or interrupt into TimeOutException. Icon
 * and cover changes upload first and only then touch the account on the server, the local copies
 * and the broadcast or timestamp.
 */
package com.obtazo.nemo.friend.model;

import android.content.Context;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.service.FileTransferManager;
import com.obtazo.nemo.authenticator.AccountUtil;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.TimeOutException;
import com.obtazo.nemo.client.UnknownException;
import com.obtazo.nemo.facebook.FacebookUser;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.DataTransferProgressListener.ErrorCode;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The signed-in user's own account: nickname, icon, cover, description and the links to a phone,
 * Facebook and Twitter. The blocking methods are for background threads.
 */
public class UserManager {

    private static final Logger logger = Logger.getInstance(UserManager.class);

    /**
     * Upper bound, in seconds, of each latch wait in upload and await; past it the caller gets
     * TimeOutException even if the work later finishes.
     */
    private static final int WAIT_SECONDS = 30;

    public UserManager(Context context) {
    }

    public IFuture<AccountDto> connectPhone(String uid, String pincodeToken, String pincode, String rawPhoneNumber,
            String countryCodeIso3166) {
        return NemoManagers.accountService.connectPhone(uid, pincodeToken, pincode, rawPhoneNumber, countryCodeIso3166);
    }

    public IFuture<Void> connectToFacebook(String uid, FacebookUser facebookUser) {
        // Only the Facebook uid, gender, birthday and locale are sent; the user's name is not.
        return NemoManagers.accountService.connectFacebook(uid, facebookUser.getFbuid(), facebookUser.getGender(),
                facebookUser.getBirthday(), facebookUser.getLocale());
    }

    /**
     * Blocking form of {@link #connectToFacebook(String, FacebookUser)}.
     */
    public void connectToFacebook(String uid, String fbuid, String gender, String birthday, String locale)
            throws AsyncException, DomainException {
        // The connect call is made through await; its failure comes back as AsyncException or
        // DomainException, and any other exception as UnknownException.
        await(() -> NemoManagers.accountService.connectFacebook(uid, fbuid, gender, birthday, locale));
    }

    public void disconnectFacebook(String uid) throws AsyncException {
        NemoManagers.accountService.disconnectFacebook(uid);
        // The local Facebook id is cleared only after the server call returns; if it throws, Pref
        // keeps the old id.
        NemoManagers.pref.setFbuid(null);
    }

    public void disconnectTwitter(String uid) throws AsyncException {
        NemoManagers.accountService.disconnectTwitter(uid);
        NemoManagers.pref.setTwitterId(null);
    }

    public Map<String, AccountDto> listAccountsByFbuids(List<String> fbuids) throws AsyncException {
        return NemoManagers.accountService.listAccountsByFbuids(fbuids);
    }

    public Map<Long, AccountDto> listAccountsByTwitterIds(List<Long> twitterIds) throws AsyncException {
        return NemoManagers.accountService.listAccountsByTwitterIds(twitterIds);
    }

    public void updateNickname(Context context, String nickname) throws AsyncException {
        // The server is updated first, then the nickname kept with the device account through
        // AccountUtil.
        NemoManagers.accountService.updateNickname(NemoManagers.pref.getUid(), nickname);
        AccountUtil.updateNickname(context, nickname);
    }

    public IFuture<Void> updateUserDescription(String description) {
        return NemoManagers.accountService.updateDescription(description);
    }

    /**
     * Uploads the picture as the user's icon, marks the icon as existing and keeps a local copy
     * with its small version. Returns false when the upload fails.
     */
    public boolean updateMyAccountIcon(Context context, File iconFile) throws AsyncException {
        String uid = NemoManagers.pref.getUid();
        // The icon flag on the server is set only after the upload reports success; a failed
        // upload leaves the account as it was and returns false, while a timeout throws instead.
        if (!upload(iconFile, Account.createIconRemoteKeyPath(uid))) {
            return false;
        }
        NemoManagers.accountService.updateIconExists(uid, true);
        LocalKeyPath iconLocalKeyPath = Account.createIconLocalKeyPath(uid);
        // A failed local copy or small-icon save is only logged; the method still broadcasts and
        // returns true, since the server already has the icon.
        try {
            NemoManagers.nemoFileService.copyFileToLocalKeyPath(iconFile, iconLocalKeyPath);
            ImageUtils.saveSmallUserIcon(context, iconLocalKeyPath, Account.createSmallIconLocalKeyPath(uid));
        } catch (IOException e) {
            logger.warn("updateMyAccountIcon: local copy failed " + e);
        }
        NemoManagers.broadcastService.broadcastAccountIconUpdated(uid);
        return true;
    }

    public void discardIcon() throws AsyncException {
        String uid = NemoManagers.pref.getUid();
        // The server flag is cleared first; if that throws, the local files stay and no broadcast
        // is sent.
        NemoManagers.accountService.updateIconExists(uid, false);
        NemoManagers.nemoFileService.delete(Account.createIconLocalKeyPath(uid));
        NemoManagers.nemoFileService.delete(Account.createSmallIconLocalKeyPath(uid));
        NemoManagers.broadcastService.broadcastAccountIconUpdated(uid);
    }

    /**
     * Uploads the picture as the user's cover and points the account at it. Returns false when
     * the upload fails.
     */
    public boolean uploadCover(File coverFile) throws AsyncException {
        String uid = NemoManagers.pref.getUid();
        RemoteKeyPath remoteKeyPath = Account.createCoverRemoteKeyPath(uid);
        if (!upload(coverFile, remoteKeyPath)) {
            return false;
        }
        // The account points at the public URL of the same remote key the file was uploaded to.
        NemoManagers.accountService.updateCoverUrl(remoteKeyPath.toPublicUrl());
        try {
            NemoManagers.nemoFileService.copyFileToLocalKeyPath(coverFile, Account.createCoverLocalKeyPath(uid));
        } catch (IOException e) {
            logger.warn("uploadCover: local copy failed " + e);
        }
        // The timestamp is updated even when the local copy failed.
        NemoManagers.pref.updateLastUpdateCoverTimestamp();
        return true;
    }

    /**
     * Clears the account's cover, so the default one shows. Returns false when the server call
     * fails.
     */
    public boolean discardCover() {
        String uid = NemoManagers.pref.getUid();
        try {
            // Null clears the cover URL; on failure the local cover and timestamp are left
            // untouched.
            NemoManagers.accountService.updateCoverUrl(null);
        } catch (AsyncException e) {
            logger.warn("discardCover: " + e);
            return false;
        }
        NemoManagers.nemoFileService.delete(Account.createCoverLocalKeyPath(uid));
        NemoManagers.pref.updateLastUpdateCoverTimestamp();
        return true;
    }

    private boolean upload(File file, RemoteKeyPath remoteKeyPath) throws AsyncException {
        final CountDownLatch latch = new CountDownLatch(1);
        // onComplete sets success before counting down, so once the latch opens the reader sees
        // true; onFailed only counts down, leaving false.
        final AtomicBoolean success = new AtomicBoolean(false);
        NemoManagers.fileTransferManager.uploadKeyPath(file, remoteKeyPath, new FileTransferManager.DefaultFileTransferListener() {
            @Override
            public void onComplete() {
                success.set(true);
                latch.countDown();
            }

            @Override
            public void onFailed(ErrorCode error) {
                latch.countDown();
            }
        });
        // A timeout throws TimeOutException here rather than returning false.
        awaitLatch(latch);
        return success.get();
    }

    /** Futures are made and followed on the event loop; the calling thread waits for the outcome. */
    private static <T> T await(final Callable<IFuture<T>> call) throws AsyncException, DomainException {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        Futures.eventLoop(() -> {
            try {
                call.call().consume(value -> result.set(value))
                        .consumeError(Exception.class, e -> error.set(e))
                        .whenComplete(() -> latch.countDown());
            } catch (Exception e) {
                error.set(e);
                latch.countDown();
            }
        });
        awaitLatch(latch);
        Exception e = error.get();
        // Checked in order: AsyncException, then DomainException; any other exception is hidden
        // behind UnknownException. With no error the result is returned, which is null for a Void
        // future.
        if (e instanceof AsyncException) {
            throw (AsyncException) e;
        } else if (e instanceof DomainException) {
            throw (DomainException) e;
        } else if (e != null) {
            throw new UnknownException();
        }
        return result.get();
    }

    private static void awaitLatch(CountDownLatch latch) throws AsyncException {
        try {
            if (!latch.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
                throw new TimeOutException();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption becomes a timeout, so callers
            // up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new TimeOutException();
        }
    }
}
