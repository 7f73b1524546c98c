/*
 * Creates and migrates the app's local SQLite database, which holds accounts, chat groups and
 * their members, live and archived messages, notices, artwork records, stickers, purchases and
 * several DAO-defined tables. SQLiteOpenHelper calls onCreate for a brand-new database file, and
 * it builds every table in its latest form at once. For a file stored at an older version,
 * onUpgrade hands off to upgrade, which runs each updateToN step in ascending order for every N
 * above the stored version. Many steps read the existing columns through getColumns before adding
 * a column, and most wrap their statements in a transaction. onDowngrade lets one specific
 * downgrade through and leaves every other one to the base class.
 */
package com.obtazo.nemo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.ads.model.AdsDao;
import com.obtazo.nemo.group.model.ChatGroupMember;
import com.obtazo.nemo.message.model.CustomStickerMessage;
import com.obtazo.util.StringLean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NemoDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * This number is stored in the database file. Raising it makes SQLiteOpenHelper call onUpgrade
	 * with the old number on the next open. Each raise therefore needs a matching updateToN method
	 * and guard in upgrade, and onCreate must already produce the new schema.
	 */
	public static final int DATABASE_VERSION = 49;
	public static final String DATABASE_NAME = "nemo";

	public NemoDatabaseHelper(Context context) {
		// The null factory means the database's default cursors are used for every query.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh install gets the whole current schema here and never runs the updateToN steps. A
		// column or table added by a new step must also be added here, or fresh and upgraded
		// installs end up with different schemas.
		StringBuilder sb = new StringBuilder();
		//accounts
		sb.append(" CREATE TABLE ACCOUNTS ( ");
		sb.append(" AC_UID TEXT PRIMARY KEY, ");
		sb.append(" AC_NAME TEXT, ");
		sb.append(" AC_USER_NAME TEXT, ");
		sb.append(" AC_FBUID TEXT, ");
		sb.append(" AC_PALPLUSID TEXT, ");
		sb.append(" AC_LAST_UPDATE_TIME NUMERIC, ");
		sb.append(" AC_PHOTO_ID NUMERIC, ");
		sb.append(" AC_PHONE_NUMBER TEXT, ");
		sb.append(" AC_DESCRIPTION TEXT, ");
		sb.append(" AC_RELATION  TEXT, ");
		sb.append(" AC_FRIEND  NUMERIC, ");
		sb.append(" AC_ICON_EXISTS NUMERIC, ");
		
		sb.append(" AC_IS_BROADCASTER NUMERIC, ");
		
		sb.append(" AC_COLUMN_NAME_BLOCKED NUMERIC, ");
		sb.append(" AC_FRIEND_STATE TEXT, ");
		sb.append(" AC_NICKNAME_FROM_CONTACT TEXT, ");
		sb.append(" AC_BEFORE_BLOCK_FRIEND_STATE TEXT, ");
		sb.append(" AC_LAST_SYNC_TIME NUMERIC, ");
		sb.append(" AC_BECOME_FRIEND_TIME NUMERIC, ");
		sb.append(" AC_CONTACT_LOOKUP_KEY TEXT, ");
		sb.append(" AC_DISPLAY_NAME TEXT ");
		sb.append(" );");
		db.execSQL(sb.toString());

		//chat_groups
		sb = new StringBuilder();
		sb.append(" CREATE TABLE CHAT_GROUPS ( ");
		sb.append(" CG_TOPIC TEXT PRIMARY KEY, ");
		sb.append(" CG_NAME TEXT, ");
		sb.append(" CG_CREATOR TEXT, ");
		sb.append(" CG_OWNER TEXT, ");
		sb.append(" CG_CREATE_TIME TEXT, ");
		sb.append(" CG_LAST_UPDATE_TIME TEXT, ");
		sb.append(" CG_CHAT_GROUP_TYPE TEXT, ");
		sb.append(" CG_CHAT_GROUP_VISIBLE NUMERIC, ");
		sb.append(" CG_CHAT_GROUP_UNREAD_COUNT NUMERIC, ");
		sb.append(" CG_CHAT_GROUP_MUTE NUMERIC, ");
		sb.append(" CG_CHAT_GROUP_BACKGROUND TEXT, ");
		sb.append(" CG_UNFINISHED_MESSAGE TEXT, ");
		sb.append(" CG_LAST_ACTION TEXT, ");
		sb.append(" CG_HAS_RECENT_PICTURE NUMERIC, ");
		sb.append(" CG_REMOVED_BY_OWNER NUMERIC ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		//chat_group_members
		sb = new StringBuilder();
		sb.append(" CREATE TABLE CHAT_GROUP_MEMBERS ( ");
		sb.append(" CGM_CHAT_GROUP_TOPIC TEXT, ");
		sb.append(" CGM_FRIEND_ID TEXT, ");
		sb.append(" CGM_IS_ACTIVE NUMERIC, ");
		// The composite key lets a friend appear at most once per topic. updateTo9 deletes rows by
		// exactly this pair.
		sb.append(" PRIMARY KEY (CGM_CHAT_GROUP_TOPIC, CGM_FRIEND_ID) ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		//messages
		sb = new StringBuilder();
		sb.append(" CREATE TABLE MESSAGES ( ");
		sb.append(" MSG_ID TEXT PRIMARY KEY, ");
		sb.append(" MSG_CHAT_GROUP_TOPIC TEXT, ");
		sb.append(" MSG_CONTENT TEXT, ");
		sb.append(" MSG_CREATE_TIME TEXT, ");
		sb.append(" MSG_RECEIVE_TIME TEXT, ");
		sb.append(" MSG_TYPE TEXT, ");
		sb.append(" MSG_SENDER_UID TEXT, ");
		sb.append(" MSG_READ_COUNT NUMERIC, ");
		sb.append(" MSG_SEND_STATE NUMERIC, ");
		sb.append(" MSG_READED_MARK NUMERIC ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		// archived messages
		sb = new StringBuilder();
		// This table has the same columns as MESSAGES, and the index below mirrors the MESSAGES
		// index. Rows can therefore move between the two tables column for column.
		sb.append(" CREATE TABLE ARCHIVED_MESSAGES ( ");
		sb.append(" MSG_ID TEXT PRIMARY KEY, ");
		sb.append(" MSG_CHAT_GROUP_TOPIC TEXT, ");
		sb.append(" MSG_CONTENT TEXT, ");
		sb.append(" MSG_CREATE_TIME TEXT, ");
		sb.append(" MSG_RECEIVE_TIME TEXT, ");
		sb.append(" MSG_TYPE TEXT, ");
		sb.append(" MSG_SENDER_UID TEXT, ");
		sb.append(" MSG_READ_COUNT NUMERIC, ");
		sb.append(" MSG_SEND_STATE NUMERIC, ");
		sb.append(" MSG_READED_MARK NUMERIC ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		//readed_ack
		sb = new StringBuilder();
		sb.append(" CREATE TABLE READED_ACK ( ");
		sb.append(" RA_MESSAGE_ID TEXT , ");
		sb.append(" RA_RECEIVER_UID TEXT , ");
		sb.append(" PRIMARY KEY (RA_MESSAGE_ID, RA_RECEIVER_UID ) ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		//recommend_friends
		sb = new StringBuilder();
		sb.append(" CREATE TABLE RECOMMEND_FRIEND ( ");
		sb.append(" RF_UID TEXT PRIMARY KEY, ");
		sb.append(" RF_NAME TEXT, ");
		sb.append(" RF_USER_NAME TEXT, ");
		sb.append(" RF_LAST_UPDATE_TIME NUMERIC, ");
		sb.append(" RF_EMAIL TEXT, ");
		sb.append(" RF_PHONE_NUMBER TEXT, ");
		sb.append(" RF_ICON_EXISTS NUMERIC ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		//mutual_friends
		sb = new StringBuilder();
		sb.append(" CREATE TABLE MUTUAL_FRIEND_RELATIONSHIP ( ");
		sb.append(" MFR_RECOMMEND_FRIEND_ID TEXT, ");
		sb.append(" MFR_MUTUAL_FRIEND_ID TEXT, ");
		sb.append(" PRIMARY KEY (MFR_RECOMMEND_FRIEND_ID, MFR_MUTUAL_FRIEND_ID) ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		//message indexes
		sb = new StringBuilder();
		// Both topic indexes use IF NOT EXISTS, the same statement updateTo23 runs for the
		// archive, so repeating it on an existing file does nothing.
		sb.append(" CREATE INDEX IF NOT EXISTS INDEX_MESSAGE_CHATGROUP_TOPIC  ");
		sb.append(" ON MESSAGES( MSG_CHAT_GROUP_TOPIC desc ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		sb = new StringBuilder();
		sb.append(" CREATE INDEX IF NOT EXISTS  INDEX_ARCHIVED_MESSAGE_CHATGROUP_TOPIC  ");
		sb.append(" ON ARCHIVED_MESSAGES( MSG_CHAT_GROUP_TOPIC desc ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		
		sb = new StringBuilder();
		sb.append(" CREATE TABLE IF NOT EXISTS CONTACT_INFOS ( ");
		sb.append(" CI_NAME TEXT, ");
		sb.append(" CI_PHONE_NUMBER TEXT, ");
		sb.append(" CI_PHOTO_ID NUMERIC, ");
		sb.append(" PRIMARY KEY (CI_PHONE_NUMBER) ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		sb = new StringBuilder();
		sb.append(" CREATE TABLE IF NOT EXISTS NOTICE ( ");
		// INTEGER PRIMARY KEY makes NTC_ID an alias of SQLite's rowid, so inserting a null id
		// assigns the next number automatically.
		sb.append(" NTC_ID INTEGER PRIMARY KEY, ");
		sb.append(" NTC_CONTENT TEXT, ");
		sb.append(" NTC_READ NUMERIC, ");
		sb.append(" NTC_TYPE TEXT ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		sb = new StringBuilder();
		sb.append(" CREATE TABLE IF NOT EXISTS EXISTING_SYSTEM_NOTICE ( ");
		sb.append(" ESN_SYSTEM_ID TEXT PRIMARY KEY ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		
		sb = new StringBuilder();
		sb.append(" CREATE TABLE IF NOT EXISTS ARTWORK_REPLY_RECORD ( ");
		sb.append(" ARR_UID INTEGER PRIMARY KEY, ");
		sb.append(" ARR_ARTWORK_ID TEXT, ");
		sb.append(" ARR_REPLY_ID TEXT, ");
		sb.append(" ARR_REPLY_CONTENT TEXT, ");
		sb.append(" ARR_REPLY_TIME NUMERIC, ");
		sb.append(" ARR_EDIT_TIME NUMERIC, ");
		sb.append(" ARR_DELETED NUMERIC ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		sb = new StringBuilder();
		sb.append(" CREATE TABLE IF NOT EXISTS ARTWORK_RECORD ( ");
		sb.append(" AR_UID INTEGER PRIMARY KEY, ");
		// UNIQUE keeps at most one record per artwork id on a fresh install. An insert with a
		// repeated id fails unless a conflict clause is given.
		sb.append(" AR_ARTWORK_ID TEXT UNIQUE, ");
		sb.append(" AR_LIKE_COUNT NUMERIC, ");
		sb.append(" AR_LIKED_TIME NUMERIC, ");
		sb.append(" AR_REPLY_COUNT NUMERIC, ");
		sb.append(" AR_REPLY_TIME NUMERIC ");
		sb.append(" );");
		db.execSQL(sb.toString());

		sb = new StringBuilder();
		sb.append(" CREATE TABLE IF NOT EXISTS ARTWORK_REPORT ( ");
		sb.append(" ARP_ARTWORK_ID TEXT PRIMARY KEY, ");
		sb.append(" ARP_REPORT_TIME NUMERIC ");
		sb.append(" );");
		db.execSQL(sb.toString());

		sb = new StringBuilder();
		sb.append(" CREATE TABLE IF NOT EXISTS STICKER_PACKAGES ( ");
		sb.append(" SP_CODE TEXT PRIMARY KEY, ");
		sb.append(" SP_CONTENT TEXT ");
		sb.append(" );");
		db.execSQL(sb.toString());
		
		sb = new StringBuilder();
		sb.append(" CREATE TABLE IF NOT EXISTS STICKER_ROOT ( ");
		// STICKER_ROOT has no key, so nothing in the schema limits it to a single row.
		sb.append(" SR_CONTENT TEXT, ");
		sb.append(" SR_LAST_UPDATE NUMERIC ");
		sb.append(" );");
		db.execSQL(sb.toString());



		sb = new StringBuilder();
		sb.append(" CREATE TABLE IF NOT EXISTS PURCHASE_STATE ( ");
		// Declared NUMERIC rather than INTEGER, PS_ID is an ordinary keyed column, not a rowid
		// alias, so callers must supply its value.
		sb.append(" PS_ID NUMERIC PRIMARY KEY, ");
		sb.append(" PS_PRODUCT_ID TEXT, ");
		sb.append(" PS_PRODUCT_TO TEXT, ");
		sb.append(" PS_STATE NUMERIC, ");
		sb.append(" PS_SIGNEDDATA TEXT, ");
		sb.append(" PS_SIGNATURE TEXT, ");
		sb.append(" PS_NOTIFYID TEXT, ");
		sb.append(" PS_TIMESTAMP NUMERIC ");
		sb.append(" );");
		db.execSQL(sb.toString());


		// These tables take their DDL from their DAO classes. Of the twelve, all but
		// FortumoPurchaseDao also run that same string in an updateToN step, so for those tables
		// fresh and upgraded installs share one definition.
		db.execSQL(AdsDao.getCreateTableSql());
		db.execSQL(PreferenceDao.getCreateTableSql());
		
		db.execSQL(DeletedMessageIdDao.getCreateTableSql());
		
		db.execSQL(CustomStickerDao.getCreateTableSql());
		
		db.execSQL(FavoriteForumBoardDao.getCreateTableSql());
		
		db.execSQL(ReportAbuseForumBoardDao.getCreateTableSql());
		db.execSQL(ReportAbuseForumArticleDao.getCreateTableSql());
		
		db.execSQL(LikedForumItemDao.getCreateTableSql());
		
		db.execSQL(GenericKeyValueDao.getCreateTableSql());
		
		db.execSQL(ActivityLogDao.getCreateTableSql());
		
		db.execSQL(ReportAbuseForumArticleReplyDao.getCreateTableSql());

		db.execSQL(FortumoPurchaseDao.getCreateTableSql());
	}
	
	/**
	 * Reads only the header of a one-row query. A cursor reports its column names even when the
	 * table has no rows, so an empty table still lists its columns. Any failure, such as a missing
	 * table, is printed and yields an empty list, which callers treat as every column being
	 * absent. tableName is spliced into the SQL text, so callers pass literal table names.
	 */
	public static List<String> getColumns(SQLiteDatabase db, String tableName) {
		List<String> columns = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery("select * from " + tableName + " limit 1", null);
			if (c != null) {
				columns.addAll(Arrays.asList(c.getColumnNames()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return columns;
	}
	
	private static void updateTo2(SQLiteDatabase db) {
		// Pattern shared by the transactional steps: probe, alter only if the column is missing,
		// then mark success. An exception skips setTransactionSuccessful, so endTransaction rolls
		// the step back. Because onUpgrade already runs inside the helper's transaction, a failed
		// nested step also fails the outer upgrade.
		db.beginTransaction();
		try {
			List<String> columns = getColumns(db, "ACCOUNTS");
			// The probe makes the step harmless when the column already exists, for example on a
			// file whose ACCOUNTS table already had it.
			if (!columns.contains("AC_NICKNAME_FROM_CONTACT")) {
				StringBuilder sb1 = new StringBuilder();
				sb1.append(" alter table ACCOUNTS");
				sb1.append(" add COLUMN AC_NICKNAME_FROM_CONTACT TEXT ;");
				db.execSQL(sb1.toString());
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	private static void updateTo3(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> columns = getColumns(db, "ACCOUNTS");
			if (!columns.contains("AC_BEFORE_BLOCK_FRIEND_STATE")) {
				StringBuilder sb1 = new StringBuilder();
				sb1.append(" alter table ACCOUNTS");
				sb1.append(" add COLUMN AC_BEFORE_BLOCK_FRIEND_STATE TEXT ;");
				db.execSQL(sb1.toString());
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo5(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> columns = getColumns(db, "ACCOUNTS");
			if (!columns.contains("AC_LAST_SYNC_TIME")) {
				StringBuilder sb1 = new StringBuilder();
				sb1.append(" alter table ACCOUNTS");
				sb1.append(" add COLUMN AC_LAST_SYNC_TIME NUMERIC ;");
				db.execSQL(sb1.toString());
			}
			
			StringBuilder sb = new StringBuilder();
			// IF NOT EXISTS lets this step run on a file that already has these tables without
			// raising an error.
			sb.append(" CREATE TABLE IF NOT EXISTS RECOMMEND_FRIEND ( ");
			sb.append(" RF_UID TEXT PRIMARY KEY, ");
			sb.append(" RF_NAME TEXT, ");
			sb.append(" RF_USER_NAME TEXT, ");
			sb.append(" RF_LAST_UPDATE_TIME NUMERIC, ");
			sb.append(" RF_EMAIL TEXT, ");
			sb.append(" RF_PHONE_NUMBER TEXT, ");
			sb.append(" RF_ICON_EXISTS NUMERIC ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder();
			sb.append(" CREATE TABLE IF NOT EXISTS MUTUAL_FRIEND_RELATIONSHIP ( ");
			sb.append(" MFR_RECOMMEND_FRIEND_ID TEXT, ");
			sb.append(" MFR_MUTUAL_FRIEND_ID TEXT, ");
			sb.append(" PRIMARY KEY (MFR_RECOMMEND_FRIEND_ID, MFR_MUTUAL_FRIEND_ID) ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo6(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> columns = getColumns(db, "ACCOUNTS");
			if (!columns.contains("AC_FBUID")) {
				StringBuilder sb1 = new StringBuilder();
				sb1.append(" alter table ACCOUNTS");
				sb1.append(" add COLUMN AC_FBUID TEXT ;");
				db.execSQL(sb1.toString());
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo8(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" CREATE TABLE IF NOT EXISTS CONTACT_INFOS ( ");
			sb.append(" CI_NAME TEXT, ");
			sb.append(" CI_PHONE_NUMBER TEXT, ");
			sb.append(" CI_PHOTO_ID NUMERIC, ");
			sb.append(" PRIMARY KEY (CI_PHONE_NUMBER) ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo9(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			// Membership rows are judged against this device's own uid. With a blank uid there is
			// nothing to compare against, so the step commits without changes. The version is
			// still recorded afterwards, so this cleanup is not retried.
			String myUid = NemoManagers.pref.getUid();
			if (StringLean.isBlank(myUid)) {
				db.setTransactionSuccessful();
				return;
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("  SELECT *  ");
			sb.append(" from CHAT_GROUP_MEMBERS");
			// Every membership row is read, and only rows whose topic is exactly 73 characters
			// long are examined.
			Cursor c = db.rawQuery(sb.toString(), new String[]{});
			
			List<ChatGroupMember> toDelete = new ArrayList<ChatGroupMember>();
			while (c.moveToNext()) {
				ChatGroupMember m = ChatGroupMember.fromCursor(c);
				String topic = m.getTopic();
				// Topics of any other length are left alone. Example: if myUid is "B", a row whose
				// topic contains its member uid "A" but not "B" is queued for deletion. A row
				// whose topic contains both "A" and "B" is kept.
				if (topic.length() == 73) {
					if (topic.indexOf(m.getAccountUid()) == -1 || topic.indexOf(myUid) == -1) {
						//member does not belong to this one-to-one topic
						toDelete.add(m);
					}
				}
			}
			// The cursor is closed before any delete runs, so no rows are removed from the table
			// while it is still being iterated.
			c.close();
			
			for (ChatGroupMember member : toDelete) {
				// The delete matches the table's composite key, so each call removes at most one
				// row.
				db.delete("CHAT_GROUP_MEMBERS", "CGM_CHAT_GROUP_TOPIC = ? and CGM_FRIEND_ID = ? ", new String[] { member.getTopic(), member.getAccountUid() });
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo10(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" alter table CHAT_GROUPS");
			sb.append(" add COLUMN CG_CHAT_GROUP_BACKGROUND TEXT ;");
			db.execSQL(sb.toString());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	
	private static void updateTo11(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" CREATE TABLE IF NOT EXISTS NOTICE ( ");
			sb.append(" NTC_ID INTEGER PRIMARY KEY, ");
			sb.append(" NTC_CONTENT TEXT, ");
			sb.append(" NTC_READ NUMERIC, ");
			sb.append(" NTC_TYPE TEXT ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder();
			sb.append(" CREATE TABLE IF NOT EXISTS EXISTING_SYSTEM_NOTICE ( ");
			sb.append(" ESN_SYSTEM_ID TEXT PRIMARY KEY ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	
	private static void updateTo12(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" alter table CHAT_GROUPS");
			sb.append(" add COLUMN CG_CHAT_GROUP_MUTE NUMERIC ;");
			db.execSQL(sb.toString());
			// The new column starts as NULL in every existing row. This update gives all existing
			// groups an explicit 0.
			sb = new StringBuilder();
			sb.append(" update ");
			sb.append(" CHAT_GROUPS");
			sb.append(" set ");
			sb.append(" CG_CHAT_GROUP_MUTE = 0 ");
			db.execSQL(sb.toString());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	

	private static void updateTo13(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			// This table only exists briefly. updateTo16 drops it, so an upgrade from below 13
			// creates it, alters it in updateTo14, and then removes it.
			sb.append(" CREATE TABLE IF NOT EXISTS LIKED_ARTWORK ( ");
			sb.append(" AR_UID INTEGER PRIMARY KEY, ");
			sb.append(" AR_ARTWORK_ID TEXT ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo14(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" alter table LIKED_ARTWORK");
			sb.append(" add COLUMN AR_LIKE_COUNT NUMERIC ;");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder();
			sb.append(" alter table LIKED_ARTWORK");
			sb.append(" add COLUMN AR_LIKED_TIME NUMERIC ;");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder();
			sb.append(" update ");
			sb.append(" LIKED_ARTWORK");
			sb.append(" set ");
			// Every existing row gets a like count of 1 and a liked time of 0.
			sb.append(" AR_LIKE_COUNT = 1, ");
			sb.append(" AR_LIKED_TIME = 0 ");
			db.execSQL(sb.toString());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo15(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" CREATE TABLE IF NOT EXISTS ARTWORK_REPLY_RECORD ( ");
			sb.append(" ARR_UID INTEGER PRIMARY KEY, ");
			sb.append(" ARR_ARTWORK_ID TEXT, ");
			sb.append(" ARR_REPLY_ID TEXT, ");
			sb.append(" ARR_REPLY_CONTENT TEXT, ");
			sb.append(" ARR_REPLY_TIME NUMERIC, ");
			sb.append(" ARR_EDIT_TIME NUMERIC, ");
			sb.append(" ARR_DELETED NUMERIC ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo16(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			// The drop comes first, and no rows are copied over, so anything in LIKED_ARTWORK is
			// discarded rather than moved into ARTWORK_RECORD.
			sb.append(" DROP TABLE IF EXISTS LIKED_ARTWORK");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder();
			sb.append(" CREATE TABLE IF NOT EXISTS ARTWORK_RECORD ( ");
			sb.append(" AR_UID INTEGER PRIMARY KEY, ");
			sb.append(" AR_ARTWORK_ID TEXT, ");
			sb.append(" AR_LIKE_COUNT NUMERIC, ");
			sb.append(" AR_LIKED_TIME NUMERIC, ");
			sb.append(" AR_REPLY_COUNT NUMERIC, ");
			sb.append(" AR_REPLY_TIME NUMERIC ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo17(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" CREATE TABLE IF NOT EXISTS ARTWORK_REPORT ( ");
			sb.append(" ARP_ARTWORK_ID TEXT PRIMARY KEY, ");
			sb.append(" ARP_REPORT_TIME NUMERIC ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo18(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> accColumns = getColumns(db, "ACCOUNTS");

			// The probe guards only the alter. The update below still runs when the column already
			// existed.
			if (!accColumns.contains("AC_BECOME_FRIEND_TIME")) {
				db.execSQL(" alter table ACCOUNTS add COLUMN AC_BECOME_FRIEND_TIME NUMERIC ;");
			}
			// This sets the time to 0 for every account, including rows that already had a value.
			db.execSQL(" update ACCOUNTS set AC_BECOME_FRIEND_TIME = 0 ");

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo19(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" CREATE TABLE IF NOT EXISTS STICKER_PACKAGES ( ");
			sb.append(" SP_CODE TEXT PRIMARY KEY, ");
			sb.append(" SP_CONTENT TEXT ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder();
			sb.append(" CREATE TABLE IF NOT EXISTS STICKER_ROOT ( ");
			sb.append(" SR_CONTENT TEXT, ");
			sb.append(" SR_LAST_UPDATE NUMERIC ");
			sb.append(" );");
			db.execSQL(sb.toString());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo20(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" CREATE TABLE IF NOT EXISTS PURCHASE_STATE ( ");
			sb.append(" PS_ID NUMERIC PRIMARY KEY, ");
			sb.append(" PS_PRODUCT_ID TEXT, ");
			sb.append(" PS_PRODUCT_TO TEXT, ");
			sb.append(" PS_STATE NUMERIC, ");
			sb.append(" PS_SIGNEDDATA TEXT, ");
			sb.append(" PS_SIGNATURE TEXT, ");
			sb.append(" PS_NOTIFYID TEXT, ");
			sb.append(" PS_TIMESTAMP NUMERIC ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	
	private static void updateTo21(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL(PreferenceDao.getCreateTableSql());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo22(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL(AdsDao.getCreateTableSql());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo23(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			// IF NOT EXISTS on both the table and the index keeps this step harmless on a file
			// that onCreate built with the archive already present.
			sb.append(" CREATE TABLE IF NOT EXISTS ARCHIVED_MESSAGES ( ");
			sb.append(" MSG_ID TEXT PRIMARY KEY, ");
			sb.append(" MSG_CHAT_GROUP_TOPIC TEXT, ");
			sb.append(" MSG_CONTENT TEXT, ");
			sb.append(" MSG_CREATE_TIME TEXT, ");
			sb.append(" MSG_RECEIVE_TIME TEXT, ");
			sb.append(" MSG_TYPE TEXT, ");
			sb.append(" MSG_SENDER_UID TEXT, ");
			sb.append(" MSG_READ_COUNT NUMERIC, ");
			sb.append(" MSG_SEND_STATE NUMERIC, ");
			sb.append(" MSG_READED_MARK NUMERIC ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder();
			sb.append(" CREATE INDEX IF NOT EXISTS  INDEX_ARCHIVED_MESSAGE_CHATGROUP_TOPIC  ");
			sb.append(" ON ARCHIVED_MESSAGES( MSG_CHAT_GROUP_TOPIC desc ");
			sb.append(" );");
			db.execSQL(sb.toString());
			
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	
	/**
	 * No step exists for versions 4, 7 or 24, so upgrade calls nothing for those numbers. For
	 * example, a file at version 23 goes straight to updateTo25.
	 */
	private static void updateTo25(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> accColumns = getColumns(db, "ACCOUNTS");
			if (!accColumns.contains("AC_CONTACT_LOOKUP_KEY")) {
				db.execSQL(" alter table ACCOUNTS add COLUMN AC_CONTACT_LOOKUP_KEY TEXT ;");
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo26(SQLiteDatabase db) {
	}
	private static void updateTo27(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> chatGroupsColumns = getColumns(db, "CHAT_GROUPS");
			// Each column is probed on its own, so a file holding only one of the two still gets
			// the other.
			if (!chatGroupsColumns.contains("CG_UNFINISHED_MESSAGE")) {
				db.execSQL(" alter table CHAT_GROUPS add COLUMN CG_UNFINISHED_MESSAGE TEXT ;");
			}
			if (!chatGroupsColumns.contains("CG_LAST_ACTION")) {
				db.execSQL(" alter table CHAT_GROUPS add COLUMN CG_LAST_ACTION TEXT ;");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	
	private static void updateTo28(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL(DeletedMessageIdDao.getCreateTableSql());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo29(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> accColumns = getColumns(db, "ACCOUNTS");
			if (!accColumns.contains("AC_DISPLAY_NAME")) {
				db.execSQL(" alter table ACCOUNTS add COLUMN AC_DISPLAY_NAME TEXT ;");
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	

	private static void updateTo30(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> chatGroupsColumns = getColumns(db, "CHAT_GROUPS");
			if (!chatGroupsColumns.contains("CG_HAS_RECENT_PICTURE")) {
				db.execSQL(" alter table CHAT_GROUPS add COLUMN CG_HAS_RECENT_PICTURE NUMERIC ;");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	

	private static void updateTo31(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> chatGroupsColumns = getColumns(db, "CHAT_GROUPS");
			
			if (!chatGroupsColumns.contains("CG_OWNER")) {
				db.execSQL(" alter table CHAT_GROUPS add COLUMN CG_OWNER TEXT ;");
			}
			if (!chatGroupsColumns.contains("CG_REMOVED_BY_OWNER")) {
				// DEFAULT 0 makes existing rows read 0 straight away, so, unlike updateTo12, this
				// step needs no separate update.
				db.execSQL(" alter table CHAT_GROUPS add COLUMN CG_REMOVED_BY_OWNER NUMERIC DEFAULT 0 ;");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo32(SQLiteDatabase db) {
	}
	private static void updateTo33(SQLiteDatabase db) {
	}
	private static void updateTo34(SQLiteDatabase db) {
	}
	
	/**
	 * This step opens no transaction of its own, so it relies on the transaction SQLiteOpenHelper
	 * holds around onUpgrade.
	 */
	private static void updateTo35(SQLiteDatabase db) {
		//delete all old custom sticker message
		final String DELETE_CUSTOM_STICKER_MESSAGE_SQL = " DELETE FROM MESSAGES WHERE MSG_TYPE = '" + CustomStickerMessage.class.getSimpleName() + "'";
		db.execSQL(DELETE_CUSTOM_STICKER_MESSAGE_SQL);
	
		//drop existing custom sticker table
		db.execSQL(" DROP TABLE if exists CUSTOM_STICKER");
		
		//create the new custom sticker table
		String createCustomStickerTableSQL = CustomStickerDao.getCreateTableSql();
		db.execSQL(createCustomStickerTableSQL);
	}
	
	private static void updateTo36(SQLiteDatabase db) {
	}
	
	private static void updateTo37(SQLiteDatabase db) {
		// Only the first of the six columns is probed, so this code assumes all six are either
		// present together or absent together.
		List<String> columns = getColumns(db, "CUSTOM_STICKER");
		if (!columns.contains("CS_EFFECT_KEYPATH_1")) {
			db.execSQL(" alter table CUSTOM_STICKER add COLUMN CS_EFFECT_KEYPATH_1 TEXT;");
			db.execSQL(" alter table CUSTOM_STICKER add COLUMN CS_EFFECT_KEYPATH_2 TEXT;");
			db.execSQL(" alter table CUSTOM_STICKER add COLUMN CS_EFFECT_OFFSET_X INTEGER ;");
			db.execSQL(" alter table CUSTOM_STICKER add COLUMN CS_EFFECT_OFFSET_Y INTEGER ;");
			db.execSQL(" alter table CUSTOM_STICKER add COLUMN CS_EFFECT_WIDTH INTEGER ;");
			db.execSQL(" alter table CUSTOM_STICKER add COLUMN CS_EFFECT_HEIGHT INTEGER ;");
		}
	}
	
	private static void updateTo38(SQLiteDatabase db) {
		// Dropping the table discards every saved favorite. The fresh table comes from the same
		// DAO string that onCreate uses.
		db.execSQL(" DROP TABLE if exists FAVORITE_FORUM_BOARD");
		
		//create the new favorite table
		String createFavoriteForumBoardTableSQL = FavoriteForumBoardDao.getCreateTableSql();
		db.execSQL(createFavoriteForumBoardTableSQL);
	}
	
	
	private static void updateTo39(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> columns = getColumns(db, "FAVORITE_FORUM_BOARD");
			// updateTo38 runs just before this step on any upgrade from below 38, so this probe
			// mainly matters for files already at version 38.
			if (!columns.contains("FFB_CERTIFIED")) {
				db.execSQL(" alter table FAVORITE_FORUM_BOARD add COLUMN FFB_CERTIFIED INTEGER ;");
			}
			// This runs whether or not the column was just added, so every favorite ends up with a
			// certified value of 0.
			db.execSQL(" UPDATE FAVORITE_FORUM_BOARD SET FFB_CERTIFIED = 0 ;");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
			
			
	private static void updateTo40(SQLiteDatabase db) {
		//create the new report tables
		db.execSQL(ReportAbuseForumBoardDao.getCreateTableSql());
		db.execSQL(ReportAbuseForumArticleDao.getCreateTableSql());
	}
	
	private static void updateTo41(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			// The column list is read once, before either alter, which works because each check
			// only looks for its own column name.
			List<String> columns = getColumns(db, "FAVORITE_FORUM_BOARD");
			if (!columns.contains("FFB_LOCAL_LAST_UPDATE_TIME")) {
				db.execSQL(" alter table FAVORITE_FORUM_BOARD add COLUMN FFB_LOCAL_LAST_UPDATE_TIME INTEGER ;");
			}
			// Each reset follows its own column check and overwrites any existing value with 0.
			db.execSQL(" UPDATE FAVORITE_FORUM_BOARD SET FFB_LOCAL_LAST_UPDATE_TIME = 0 ;");
			
			if (!columns.contains("FFB_LOCAL_FAVORITE_TIME")) {
				db.execSQL(" alter table FAVORITE_FORUM_BOARD add COLUMN FFB_LOCAL_FAVORITE_TIME INTEGER ;");
			}
			db.execSQL(" UPDATE FAVORITE_FORUM_BOARD SET FFB_LOCAL_FAVORITE_TIME = 0 ;");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo42(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> columns = getColumns(db, "FAVORITE_FORUM_BOARD");
			if (!columns.contains("FFB_DELETED")) {
				db.execSQL(" alter table FAVORITE_FORUM_BOARD add COLUMN FFB_DELETED INTEGER ;");
			}
			db.execSQL(" UPDATE FAVORITE_FORUM_BOARD SET FFB_DELETED = 0 ;");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static void updateTo43(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> columns = getColumns(db, "ACCOUNTS");
			if (!columns.contains("AC_IS_BROADCASTER")) {
				db.execSQL(" alter table ACCOUNTS add COLUMN AC_IS_BROADCASTER NUMERIC DEFAULT 0;");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo44(SQLiteDatabase db) {
	}
	
	private static void updateTo45(SQLiteDatabase db) {
		// Existing liked items are discarded. The table is rebuilt from the DAO definition.
		db.execSQL(" DROP TABLE IF EXISTS LIKED_FORUM_ITEM; ");
		db.execSQL(LikedForumItemDao.getCreateTableSql());
		
	}
	
	private static void updateTo46(SQLiteDatabase db) {
		db.execSQL(GenericKeyValueDao.getCreateTableSql());
	}
	
	private static void updateTo47(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			List<String> columns = getColumns(db, "ACCOUNTS");
			if (!columns.contains("AC_PALPLUSID")) {
				db.execSQL(" alter table ACCOUNTS add COLUMN AC_PALPLUSID TEXT ;");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static void updateTo48(SQLiteDatabase db) {
		db.execSQL(ActivityLogDao.getCreateTableSql());
	}

	private static void updateTo49(SQLiteDatabase db) {
		db.execSQL(ReportAbuseForumArticleReplyDao.getCreateTableSql());
	}
	
	
	/**
	 * Each guard compares against oldVersion only, so every step above the stored version runs, in
	 * ascending order. A later step can therefore rely on earlier ones. For example, updateTo37
	 * alters the CUSTOM_STICKER table that updateTo35 rebuilt, and updateTo39 alters the favorites
	 * table that updateTo38 recreated. Example: oldVersion 40 runs steps 41 through 49, nine calls
	 * in all. A new version needs its step appended at the end.
	 */
	public static final void upgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 2) {
			updateTo2(db);
		}
		if (oldVersion < 3) {
			updateTo3(db);
		}
		if (oldVersion < 5) {
			updateTo5(db);
		}
		if (oldVersion < 6) {
			updateTo6(db);
		}
		if (oldVersion < 8) {
			updateTo8(db);
		}
		if (oldVersion < 9) {
			updateTo9(db);
		}
		if (oldVersion < 10) {
			updateTo10(db);
		}
		if (oldVersion < 11) {
			updateTo11(db);
		}
		if (oldVersion < 12) {
			updateTo12(db);
		}
		if (oldVersion < 13) {
			updateTo13(db);
		}
		if (oldVersion < 14) {
			updateTo14(db);
		}
		if (oldVersion < 15) {
			updateTo15(db);
		}
		if (oldVersion < 16) {
			updateTo16(db);
		}
		if (oldVersion < 17) {
			updateTo17(db);
		}
		if (oldVersion < 18) {
			updateTo18(db);
		}
		if (oldVersion < 19) {
			updateTo19(db);
		}
		if (oldVersion < 20) {
			updateTo20(db);
		}
		if (oldVersion < 21) {
			updateTo21(db);
		}
		
		if (oldVersion < 22) {
			updateTo22(db);
		}
		
		if (oldVersion < 23) {
			updateTo23(db);
		}
		
		if (oldVersion < 25) {
			updateTo25(db);
		}
		if (oldVersion < 26) {
			updateTo26(db);
		}
		if (oldVersion < 27) {
			updateTo27(db);
		}
		if (oldVersion < 28) {
			updateTo28(db);
		}
		if (oldVersion < 29) {
			updateTo29(db);
		}
		if (oldVersion < 30) {
			updateTo30(db);
		}
		if (oldVersion < 31) {
			updateTo31(db);
		}

		if (oldVersion < 32) {
			updateTo32(db);
		}
		if (oldVersion < 33) {
			updateTo33(db);
		}
		if (oldVersion < 34) {
			updateTo34(db);
		}
		if (oldVersion < 35) {
			updateTo35(db);
		}
		
		if (oldVersion < 36) {
			updateTo36(db);
		}
		if (oldVersion < 37) {
			updateTo37(db);
		}
		if (oldVersion < 38) {
			updateTo38(db);
		}
		if (oldVersion < 39) {
			updateTo39(db);
		}
		if (oldVersion < 40) {
			updateTo40(db);
		}
		if (oldVersion < 41) {
			updateTo41(db);
		}
		if (oldVersion < 42) {
			updateTo42(db);
		}
		if (oldVersion < 43) {
			updateTo43(db);
		}
		if (oldVersion < 44) {
			updateTo44(db);
		}
		if (oldVersion < 45) {
			updateTo45(db);
		}
		if (oldVersion < 46) {
			updateTo46(db);
		}
		if (oldVersion < 47) {
			updateTo47(db);
		}
		if (oldVersion < 48) {
			updateTo48(db);
		}
		if (oldVersion < 49) {
			updateTo49(db);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls this only when the stored version is below DATABASE_VERSION. It
		// runs inside the helper's transaction, and the new version is recorded only after it
		// returns without an exception.
		upgrade(db, oldVersion, newVersion);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Downgrading from 26 to 25 is allowed because updateTo26 makes no change, so a version-26
		// file already has the schema version 25 expects. Every other downgrade goes to the base
		// class, whose default throws.
		if (oldVersion == 26 && newVersion == 25) {
			return;
		}
		super.onDowngrade(db, oldVersion, newVersion);
	}

}
