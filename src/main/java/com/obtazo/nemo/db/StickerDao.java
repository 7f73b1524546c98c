/*
 * Caches sticker data as encrypted JSON in two tables: a root record with its last update time,
 * and a table of packages keyed by package code. Each read builds an Encryption from the salt
 * given at construction, decrypts the stored text and maps it back to a DTO. Writes run the same
 * steps in the other direction. Decryption and JSON errors are logged and turned into null or an
 * empty list rather than being thrown to the caller. All calls act synchronously on the database
 * passed in.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.obtazo.nemo.crypt.Encryption;
import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.nemo.model.sticker.StickerRootDto;
import com.obtazo.nemo.util.Logger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StickerDao {

	public static final String STICKER_ROOT_TABLE_NAME = "STICKER_ROOT";
	public static final String STICKER_ROOT_COLUMN_NAME_CONTENT = "SR_CONTENT";
	public static final String STICKER_ROOT_COLUMN_NAME_LAST_UPDATE = "SR_LAST_UPDATE";
	
	public static final String STICKER_PACKAGES_TABLE_NAME = "STICKER_PACKAGES";
	public static final String STICKER_PACKAGES_CODE = "SP_CODE";
	public static final String STICKER_PACKAGES_COLUMN_NAME_CONTENT = "SP_CONTENT";
	
	/**
	 * These are index positions into the projections below, so they must stay in step with the
	 * order of the columns in those arrays.
	 */
	public static final int STICKER_ROOT_COLUMN_INDEX_CONTENT = 0;
	
	public static final int STICKER_PACKAGES_COLUMN_INDEX_ID = 0;
	public static final int STICKER_PACKAGES_COLUMN_INDEX_CONTENT = 1;
	
	public static final String[] STICKER_ROOT_PROJECTION = new String[] { 
		STICKER_ROOT_COLUMN_NAME_CONTENT, 
	};
	
	public static final String[] STICKER_PACKAGES_PROJECTION = new String[] { 
		STICKER_PACKAGES_CODE, 
		STICKER_PACKAGES_COLUMN_NAME_CONTENT, 
	};
	private final Logger debugLogger = Logger.getInstance(StickerDao.class);
	private final SQLiteDatabase sqLiteDatabase;
	/**
	 * Salt handed to each Encryption this DAO creates, for both writing and reading content.
	 */
	private final String salt;

	public StickerDao(SQLiteDatabase sqLiteDatabase, String salt) {
		this.sqLiteDatabase = sqLiteDatabase;
		this.salt = salt;
	}

	public void deletePackages() {
		sqLiteDatabase.delete(STICKER_PACKAGES_TABLE_NAME, null, null);
	}

	/**
	 * Deletes one package at a time, matched by its code. An empty list deletes nothing.
	 */
	public void deletePackages(List<StickerPackageDto> packages) {
		for(StickerPackageDto pkg : packages){
			sqLiteDatabase.delete(STICKER_PACKAGES_TABLE_NAME, STICKER_PACKAGES_CODE + " = ?", new String[]{pkg.getCode()});
		}
	}
	
	public void deleteRoot() {
		sqLiteDatabase.delete(STICKER_ROOT_TABLE_NAME, null, null);
	}

	public StickerPackageDto findPackage(String packageCode) {
		Encryption decrypter = Encryption.createDESEncryptionV2(salt);
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables(STICKER_PACKAGES_TABLE_NAME);
		Cursor cursor = sqBuilder.query(sqLiteDatabase, STICKER_PACKAGES_PROJECTION, STICKER_PACKAGES_CODE + " = ?", new String[] { packageCode }, null, null, null);
		try {
			// Only the first matching row is read. If there is none, or if decryption or parsing
			// fails, the method returns null.
			if (cursor.moveToNext()) {
				String content = decrypter.decrypt(cursor.getString(STICKER_PACKAGES_COLUMN_INDEX_CONTENT));
				StickerPackageDto stickerPackage = SimpleJsonMapper.getInstance().decode(content, StickerPackageDto.class);
				return stickerPackage;
			}
		} catch (IOException e) {
			debugLogger.error("findPackage parse json content error", e);
		} catch (GeneralSecurityException e) {
			debugLogger.error("findPackage fail to decrypt", e);
		} finally {
			cursor.close();
		}
		return null;
	}

	public StickerRootDto findRoot() {
		Encryption decrypter = Encryption.createDESEncryptionV2(salt);
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables(STICKER_ROOT_TABLE_NAME);
		Cursor cursor = sqBuilder.query(sqLiteDatabase, STICKER_ROOT_PROJECTION, null, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				String content = decrypter.decrypt(cursor.getString(STICKER_ROOT_COLUMN_INDEX_CONTENT));
				// Decrypted text that is empty or only whitespace is treated as no root, and null
				// is returned without calling the JSON mapper.
				if (StringUtils.isBlank(content)) {
					return null;
				}
				return SimpleJsonMapper.getInstance().decode(content, StickerRootDto.class);
			}
		} catch (IOException e) {
			debugLogger.error("findRoot parse json content error", e);
		} catch (GeneralSecurityException e) {
			debugLogger.error("findRoot fail to decrypt", e);
		} finally {
			cursor.close();
		}
		return null;
	}

	public long getRootLastUpdatedTime() {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables(STICKER_ROOT_TABLE_NAME);
		Cursor cursor = sqBuilder.query(sqLiteDatabase, new String[] { STICKER_ROOT_COLUMN_NAME_LAST_UPDATE }, null, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				// Column 0 is the last update column, the only one in the projection. With no root
				// row the method returns 0.
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		return 0;
	}

	public List<StickerPackageDto> listAllPackage() {
		Encryption decrypter = Encryption.createDESEncryptionV2(salt);
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables(STICKER_PACKAGES_TABLE_NAME);
		List<StickerPackageDto> packages = new ArrayList<StickerPackageDto>();
		Cursor cursor = sqBuilder.query(sqLiteDatabase, STICKER_PACKAGES_PROJECTION, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				String content = decrypter.decrypt(cursor.getString(STICKER_PACKAGES_COLUMN_INDEX_CONTENT));
				// Rows whose decrypted text is blank are skipped, so they don't fail the whole
				// list.
				if (StringUtils.isBlank(content)) {
					continue;
				}
				StickerPackageDto stickerPackage = SimpleJsonMapper.getInstance().decode(content, StickerPackageDto.class);
				packages.add(stickerPackage);
			}
		} catch (IOException e) {
			// One unreadable row throws away every package decoded so far, and the method returns
			// an empty immutable list.
			packages = Collections.emptyList();
			debugLogger.error("listAllPackage parse json content error", e);
		} catch (GeneralSecurityException e) {
			packages = Collections.emptyList();
			debugLogger.error("listAllPackage fail to decrypt", e);
		} finally {
			cursor.close();
		}
		return packages;
	}

	public void savePackages(List<StickerPackageDto> packages) {
		Encryption encrypter = Encryption.createDESEncryptionV2(salt);
		try {
			// Each package is stored under its code as encrypted JSON from SimpleJsonMapper. An
			// encryption failure ends the loop but leaves the packages written before it in place.
			for (StickerPackageDto stickerPackageDto : packages) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(STICKER_PACKAGES_CODE, stickerPackageDto.getCode());
				contentValues.put(STICKER_PACKAGES_COLUMN_NAME_CONTENT, encrypter.encrypt(SimpleJsonMapper.getInstance().encode(stickerPackageDto)));
				sqLiteDatabase.insertWithOnConflict(STICKER_PACKAGES_TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch (GeneralSecurityException e) {
			debugLogger.error("savePackages fail to encrypt", e);
		}
	}

	public void saveRoot(StickerRootDto root, long lastUpdatedTime) {
		// Deleting first keeps the root table to a single row, which the readers rely on because
		// they read only the first row. If encryption then fails, the table stays empty.
		deleteRoot();
		Encryption encrypter = Encryption.createDESEncryptionV2(salt);
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(STICKER_ROOT_COLUMN_NAME_CONTENT, encrypter.encrypt(SimpleJsonMapper.getInstance().encode(root)));
			contentValues.put(STICKER_ROOT_COLUMN_NAME_LAST_UPDATE, lastUpdatedTime);
			sqLiteDatabase.insert(STICKER_ROOT_TABLE_NAME, null, contentValues);
		} catch (GeneralSecurityException e) {
			debugLogger.error("saveRoot fail to encrypt", e);
		}
	}
}
