/*
 * Keeps local notice storage in step with the server. An import pulls system notices for the
 * default locale, records their system ids as seen, stores only those not seen before, and picks
 * out the newest important version that calls for an upgrade. The other methods mostly pass
 * straight through to the notice DAO. Marking notices read also sends a view-update broadcast.
 */
package com.obtazo.nemo.notice.model;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.android.BroadcastManager;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.notice.BaseNotice;
import com.obtazo.nemo.notice.BaseSystemNotice;
import com.obtazo.nemo.notice.ConfirmFriendNotice;
import com.obtazo.nemo.notice.ExistingSystemNotice;
import com.obtazo.nemo.notice.ExistingSystemNoticeDao;
import com.obtazo.nemo.notice.INotice;
import com.obtazo.nemo.notice.InviteFriendNotice;
import com.obtazo.nemo.notice.NoticeDao;
import com.obtazo.nemo.notice.NoticeService;
import com.obtazo.nemo.notice.PurchasedNotice;
import com.obtazo.nemo.notice.VersionNotice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class NoticeManager {

    private final NoticeDao noticeDao;
    private final ExistingSystemNoticeDao existingSystemNoticeDao;
    private final NoticeService noticeService;
    private final BroadcastManager broadcastManager;

    public NoticeManager(NoticeDao noticeDao, ExistingSystemNoticeDao existingSystemNoticeDao,
            NoticeService noticeService, BroadcastManager broadcastManager) {
        this.noticeDao = noticeDao;
        this.existingSystemNoticeDao = existingSystemNoticeDao;
        this.noticeService = noticeService;
        this.broadcastManager = broadcastManager;
    }

    public void deleteAllNotices() {
        noticeDao.deleteAll();
    }

    /**
     * Clears the seen-id records as well as the notices, so the next import stores every server
     * notice again; deleteAllNotices keeps those records, so system notices it removes are not
     * brought back by a later import.
     */
    public void deleteAllNoticesForTest() {
        noticeDao.deleteAll();
        existingSystemNoticeDao.deleteAll();
    }

    public void deleteById(long noticeId) {
        noticeDao.deleteById(noticeId);
    }

    public BaseNotice findById(long noticeId) {
        return noticeDao.findById(noticeId);
    }

    /**
     * Returns the important notice with the highest version newer than Constants.CURRENT_VERSION,
     * or null if there is none. The comparator negates the version order so the set's first
     * element is the highest; if 2.3 and 2.1 both qualify, 2.3 is returned. Notices with equal
     * versions count as one, and only the first added is kept.
     */
    private VersionNotice findVersionUpgrade(List<BaseSystemNotice> systemNotices) {
        Set<VersionNotice> importantNotices = new TreeSet<VersionNotice>(new Comparator<VersionNotice>() {
            @Override
            public int compare(VersionNotice lhs, VersionNotice rhs) {
                return -lhs.resolveNemoVersion().compareTo(rhs.resolveNemoVersion());
            }});

        for (BaseSystemNotice systemNotice : systemNotices)
            if (systemNotice instanceof VersionNotice) {
                VersionNotice versionNotice = (VersionNotice) systemNotice;
                if (versionNotice.isImportant() && versionNotice.resolveNemoVersion().isNewer(Constants.CURRENT_VERSION))
                    importantNotices.add(versionNotice);
            }

        return importantNotices.isEmpty() ? null : importantNotices.iterator().next();
    }

    public long getLastNoticeId() {
        return noticeDao.getLastNoticeId();
    }

    public long getTotalNewCount(long lastReadNoticeId) {
        return noticeDao.getTotalNewCount(lastReadNoticeId);
    }

    /**
     * Fetches one system notice for the default locale and stores it only if the service returned
     * one; otherwise returns null. It writes nothing to the seen-id records.
     */
    public BaseNotice importSystemNoticeById(String systemNoticeId) throws AsyncException {
        BaseSystemNotice notice = noticeService.findSystemNoticeById(systemNoticeId, Locale.getDefault().toString());
        if (notice != null) {
            noticeDao.insert(notice);
        } else {
            notice = null;
        }
        return notice;
    }

    public ImportNoticeResult importSystemNoticesFromServer() throws AsyncException {
        List<BaseSystemNotice> systemNoticesFromServer =
                noticeService.listSystemNotices(Locale.getDefault().toString());
        // The upgrade notice is chosen from the full server list before new notices are filtered
        // out, so an upgrade stored in an earlier import is still reported.
        VersionNotice versionNotice = findVersionUpgrade(systemNoticesFromServer);

        List<ExistingSystemNotice> existingSystemNotices = new ArrayList<ExistingSystemNotice>();
        for (BaseSystemNotice baseSystemNotice : systemNoticesFromServer)
            existingSystemNotices.add(new ExistingSystemNotice(baseSystemNotice.getSystemId()));

        // The returned list is treated as the system ids not seen before; only server notices
        // whose id matches one of them are stored below.
        List<ExistingSystemNotice> newSystemNotices = existingSystemNoticeDao.insertAll(existingSystemNotices);

        List<BaseNotice> noticesToInsert = new ArrayList<BaseNotice>();
        // Reversing first means notices are stored in the reverse of the returned order. The inner
        // break stops at the first server notice with a matching id, so each returned id adds at
        // most one notice.
        Collections.reverse(newSystemNotices);
        for (ExistingSystemNotice existingSystemNotice : newSystemNotices)
            for (BaseSystemNotice baseSystemNotice : systemNoticesFromServer)
                if (existingSystemNotice.getSystemId().equals(baseSystemNotice.getSystemId())) {
                    noticesToInsert.add(baseSystemNotice);
                    break;
                }

        noticeDao.insertAll(noticesToInsert);

        // Removes the upgrade notice so it is reported only through findUpgrade. If it was not
        // newly stored, remove leaves the list unchanged.
        List<INotice> copyForGenerics = new ArrayList<INotice>(noticesToInsert);
        if(versionNotice != null)
            copyForGenerics.remove(versionNotice);

        return new ImportNoticeResult(copyForGenerics, versionNotice);
    }

    @Deprecated
    public ConfirmFriendNotice insertConfirmFriendNotice(String friendId, long noticeTime,
            ConfirmFriendNotice.ConfirmFriendType confirmFriendType) {
        ConfirmFriendNotice friendNotice = ConfirmFriendNotice.create(friendId, noticeTime, confirmFriendType);
        noticeDao.insert(friendNotice);
        return friendNotice;
    }

    @Deprecated
    private void insertConfirmFriendNotices(List<Account> frineds,
            ConfirmFriendNotice.ConfirmFriendType confirmFriendType) {
        for (Account account : frineds) {
            insertConfirmFriendNotice(account.getId(), System.currentTimeMillis(), confirmFriendType);
        }
    }

    @Deprecated
    private InviteFriendNotice insertInviteFriendNotice(String friendId, long noticeTime) {
        InviteFriendNotice friendNotice = InviteFriendNotice.create(friendId, noticeTime);
        noticeDao.insert(friendNotice);
        return friendNotice;
    }

    /**
     * Deduplicates by order id. It scans every stored notice whose type key is this class's simple
     * name and returns null without inserting if one already has this order id; otherwise it
     * stores a new notice stamped with the current time.
     */
    public PurchasedNotice insertPurchasedNotice(String orderId, String productId, String productName, String to) {
        PurchasedNotice purchaseNotice;

        List<BaseNotice> purchasedNotices = listNoticesByType(PurchasedNotice.class.getSimpleName());
        for (BaseNotice baseNotice : purchasedNotices) {
            purchaseNotice = (PurchasedNotice) baseNotice;
            if (purchaseNotice.getOrderId().equals(orderId))
                return null;
        }

        purchaseNotice = new PurchasedNotice(orderId, productId, productName, to, System.currentTimeMillis());
        noticeDao.insert(purchaseNotice);

        return purchaseNotice;
    }

    public List<BaseNotice> listAllNoticesFromDb(int numberOfMessage, int offset) {
        return noticeDao.listAll(numberOfMessage, offset);
    }

    public List<BaseNotice> listNoticesByType(String type) {
        return noticeDao.listNoticesByType(type);
    }

    /**
     * The broadcast comes after the database update, so receivers that refresh the view read the
     * updated read state.
     */
    public void markNoticesAsRead() {
        noticeDao.updateAllNoticesRead();
        broadcastManager.broadcastNoticeViewUpdate();
    }

    public void updateNotice(BaseNotice notice) {
        noticeDao.update(notice);
    }
}
