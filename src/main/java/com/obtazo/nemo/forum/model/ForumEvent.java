/*
 * Holds forum event codes together with static helpers that decide whether an incoming broadcast
 * intent is a given event. Each match method first requires ACTION_NAME as the intent's action,
 * then compares the code extra by identity. Board-scoped matchers also require KEY_BOARD_ID to
 * equal the caller's board id. The remaining helpers read single extras and fall back to false or
 * 0 when the extra is absent.
 */
package com.obtazo.nemo.forum.model;

import android.content.Intent;

import org.apache.commons.lang3.StringUtils;

/**
 * Event codes sent under one broadcast action. The code travels in the
 * "com.obtazo.nemo.KEY_EVENT_CODE" extra, and board-scoped events also carry KEY_BOARD_ID.
 */
public enum ForumEvent {
    /**
     * Codes travel as serializable extras, which Java serializes enums by name, so renaming a
     * constant changes what receivers match; reordering constants does not.
     */
    RELOAD_FAVORITE_BOARD,
    BOARD_UPDATE,
    /**
     * The constant name is used as it stands by matchReloadAfterReportAbuseBoard.
     */
    RELOAD_AFTER_REPORT_ABUSE_BAORD,
    RELOAD_AFTER_REPORT_ABUSE_ARTICLE,
    RELOAD_AFTER_DELETE_ARTICLE,
    RELOAD_ARTICLE_LIST,
    FORUM_TAB_UNREAD,
    ARTICLE_REPLY_COUNT_CHANGE,
    RELOAD_AFTER_ENTER_FORUM_BOARD,
    LIKE_ARTICLE,
    RELOAD_AFTER_UPDATE_TOP_ARTICLE,
    FORUM_ARTICLE_CHANGED,
    SEARCH_FORUM_TO_TAB;

    public static final String ACTION_NAME = "com.obtazo.nemo.forum.model.FORUM_EVENT";
    public static final String KEY_BOARD_ID = "com.obtazo.nemo.forum.model.KEY_BOARD_ID";
    public static final String KEY_ARTICLE_ID = "com.obtazo.nemo.forum.model.KEY_ARTICLE_ID";
    /**
     * The extra holds a boolean read by isForumTabHasUnreadCount, not a count.
     */
    public static final String KEY_HAS_UNREAD_COUNT = "com.obtazo.nemo.forum.model.KEY_UNREAD_COUNT";
    /**
     * No helper here reads this key; senders and receivers must agree on its type themselves.
     */
    public static final String KEY_REPLY_COUNT_DIFF = "com.obtazo.nemo.forum.model.KEY_REPLY_COUNT_DIFF";
    public static final String KEY_ENTER_TIME = "com.obtazo.nemo.forum.model.KEY_ENTER_TIME";
    public static final String KEY_LIKE_COUNT = "com.obtazo.nemo.forum.model.KEY_LIKE_COUNT";

    /**
     * Checks only the action, so this is true for every event code. StringUtils.equals returns
     * false for a null action instead of throwing.
     */
    public static boolean canHandle(Intent intent) {
        return StringUtils.equals(intent.getAction(), ACTION_NAME);
    }

    public static boolean isForumTabHasUnreadCount(Intent intent) {
        // An absent extra reads as false, the same as an explicit false.
        return intent.getBooleanExtra(KEY_HAS_UNREAD_COUNT, false);
    }

    /**
     * StringUtils.equals treats two nulls as equal. A null boardId therefore matches an intent
     * that carries no KEY_BOARD_ID, while the board id "a" never matches an intent without one.
     */
    public static boolean matchBoardUpdate(Intent intent, String boardId) {
        if (ACTION_NAME.equals(intent.getAction())) {
            String intentBoardId = intent.getStringExtra(KEY_BOARD_ID);
            // Both the board and the code must match; a BOARD_UPDATE for another board, or a
            // different code for this board, returns false.
            return StringUtils.equals(boardId, intentBoardId) && BOARD_UPDATE == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
        }
        return false;
    }

