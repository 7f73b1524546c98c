/*
 * Reads and writes chat-group rows in SQLite, joining the member and account tables so each
 * returned ChatGroup carries its active members. Joined queries either run directly on the stored
 * database or are wrapped by the inherited executeQuery into an IFuture, and all of them feed
 * mapping. mapping folds consecutive rows of one topic into a single ChatGroup and, as a side
 * effect, deletes member rows whose account is missing. The raw variants read CHAT_GROUPS alone,
 * without members. Single-column updates all go through updateContentValues, keyed by topic, and
 * insert-or-update writes the group row, merges members through the member DAO, then reads the
 * group back.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.CrittercismService;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.model.group.ChatGroupDto;
import com.obtazo.util.DesignContract;
import com.obtazo.util.StringLean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ChatGroupDao extends BaseDao {
    /**
     * Kept alongside the copy passed to super; inside the async lambdas a parameter of the same
     * name shadows this field.
     */
    private final SQLiteDatabase sqLiteDatabase;
    /**
     * Used to merge members after an insert-or-update and to delete member rows that have no
     * matching account while mapping.
     */
    private final ChatGroupMemberDao chatGroupMemberDao;

    public ChatGroupDao(SQLiteDatabase sqLiteDatabase, ChatGroupMemberDao chatGroupMemberDao) {
        super(sqLiteDatabase);
        this.sqLiteDatabase = sqLiteDatabase;
        this.chatGroupMemberDao = chatGroupMemberDao;
    }

    /**
     * Fails the precondition for one-to-one groups. Only the CHAT_GROUPS row with this topic is
     * deleted here; member rows are not touched.
     */
    public void delete(ChatGroup chatGroup) {
        DesignContract.preCondition(!chatGroup.isOneToOne(),
            "should not delete one to one chatgroup from database");
        sqLiteDatabase.delete("CHAT_GROUPS",
            "CG_TOPIC = ? ",
            new String[]{chatGroup.getTopic()});
    }

    /**
     * Same query as findByTopic, but run through executeQuery against the database handed to the
     * lambda.
     */
    public IFuture<ChatGroup> findByTopicAsync(String topic) {
        return this.executeQuery(sqLiteDatabase -> {
            Cursor cursor = sqLiteDatabase.rawQuery(" SELECT *  from CHAT_GROUPS left join CHAT_GROUP_MEMBERS on CG_TOPIC = CGM_CHAT_GROUP_TOPIC left join ACCOUNTS on CGM_FRIEND_ID = AC_UID where CG_TOPIC = ? ",
                new String[]{topic});
            try {
                List<ChatGroup> chatGroups = mapping(cursor);
                // Every row here has the same topic, so mapping yields zero or one group, and zero
                // becomes null.
                return chatGroups.size() == 1 ? chatGroups.get(0) : null;
            } finally {
                cursor.close();
            }
        });
    }

    /**
     * Synchronous form used by insertOrUpdateChatGroupWithMembers both to detect an existing row
     * and to read the result back.
     */
    public ChatGroup findByTopic(String topic) {
        Cursor cursor = sqLiteDatabase.rawQuery(" SELECT *  from CHAT_GROUPS left join CHAT_GROUP_MEMBERS on CG_TOPIC = CGM_CHAT_GROUP_TOPIC left join ACCOUNTS on CGM_FRIEND_ID = AC_UID where CG_TOPIC = ? ",
            new String[]{topic});
        try {
            List<ChatGroup> chatGroups = mapping(cursor);
            return chatGroups.size() == 1 ? chatGroups.get(0) : null;
        } finally {
            cursor.close();
        }
    }

    public ChatGroup findOneToOneByAccount(Account account) {
        DesignContract.preCondition(account != null, "friend must not be null");
        // Inner joins plus the AC_UID filter keep only rows for this account with an active
        // membership, so each returned group lists just this one account as member. Locale.ENGLISH
        // keeps the uppercasing independent of the device locale.
        Cursor cursor = sqLiteDatabase.rawQuery("  SELECT *  from CHAT_GROUPS inner join CHAT_GROUP_MEMBERS on CG_TOPIC = CGM_CHAT_GROUP_TOPIC inner join ACCOUNTS on CGM_FRIEND_ID =  AC_UID where CG_CHAT_GROUP_TYPE = ? and AC_UID = ? and CGM_IS_ACTIVE > 0 ",
            new String[]{ChatGroup.ChatGroupType.ONE_TO_ONE
                .name().toUpperCase(Locale.ENGLISH),
                account.getId()});
        try {
            List<ChatGroup> chatGroups = mapping(cursor);
            if (chatGroups.size() == 1) {
                return chatGroups.get(0);
            } else if (chatGroups.size() > 1) {
                // several matches: pick the one whose topic contains both user ids
                for (ChatGroup chatGroup : chatGroups) {
                    // If no candidate's topic contains both ids, null is returned rather than an
                    // arbitrary match.
                    String topic = chatGroup.getTopic();
                    if (topic.contains(account.getId()) && topic.contains(NemoManagers.pref.getUid())) {
                        return chatGroup;
                    }
                }
                return null;
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns (one-to-one count, other count) of distinct topics that have at least one message in
     * either table. The sets drop duplicates, so a topic with messages in both tables is counted
     * once.
     */
    public Pair<Integer, Integer> getNumberOfChatGroupsWithMessages() {
        Set<String> oneToOneChatTopics = new HashSet<>();
        Set<String> groupChatGroupTopics = new HashSet<>();

        Cursor cursor = null;
        String [] tables = {"MESSAGES", "ARCHIVED_MESSAGES"};
        try {
            for (String table : tables) {
                // Each table gets a fresh cursor, so the previous one is closed here; the finally
                // block closes only the last.
                if (cursor != null) {
                    cursor.close();
                }
                // The table name comes only from the fixed array above, and the query takes no
                // arguments.
                cursor = sqLiteDatabase.rawQuery(String.format(
                        "SELECT CG_TOPIC , CG_CHAT_GROUP_TYPE FROM %s JOIN CHAT_GROUPS ON MSG_CHAT_GROUP_TOPIC = CG_TOPIC GROUP BY CG_TOPIC , CG_CHAT_GROUP_TYPE",
                        table), new String[]{});
                while (cursor.moveToNext()) {
                    String topic = cursor.getString(cursor.getColumnIndexOrThrow("CG_TOPIC"));
                    String chatGroupTypeAsString = cursor.getString(cursor.getColumnIndexOrThrow("CG_CHAT_GROUP_TYPE"));
                    // Blank values are skipped, as are type strings that valueOf rejects, because
                    // valueOf must match an enum name exactly, case included.
                    if (StringUtils.isBlank(topic) || StringUtils.isBlank(chatGroupTypeAsString)) {
                        continue;
                    }
                    ChatGroup.ChatGroupType chatGroupType;
                    try {
                        chatGroupType = ChatGroup.ChatGroupType.valueOf(chatGroupTypeAsString);
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    // Every type other than ONE_TO_ONE is counted as a group chat.
                    if (chatGroupType.equals(ChatGroup.ChatGroupType.ONE_TO_ONE)) {
                        oneToOneChatTopics.add(topic);
                    } else {
                        groupChatGroupTopics.add(topic);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new Pair<>(oneToOneChatTopics.size(), groupChatGroupTopics.size());
    }

    public long getVisibleCount() {
        // Booleans written through ContentValues are stored as 1 or 0, so this counts groups saved
        // with visible true.
        final String countSql = "SELECT COUNT(*) FROM CHAT_GROUPS WHERE CG_CHAT_GROUP_VISIBLE =1";
        SQLiteStatement statement = sqLiteDatabase.compileStatement(countSql);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    /**
     * One insert per group with no enclosing transaction; insert returns -1 on failure instead of
     * throwing, and that result is ignored here. Members are not written.
     */
    public void insertAll(List<ChatGroup> chatGroups) {
        for (ChatGroup chatGroup : chatGroups) {
            final ContentValues contentValues = chatGroup.createContentValues();
            sqLiteDatabase.insert("CHAT_GROUPS", null, contentValues);
        }
    }

    public ChatGroup insertOrUpdateChatGroupWithMembers(ChatGroupDto chatGroupDto, boolean visible) {
        // Stamps the current wall-clock time in milliseconds.
        final long currentTime = new Date().getTime();
        return insertOrUpdateChatGroupWithMembers(chatGroupDto, visible, currentTime);
    }

    /**
     * currentTime is used only as the last-update time of a newly inserted row.
     */
    public ChatGroup insertOrUpdateChatGroupWithMembers(ChatGroupDto chatGroupDto, boolean visible, long currentTime) {

        ChatGroup chatGroup = this.findByTopic(chatGroupDto.getTopic());
        ContentValues contentValues = new ContentValues();
        long result;
        // For an existing row only name, visibility and owner change; creator, type, create time,
        // last-update time and removed flag keep their stored values.
        if (chatGroup != null) {
            contentValues.put("CG_NAME", chatGroupDto.getName());
            contentValues.put("CG_CHAT_GROUP_VISIBLE", visible);
            contentValues.put("CG_OWNER", chatGroupDto.getOwnerUid());
            updateContentValues(chatGroup, contentValues);
        } else {
            contentValues.put("CG_TOPIC", chatGroupDto.getTopic());
            contentValues.put("CG_CREATOR", chatGroupDto.getCreatorUid());
            contentValues.put("CG_OWNER", chatGroupDto.getOwnerUid());
            contentValues.put("CG_CREATE_TIME", chatGroupDto.getCreateTime());
            contentValues.put("CG_LAST_UPDATE_TIME", currentTime);
            contentValues.put("CG_NAME", chatGroupDto.getName());
            contentValues.put("CG_CHAT_GROUP_TYPE", chatGroupDto.isMulti() ?
                ChatGroup.ChatGroupType.GROUP.name() : ChatGroup.ChatGroupType.ONE_TO_ONE.name());
            contentValues.put("CG_CHAT_GROUP_VISIBLE", visible);
            contentValues.put("CG_REMOVED_BY_OWNER", false);
            // insert returns -1 on failure; the error is logged and the method carries on with the
            // member merge.
            result = sqLiteDatabase.insert("CHAT_GROUPS", null, contentValues);
            if (result < 0) {
                CrittercismService.getInstance()
                    .logException(new IllegalStateException("insertOrUpdateChatGroupWithMembers error:" + result));
            }
        }

        // Runs on both paths, after the group row has been written or updated.
        this.chatGroupMemberDao.mergeAllMembers(chatGroupDto);

        // Re-read so the returned group includes the merged members; null if no row exists for the
        // topic.
        return findByTopic(chatGroupDto.getTopic());
    }

    /**
     * Groups of type GROUP only, most recently updated first, with their active members.
     */
    public IFuture<List<ChatGroup>> listMultiChatGroups() {
        return this.executeQuery(sqLiteDatabase -> {
            Cursor cursor = sqLiteDatabase.rawQuery(" SELECT *  from CHAT_GROUPS left join CHAT_GROUP_MEMBERS on CG_TOPIC = CGM_CHAT_GROUP_TOPIC left join ACCOUNTS on CGM_FRIEND_ID = AC_UID where CG_CHAT_GROUP_TYPE = ?  order by CG_LAST_UPDATE_TIME desc ",
                new String[]{ChatGroup.ChatGroupType.GROUP.name()});
            try {
                return mapping(cursor);
            } finally {
                cursor.close();
            }
        });
    }

    /**
     * Every group regardless of visibility, most recently updated first, with active members
     * attached.
     */
    public IFuture<List<ChatGroup>> listAllAsync() {
        return this.executeQuery(sqLiteDatabase -> {
            Cursor cursor = sqLiteDatabase.rawQuery(" SELECT *  from CHAT_GROUPS left join CHAT_GROUP_MEMBERS on CG_TOPIC = CGM_CHAT_GROUP_TOPIC left join ACCOUNTS on CGM_FRIEND_ID = AC_UID order by CG_LAST_UPDATE_TIME desc ",
                null);
            try {
                return mapping(cursor);
            } finally {
                cursor.close();
            }
        });
    }

    /**
     * Synchronous twin of listAllAsync on the stored database.
     */
    public List<ChatGroup> listAll() {
        Cursor cursor = sqLiteDatabase.rawQuery(" SELECT *  from CHAT_GROUPS left join CHAT_GROUP_MEMBERS on CG_TOPIC = CGM_CHAT_GROUP_TOPIC left join ACCOUNTS on CGM_FRIEND_ID = AC_UID order by CG_LAST_UPDATE_TIME desc ",
            null);
        try {
            return mapping(cursor);
        } finally {
            cursor.close();
        }
    }

    public IFuture<List<ChatGroup>> listByTopics(List<String> topics) {
        // An empty list returns at once without touching the database.
        if (topics.isEmpty()) {
            return Futures.value(Collections.emptyList());
        }
        // The SQL is built once outside the lambda; its IN list is sized from topics.size(), and
        // the topics are bound in order as arguments.
        final String Sql = " SELECT *  from CHAT_GROUPS left join CHAT_GROUP_MEMBERS on CG_TOPIC = CGM_CHAT_GROUP_TOPIC left join ACCOUNTS on CGM_FRIEND_ID = AC_UID WHERE CG_TOPIC IN ("
            + buildQuestions(topics.size()) + ")  order by CG_LAST_UPDATE_TIME desc ";
        return this.executeQuery(sqLiteDatabase -> {
            Cursor cursor = sqLiteDatabase.rawQuery(Sql, topics.toArray(new String[topics.size()]));
            try {
                return mapping(cursor);
            } finally {
                cursor.close();
            }
        });
    }

    /**
     * Turns joined group/member/account rows into groups, adding each active member with an
     * existing account.
     */
    private List<ChatGroup> mapping(Cursor cursor) {
        if (cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        List<ChatGroup> chatGroups = new ArrayList<>();
        ChatGroup previousChatGroup = null;

        // rows of the same group are consecutive, one row per member
        while (cursor.moveToNext()) {
            // Column 0 is taken as the topic, which relies on SELECT * listing CHAT_GROUPS columns
            // first with CG_TOPIC leading.
            String topic = cursor.getString(0);

            ChatGroup chatGroup;
            // Only the previous row's topic is compared; rows (A,m1),(A,m2),(B,m3) give two
            // groups, A with m1 and m2, and B with m3.
            if (previousChatGroup != null && previousChatGroup.getTopic().equals(topic)) {
                chatGroup = previousChatGroup;
            } else {
                // A new topic starts a group from the group columns of this row, and that group is
                // added to the result at once.
                chatGroup = ChatGroup.fromCursor(cursor);
                chatGroups.add(chatGroup);
                previousChatGroup = chatGroup;
            }

            // Inactive member rows are neither added nor deleted.
            int active = cursor.getInt(cursor.getColumnIndexOrThrow("CGM_IS_ACTIVE"));
            if (active > 0) {
                // A blank AC_UID means the left join found no account for this member.
                String accountId = cursor.getString(cursor.getColumnIndexOrThrow("AC_UID"));
                if (!StringLean.isBlank(accountId)) {
                    Account account = Account.fromCursor(cursor);
                    // Account.fromCursor may return null, in which case the row adds nothing.
                    if (account != null) {
                        chatGroup.addMember(account);
                    }
                } else {
                    // member without a matching account: delete the stale member entry
                    String friendId = cursor.getString(cursor.getColumnIndexOrThrow("CGM_FRIEND_ID"));
                    // This delete runs during a read, so reading groups can change
                    // CHAT_GROUP_MEMBERS; the returned group simply lacks that member.
                    chatGroupMemberDao.deleteByChatGroupAndAccount(chatGroup, friendId);
                }
            }
        }
        return chatGroups;
    }

    /**
     * Reads CHAT_GROUPS alone through ChatGroup.PROJECTION, so the returned group has no members;
     * if several rows match, the first one is used.
     */
    public ChatGroup rawFindByTopic(String topic) {
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables("CHAT_GROUPS");
        Cursor cursor = sqBuilder.query(sqLiteDatabase, ChatGroup.PROJECTION,
            "CG_TOPIC = ? ",
            new String[]{topic}, null, null, null, null);
        try {
            List<ChatGroup> chatGroups = rawMapping(cursor);
            if (chatGroups.size() == 0) {
                return null;
            } else {
                return chatGroups.get(0);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The limit string "offset , count" follows SQLite's LIMIT a, b form, so offset 20 and 10 give
     * rows 21 to 30. With no ORDER BY, page order follows SQLite's scan order.
     */
    public List<ChatGroup> rawListAll(int offset, int numberOfMessage) {
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables("CHAT_GROUPS");
        Cursor cursor = sqBuilder.query(sqLiteDatabase, ChatGroup.PROJECTION,
            null,
            null, null, null, null, offset + " , " + numberOfMessage);
        try {
            return rawMapping(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * One ChatGroup per row with no folding, since these cursors carry no member rows.
     */
    private List<ChatGroup> rawMapping(Cursor cursor) {
        if (cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        List<ChatGroup> chatGroups = new ArrayList<>();
        while (cursor.moveToNext()) {
            ChatGroup chatGroup = ChatGroup.fromCursor(cursor);
            chatGroups.add(chatGroup);
        }
        return chatGroups;
    }


    public void updateBackground(ChatGroup chatGroup) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("CG_CHAT_GROUP_BACKGROUND", chatGroup.getBackgroundFileName());
        updateContentValues(chatGroup, contentValues);
    }

    private void updateContentValues(ChatGroup chatGroup, ContentValues contentValues) {
        updateContentValues(chatGroup.getTopic(), contentValues);
    }

    /**
     * Updates every row with this topic; a topic with no row changes nothing and raises no error.
     */
    private void updateContentValues(String chatGroupTopic, ContentValues contentValues) {
        sqLiteDatabase.update("CHAT_GROUPS", contentValues,
            "CG_TOPIC =? ",
            new String[]{chatGroupTopic});
    }

    public void updateHasRecentPicture(ChatGroup chatGroup) {
        ContentValues contentValues = new ContentValues();
        // Uses the column name constant from ChatGroup instead of a literal.
        contentValues.put(ChatGroup.COLUMN_NAME_HAS_RECENT_PICTURE, chatGroup.hasRecentPicture());
        updateContentValues(chatGroup, contentValues);
    }

    public void updateLastAction(ChatGroup chatGroup) {
        ContentValues contentValues = new ContentValues();
        // Stores the enum constant's name.
        contentValues.put("CG_LAST_ACTION", chatGroup.getLastActionState().name());
        updateContentValues(chatGroup, contentValues);
    }

    public void updateLastUpdateTime(ChatGroup chatGroup) {
        ContentValues contentValues = new ContentValues();
        // Stored as epoch milliseconds; getLastUpdateTime must not be null here.
        contentValues.put("CG_LAST_UPDATE_TIME", chatGroup.getLastUpdateTime().getTime());
        updateContentValues(chatGroup, contentValues);
    }

    public void updateMute(ChatGroup chatGroup) {
        ContentValues contentValues = new ContentValues();
        // Stored as 1 or 0.
        contentValues.put("CG_CHAT_GROUP_MUTE", chatGroup.isMute());
        updateContentValues(chatGroup, contentValues);
    }

    public void updateName(ChatGroup chatGroup) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("CG_NAME", chatGroup.getName());
        updateContentValues(chatGroup, contentValues);
    }

    public void updateRemovedByOwner(ChatGroup chatGroup) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("CG_REMOVED_BY_OWNER", chatGroup.isRemovedByOwner());
        updateContentValues(chatGroup, contentValues);
    }

    public void updateUnfinishedMessage(ChatGroup chatGroup) {
        ContentValues contentValues = new ContentValues();
        // Writes whatever text the group holds, replacing the stored value.
        contentValues.put("CG_UNFINISHED_MESSAGE", chatGroup.getUnfinishedMessage());
        updateContentValues(chatGroup, contentValues);
    }

    public void updateUnreadCount(ChatGroup chatGroup) {
        ContentValues contentValues = new ContentValues();
        // Copies the in-memory count; the column is not incremented in SQL.
        contentValues.put("CG_CHAT_GROUP_UNREAD_COUNT", chatGroup.getUnreadCount());
        updateContentValues(chatGroup, contentValues);
    }

    public void updateVisible(ChatGroup chatGroup) {
        ContentValues contentValues = new ContentValues();
        // Feeds the CG_CHAT_GROUP_VISIBLE = 1 filter used by getVisibleCount.
        contentValues.put("CG_CHAT_GROUP_VISIBLE", chatGroup.isVisible());
        updateContentValues(chatGroup, contentValues);
    }
}
