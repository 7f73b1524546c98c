/*
 * Stores and queries chat messages in SQLite across three tables: MESSAGES for current rows,
 * ARCHIVED_MESSAGES for older rows that archiveMessages moves out in batches, and READED_ACK for
 * read acknowledgements. Lookups, deletes and content updates try MESSAGES first and fall back to
 * ARCHIVED_MESSAGES, and some paging methods join results from both tables. A per-topic cache of
 * the newest message is filled by getLastMessage and initLastMessages, and insert, delete and the
 * evict methods clear it. Most list methods query newest-first with a limit and then reverse the
 * rows, so callers get the chosen page oldest-first. Rows become DomainMessage objects through
 * DomainMessage.fromCursor with the shared MessageProcessor.
 */
package com.obtazo.nemo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.IDomainMessage;
import com.obtazo.nemo.message.model.MessageProcessor;
import com.obtazo.nemo.message.model.ReadedAck;
import com.obtazo.nemo.message.model.TextMessage;
import com.obtazo.nemo.util.RemoteAccessLog;
import com.obtazo.util.DesignContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance wraps a single open database handle; every statement it compiles is closed in a
 * finally block, and cursors are always closed after mapping.
 */
public class MessageDao {
    /**
     * Shared logger, used here only to trace the progress of archive batches.
     */
    private static final RemoteAccessLog debugLogger = RemoteAccessLog.RemoteAccessLogFactory.getLogger();
    /**
     * Upper bound on rows moved per archive transaction, so each transaction and the pause after
     * it stay short.
     */
    private static final int ARCHIVE_BATCH_SIZE = 300;

    /**
     * Sort direction for listByChatGroupByTable; its name() is pasted directly into the ORDER BY
     * clause, so the constants must stay valid SQL keywords.
     */
    enum Order {
        ASC, DESC
    }

    /**
     * Encodes message content on insert and update and decodes it when rows are mapped back.
     */
    private final MessageProcessor messageProcessor;

    private final SQLiteDatabase sqLiteDatabase;

    /**
     * Topic to newest message in MESSAGES; concurrent so readers and evicting writers can touch it
     * from different threads, and absent keys mean "not loaded yet", never "no message".
     */
    private final Map<String, DomainMessage> cachedTopicLastMessage = new ConcurrentHashMap<String, DomainMessage>();

    public MessageDao(SQLiteDatabase sqLiteDatabase, MessageProcessor messageProcessor) {
        this.sqLiteDatabase = sqLiteDatabase;
        this.messageProcessor = messageProcessor;
    }

