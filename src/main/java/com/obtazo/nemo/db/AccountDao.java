/*
 * Reads and writes Account rows in the ACCOUNTS table and keeps an in-memory map of accounts by
 * id. Every query result passes through mapping, which fills that map, and the write methods
 * remove the written id from it, so the next findById reloads the row from the database.
 * Single-column lookups return one account or null. The list queries filter by friend state, name
 * substring, chat-group membership or a set of ids. The phone number is written only on first
 * insert, encrypted, and later updates leave that column as stored; listFriendsAsync runs its
 * query through BaseDao.executeQuery and hands the result back as an IFuture.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.crypt.Encryption;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.Account.FriendState;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.SqlInClause;
import com.obtazo.util.Function;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class AccountDao extends BaseDao {

	private final Logger logger = Logger.getInstance();
	/**
	 * Keyed by account id; mapping fills it on every read and the write methods remove single
	 * entries.
	 */
	private final Map<String, Account> cachedAccounts = new ConcurrentHashMap<String, Account>();
	private final SQLiteDatabase sqLiteDatabase;
	
	public AccountDao(SQLiteDatabase sqLiteDatabase) {
		super(sqLiteDatabase);
		this.sqLiteDatabase = sqLiteDatabase;
	}
	
	private void evictCachedAccounts(String id) {
		cachedAccounts.remove(id);
	}
	
	/**
	 * Returns the account only when exactly one row matches; zero or several matches give null.
	 * The value is bound as a parameter, while the column name is concatenated into the selection.
	 */
	private Account findByColumn(String columnName, String columnValue) {
		Account account = null;
		
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder(); 
		sqBuilder.setTables("ACCOUNTS");
		Cursor cursor = sqBuilder.query(sqLiteDatabase, Account.PROJECTION, columnName+"=?", new String[]{columnValue}, null, null, null);
        try {
			List<Account> result = mapping(cursor);
			if (result.size() != 1) {
				return account;
			} else {
				return result.get(0);
			}
        } finally {
            cursor.close();
        }
	}

	/**
	 * A cache hit returns without touching the database. On a miss, mapping caches the loaded row,
	 * so a second call for the same id hits. An unknown id returns null and nothing is cached.
	 */
	public Account findById(String id) {
		Account found = cachedAccounts.get(id);
		
		if (found == null) {
			found = findByIdWithoutCache(id);
		}
		
		return found;
	}

	private Account findByIdWithoutCache(String id) {
		return findByColumn("AC_UID", id);
	}
	
	public Account findByUsername(String username) {
		return findByColumn("AC_USER_NAME", username);
	}
	
	public Account findByPalPlusId(String palPlusId) {
		return findByColumn("AC_PALPLUSID", palPlusId);
	}

	/**
	 * Matches friends whose name or contact nickname contains the text anywhere, e.g. "an" becomes
	 * the pattern "%an%". No order is given, so rows come back in SQLite's order.
	 */
	public List<Account> findFriendsByName(String name) {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder(); 
		sqBuilder.setTables("ACCOUNTS");
		Cursor cursor = sqBuilder.query(sqLiteDatabase, Account.PROJECTION, "AC_FRIEND_STATE = '" + FriendState.FRIEND.name() + "' " +
										" AND ( AC_NAME LIKE ? " +
										" OR AC_NICKNAME_FROM_CONTACT LIKE ? )", new String[]{"%"+name+"%", "%"+name+"%"}, null, null, null);
        try {
    		return mapping(cursor);
        } finally {
            cursor.close();
        }
	}

	/**
	 * Same substring match as findFriendsByName, but over every friend state except NONE and
	 * BLOCK.
	 */
	public List<Account> findVisibleAccountByName(String name) {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder(); 
		sqBuilder.setTables("ACCOUNTS");
		Cursor cursor = sqBuilder.query(sqLiteDatabase, Account.PROJECTION, "AC_FRIEND_STATE not in ( '" + FriendState.NONE.name() + "', '" + FriendState.BLOCK + "' ) " +
				" AND ( AC_NAME LIKE ? " +
				" OR AC_NICKNAME_FROM_CONTACT LIKE ? )", new String[]{"%"+name+"%", "%"+name+"%"}, null, null, null);
		try {
			return mapping(cursor);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Inserts only when findById finds no account for this id, cache included. Returns false for
	 * an existing id or when SQLite reports -1. This is the only place the phone number is
	 * written, and it is dropped if encryption fails.
	 */
	public boolean insert(Account account) {
		boolean isInserted = false;

		Account found = findById(account.getId());
		if (found == null) {
			ContentValues contentValues = account.createContentValuesWithoutPhoneNumber();
			putEncryptedPhoneNumberIfRequired(contentValues, account.getPhoneNumber(), Encryption.createDESEncryption());
			long accountId = sqLiteDatabase.insert("ACCOUNTS", null, contentValues);
			if (accountId != -1) {
				evictCachedAccounts(account.getId());
				isInserted = true;
			}
		}

		return isInserted;
	}

	public List<Account> listBlockedFriends() {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder(); 
		sqBuilder.setTables("ACCOUNTS");
		Cursor cursor = sqBuilder.query(sqLiteDatabase, Account.PROJECTION, "AC_FRIEND_STATE = '" + FriendState.BLOCK.name() + "' ", null, null, null, "AC_NAME asc ");
        try {
    		return mapping(cursor);
        } finally {
            cursor.close();
        }
	}

	/**
	 * The WHERE condition on CGM columns drops accounts without a membership row, so only members
	 * of the topic with CGM_IS_ACTIVE above zero are returned.
	 */
	public List<Account> listByChatGroup(String topic) {
		//joins ACCOUNTS with CHAT_GROUP_MEMBERS through a raw query
		Cursor cursor = sqLiteDatabase.rawQuery("  SELECT *  " + 
												"from ACCOUNTS left join CHAT_GROUP_MEMBERS on AC_UID = CGM_FRIEND_ID" +
												" WHERE CGM_CHAT_GROUP_TOPIC = ? and CGM_IS_ACTIVE > 0 ", 
												new String[]{topic});
        try {
    		return mapping(cursor);
        } finally {
            cursor.close();
        }
	}
	
	public List<Account> listByUids(List<String> uids) {
		List<Account> list = null;
		
		// An empty id list returns a new empty list without running a query.
		if (uids.size() == 0) {
			return new ArrayList<Account>();
		}
		
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder(); 
		sqBuilder.setTables("ACCOUNTS");
		// makePlaceholders gets the id count so the id array binds to the IN list in order.
		// Results are sorted by AC_NAME, not by input order, and ids with no row are simply
		// absent.
		Cursor cursor = sqBuilder.query(sqLiteDatabase, Account.PROJECTION, 
										"AC_UID in ( " + SqlInClause.makePlaceholders(uids.size()) + ") ", 
										uids.toArray(new String[0]), null, null, "AC_NAME asc ");
        try {
        	list = mapping(cursor);
        } finally {
            cursor.close();
        }
		return list;
	}

	public IFuture<List<Account>> listFriendsAsync(final List<FriendState> friendStates) {
		return executeQuery(new Function<SQLiteDatabase, List<Account>>() {

			@Override
			public List<Account> apply(SQLiteDatabase sqLiteDatabase) {
				// Joins the states' string forms into a quoted list, e.g. FRIEND and BLOCK give
				// AC_FRIEND_STATE in ('FRIEND','BLOCK').
				String states = StringUtils.join(friendStates.toArray(), "','");
				SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
				sqBuilder.setTables("ACCOUNTS");
				Cursor cursor = sqBuilder.query(sqLiteDatabase, Account.PROJECTION,
						"AC_FRIEND_STATE in ('" + states + "')", null, null, null, "AC_NAME asc ");
				try {
					return mapping(cursor);
				} finally {
					cursor.close();
				}
			}
		});
	}
	
	public List<Account> listFriends() {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder(); 
		sqBuilder.setTables("ACCOUNTS");
		Cursor cursor = sqBuilder.query(sqLiteDatabase, Account.PROJECTION, "AC_FRIEND_STATE = '" + FriendState.FRIEND.name() + "'", null, null, null, "AC_NAME asc ");
        try {
    		return mapping(cursor);
        } finally {
            cursor.close();
        }
	}

	/**
	 * Cached ids are answered first, in input order. The rest are loaded by one listByUids call
	 * and appended after, sorted by AC_NAME. For ids a, b, c with only b cached, b's name comes
	 * first. Ids with no row add nothing, so the result can be shorter than the input and need not
	 * match it by position.
	 */
	public List<String> listNicknamesByUids(List<String> memberIds) {
		List<String> missIds = new ArrayList<String>();
		List<String> result = new ArrayList<String>();
		
		for (String id : memberIds) {
			Account found = cachedAccounts.get(id);
			if (found == null) {
				missIds.add(id);
			} else {
				result.add(found.getScreenName());
			}
		}
		
		List<Account> missAccounts = listByUids(missIds);
		for (Account account : missAccounts) {
			result.add(account.getScreenName());
		}
		
		return result;
	}

	public List<Account> listVisibleFriends() {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder(); 
		sqBuilder.setTables("ACCOUNTS");
		Cursor cursor = sqBuilder.query(sqLiteDatabase, Account.PROJECTION, "AC_FRIEND_STATE not in ('" + FriendState.NONE.name() + "', '" + FriendState.BLOCK.name() + "') ", null, null, null, "AC_NAME asc ");
        try {
    		return mapping(cursor);
        } finally {
            cursor.close();
        }
	}
	
	/**
	 * Rows for which Account.fromCursor returns null are skipped. Each mapped account is cached by
	 * id, replacing any earlier entry. An empty cursor gives an empty list.
	 */
	private List<Account> mapping(Cursor cursor) {
		List<Account> accounts;
		if (cursor.getCount() == 0) {
			accounts = new ArrayList<Account>();
		} else {
			accounts = new ArrayList<Account>();
			while (cursor.moveToNext()) {
				Account account = Account.fromCursor(cursor);
				if (account != null) {
					accounts.add(account);
					
					cachedAccounts.put(account.getId(), account);
				}
			}
		}
		return accounts;
	}
	
	/**
	 * A blank number adds nothing. On GeneralSecurityException the column is left out and only a
	 * debug line is logged, so the row is stored without a phone number.
	 */
	private void putEncryptedPhoneNumberIfRequired(ContentValues contentValues, String phoneNumber, Encryption encryption) {
		if (!StringUtils.isBlank(phoneNumber)) {
			//encrypt phone number
			try {
				String encryptedPhone = encryption.encrypt(phoneNumber);
				contentValues.put("AC_PHONE_NUMBER", encryptedPhone);
			} catch (GeneralSecurityException e) {
				//ignore it since we don't save phone number if it's encryption fail
				logger.debug("update Account encrypt phoneNumber error:" + e.getMessage());
			}
		}
	}

	public List<Account> rawList() {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder(); 
		sqBuilder.setTables("ACCOUNTS");
		Cursor cursor = sqBuilder.query(sqLiteDatabase, Account.PROJECTION, null, null, null, null, null);
        try {
    		return mapping(cursor);
        } finally {
            cursor.close();
        }
	}

	public List<Account> rawList(int offset, int numberOfMessage) {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder(); 
		sqBuilder.setTables("ACCOUNTS");
		// The limit string takes SQLite's "offset, count" form: offset 20 and 10 skip 20 rows and
		// return the next 10. No order is given, so pages follow SQLite's row order.
		Cursor cursor = sqBuilder.query(sqLiteDatabase, Account.PROJECTION, null, null, null, null, null, offset + " , " + numberOfMessage);
		try {
			return mapping(cursor);
		} finally {
		    cursor.close();
		}
	}

	public void saveAll(List<Account> accounts) {
		for (Account account : accounts) {
			save(account);
		}
	}

	/**
	 * Tries insert first. If that returns false, the row with this id is updated without touching
	 * AC_PHONE_NUMBER. The cache entry is dropped in both cases.
	 */
	public void save(Account account) {
		boolean inserted = insert(account);
		if (!inserted) {
			ContentValues contentValues = account.createContentValuesWithoutPhoneNumber();
			sqLiteDatabase.update("ACCOUNTS", contentValues, "AC_UID = ? ", new String[]{account.getId()});
		}
		evictCachedAccounts(account.getId());
	}

	/**
	 * Same insert-or-update as save, but updates write createContentValuesWithoutPhoneAndContacts
	 * instead of the values save uses.
	 */
	public void saveAllWithoutUpdatingContacts(List<Account> accounts) {
		for (Account account : accounts) {
			boolean inserted = insert(account);
			if (!inserted) {
				ContentValues contentValues = account.createContentValuesWithoutPhoneAndContacts(account);
				sqLiteDatabase.update("ACCOUNTS", contentValues, "AC_UID = ? ", new String[]{account.getId()});
			}
			evictCachedAccounts(account.getId());
		}
	}

	/**
	 * Updates by id with no insert fallback, so an unknown id changes no row. The cache entry is
	 * dropped either way.
	 */
	public void update(Account account) {
		ContentValues contentValues = account.createContentValuesWithoutPhoneNumber();
		sqLiteDatabase.update("ACCOUNTS", contentValues, "AC_UID =? ", new String[]{account.getId()});
		evictCachedAccounts(account.getId());
	}
	
	/**
	 * Writes AC_DISPLAY_NAME only; every other column keeps its stored value.
	 */
	public void updateDisplayName(Account account) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("AC_DISPLAY_NAME", account.getDisplayName());
		sqLiteDatabase.update("ACCOUNTS", contentValues, "AC_UID =? ", new String[]{account.getId()});
		evictCachedAccounts(account.getId());
	}

	/**
	 * Security constraint is checked by the database: the update skips rows whose
	 * current friend state is not allowed to change into the new one.
	 * 
	 * @param account account carrying the new friend state
	 * @return true if a row was updated
	 */
	public boolean updateFriendState(Account account) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("AC_FRIEND_STATE", account.getFriendState().name());
		// The become-friend time is set to now whenever the new state is FRIEND.
		if (account.getFriendState() == FriendState.FRIEND) {
			contentValues.put("AC_BECOME_FRIEND_TIME", System.currentTimeMillis());
		}
		// A null before-block state leaves the stored column unchanged.
		if (account.getBeforeBlockFriendState() != null) {
			contentValues.put("AC_BEFORE_BLOCK_FRIEND_STATE", account.getBeforeBlockFriendState().name());
		}

		// Reads the stored row directly, bypassing the cache, so the rule set comes from the
		// persisted state. The row must exist, because a null result throws on the next line.
		Account oldData = findByIdWithoutCache(account.getId());
		StringBuilder strBuilder = new StringBuilder();
		EnumSet<FriendState> notAllowed = oldData.getFriendState().getNotAllowedFrom();
		// An empty set adds no condition. A set holding NONE and BLOCK, for example, appends " and
		// AC_FRIEND_STATE not in ( 'NONE','BLOCK' ) ", which tests the row's state at the moment
		// of the update.
		if (notAllowed.size() > 0) {
			strBuilder.append(" and AC_FRIEND_STATE not in ( ");
			int i=0;
			for (FriendState friendState : notAllowed) {
				if (i!=0) {
					strBuilder.append(",");
				}
				strBuilder.append("'" + friendState.name() + "'");
				i++;
			}
			strBuilder.append(" ) ");
		}

		// True only when a row matched both the id and the state condition, and only then is the
		// cache entry evicted.
		boolean isOk = sqLiteDatabase.update("ACCOUNTS", contentValues,
				"AC_UID =? " + strBuilder.toString(),
				new String[]{account.getId()}) > 0;
		if (isOk) {
			evictCachedAccounts(account.getId());
		}
		return isOk;
	}
}
