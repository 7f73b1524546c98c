/*
 * Keeps the user's local forum state by wrapping a set of DAOs: favorite boards, abuse reports on
 * boards, articles and replies, liked articles, a key-value entry holding board ids for installed
 * games, and an activity log of posts, comments and likes. Most methods pass straight through to
 * one DAO, stamping report rows with the current wall-clock time. The activity log feeds a
 * pipeline: logs are scored per board, the scores are reduced to an ordered board list, and that
 * list is merged with the current board and the favorites to build suggestions. All DAOs are
 * injected once and never replaced.
 */
package com.obtazo.nemo.forum.model;

import android.util.Pair;

import com.obtazo.future.Function;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.db.ActivityLogDao;
import com.obtazo.nemo.db.FavoriteForumBoardDao;
import com.obtazo.nemo.db.GenericKeyValueDao;
import com.obtazo.nemo.db.LikedForumItemDao;
import com.obtazo.nemo.db.ReportAbuseForumArticleDao;
import com.obtazo.nemo.db.ReportAbuseForumArticleReplyDao;
import com.obtazo.nemo.db.ReportAbuseForumBoardDao;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.board.BoardIdAndName;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.util.CollectionsLean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public class ForumManager {

    public final static int NUMBER_OF_RECENT_INTERACTION_TO_CALULATE_SCORE = 100;

	public final static int MAX_FAVORITE_COUNT = 200;

    public final static int MAX_SUGGESTED_BOARDS = 30;
    public final static String BOARD_IDS_FOR_INSTALLED_GAMES = "BOARD_IDS_FOR_INSTALLED_GAMES";

	private final FavoriteForumBoardDao favoriteForumBoardDao;
	private final ReportAbuseForumBoardDao reportAbuseForumBoardDao;
	private final ReportAbuseForumArticleDao reportAbuseForumArticleDao;
	private final ReportAbuseForumArticleReplyDao reportAbuseForumArticleReplyDao;
	private final LikedForumItemDao likedForumItemDao;
    private final GenericKeyValueDao genericKeyValueDao;
    private final ActivityLogDao activityLogDao;


    public ForumManager(FavoriteForumBoardDao favoriteForumBoardDao,
                        ReportAbuseForumBoardDao reportAbuseForumBoardDao,
                        ReportAbuseForumArticleDao reportAbuseForumArticleDao,
                        ReportAbuseForumArticleReplyDao reportAbuseForumArticleReplyDao,
                        LikedForumItemDao likedForumItemDao,
                        GenericKeyValueDao genericKeyValueDao,
                        ActivityLogDao activityLogDao) {
        this.favoriteForumBoardDao = favoriteForumBoardDao;
        this.reportAbuseForumBoardDao = reportAbuseForumBoardDao;
        this.reportAbuseForumArticleDao = reportAbuseForumArticleDao;
        this.reportAbuseForumArticleReplyDao = reportAbuseForumArticleReplyDao;
        this.likedForumItemDao = likedForumItemDao;
        this.genericKeyValueDao = genericKeyValueDao;
        this.activityLogDao = activityLogDao;
    }

    public void	addFavorite(ForumBoardDto boardDto) {
        favoriteForumBoardDao.create(boardDto);
    }

	public void clearFavorites() {
		favoriteForumBoardDao.deleteAll();
	}

	public void deleteReportAbuse() {
		reportAbuseForumArticleDao.deleteAll();
		reportAbuseForumBoardDao.deleteAll();
	}

	public boolean isFavoriteBoard(ForumBoardDto boardDto)
	{
		// boardDto must be non-null; only its id is used for the lookup.
		return favoriteForumBoardDao.findById(boardDto.getId()) != null;
	}

	public boolean isFavoriteBoardById(String boardId)
	{
		return favoriteForumBoardDao.findById(boardId) != null;
	}

    public boolean isReachMaxFavoriteBoardCount() {
        // Returns true once the count reaches MAX_FAVORITE_COUNT (200), so no 201st favorite is
        // added.
        return favoriteForumBoardDao.favoriteBoardCount() >= MAX_FAVORITE_COUNT;
    }

    public List<String> listFavoriteIds() {
		return favoriteForumBoardDao.listIds();
	}

	public List<ForumBoard> listFavorites()	{
		// Passes 0 and MAX_FAVORITE_COUNT to the DAO, the same cap that
		// isReachMaxFavoriteBoardCount enforces.
		return favoriteForumBoardDao.list(0, MAX_FAVORITE_COUNT);
	}

	public List<ForumBoard> listFavoritesByIds(List<String> resultIds) {
		return favoriteForumBoardDao.list(resultIds);
	}

	public IFuture<List<String>> listReportAbuseArticleReplyIds(String articleId)
	{
		return reportAbuseForumArticleReplyDao.listAll(articleId);
	}
	
	public List<String> listReportAbuseArticleIds() {
		return reportAbuseForumArticleDao.listAll();
	}
	
	public List<String> listReportAbuseBoardIds() {
		return reportAbuseForumBoardDao.listAll();
	}

	public void removeFavorite(ForumBoardDto boardDto) {
		favoriteForumBoardDao.delete(boardDto);
	}

	public IFuture<Void>	reportAbuseArticleReply(String articleId, String replyId)
	{
        // The report is stamped with the current time in milliseconds; the DAO call is returned as
        // a future, unlike the article and board reports below, which return nothing.
        return reportAbuseForumArticleReplyDao.create(articleId, replyId, System.currentTimeMillis());
	}

	public void reportAbuseArticle(Article article) {
		reportAbuseForumArticleDao.create(article.getArticleInfo().getArticleId(), System.currentTimeMillis());
	}
	
	public void reportAbuseBoard(ForumBoardDto forumBoardDto) {
		reportAbuseForumBoardDao.create(forumBoardDto.getId(), System.currentTimeMillis());
	}

    public void updateFavoriteBoardLastUpdateTimeByLocalReply(String boardId, long time) {
        // Writes the same time to both the last-update and the local last-update field, whereas
        // updateFavoriteBoardLocalLastUpdateTime only sets the local one.
        favoriteForumBoardDao.updateLastUpdateTime(boardId, time);
        favoriteForumBoardDao.updateLocalLastUpdateTime(boardId, time);
    }

    public void updateFavoriteBoardLocalLastUpdateTime(String boardId, long time) {
        favoriteForumBoardDao.updateLocalLastUpdateTime(boardId, time);
    }
	
	public void updateFavorites(List<ForumBoardDto> forumBoardDtoList) {
		favoriteForumBoardDao.updateAll(forumBoardDtoList);
	}
	
	public void likeArticle(String articleId) {
		likedForumItemDao.create(articleId);
	}
	
	public boolean isLiked(String articleId) {
		return likedForumItemDao.find(articleId);
	}
	
	public IFuture<List<String>> listLikedArticleIds(List<String> articleIds) {
        return likedForumItemDao.listLikedArticleIds(articleIds);
	}
	
	/* installed game */
	
	public Pair<List<String>,Long> listBoardIdsForInstalledGames() {
        // Returns null when nothing has been stored under the key, so callers must tell "never
        // stored" apart from an empty list.
        Pair<String,Long> result = genericKeyValueDao.get(BOARD_IDS_FOR_INSTALLED_GAMES);
        if (result == null) {
            return null;
        } else {
            // StringUtils.split skips empty tokens, so "a,,b" reads back as [a, b]; the list from
            // Arrays.asList is fixed-size.
            String[] boardIds = StringUtils.split(result.first, ",");
            return new Pair<List<String>, Long>(Arrays.asList(boardIds), result.second);
        }
	}
	
	public void updateBoardIdsForInstalledGames(List<String> boardIds) {
        // Ids are joined with commas, so an id that itself contains a comma would read back as two
        // ids in listBoardIdsForInstalledGames.
        genericKeyValueDao.set(BOARD_IDS_FOR_INSTALLED_GAMES, StringUtils.join(boardIds, ","));
	}
	
	public void deleteBoardIdsForInstalledGames() {
		genericKeyValueDao.delete(BOARD_IDS_FOR_INSTALLED_GAMES);
	}

    public void logCreateArticleForBoard(String boardId, String boardTitle) {
        // The board id and title are encoded into the log's object field;
        // listRecentInteractedBoardsWithScore decodes them again with BoardIdAndName.decode.
        activityLogDao.create(ActivityLog.Type.FORUM_POST, new BoardIdAndName(boardId, boardTitle).encode());
    }

    public void logCommentArticleForBoard(String boardId, String boardTitle) {
        activityLogDao.create(ActivityLog.Type.FORUM_COMMENT, new BoardIdAndName(boardId, boardTitle).encode());
    }

    public void logLikeArticleForBoard(String boardId, String boardTitle) {
        activityLogDao.create(ActivityLog.Type.FORUM_LIKE, new BoardIdAndName(boardId, boardTitle).encode());
    }

    public IFuture<List<Entry<BoardIdAndName, Integer>>> listRecentInteractedBoardsWithScore() {
        // Reads at most NUMBER_OF_RECENT_INTERACTION_TO_CALULATE_SCORE (100) of the newest logs of
        // the three forum types, so older activity never counts.
        IFuture<List<ActivityLog>> futureLogs = activityLogDao.listRecent(
            EnumSet.of(ActivityLog.Type.FORUM_POST, ActivityLog.Type.FORUM_COMMENT, ActivityLog.Type.FORUM_LIKE),
            0L, NUMBER_OF_RECENT_INTERACTION_TO_CALULATE_SCORE);

        // posts weigh 5, comments 3, likes 1; boards sorted by descending score
        return futureLogs.map(new Function<List<ActivityLog>, List<Map.Entry<BoardIdAndName, Integer>>>() {
            public List<Map.Entry<BoardIdAndName, Integer>> run(List<ActivityLog> input) {
                // Scores are keyed by the decoded BoardIdAndName, so logs only merge into one
                // board when its equals and hashCode match.
                Map<BoardIdAndName, Integer> map = new HashMap<>();
                for (ActivityLog log: input) {
                    BoardIdAndName boardIdAndName = BoardIdAndName.decode(log.getObject());
                    int score = 0;
                    if (map.containsKey(boardIdAndName)) {
                        score = map.get(boardIdAndName);
                    }
                    switch (log.getType()) {
                        case FORUM_POST:
                            score += 5;
                            break;
                        case FORUM_COMMENT:
                            score += 3;
                            break;
                        case FORUM_LIKE:
                            score += 1;
                            break;
                    }
                    map.put(boardIdAndName, score);
                }
                // Worked example: two posts and one like on board A give 5+5+1 = 11, and three
                // comments on B give 9, so the result is [A=11, B=9]; boards with equal scores
                // keep the arbitrary HashMap order.
                List<Entry<BoardIdAndName, Integer>> list = new ArrayList<>(map.entrySet());
                Collections.sort(list, new Comparator<Entry<BoardIdAndName, Integer>>() {
                    public int compare(Entry<BoardIdAndName, Integer> entry1, Entry<BoardIdAndName, Integer> entry2) {
                        return entry2.getValue() - entry1.getValue();
                    }
                });
                return list;
            }
        });
    }

    public void deleteActivityLogTable() {
        activityLogDao.deleteTable();
    }

    private IFuture<List<BoardIdAndName>> listRecentInteractedBoards() {
        // Drops the scores but keeps the descending-score order.
        return listRecentInteractedBoardsWithScore().map(
                new Function<List<Map.Entry<BoardIdAndName, Integer>>, List<BoardIdAndName>>() {
                    public List<BoardIdAndName> run(List<Entry<BoardIdAndName, Integer>> input) {
                        return CollectionsLean.transform(input, new com.obtazo.util.Function<Entry<BoardIdAndName, Integer>, BoardIdAndName>() {
                            public BoardIdAndName apply(Entry<BoardIdAndName, Integer> input) {
                                return input.getKey();
                            }
                        });
                    }
                }
        );
    }

    public IFuture<List<BoardIdAndName>> listSuggestedBoards(final BoardIdAndName currentBoard) {
        // The suggestion order is the current board, then recent boards by score, then favorites
        // not already listed, capped at MAX_SUGGESTED_BOARDS (30).
        return listRecentInteractedBoards().map(new Function<List<BoardIdAndName>, List<BoardIdAndName>>() {
            public List<BoardIdAndName> run(List<BoardIdAndName> input) {
                List<BoardIdAndName> recentBoards = input;
                List<BoardIdAndName> result = new ArrayList<>();
                // listFavorites runs synchronously here, inside the mapping callback.
                List<BoardIdAndName> favoriteBoardIdAndNames = CollectionsLean.transform(listFavorites(), new com.obtazo.util.Function<ForumBoard, BoardIdAndName>() {
                    public BoardIdAndName apply(ForumBoard input) {
                        return BoardIdAndName.createFromBoard(input);
                    }
                });
                if (currentBoard != null) {
                    result.add(currentBoard);
                    // The current board is removed from both other lists so that it appears once,
                    // at the front.
                    recentBoards.removeAll(Arrays.asList(currentBoard));
                    favoriteBoardIdAndNames.removeAll(Arrays.asList(currentBoard));
                }
                result.addAll(recentBoards);
                // Worked example: current C, recent [A, C, B] and favorites [B, D] give [C, A, B,
                // D].
                favoriteBoardIdAndNames.removeAll(recentBoards);
                result.addAll(favoriteBoardIdAndNames);
                // subList returns a view of result, trimmed to at most 30 entries.
                return result.subList(0, Math.min(MAX_SUGGESTED_BOARDS, result.size()));
            }
        });
    }
}
