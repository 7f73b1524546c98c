/*
 * Stores the user's favorite forum boards in SQLite, one row per board ID. Each row mixes fields
 * copied from the server DTO with two local columns: when the board was favorited and a locally
 * tracked update time. create writes a full row and stamps the favorite time. updateAll refreshes
 * the server fields of rows that already exist and leaves both local columns alone; the two update
 * methods each change a single time column. Reads go through PROJECTION and map, which decodes the
 * last article from JSON and builds the board with ForumBoard.createFavoriteBoard. Rows whose JSON
 * fails to decode are logged and skipped.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.SqlInClause;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FavoriteForumBoardDao {

    public static final String TABLE_NAME = "FAVORITE_FORUM_BOARD";

    public static final String _ID = "ID";
    public static final String COLUMN_NAME_APP_ID = "FFB_APP_ID";
    public static final String COLUMN_NAME_TITLE = "FFB_TITLE";
    public static final String COLUMN_NAME_DESCRIPTION = "FFB_DESCRIPTION";
    public static final String COLUMN_NAME_CATEGORY = "FFB_CATEGORY";
    public static final String COLUMN_NAME_ICON = "FFB_ICON";
    public static final String COLUMN_NAME_WALLPAPER = "FFB_WALLPAPER";
    public static final String COLUMN_NAME_ANDROID_PACKAGE_NAME = "FFB_ANDROID_PACKAGE_NAME";
    public static final String COLUMN_NAME_IOS_APPLE_ID = "FFB_IOS_APPLE_ID";
    public static final String COLUMN_NAME_COUNTRY = "FFB_COUNTRY";
    public static final String COLUMN_NAME_LAST_ARTICLE = "FFB_LAST_ARTICLE";
    public static final String COLUMN_NAME_CREATE_TIME = "FFB_CREATE_TIME";
    public static final String COLUMN_NAME_LAST_UPDATE_TIME = "FFB_LAST_UPDATE_TIME";
    public static final String COLUMN_NAME_FAVORITE_COUNT = "FFB_FAVORITE_COUNT";
    public static final String COLUMN_NAME_CREATOR_UID = "FFB_CREATOR_UID";
    public static final String COLUMN_NAME_CREATOR_NICKNAME = "FFB_CREATOR_NICKNAME";
    public static final String COLUMN_NAME_CERTIFIED = "FFB_CERTIFIED";
    public static final String COLUMN_NAME_LOCAL_LAST_UPDATE_TIME = "FFB_LOCAL_LAST_UPDATE_TIME";
    public static final String COLUMN_NAME_LOCAL_FAVORITE_TIME = "FFB_LOCAL_FAVORITE_TIME";
    public static final String COLUMN_NAME_DELETED = "FFB_DELETED";

    /**
     * Columns selected by every board query. map looks each one up by name with
     * getColumnIndexOrThrow, so their order here does not matter, but every column that map reads
     * must be listed.
     */
    private static String[] PROJECTION = {
            _ID,
            COLUMN_NAME_APP_ID,
            COLUMN_NAME_TITLE,
            COLUMN_NAME_DESCRIPTION,
            COLUMN_NAME_CATEGORY,
            COLUMN_NAME_ICON,
            COLUMN_NAME_WALLPAPER,
            COLUMN_NAME_ANDROID_PACKAGE_NAME,
            COLUMN_NAME_IOS_APPLE_ID,
            COLUMN_NAME_COUNTRY,
            COLUMN_NAME_LAST_ARTICLE,
            COLUMN_NAME_CREATE_TIME,
            COLUMN_NAME_LAST_UPDATE_TIME,
            COLUMN_NAME_FAVORITE_COUNT,
            COLUMN_NAME_CREATOR_UID,
            COLUMN_NAME_CREATOR_NICKNAME,
            COLUMN_NAME_CERTIFIED,
            COLUMN_NAME_LOCAL_LAST_UPDATE_TIME,
            COLUMN_NAME_LOCAL_FAVORITE_TIME,
            COLUMN_NAME_DELETED
    };

    /**
     * Receives the JSON decoding errors caught while reading rows.
     */
    private final Logger debugLogger = Logger.getInstance(FavoriteForumBoardDao.class);

    private final SQLiteDatabase sqLiteDatabase;

    /**
     * The last article is stored as JSON text, the certified and deleted flags as INTEGER, and
     * times as INTEGER.
     */
    public static String getCreateTableSql() {
        return " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                _ID + " TEXT PRIMARY KEY, " +
                COLUMN_NAME_APP_ID + " TEXT, " +
                COLUMN_NAME_TITLE + " TEXT, " +
                COLUMN_NAME_DESCRIPTION + " TEXT, " +
                COLUMN_NAME_CATEGORY + " TEXT, " +
                COLUMN_NAME_ICON + " TEXT, " +
                COLUMN_NAME_WALLPAPER + " TEXT, " +
                COLUMN_NAME_ANDROID_PACKAGE_NAME + " TEXT, " +
                COLUMN_NAME_IOS_APPLE_ID + " TEXT, " +
                COLUMN_NAME_COUNTRY + " TEXT, " +
                COLUMN_NAME_LAST_ARTICLE + " TEXT, " +
                COLUMN_NAME_CREATE_TIME + " INTEGER, " +
                COLUMN_NAME_LAST_UPDATE_TIME + " INTEGER, " +
                COLUMN_NAME_FAVORITE_COUNT + " INTEGER, " +
                COLUMN_NAME_CREATOR_UID + " TEXT, " +
                COLUMN_NAME_CREATOR_NICKNAME + " TEXT, " +
                COLUMN_NAME_CERTIFIED + " INTEGER, " +
                COLUMN_NAME_LOCAL_LAST_UPDATE_TIME + " INTEGER, " +
                COLUMN_NAME_LOCAL_FAVORITE_TIME + " INTEGER, " +
                COLUMN_NAME_DELETED + " INTEGER " +
                "); ";
    }

    public FavoriteForumBoardDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    /**
     * Inserts a row, or replaces the whole row for an existing ID. Because CONFLICT_REPLACE
     * removes the old row, favoriting an existing board again resets its favorite time to now and
     * its local update time to the DTO's last update time.
     */
    public void create(ForumBoardDto forumBoardDto) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(_ID, forumBoardDto.getId());
        contentValues.put(COLUMN_NAME_APP_ID, forumBoardDto.getAppCollectionId());
        contentValues.put(COLUMN_NAME_TITLE, forumBoardDto.getTitle());
        contentValues.put(COLUMN_NAME_DESCRIPTION, forumBoardDto.getDescription());
        contentValues.put(COLUMN_NAME_CATEGORY, forumBoardDto.getCategory());
        contentValues.put(COLUMN_NAME_ICON, forumBoardDto.getIcon());
        contentValues.put(COLUMN_NAME_WALLPAPER, forumBoardDto.getWallpaper());
        contentValues.put(COLUMN_NAME_ANDROID_PACKAGE_NAME, forumBoardDto.getAndroidPackageName());
        contentValues.put(COLUMN_NAME_IOS_APPLE_ID, forumBoardDto.getIosAppleId());
        contentValues.put(COLUMN_NAME_COUNTRY, forumBoardDto.getCountry());
        // A null last article is stored as SQL NULL. map treats NULL or blank text as no article.
        contentValues.put(COLUMN_NAME_LAST_ARTICLE, (forumBoardDto.getLastArticle() == null) ? null : SimpleJsonMapper.getInstance().encode(forumBoardDto.getLastArticle()));
        contentValues.put(COLUMN_NAME_CREATE_TIME, forumBoardDto.getCreateTime());
        contentValues.put(COLUMN_NAME_LAST_UPDATE_TIME, forumBoardDto.getLastUpdateTime());
        contentValues.put(COLUMN_NAME_FAVORITE_COUNT, forumBoardDto.getFavoriteCount());
        contentValues.put(COLUMN_NAME_CREATOR_UID, forumBoardDto.getCreatorUid());
        contentValues.put(COLUMN_NAME_CREATOR_NICKNAME, forumBoardDto.getCreatorNickname());
        // The booleans here and for the deleted flag are stored as integers, and map reads them
        // back with > 0.
        contentValues.put(COLUMN_NAME_CERTIFIED, forumBoardDto.isCertified());
        // The local update time starts equal to the server's last update time, and
        // updateLocalLastUpdateTime changes it later.
        contentValues.put(COLUMN_NAME_LOCAL_LAST_UPDATE_TIME, forumBoardDto.getLastUpdateTime());
        // This timestamp orders the results of list(offset, limit) and listIds.
        contentValues.put(COLUMN_NAME_LOCAL_FAVORITE_TIME, System.currentTimeMillis());
        contentValues.put(COLUMN_NAME_DELETED, forumBoardDto.isDeleted());

        sqLiteDatabase.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes only the row whose ID matches the DTO's ID. If no row matches, nothing changes.
     */
    public void delete(ForumBoardDto forumBoardDto) {
        sqLiteDatabase.delete(TABLE_NAME,
                _ID + " = ? ",
                new String[]{forumBoardDto.getId()});
    }

    public void deleteAll() {
        sqLiteDatabase.delete(
                TABLE_NAME,
                null,
                null);
    }

    /**
     * Counts every row, including rows whose deleted flag is set.
     */
    public long favoriteBoardCount() {
        SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement("select count(*) from " + TABLE_NAME);
        try {
            return sqLiteStatement.simpleQueryForLong();
        } finally {
            sqLiteStatement.close();
        }
    }

    /**
     * The ID is the primary key, so at most one row matches. If that row's last-article JSON fails
     * to decode, the error is logged and null is returned, the same result as when no row exists.
     */
    public ForumBoard findById(String bid) {
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables(TABLE_NAME);

        String selectClause = _ID + " = ?";

        Cursor cursor = sqBuilder.query(sqLiteDatabase, PROJECTION, selectClause, new String[]{bid}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                try {
                    return map(cursor);
                } catch (IOException e) {
                    debugLogger.error("findById parse json content error", e);
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the most recently favorited boards first. The limit string "offset , limit" is
     * SQLite's LIMIT offset, count form: offset 20 and limit 10 give "20 , 10", which skips 20
     * rows and returns the next 10.
     */
    public List<ForumBoard> list(int offset, int limit) {
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables(TABLE_NAME);

        Cursor cursor = sqBuilder.query(sqLiteDatabase, PROJECTION, null, null, null, null,
                COLUMN_NAME_LOCAL_FAVORITE_TIME + " DESC ", offset + " , " + limit);
        return query(cursor);
    }

    /**
     * Returns the stored boards among the given IDs, with the newest server update first. IDs that
     * have no row are simply absent, so the result can be shorter than bids. An empty input
     * returns an immutable empty list without querying.
     */
    public List<ForumBoard> list(List<String> bids) {
        if (bids.isEmpty()) {
            return Collections.emptyList();
        }
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables(TABLE_NAME);

        // makePlaceholders is given bids.size(), so the number of placeholders matches the bind
        // arguments passed below.
        String selectClause = _ID + " in ( " + SqlInClause.makePlaceholders(bids.size()) + ") ";
        StringBuilder orderStr = new StringBuilder().append(COLUMN_NAME_LAST_UPDATE_TIME);
        orderStr.append(" DESC ");
        Cursor cursor = sqBuilder.query(sqLiteDatabase, PROJECTION, selectClause, bids.toArray(new String[0]), null, null, orderStr.toString());
        return query(cursor);
    }

    /**
     * Selects only the ID column, so no JSON is decoded. IDs come back newest favorite first.
     */
    public List<String> listIds() {
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables(TABLE_NAME);

        Cursor cursor = sqBuilder.query(sqLiteDatabase, new String[]{_ID}, null, null, null, null,
                COLUMN_NAME_LOCAL_FAVORITE_TIME + " DESC ");

        List<String> favorites = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                favorites.add(cursor.getString(cursor.getColumnIndexOrThrow(_ID)));
            }
        } finally {
            cursor.close();
        }

        return favorites;
    }

    /**
     * Builds a board from the cursor's current row. It throws IOException when the stored
     * last-article JSON cannot be decoded, and each caller catches that per row.
     */
    private ForumBoard map(Cursor cursor) throws IOException {
        final ForumArticleDto lastArticle;
        String lastArticleContent = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_LAST_ARTICLE));
        // Blank text, as well as null, means there is no last article.
        if (StringUtils.isNotBlank(lastArticleContent)) {
            lastArticle = SimpleJsonMapper.getInstance().decode(lastArticleContent, ForumArticleDto.class);
        } else {
            lastArticle = null;
        }
        String icon = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_ICON));
        // The single stored icon URL fills all four thumbnail slots.
        ThumbnailUrl thumbnailUrl = new ThumbnailUrl(icon, icon, icon, icon);
        ForumBoardDto forumBoardDto= new ForumBoardDto(
                cursor.getString(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_APP_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_TITLE)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_DESCRIPTION)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CATEGORY)),
                icon,
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_WALLPAPER)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_ANDROID_PACKAGE_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_IOS_APPLE_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_COUNTRY)),
                lastArticle,
                cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_CREATE_TIME)),
                cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_LAST_UPDATE_TIME)),
                cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_FAVORITE_COUNT)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CREATOR_UID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CREATOR_NICKNAME)),
                cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_CERTIFIED)) > 0,
                cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_DELETED)) > 0,
                thumbnailUrl
             );
        // The local update time is not part of the DTO; it is passed to createFavoriteBoard
        // separately.
        long localUpdateTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_LOCAL_LAST_UPDATE_TIME));
        return ForumBoard.createFavoriteBoard(forumBoardDto, localUpdateTime);
    }

    /**
     * Takes ownership of the cursor and always closes it. A row that fails to decode is logged and
     * left out, so the list can hold fewer boards than the query returned.
     */
    private List<ForumBoard> query(Cursor cursor) {
        List<ForumBoard> result = new ArrayList<ForumBoard>();
        try {
            while (cursor.moveToNext()) {
                try {
                    result.add(map(cursor));
                } catch (IOException e) {
                    debugLogger.error("parse json content error", e);
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Runs one UPDATE per DTO, keyed by its ID. A DTO that has no stored row changes nothing and
     * is not inserted. The favorite time and local update time are not written, so ordering and
     * local tracking survive a refresh.
     */
    public void updateAll(List<ForumBoardDto> forumBoardDtos) {
        for (ForumBoardDto forumBoardDto : forumBoardDtos) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_NAME_APP_ID, forumBoardDto.getAppCollectionId());
            contentValues.put(COLUMN_NAME_TITLE, forumBoardDto.getTitle());
            contentValues.put(COLUMN_NAME_DESCRIPTION, forumBoardDto.getDescription());
            contentValues.put(COLUMN_NAME_CATEGORY, forumBoardDto.getCategory());
            contentValues.put(COLUMN_NAME_ICON, forumBoardDto.getIcon());
            contentValues.put(COLUMN_NAME_WALLPAPER, forumBoardDto.getWallpaper());
            contentValues.put(COLUMN_NAME_ANDROID_PACKAGE_NAME, forumBoardDto.getAndroidPackageName());
            contentValues.put(COLUMN_NAME_IOS_APPLE_ID, forumBoardDto.getIosAppleId());
            contentValues.put(COLUMN_NAME_COUNTRY, forumBoardDto.getCountry());
            contentValues.put(COLUMN_NAME_LAST_ARTICLE, (forumBoardDto.getLastArticle() == null) ? null : SimpleJsonMapper.getInstance().encode(forumBoardDto.getLastArticle()));
            contentValues.put(COLUMN_NAME_CREATE_TIME, forumBoardDto.getCreateTime());
            contentValues.put(COLUMN_NAME_LAST_UPDATE_TIME, forumBoardDto.getLastUpdateTime());
            contentValues.put(COLUMN_NAME_FAVORITE_COUNT, forumBoardDto.getFavoriteCount());
            contentValues.put(COLUMN_NAME_CREATOR_UID, forumBoardDto.getCreatorUid());
            contentValues.put(COLUMN_NAME_CREATOR_NICKNAME, forumBoardDto.getCreatorNickname());
            contentValues.put(COLUMN_NAME_CERTIFIED, forumBoardDto.isCertified());
            contentValues.put(COLUMN_NAME_DELETED, forumBoardDto.isDeleted());

            sqLiteDatabase.update(TABLE_NAME, contentValues,
                    _ID + " = ?",
                    new String[] {
                            forumBoardDto.getId()
                    });
        }
    }

    /**
     * Changes only the server update time column, which list(bids) orders by.
     */
    public void updateLastUpdateTime(String bid, long lastUpdateTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME_LAST_UPDATE_TIME, lastUpdateTime);

        sqLiteDatabase.update(TABLE_NAME, contentValues,
                _ID + " = ? ",
                new String[] {
                        bid
                });
    }

    /**
     * Changes only the local update time, which map passes to createFavoriteBoard.
     */
    public void updateLocalLastUpdateTime(String bid, long localLastUpdateTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME_LOCAL_LAST_UPDATE_TIME, localLastUpdateTime);

        sqLiteDatabase.update(TABLE_NAME, contentValues,
                _ID + " = ? ",
                new String[] {
                        bid
                });
    }
}