    /**
     * Moves the oldest messages of a topic into the archive table in batches until only {@code remaining}
     * are left or the elapsed time exceeds {@code timeQuota}. Returns the elapsed time in milliseconds.
     */
    public long archiveMessages(String topic, long messageTotal, long remaining, long timeQuota) {
        // Elapsed time is summed per batch, and it includes the one-second pause after each batch,
        // so a quota under about 1000 ms lets only one batch run.
        long timeElapsed = 0;
        long timeBegin = System.currentTimeMillis();
        SQLiteStatement replaceStatement = null;
        SQLiteStatement deleteStatement = null;
        try {
            // Example: messageTotal 1000 and remaining 200 give batches of 300, 300 and 200,
            // unless the quota stops the loop first; if messageTotal is already at or below
            // remaining, nothing runs and 0 is returned.
            while (messageTotal > remaining) {
                sqLiteDatabase.beginTransaction();
                // The batch count is spliced into the SQL text as a LIMIT, so each pass compiles a
                // new statement and closes the one before it.
                long numberOfMessageToArchive = Math.min(ARCHIVE_BATCH_SIZE, messageTotal - remaining);
                // Copies the oldest rows of the topic, by receive time, into the archive; REPLACE
                // overwrites an archive row that has the same key instead of failing.
                String replaceSql =
                        "REPLACE INTO ARCHIVED_MESSAGES "
                                + "SELECT * FROM MESSAGES WHERE MSG_CHAT_GROUP_TOPIC = ? "
                                + " ORDER BY MSG_RECEIVE_TIME LIMIT " + numberOfMessageToArchive;
                if (null != replaceStatement) {
                    replaceStatement.close();
                }
                replaceStatement = sqLiteDatabase.compileStatement(replaceSql);
                // String.valueOf turns a null topic into the text "null", which avoids the
                // exception bindString throws on null and matches no real topic unless one is
                // literally named that.
                replaceStatement.bindString(1, String.valueOf(topic));

                // Deletes the same oldest rows by id, using the same ORDER BY and LIMIT as the
                // copy, so that exactly the copied batch leaves MESSAGES.
                String deleteSql =
                        "DELETE FROM MESSAGES WHERE MSG_ID IN ("
                                + "SELECT MSG_ID FROM MESSAGES WHERE MSG_CHAT_GROUP_TOPIC = ? "
                                + " ORDER BY MSG_RECEIVE_TIME LIMIT " + numberOfMessageToArchive + ")";
                if (null != deleteStatement) {
                    deleteStatement.close();
                }
                deleteStatement = sqLiteDatabase.compileStatement(deleteSql);
                deleteStatement.bindString(1, String.valueOf(topic));

                // The copy must run before the delete inside the same transaction, otherwise the
                // rows would be gone before they are archived.
                replaceStatement.execute();
                deleteStatement.execute();
                messageTotal -= numberOfMessageToArchive;
                // Logs the elapsed total from before this batch, because timeElapsed is only
                // updated after the pause.
                debugLogger.debug("MD.archiveMessages:" + messageTotal + " timeElapsed:" + timeElapsed, "Archive");
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
                try {
                    // Pause between batches lets other database users get the lock; an interrupt
                    // only prints its trace and the loop carries on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                long timeEnd = System.currentTimeMillis();
                timeElapsed += (timeEnd - timeBegin);
                timeBegin = timeEnd;
                if (timeElapsed > timeQuota) {
                    break;
                }
            }
        } finally {
            if (null != replaceStatement) {
                replaceStatement.close();
            }
            if (null != deleteStatement) {
                deleteStatement.close();
            }
            // Runs only if a failure left a transaction open; ending it without
            // setTransactionSuccessful rolls back that batch, while earlier committed batches stay
            // archived.
            if (sqLiteDatabase.inTransaction()) {
                sqLiteDatabase.endTransaction();
            }
        }
        return timeElapsed;
    }

    /**
     * Removes MESSAGES rows whose stored JSON content starts with the UnknownMessage type marker
     * and that were received over a week ago; archived rows are not touched.
     */
    public void cleanOldUnknownMessage() {
        // 7*24*60*60*1000 is 604,800,000, which still fits in an int before it is subtracted from
        // the long clock value.
        long oneWeekAgoInMillis = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000;
        sqLiteDatabase.delete("MESSAGES", "MSG_CONTENT like '{\"@type\":\"UnknownMessage\"%' and MSG_RECEIVE_TIME < ? ", new String[]{Long.toString(oneWeekAgoInMillis)});
    }

    /**
     * Empties the whole read-acknowledgement table, not just the acks for one message.
     */
    public void cleanReadAck() {
        sqLiteDatabase.delete("READED_ACK", null, null);
    }

    /**
     * Evicts the cache first so a removed message can never be returned as a topic's last message;
     * the archive is only searched when MESSAGES removed no row.
     */
    public void delete(String id) {
        evictCachedTopicLastMessageById(id);
        int deleted = sqLiteDatabase.delete("MESSAGES", "MSG_ID = ? ", new String[]{id});
        if (deleted <= 0) {
            sqLiteDatabase.delete("ARCHIVED_MESSAGES", "MSG_ID = ? ", new String[]{id});
        }
    }

    /**
     * Clears every stored message of the group in both tables and drops its cached last message.
     */
    public void deleteAllByChatGroup(ChatGroup g) {
        evictCachedTopicLastMessageByTopic(g.getTopic());
        sqLiteDatabase.delete("MESSAGES", "MSG_CHAT_GROUP_TOPIC = ? ",
                new String[]{g.getTopic()});
        sqLiteDatabase.delete("ARCHIVED_MESSAGES", "MSG_CHAT_GROUP_TOPIC = ? ",
                new String[]{g.getTopic()});
    }

    /**
     * Linear scan over cached topics; removes only the first topic whose cached message has this
     * id, which is enough because a message belongs to one topic. ConcurrentHashMap iteration
     * tolerates the removal during the loop.
     */
    public void evictCachedTopicLastMessageById(String messageId) {
        for (String topic : cachedTopicLastMessage.keySet()) {
            if (cachedTopicLastMessage.get(topic).getMessageId().equals(messageId)) {
                cachedTopicLastMessage.remove(topic);
                break;
            }
        }
    }

    public void evictCachedTopicLastMessageByTopic(String topic) {
        cachedTopicLastMessage.remove(topic);
    }

    /**
     * Returns null only when neither table has the id.
     */
    public DomainMessage findById(String messageId) {
        DomainMessage message = findByIdByTable("MESSAGES", messageId);
        if (null == message) {
            message = findByIdByTable("ARCHIVED_MESSAGES", messageId);
        }
        return message;
    }

    /**
     * tableName is inserted as SQL text, so callers pass one of the fixed table names; a duplicate
     * id would still yield a single message, the last row read.
     */
    public DomainMessage findByIdByTable(String tableName, String messageId) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(tableName);
        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, DomainMessage.PROJECTION,
                "MSG_ID=?",
                new String[]{messageId}, null, null, null);
        try {
            List<DomainMessage> result = reverseMapping(cursor);
            if (result.size() <= 0) {
                return null;
            }
            return result.get(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The second value tells whether the message was looked up in the archive table.
     */
    public Pair<DomainMessage, Boolean> findByIdReturnTable(String messageId) {
        // The Boolean is TRUE whenever MESSAGES had no match, even when the archive lookup also
        // returns null, so callers must check the message for null as well.
        DomainMessage message = findByIdByTable("MESSAGES", messageId);
        if (null != message) {
            return new Pair<DomainMessage, Boolean>(message, Boolean.FALSE);
        } else {
            message = findByIdByTable("ARCHIVED_MESSAGES", messageId);
            return new Pair<DomainMessage, Boolean>(message, Boolean.TRUE);
        }
    }

    /**
     * tableName goes into the SQL text, and the topic is bound as a parameter; the count covers
     * one table only.
     */
    public long getCount(String chatGroupTopic, String tableName) {
        String sql = "select count(*) from " + tableName + " where MSG_CHAT_GROUP_TOPIC = ? ";
        SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
        try {
            statement.bindString(1, String.valueOf(chatGroupTopic));
            long count = statement.simpleQueryForLong();
            return count;
        } finally {
            statement.close();
        }

    }

    /**
     * Cache-aside read: a miss queries MESSAGES and stores only a non-null result, so topics with
     * no current messages are looked up again on every call.
     */
    public DomainMessage getLastMessage(String chatGroupTopic) {
        DomainMessage domainMessage = cachedTopicLastMessage.get(chatGroupTopic);
        if (null == domainMessage) {
            domainMessage = getLastMessageByChatGroup(chatGroupTopic);
            if (null != domainMessage) {
                cachedTopicLastMessage.put(chatGroupTopic, domainMessage);
            }
        }
        return domainMessage;
    }


    /**
     * Only the MESSAGES table is searched, so a topic whose messages are all archived has no last
     * message here.
     */
    private DomainMessage getLastMessageByChatGroup(String chatGroupTopic) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("MESSAGES");

        // Limit of one with descending receive time returns the single newest row.
        int numberOfMessage = 1;
        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, DomainMessage.PROJECTION,
                "MSG_CHAT_GROUP_TOPIC = ? ",
                new String[]{chatGroupTopic}, null, null,
                "MSG_RECEIVE_TIME desc ", Integer.toString(numberOfMessage));
        try {
            List<DomainMessage> result = reverseMapping(cursor);
            if (result.size() <= 0) {
                return null;
            }
            return result.get(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts acknowledgement rows for a message; duplicate acks, if stored, each count.
     */
    public long getReadedAckCount(String messageId) {
        String sql = "select count(*) from READED_ACK where RA_MESSAGE_ID = ? ";
        SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
        try {
            statement.bindString(1, String.valueOf(messageId));
            long count = statement.simpleQueryForLong();
            return count;
        } finally {
            statement.close();
        }

    }

    /**
     * Counts unread MESSAGES in every topic except the one given, for example the badge total
     * outside the chat that is open.
     */
    public long getRemainUnreadCount(String currentId) {
        String sql = "select count(*) from MESSAGES where MSG_CHAT_GROUP_TOPIC != ? and MSG_READED_MARK = 0 ";
        SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
        try {
            statement.bindString(1, String.valueOf(currentId));
            long count = statement.simpleQueryForLong();
            return count;
        } finally {
            statement.close();
        }
    }

    /**
     * Covers every topic but only the MESSAGES table; archived rows are not counted.
     */
    public long getTotalUnreadCount() {
        String sql = "select count(*) from MESSAGES where MSG_READED_MARK = 0 ";
        SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
        try {
            long count = statement.simpleQueryForLong();
            return count;
        } finally {
            statement.close();
        }
    }

    /**
     * Unread means MSG_READED_MARK is 0, the value updateMessageReaded replaces with true.
     */
    public long getUnreadCount(String topic) {
        String sql = "select count(*) from MESSAGES where MSG_CHAT_GROUP_TOPIC = ? and MSG_READED_MARK = 0 ";
        SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
        try {
            statement.bindString(1, String.valueOf(topic));
            long count = statement.simpleQueryForLong();
            return count;
        } finally {
            statement.close();
        }
    }

    /**
     * Preloads the cache with one newest message per topic in a single grouped query, instead of
     * one query per topic through getLastMessage.
     */
    public void initLastMessages() {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("MESSAGES");

        // Groups MESSAGES by topic and keeps, through HAVING, the row whose receive time equals
        // that topic's maximum.
        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, DomainMessage.PROJECTION,
                null, null, "MSG_CHAT_GROUP_TOPIC", "MSG_RECEIVE_TIME = MAX(MSG_RECEIVE_TIME)",
                null);
        try {
            List<DomainMessage> lastMessages = mapping(cursor);
            for (DomainMessage domainMessage : lastMessages) {
                // Stops at the first topic already present in the cache, so any topics read after
                // it stay unloaded until getLastMessage fetches them.
                if (cachedTopicLastMessage.containsKey(domainMessage.getChatGroupTopic())) {
                    break;
                }
                cachedTopicLastMessage.put(domainMessage.getChatGroupTopic(), domainMessage);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Skips ids already present in MESSAGES, so re-inserting a received message returns false
     * without touching the table; on success the topic's cached last message is dropped so the
     * next read picks up the new one.
     */
    public boolean insert(DomainMessage m) {
        boolean inserted = false;
        if (!isExists(m.getMessageId())) {
            long or = sqLiteDatabase.insert("MESSAGES", null, m.createContentValues(messageProcessor));
            // SQLiteDatabase.insert reports a failed insert as -1 rather than throwing.
            inserted = (or != -1);
            if (inserted) {
                evictCachedTopicLastMessageByTopic(m.getChatGroupTopic());
            }
        }
        return inserted;
    }

    public void insertAll(List<DomainMessage> messages) {
        insertAllByTable("MESSAGES", messages);
    }

    public void insertAllArchive(List<DomainMessage> messages) {
        insertAllByTable("ARCHIVED_MESSAGES", messages);
    }

    /**
     * The existence check always looks in MESSAGES, whatever tableName is, so an archive insert is
     * skipped for ids still present in MESSAGES. Each affected topic is evicted once after the
     * loop rather than per message.
     */
    private void insertAllByTable(String tableName, List<DomainMessage> messages) {
        Set<String> affectedTopic = new HashSet<String>();
        for (DomainMessage m : messages) {
            boolean inserted = false;
            if (!isExists(m.getMessageId())) {
                long or = sqLiteDatabase.insert(tableName, null, m.createContentValues(messageProcessor));
                inserted = (or != -1);
            }
            if (inserted) {
                affectedTopic.add(m.getChatGroupTopic());
            }
        }
        for (String topic : affectedTopic) {
            evictCachedTopicLastMessageByTopic(topic);
        }
    }

    /**
     * Returns false when SQLite rejects the row, for example on a constraint violation.
     */
    public boolean insertReadedAck(ReadedAck readedAck) {
        long id = sqLiteDatabase.insert("READED_ACK", null, readedAck.createContentValues());
        return id != -1;
    }

    /**
     * Failures of individual inserts are ignored and the loop moves on to the next ack.
     */
    public void insertReadedAcks(List<ReadedAck> readedAcks) {
        for (ReadedAck ack : readedAcks) {
            sqLiteDatabase.insert("READED_ACK", null, ack.createContentValues());
        }
    }

    /**
     * Looks only at MESSAGES; an id that exists only in the archive reports false.
     */
    public boolean isExists(String mid) {
        String sql = "select count(*) from MESSAGES where MSG_ID = ? ";
        SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
        try {
            statement.bindString(1, String.valueOf(mid));
            long count = statement.simpleQueryForLong();
            return count > 0;
        } finally {
            statement.close();
        }
    }

    public Map<String, Long> listAllChatgroupMessageCount() {
        return listAllChatgroupMessageCount("MESSAGES", null);
    }

    /**
     * A null messageType counts every type; the LinkedHashMap keeps the SQL order, largest topic
     * first.
     */
    public Map<String, Long> listAllChatgroupMessageCount(String tableName, String messageType) {
        Map<String, Long> result = new LinkedHashMap<String, Long>();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(tableName);

        final String selection;
        final String[] selectionArgs;
        if (null != messageType) {
            selection = "MSG_TYPE = ? ";
            selectionArgs = new String[]{messageType};
        } else {
            selection = null;
            selectionArgs = null;
        }
        // Column 0 is the count alias C and column 1 the topic, matching the getters below.
        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, new String[]{"COUNT(*) AS C", "MSG_CHAT_GROUP_TOPIC"},
                selection, selectionArgs,
                "MSG_CHAT_GROUP_TOPIC", null, "C DESC");
        try {
            while (cursor.moveToNext()) {
                // Rows with a null topic are stored under a null key.
                result.put(cursor.getString(1), cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Pages newest-first through MESSAGES and tops up a short page from the archive. Example:
     * pageSize 20 with 12 rows from MESSAGES asks the archive for 8 rows starting at archive
     * offset 0, whatever the offset was.
     */
    public List<DomainMessage> listAllMessageByChatGroupAndType(String chatGroupTopic, String messageType,
                                                                int offset, int pageSize) {
        List<DomainMessage> result = new ArrayList<DomainMessage>();
        result.addAll(listByChatGroupAndTypeByTable("MESSAGES", chatGroupTopic, messageType, offset, pageSize));
        int resultSize = result.size();
        if (resultSize < pageSize) {
            result.addAll(listByChatGroupAndTypeByTable("ARCHIVED_MESSAGES", chatGroupTopic, messageType, 0,
                    pageSize - resultSize));
        }
        return result;
    }

    /**
     * Same as listByChatGroup but reads the archive: newest page selected, returned oldest-first.
     */
    public List<DomainMessage> listArchivedByChatGroup(String chatGroupTopic, int numberOfMessage, int offset) {
        return listByChatGroupByTable("ARCHIVED_MESSAGES", chatGroupTopic, Order.DESC, numberOfMessage,
                offset);
    }

    public List<DomainMessage> listArchivedByChatGroupAsc(String chatGroupTopic, int numberOfMessage, int offset) {
        return listByChatGroupByTable("ARCHIVED_MESSAGES", chatGroupTopic, Order.ASC, numberOfMessage,
                offset);
    }

    /**
     * Picks numberOfMessage rows after skipping offset newest ones, then returns them
     * oldest-first. Example: offset 0 and 20 give the latest 20 messages in chronological order.
     */
    public List<DomainMessage> listByChatGroup(String chatGroupTopic, int numberOfMessage, int offset) {
        return listByChatGroupByTable("MESSAGES", chatGroupTopic, Order.DESC, numberOfMessage, offset);
    }

    /**
     * Each table is read newest-first and MESSAGES comes first, so reversing the joined list gives
     * archive rows followed by current rows, oldest-first within each.
     */
    public List<DomainMessage> listByChatGroupAndType(String chatGroupTopic, String messageType) {
        ArrayList<DomainMessage> result = new ArrayList<DomainMessage>();
        result.addAll(listByChatGroupAndTypeByTable("MESSAGES", chatGroupTopic, messageType));
        result.addAll(listByChatGroupAndTypeByTable("ARCHIVED_MESSAGES", chatGroupTopic, messageType));
        Collections.reverse(result);
        return result;
    }

    /**
     * direction 1 returns up to pageSize messages received after receiveTime, nearest first in
     * ascending order; -1 returns up to pageSize messages received before it, also in ascending
     * order. Any other direction fails the precondition.
     */
    public List<DomainMessage> listByChatGroupAndTypeAndTimeByTable(String tableName, String chatGroupTopic, String messageType,
                                                                    long receiveTime, int direction, int pageSize) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(tableName);

        String selector = "MSG_CHAT_GROUP_TOPIC = ? and MSG_TYPE = ? AND ";
        DesignContract.preCondition(direction == 1 || direction == -1);
        if (direction == 1) {
            selector += "MSG_RECEIVE_TIME > ?";
        } else if (direction == -1) {
            selector += "MSG_RECEIVE_TIME < ?";
        }
        Cursor cursor = sqLiteQueryBuilder
                .query(sqLiteDatabase, DomainMessage.PROJECTION, selector, new String[]{chatGroupTopic, messageType,
                                String.valueOf(receiveTime)}, null, null,
                        "MSG_RECEIVE_TIME" + (direction == -1 ? " DESC " : " ASC "), String.valueOf(pageSize)
                );

        try {
            if (direction == -1) {
                return reverseMapping(cursor);
            }
            return mapping(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads every matching row with no limit, newest first.
     */
    private List<DomainMessage> listByChatGroupAndTypeByTable(String tableName, String chatGroupTopic,
                                                              String messageType) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(tableName);

        Cursor cursor = sqLiteQueryBuilder
                .query(sqLiteDatabase, DomainMessage.PROJECTION, "MSG_CHAT_GROUP_TOPIC = ? and "
                                + "MSG_TYPE = ? ",
                        new String[]{chatGroupTopic, messageType}, null, null,
                        "MSG_RECEIVE_TIME desc ");
        try {
            return mapping(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * The limit string "offset , pageSize" uses SQLite's LIMIT x, y form, where x rows are skipped
     * and at most y returned.
     */
    public List<DomainMessage> listByChatGroupAndTypeByTable(String tableName, String chatGroupTopic,
                                                             String messageType, int offset, int pageSize) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(tableName);

        Cursor cursor = sqLiteQueryBuilder
                .query(sqLiteDatabase, DomainMessage.PROJECTION, "MSG_CHAT_GROUP_TOPIC = ? and "
                                + "MSG_TYPE = ? ",
                        new String[]{chatGroupTopic, messageType}, null, null,
                        "MSG_RECEIVE_TIME desc ", offset + " , " + pageSize);
        try {
            return mapping(cursor);
        } finally {
            cursor.close();
        }
    }

    public List<DomainMessage> listByChatGroupAsc(String chatGroupTopic, int numberOfMessage, int offset) {
        return listByChatGroupByTable("MESSAGES", chatGroupTopic, Order.ASC, numberOfMessage, offset);
    }

    /**
     * DESC results are reversed so both orders return rows ascending by receive time; only the
     * choice of which page is taken differs.
     */
    public List<DomainMessage> listByChatGroupByTable(String tableName, String chatGroupTopic, Order order,
                                                      int numberOfMessage, int offset) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(tableName);

        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, DomainMessage.PROJECTION,
                "MSG_CHAT_GROUP_TOPIC = ?", new String[]{chatGroupTopic}, null, null,
                "MSG_RECEIVE_TIME " + order.name() + " ", offset
                        + " , " + numberOfMessage);
        try {
            if (order == Order.DESC) {
                return reverseMapping(cursor);
            }
            return mapping(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * page is 1-based: page 1 starts at offset 0, and page 3 with pageSize 10 skips 20 rows. The
     * selected newest page is returned oldest-first.
     */
    public List<DomainMessage> listByTypeAndSender(String uid, String messageType, int page, int pageSize) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("MESSAGES");

        Cursor cursor = sqLiteQueryBuilder
                .query(sqLiteDatabase, DomainMessage.PROJECTION, "MSG_SENDER_UID = ? and "
                                + "MSG_TYPE = ? ",
                        new String[]{uid, messageType}, null, null,
                        "MSG_RECEIVE_TIME desc ", (page - 1) * pageSize + " , " + pageSize
                );
        try {
            return reverseMapping(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Treats MESSAGES and the archive as one timeline where the archive holds the older part, and
     * offset counts from the newest current message.
     */
    public List<DomainMessage> listMessagesByChatGroup(String chatGroupTopic, int numberOfMessage, int offset) {
        List<DomainMessage> result = new ArrayList<DomainMessage>();
        // count is the number of rows for the topic in MESSAGES and splits the offset between the
        // two tables.
        long count = getCount(chatGroupTopic, "MESSAGES");
        if (offset < count) {
            result = listByChatGroup(chatGroupTopic, numberOfMessage, offset);
        }
        int resultSize = result.size();
        // Example: 50 current rows, offset 40, numberOfMessage 20 gives 10 current rows, then 10
        // archive rows at archive offset 40-50+10 = 0. With offset 60 MESSAGES is skipped and the
        // archive offset is 60-50+0 = 10.
        if (resultSize < numberOfMessage) {
            // Archive rows are older, so they are inserted at the front to keep the list
            // ascending.
            result.addAll(0, listArchivedByChatGroup(chatGroupTopic, numberOfMessage - resultSize,
                    (int) (offset - count + resultSize)));
        }
        return result;
    }

    /**
     * Searches only MESSAGES rows of type TextMessage whose stored content contains the keyword,
     * and returns them oldest-first.
     */
    public List<DomainMessage> listTextMessagesByChatGroupAndKeyword(String chatGroupTopic, String keyword) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("MESSAGES");

        final String selection =
                "MSG_CHAT_GROUP_TOPIC = ? and "
                        + "MSG_TYPE = ? " + "and "
                        + "MSG_CONTENT like ? ";
        // The keyword is wrapped in % for a substring match; any % or _ inside it also act as LIKE
        // wildcards, and SQLite LIKE ignores ASCII letter case by default.
        final String[] selectionArgs = new String[]{chatGroupTopic, TextMessage.class.getSimpleName(), "%" + keyword + "%"};
        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, DomainMessage.PROJECTION,
                selection, selectionArgs, null, null,
                "MSG_RECEIVE_TIME desc ");
        try {
            return reverseMapping(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns every unread message of the topic, oldest first, with no limit.
     */
    public List<DomainMessage> listUnreadByChatGroup(String topic) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("MESSAGES");

        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, DomainMessage.PROJECTION,
                "MSG_READED_MARK = 0 and MSG_CHAT_GROUP_TOPIC = ?  ",
                new String[]{topic}, null, null,
                "MSG_RECEIVE_TIME desc ");
        try {
            return reverseMapping(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Keeps cursor order; an empty cursor gives the immutable Collections.emptyList, so callers
     * that add to a result must first copy it into their own list.
     */
    private List<DomainMessage> mapping(Cursor cursor) {
        List<DomainMessage> result;
        if (cursor.getCount() == 0) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<DomainMessage>();
            while (cursor.moveToNext()) {
                DomainMessage domainMessage = DomainMessage.fromCursor(cursor, messageProcessor);
                result.add(domainMessage);
            }
        }
        return result;
    }

    /**
     * Same empty-list rule as mapping, applied to acknowledgement rows.
     */
    private List<ReadedAck> mappingRawReadedAcks(Cursor cursor) {
        List<ReadedAck> result;
        if (cursor.getCount() == 0) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<ReadedAck>();
            while (cursor.moveToNext()) {
                result.add(ReadedAck.fromCursor(cursor));
            }
        }
        return result;
    }

    public List<DomainMessage> rawList(int offset, int numberOfMessage) {
        return rawListByTable("MESSAGES", offset, numberOfMessage);
    }

    public List<DomainMessage> rawListArchive(int offset, int numberOfMessage) {
        return rawListByTable("ARCHIVED_MESSAGES", offset, numberOfMessage);
    }

    /**
     * No ORDER BY is given, so the page follows SQLite's scan order, which is then reversed.
     */
    private List<DomainMessage> rawListByTable(String tableName, int offset, int numberOfMessage) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(tableName);

        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, DomainMessage.PROJECTION,
                null, null, null, null, null, offset
                        + " , " + numberOfMessage);
        try {
            return reverseMapping(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Pages READED_ACK in SQLite's scan order, with no reversal and no ordering.
     */
    public List<ReadedAck> rawListReadedAcks(int offset, int numberOfMessage) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("READED_ACK");

        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, ReadedAck.PROJECTION,
                null, null, null, null, null, offset
                        + " , " + numberOfMessage);
        try {
            return mappingRawReadedAcks(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps the cursor rows into a list in reverse row order.
     */
    private List<DomainMessage> reverseMapping(Cursor cursor) {
        List<DomainMessage> result;
        if (cursor.getCount() == 0) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<DomainMessage>();
            while (cursor.moveToNext()) {
                DomainMessage domainMessage = DomainMessage.fromCursor(cursor, messageProcessor);
                result.add(0, domainMessage);
            }
        }
        return result;
    }

    /**
     * Re-encodes the whole message and writes only its content column; the archive is updated only
     * when no MESSAGES row matched.
     */
    public void updateMessageContent(final IDomainMessage m) {
        ContentValues values = new ContentValues();
        values.put("MSG_CONTENT", messageProcessor.encode(m));
        int updatedRows = sqLiteDatabase.update("MESSAGES", values, "MSG_ID"
                + " = ? ", new String[]{m.getMessageId()});
        if (updatedRows <= 0) {
            sqLiteDatabase.update("ARCHIVED_MESSAGES", values, "MSG_ID"
                    + " = ? ", new String[]{m.getMessageId()});
        }
    }

    /**
     * Updates MESSAGES only and reports whether a row changed, so an archived message returns
     * false.
     */
    public boolean updateMessageCreateTime(final IDomainMessage m) {
        ContentValues values = new ContentValues();
        values.put("MSG_CREATE_TIME", m.getCreateTime().getTime());
        int count = sqLiteDatabase.update("MESSAGES", values, "MSG_ID = ? ",
                new String[]{m.getMessageId()});
        return count > 0;
    }

    /**
     * The Boolean true is stored as 1, which removes the row from every MSG_READED_MARK = 0 count
     * above.
     */
    public void updateMessageReaded(String mid) {
        ContentValues values = new ContentValues();
        values.put("MSG_READED_MARK", true);
        sqLiteDatabase.update("MESSAGES", values, "MSG_ID =? ",
                new String[]{mid});
    }


    /**
     * Stores the given read count as is; it is not derived from READED_ACK here.
     */
    public void updateMessageReadedCount(String messageId, long count) {
        ContentValues values = new ContentValues();
        values.put("MSG_READ_COUNT", count);

        sqLiteDatabase
                .update("MESSAGES", values, "MSG_ID"
                        + " = ? ", new String[]{messageId});
    }

    /**
     * Changes the time every ordered query sorts on, so the message may move within its topic's
     * pages; the cached last message is not refreshed.
     */
    public boolean updateMessageReceiveTime(final DomainMessage m) {
        ContentValues values = new ContentValues();
        values.put("MSG_RECEIVE_TIME", m.getReceiveTime().getTime());
        int count = sqLiteDatabase.update("MESSAGES", values, "MSG_ID = ? ",
                new String[]{m.getMessageId()});
        return count > 0;
    }

    /**
     * Moves the message to SEND unless it is already SUCCESS, so a late send event cannot undo a
     * confirmed delivery.
     */
    public void updateMessageSend(String messageId) {
        ContentValues values = new ContentValues();
        values.put("MSG_SEND_STATE", DomainMessage.SendState.SEND.value);
        sqLiteDatabase
                .update("MESSAGES", values, "MSG_ID"
                        + " =? and " + "MSG_SEND_STATE" + " != ? ", new String[]{
                        messageId, Integer.toString(DomainMessage.SendState.SUCCESS.value)});
    }

    /**
     * Marks FAILED only from SEND; a message already confirmed or failed stays as it is.
     */
    public void updateMessageSendFailed(String messageId) {
        ContentValues values = new ContentValues();
        values.put("MSG_SEND_STATE", DomainMessage.SendState.FAILED.value);
        sqLiteDatabase.update("MESSAGES", values, "MSG_ID"
                + " = ? and  " + "MSG_SEND_STATE" + " = ? ", new String[]{
                messageId, Integer.toString(DomainMessage.SendState.SEND.value)});
    }

    /**
     * Sets SUCCESS unconditionally, whatever the current send state is.
     */
    public void updateMessageSystemAcked(String mid) {
        ContentValues values = new ContentValues();
        values.put("MSG_SEND_STATE", DomainMessage.SendState.SUCCESS.value);
        sqLiteDatabase.update("MESSAGES", values, "MSG_ID =? ",
                new String[]{mid});
    }
}
