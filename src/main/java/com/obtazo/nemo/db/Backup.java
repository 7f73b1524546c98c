/*
 * Backs up and restores one owner's local chat database on external storage. backup trims old
 * backup files, saves preferences, then writes an encrypted copy of the live database file.
 * restoreBackup decrypts the newest copy to a temporary file, upgrades its schema, copies its rows
 * into the live database inside one transaction, and then deletes the temporary files. Backup
 * files are found through the file service and ordered by last-modified time. The other public
 * methods are thin write and lookup helpers over the shared Dao for accounts and chat groups.
 */
package com.obtazo.nemo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.crypt.Encryption;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.group.model.ChatGroupMember;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.MessageProcessor;
import com.obtazo.nemo.message.model.ReadedAck;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.friend.FriendDto;
import com.obtazo.nemo.model.group.ChatGroupDto;
import com.obtazo.nemo.notice.NoticeMapper;
import com.obtazo.nemo.sticker.custom.model.CustomSticker;
import com.obtazo.nemo.storage.NemoFileService;
import com.obtazo.nemo.util.Logger;
import com.obtazo.util.StringLean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;

public class Backup {
    private final Logger logger = Logger.getInstance();
    private final Dao dao;
    private final NemoFileService nemoFileService;
    /**
     * Rows copied per page during a restore; page n starts at row n*500, so page 2 covers rows
     * 1000 to 1499.
     */
    private static final int RESTORE_BATCH_SIZE = 500;

    public Backup(Dao dao, NemoFileService nemoFileService) {
        this.dao = dao;
        this.nemoFileService = nemoFileService;
    }

    /**
     * Removes myUid from the dto's own member list before storing, so the caller's dto is changed
     * and the local user is not saved as a member; the group's create time is taken from the dto.
     */
    public ChatGroup createChatGroup(ChatGroupDto chatGroupDto, boolean displayInList, String myUid) {
        chatGroupDto.getMemberUids().remove(myUid);
        return this.dao.chatGroupDao.insertOrUpdateChatGroupWithMembers(chatGroupDto, displayInList, chatGroupDto.getCreateTime());
    }

    /**
     * Deletes every backup file the file service lists for the owner; a failed delete is ignored.
     */
    public void deleteAllBackups(String ownerUid) {
        List<File> sqliteDbFiles = new ArrayList<File>(nemoFileService.listAllBackups(ownerUid));
        for (File sqliteDbFile : sqliteDbFiles) {
            sqliteDbFile.delete();
        }
    }