    public static boolean matchEnterBoard(Intent intent) {
        // Not scoped to a board, so it matches this code whatever board id the intent carries.
        return ACTION_NAME.equals(intent.getAction()) && RELOAD_AFTER_ENTER_FORUM_BOARD == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
    }

    public static boolean matchForumTabUnreadCountChange(Intent intent) {
        return ACTION_NAME.equals(intent.getAction()) && FORUM_TAB_UNREAD == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
    }

    /**
     * Same board-scoped pattern as matchBoardUpdate, including the rule that null matches null,
     * applied to RELOAD_AFTER_DELETE_ARTICLE.
     */
    public static boolean matchReloadAfterDeleteArticle(Intent intent, String boardId) {
        if (ACTION_NAME.equals(intent.getAction())) {
            String intentBoardId = intent.getStringExtra(KEY_BOARD_ID);
            return StringUtils.equals(boardId, intentBoardId) && RELOAD_AFTER_DELETE_ARTICLE == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
        }
        return false;
    }

    public static boolean matchReloadAfterReportAbuseArticle(Intent intent, String boardId) {
        if (ACTION_NAME.equals(intent.getAction())) {
            String intentBoardId = intent.getStringExtra(KEY_BOARD_ID);
            return StringUtils.equals(boardId, intentBoardId) && RELOAD_AFTER_REPORT_ABUSE_ARTICLE == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
        }
        return false;
    }

    public static boolean matchReloadAfterUpdateTopArticle(Intent intent, String boardId) {
        if (ACTION_NAME.equals(intent.getAction())) {
            String intentBoardId = intent.getStringExtra(KEY_BOARD_ID);
            return StringUtils.equals(boardId, intentBoardId) && RELOAD_AFTER_UPDATE_TOP_ARTICLE == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
        }
        return false;
    }

    /**
     * Board-scoped like the others; KEY_ARTICLE_ID is not consulted, so any changed article on the
     * board matches.
     */
    public static boolean matchArticleChanged(Intent intent, String boardId) {
        if (ACTION_NAME.equals(intent.getAction())) {
            String intentBoardId = intent.getStringExtra(KEY_BOARD_ID);
            return StringUtils.equals(boardId, intentBoardId) && FORUM_ARTICLE_CHANGED == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
        }
        return false;
    }

    public static boolean matchReloadAfterReportAbuseBoard(Intent intent) {
        return ACTION_NAME.equals(intent.getAction()) && RELOAD_AFTER_REPORT_ABUSE_BAORD == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
    }

    public static boolean matchReloadArticleList(Intent intent, String boardId) {
        if (ACTION_NAME.equals(intent.getAction())) {
            String intentBoardId = intent.getStringExtra(KEY_BOARD_ID);
            return StringUtils.equals(boardId, intentBoardId) && RELOAD_ARTICLE_LIST == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
        }
        return false;
    }

    public static boolean matchReloadFavoriteBoards(Intent intent) {
        return ACTION_NAME.equals(intent.getAction()) && RELOAD_FAVORITE_BOARD == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
    }

    /**
     * Matches by code alone; KEY_REPLY_COUNT_DIFF is left for the receiver to read.
     */
    public static boolean matchArticleReplyCountChange(Intent intent) {
        return ACTION_NAME.equals(intent.getAction()) && ARTICLE_REPLY_COUNT_CHANGE == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
    }

    public static boolean matchSearchForumToTab(Intent intent) {
        return ACTION_NAME.equals(intent.getAction()) && SEARCH_FORUM_TO_TAB == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
    }

    /**
     * Not board-scoped; the new count is read separately through getLikeCount.
     */
    public static boolean matchLikeArticle(Intent intent) {
        return ACTION_NAME.equals(intent.getAction()) && LIKE_ARTICLE == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
    }

    public static long getLikeCount(Intent intent) {
        // An absent extra returns 0, which a caller cannot tell apart from a real like count of
        // zero.
        return intent.getLongExtra(KEY_LIKE_COUNT, 0);
    }
}