    /**
     * Keeps only the two newest backup files. With five files sorted oldest first, subList(0, 3)
     * selects the three oldest for deletion; with two or fewer, nothing is removed. Because backup
     * calls this before writing its new file, up to three backups exist afterward.
     */
    private void deleteOldBackups(String ownerUid) {
        List<File> sqliteDbFiles = new ArrayList<File>(nemoFileService.listAllBackups(ownerUid));

        if (sqliteDbFiles.size() > 2) {
            Collections.sort(sqliteDbFiles, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Compares by the sign of the long difference instead of casting it to int,
                    // since truncating a large millisecond gap to int could flip its sign and
                    // misorder the files.
                    long delta = lhs.lastModified() - rhs.lastModified();
                    if (delta > 0) {
                        return 1;
                    } else if (delta < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            List<File> removables = sqliteDbFiles.subList(0, (sqliteDbFiles.size() - 2));
            for (File removable : removables) {
                removable.delete();
            }
        }
    }

    /**
     * Returns null when no backup exists, otherwise the newest file's modification time.
     */
    public Date getLastBackupTime(String ownerUid) {
        File lastBackup = latestBackup(ownerUid);
        return (lastBackup == null) ? null : new Date(lastBackup.lastModified());
    }

    public boolean isBackupExists(String ownerUid) {
        return nemoFileService.listAllBackups(ownerUid).size() > 0;
    }

    /**
     * Sorts a copy of the listing oldest first by last-modified time and returns the last element,
     * or null for an empty listing; the sort is stable, so files with equal times keep their
     * listing order.
     */
    private File latestBackup(String ownerUid) {
        List<File> sqliteDbFiles = new ArrayList<File>(nemoFileService.listAllBackups(ownerUid));
        if (sqliteDbFiles.size() == 0) {
            return null;
        } else {
            Collections.sort(sqliteDbFiles, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    long delta = lhs.lastModified() - rhs.lastModified();
                    if (delta > 0) {
                        return 1;
                    } else if (delta < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            return sqliteDbFiles.get(sqliteDbFiles.size() - 1);
        }
    }

    /**
     * Returns true only when the encrypted database copy was written; the preference backup result
     * does not affect it. Old backups are trimmed first, even if this attempt then fails.
     */
    public boolean backup(String ownerUid) {
        deleteOldBackups(ownerUid);
        backupPrefs(ownerUid);
        boolean backupDb = false;
        File externalSqliteDbFile = null;
        try {
            File internalSqliteDbFile = new File(dao.getPath());
            externalSqliteDbFile = this.nemoFileService.getSqliteBackupFile(ownerUid, new Date());
            // A null target from the file service means external storage is unavailable, so
            // nothing is written and false is returned.
            if (externalSqliteDbFile == null) {
                logger.warn("back up database, external storage unavailable");
            } else {
                Encryption encryption = Encryption.createDESEncryption();
                encryption.encrypt(new FileInputStream(internalSqliteDbFile), FileUtils.openOutputStream(externalSqliteDbFile));
                backupDb = true;
            }
        } catch (IOException e) {
            logger.warn("back up database fail:" + e.getMessage());
            // Removes the partly written file so that a failed copy is not later picked as the
            // newest backup by latestBackup.
            if (externalSqliteDbFile != null) {
                externalSqliteDbFile.delete();
            }
        }
        return backupDb;
    }

    /**
     * Deletes every file in the same directory whose name starts with the given file's name, so
     * the decrypted .tmp database is removed along with SQLite companion files such as its
     * journal.
     */
    private void clearSqliteDbFiles(File sqliteDbFile) {
        Collection<File> files = FileUtils.listFiles(sqliteDbFile.getParentFile(), new PrefixFileFilter(sqliteDbFile.getName()), null);
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Returns false when there is no backup, decryption fails, preferences cannot be restored, or
     * SQLite throws. After a decryption failure the temporary files are removed at once; after the
     * transaction has begun, rows written so far are not committed.
     */
    public boolean restoreBackup(String ownerUid, String deviceId){
    	File externalByteSqliteDbFile = latestBackup(ownerUid);
        if (externalByteSqliteDbFile == null) {
            return false;
        } 
        
        Encryption encryption = Encryption.createDESEncryption();
        // Decrypts to a sibling file with a .tmp suffix, so the encrypted backup itself is left
        // untouched.
        File externalSqliteDbFile = new File(externalByteSqliteDbFile.getAbsolutePath() + ".tmp");
        try {
            encryption.decrypt(new FileInputStream(externalByteSqliteDbFile), FileUtils.openOutputStream(externalSqliteDbFile));
        } catch (IOException e) {
            logger.debug("restore backup failed:" + e.getMessage());
            clearSqliteDbFiles(externalSqliteDbFile);
            return false;
        }

        SQLiteDatabase backupSQLiteDatabase = null;
        // Every row copy below runs in one transaction on the live database. It is committed only
        // if setTransactionSuccessful is reached; otherwise endTransaction in finally discards the
        // partial restore.
        dao.beginTransaction();
        try {
            backupSQLiteDatabase = SQLiteDatabase.openDatabase(externalSqliteDbFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE
            );
            int storedVersion = backupSQLiteDatabase.getVersion();
            // Brings an older backup's schema up to version 49 so the legacy Dao can read it with
            // the current table layout; the database is opened read-write because the upgrade
            // writes to it.
            NemoDatabaseHelper.upgrade(backupSQLiteDatabase, storedVersion, 49);
            backupSQLiteDatabase.setVersion(49);

            // Wraps the backup database in its own Dao so the same table readers serve as the
            // restore source.
            Dao legacyDao = new Dao(backupSQLiteDatabase, MessageProcessor.getInstance(), NoticeMapper.getInstance(), deviceId);
            // Preferences are restored first. If that returns false, no table is copied and the
            // method falls through to return false.
            if (restorePrefs(ownerUid, legacyDao)) {
                // Tables are copied in this fixed order, and each one is copied in full before the
                // next begins.
                restoreChatGroups(legacyDao);
                restoreFriends(legacyDao);
                restoreChatGroupMembers(legacyDao);
                restoreMessages(legacyDao);
                restoreArchiveMessages(legacyDao);
                restoreReadedAcks(legacyDao);
                restoreCustomSticker(legacyDao);
                dao.setTransactionSuccessful();
                return true;
            }
        } catch (SQLiteException e) {
        	e.printStackTrace();
            logger.debug(e.getMessage());
        } finally {
            // Runs on every path once the transaction has begun, including success: it ends the
            // transaction, closes the backup handle, and deletes the decrypted files.
            dao.endTransaction();
            if (backupSQLiteDatabase != null) {
            	backupSQLiteDatabase.close();
            }
            clearSqliteDbFiles(externalSqliteDbFile);
        }
        return false;
    }
    /**
     * Copies accounts page by page. Each pass reads up to 500 rows from the backup starting at
     * offset*500 and saves them into the live database; the loop stops at the first empty page.
     * The other restore helpers below page the same way.
     */
    private void restoreFriends(Dao legacyDao) {
        int offset = 0;
        while (true) {
            List<Account> friends = legacyDao.accountDao.rawList(offset * RESTORE_BATCH_SIZE, RESTORE_BATCH_SIZE);
            if (friends.size() == 0) {
                break;
            } else {
                this.dao.accountDao.saveAll(friends);
                offset++;
            }
        }
    }
    
    private void restoreChatGroups(Dao legacyDao) {
        int offset = 0;
        while (true) {
            List<ChatGroup> chatGroups = legacyDao.chatGroupDao.rawListAll(offset * RESTORE_BATCH_SIZE, RESTORE_BATCH_SIZE);
            if (chatGroups.size() == 0) {
                break;
            } else {
                this.dao.chatGroupDao.insertAll(chatGroups);
                offset++;
            }

        }
    }
    
    private void restoreChatGroupMembers(Dao legacyDao) {
        int offset = 0;
        while (true) {
            List<ChatGroupMember> chatGroupMembers = legacyDao.chatGroupMemberDao.rawList(offset * RESTORE_BATCH_SIZE, RESTORE_BATCH_SIZE);
            if (chatGroupMembers.size() == 0) {
                break;
            } else {
                this.dao.chatGroupMemberDao.insertAll(chatGroupMembers);
                offset++;
            }

        }
    }
    
    private void restoreMessages(Dao legacyDao) {
        int offset = 0;
        while (true) {
            List<DomainMessage> msges = legacyDao.messageDao.rawList(offset * RESTORE_BATCH_SIZE, RESTORE_BATCH_SIZE);
            if (msges.size() == 0) {
                break;
            } else {
                this.dao.messageDao.insertAll(msges);
                offset++;
            }

        }
    }
    
    /**
     * Archived messages are read and written through separate archive calls, which keeps them
     * apart from regular messages.
     */
    private void restoreArchiveMessages(Dao legacyDao) {
        int offset = 0;
        while (true) {
            List<DomainMessage> msges = legacyDao.messageDao.rawListArchive(offset * RESTORE_BATCH_SIZE, RESTORE_BATCH_SIZE);
            if (msges.size() == 0) {
                break;
            } else {
                this.dao.messageDao.insertAllArchive(msges);
                offset++;
            }

        }
    }
    
    private void restoreReadedAcks(Dao legacyDao) {
        int offset = 0;
        while (true) {
            List<ReadedAck> acks = legacyDao.messageDao.rawListReadedAcks(offset * RESTORE_BATCH_SIZE, RESTORE_BATCH_SIZE);
            if (acks.size() == 0) {
                break;
            } else {
                this.dao.messageDao.insertReadedAcks(acks);
                offset++;
            }

        }
    }

    /**
     * Stickers are read in one call without paging and created one at a time.
     */
    private void restoreCustomSticker(Dao legacyDao) {
        List<CustomSticker> customStickers = legacyDao.customStickerDao.listAll();
        if (customStickers.size() == 0)
            return;
        for (CustomSticker customSticker : customStickers) {
            dao.customStickerDao.create(customSticker);
        }
    }

    /**
     * Hands the live preference Dao to the shared preference manager and passes its boolean result
     * through.
     */
    public boolean backupPrefs(String ownerUid) {
        return NemoManagers.pref.backup(ownerUid, dao.preferenceDao);
    }

    /**
     * Reads preferences from the backup's Dao rather than from the live one.
     */
    public boolean restorePrefs(String ownerUid, Dao legacyDao) {
        return NemoManagers.pref.restore(ownerUid, legacyDao.preferenceDao);
    }

    public Account findAccountById(String accountId) {
        return dao.accountDao.findById(accountId);
    }

    public ChatGroup findOneToOneByAccount(Account account) {
        return dao.chatGroupDao.findOneToOneByAccount(account);
    }

    public void truncateNemoDb() {
        dao.truncate();
    }

    public void saveAllAccounts(List<Account> accounts) {
        dao.accountDao.saveAll(accounts);
    }

    /**
     * Builds an Account for each friend dto in input order, saves them together without the
     * contact update, and returns the built list.
     */
    public List<Account> saveFriendData(List<FriendDto> friendDtos) {
        List<Account> friendAccounts = new ArrayList<Account>();
        for (final FriendDto friendDto : friendDtos) {
            AccountDto accountDto = friendDto.getAccount();
            
            // A blank friend state, and likewise a blank pre-block state, becomes NONE; any other
            // value goes through valueOfWithFallback.
            Account.FriendState friendState = Account.FriendState.NONE;
            if (!StringLean.isBlank(friendDto.getFriendState())) {
            	friendState = Account.FriendState.valueOfWithFallback(friendDto.getFriendState());
            }
            
            Account.FriendState beforeBlockState = Account.FriendState.NONE;
            if (!StringLean.isBlank(friendDto.getFriendStateBeforeBlock())) {
            	beforeBlockState = Account.FriendState.valueOfWithFallback(friendDto.getFriendStateBeforeBlock());
            }
            
            // lastSyncTime is read from the clock separately for each account as it is built.
            Account fa = new Account.Builder(accountDto.getUid(), accountDto.getNickname(), accountDto.getLastUpdateTime(), 
                    friendState, accountDto.getUsername())
            .beforeBlockFriendState(beforeBlockState)
            .phoneNumber(accountDto.getPhone())
            .email(accountDto.getEmail())
            .iconExists(accountDto.isIconExists())
            .isBroadcaster(accountDto.isBroadcaster())
            .lastSyncTime(System.currentTimeMillis())
            .palPlusId(accountDto.getPalPlusId())
            .build();
            friendAccounts.add(fa);
        }
        dao.accountDao.saveAllWithoutUpdatingContacts(friendAccounts);
        return friendAccounts;
    }

    /**
     * Stores each dto as a group shown in the list; as in createChatGroup, myUid is removed from
     * each dto's members.
     */
    public List<ChatGroup> saveMultiChatGroups(List<ChatGroupDto> chatGroupDtos, String myUid) {
        List<ChatGroup> chatGorups = new ArrayList<ChatGroup>();
        for (ChatGroupDto chatGroupDto : chatGroupDtos) {
            chatGorups.add(createChatGroup(chatGroupDto, true, myUid));
        }
        return chatGorups;
    }

    /**
     * Looks a group up by topic, passing the given uid as the topic.
     */
    public ChatGroup findMultiChatGroupByUid(String uid) {
        return dao.chatGroupDao.findByTopic(uid);
    }
}
