/*
 * Connects the forum screens to the remote forum and voting services and keeps the local
 * favorites, report marks and broadcasts in step with each server result. Most write paths run in
 * the same order: optionally turn a picture into a scaled JPEG and upload it, then encode the
 * article or reply body and send it, then refresh the board, update the local favorite copy,
 * record throttle timestamps and broadcast so open screens reload. Read paths decode the server
 * objects and tag each one as reported when its id is in the locally kept abuse lists. The
 * instance holds the forum country fixed at construction, the article and reply throttle clocks,
 * the hot-article stale timer and the country list from the last server sync.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.android.provider.Medias;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.background.BackgroundRunnable;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.forum.model.FavoriteBoardExceedLimitException;
import com.obtazo.nemo.forum.model.ForumCreateTooFastException;
import com.obtazo.nemo.forum.model.ForumManager;
import com.obtazo.nemo.forum.model.HotArticle;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.BoardVotingArticle;
import com.obtazo.nemo.forum.model.article.ForumMapper;
import com.obtazo.nemo.forum.model.article.IArticleBody;
import com.obtazo.nemo.forum.model.article.IArticleReplyBody;
import com.obtazo.nemo.forum.model.article.Mention;
import com.obtazo.nemo.forum.model.article.NormalArticle;
import com.obtazo.nemo.forum.model.article.PictureReply;
import com.obtazo.nemo.forum.model.article.StickerReply;
import com.obtazo.nemo.forum.model.article.TextReply;
import com.obtazo.nemo.forum.model.article.TopState;
import com.obtazo.nemo.forum.model.article.YoutubeArticle;
import com.obtazo.nemo.forum.model.board.BoardIdAndName;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.forum.model.voting.BoardVotingAllInfo;
import com.obtazo.nemo.model.ForumArticleNotFoundException;
import com.obtazo.nemo.model.ForumDeauthorizedException;
import com.obtazo.nemo.model.StickerCanNotVisibleException;
import com.obtazo.nemo.model.StickerNotFoundException;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.BoardTitleDto;
import com.obtazo.nemo.model.forum.ForumAbuseReason;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumArticleReplyDto;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.model.forum.ForumCountry;
import com.obtazo.nemo.model.forum.ForumMentionDto;
import com.obtazo.nemo.model.forum.HotArticleDto;
import com.obtazo.nemo.model.forum.campaign.ForumCampaignDto;
import com.obtazo.nemo.model.forum.page.PageDigestDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingCountDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingVoterDto;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.nemo.model.storechart.StoreAppDto;
import com.obtazo.nemo.sticker.model.VisibleSticker;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.BitlyService;
import com.obtazo.nemo.util.Contexts;
import com.obtazo.nemo.util.CountDownTimer;
import com.obtazo.nemo.util.Dimension;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Optional;
import com.obtazo.nemo.util.imagesrc.ImageUriSrc;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.nemo.youtube.YoutubeVideo;
import com.obtazo.util.CollectionsLean;
import com.obtazo.util.Tuple;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ForumDaemon {
	
	/**
	 * Seven days in seconds (3600 * 24 * 7 = 604800), passed with every picture upload: article
	 * pictures, board icons and reply pictures.
	 */
	private static final int PICTURE_CACHE_DURATION_IN_SECONDS = 3600 * 24 * 7;
	/**
	 * Used twice: as the bound that picture decoding scales down to in savePictureFile, and as the
	 * size asked for when a board or voting icon's public URL is built.
	 */
	public static final int BOARD_ICON_SIZE = 512;
	
	/**
	 * Page size for author listings, board search and hashtag article listings.
	 */
	static final int ARTICLE_LIST_PAGE_SIZE = 30;
	static final int ARTICLE_REPLY_PAGE_SIZE = 30;
	
	public static final int MAX_CONCURRENT_PROGRESS_VOTING_COUNT = 1;
	/**
	 * createArticleReply cuts the mention list to this many entries before sending; for example 12
	 * mentions become the first 10, in the order given.
	 */
	public static final int MAX_MENTION_COUNT = 10;
	
	private final Context context;
	
	/**
	 * The forum country name resolved once in the constructor; getCountry returns it and every
	 * country-scoped server call passes it.
	 */
	private final String supportedCountry;

	public ForumDaemon(Context context) {
		this.context = context;
		// The country is fixed here for the life of this instance, so changeForumCountry only
		// saves the preference and getCountry keeps answering with the value resolved at
		// construction.
		this.supportedCountry = initBelongCountry();
	}
	
	private String initBelongCountry(){
		// Resolution is given the saved forum country, the stored ISO 3166 country code and the
		// device locale's country; which one wins is decided by ForumCountry, and the enum's name
		// is what is kept.
		String s = ForumCountry.resolveClientCountry(
				NemoManagers.pref.getCurrentForumCountry(),
				NemoManagers.pref.getCountryCodeIso3166(),
				Locale.getDefault().getCountry()).name();
		return s;
	}
	
	public static List<BoardCategory> getBrowsableCategories() {
		// The list is unmodifiable, so callers cannot reorder or extend it; LATEST is not among
		// the nine, it is handled as a special name by listBoardsByCategory instead.
		return browserableCategories;
	}
	
	/**
	 * Fixed display order of the categories shown for browsing.
	 */
	private static final List<BoardCategory> browserableCategories = Collections.unmodifiableList(Arrays.asList(
			BoardCategory.GAME,
			BoardCategory.PC_CONSOLE_GAME,
			BoardCategory.ANIME_MANGA,
			BoardCategory.PICTURES_IMAGES,
			BoardCategory.ENTERTAINMENT,
			BoardCategory.MOVIE_DRAMA,
			BoardCategory.SPORTS,
			BoardCategory.LIFE,
			BoardCategory.NEWS
			));
	
	public void clearFavoriteForumBoard(){
		// Clears only the local favorite list; no server call and no broadcast is made here.
		NemoManagers.forumManager.clearFavorites();
	}
	
	public IFuture<Void> editForumBoardWithoutIcon(String boardId, String title, String description, BoardCategory category, String originalIconUrl) {
		// The caller's current icon URL is sent back unchanged, so the board keeps its icon
		// without any upload; the follow-up step matches editForumBoard's.
		return NemoManagers.forumService.editBoard(boardId, title, description, category, originalIconUrl)
				.map(d -> _lambda$editForumBoardWithoutIcon$115(boardId, d));
	}

	static Void _lambda$editForumBoardWithoutIcon$115(String boardId, ForumBoardDto d) {
		// The edited board replaces the local favorite copy first, then its local last-update time
		// is set from the server's, and only then are the board and favorite list screens told to
		// reload, so they read the new data.
		NemoManagers.forumManager.updateFavorites(Collections.singletonList(d));
		NemoManagers.forumManager.updateFavoriteBoardLocalLastUpdateTime(boardId, d.getLastUpdateTime());
		NemoManagers.broadcastService.broadcastForumBoardUpdate(boardId);
		NemoManagers.broadcastService.broadcastReloadForumFavoriteBoards();
		return null;
	}
	
	final List<ForumBoard> convertToBoards(List<ForumBoardDto> forumBoardDtos) {
		// Each server board becomes a ForumBoard in input order, and then updateReportMark flags
		// the ones the user has reported; an empty input gives an empty list.
		List<ForumBoard> fs = new ArrayList<>();
		for (ForumBoardDto f : forumBoardDtos) {
			ForumBoard forumBoard = ForumBoard.createBoardFromRemote(f);
			fs.add(forumBoard);
		}
		return updateReportMark(fs);
	}

	private IFuture<Tuple<RemoteKeyPath, Dimension>> createAndUploadArticlePicture(final Uri uri) {
		// Puts the picture under the article subfolder of the remote forum path.
		String directoryPrefix = "article";
		final Tuple<LocalKeyPath, RemoteKeyPath> pictureTuple;
		try {
			// Local temp path and remote key share one random name, so the file written next is
			// the one uploaded.
			pictureTuple = createPictureRemoteKeyPath(directoryPrefix);
		} catch (FileNotFoundException e) {
			return Futures.error(e);
		}

		final LocalKeyPath localKeyPath = pictureTuple.first;
		final RemoteKeyPath remoteKeyPath = pictureTuple.second;

		Dimension d;
		try {
			// Decoding and JPEG compression run on the calling thread before any future exists; a
			// decode failure comes back as a failed future instead of an exception.
			d = savePictureFile(uri, localKeyPath);
		} catch (IOException e) {
			return Futures.error(e);
		}

		// The dimension kept is that of the scaled bitmap written to disk, not of the source
		// picture, and it is paired with the remote key only after the upload succeeds.
		return NemoManagers.fileTransferManager.uploadKeyPath(localKeyPath, remoteKeyPath, PICTURE_CACHE_DURATION_IN_SECONDS)
				.map(v -> _lambda$createAndUploadArticlePicture$91(remoteKeyPath, d, v));
	}

	static Tuple<RemoteKeyPath, Dimension> _lambda$createAndUploadArticlePicture$91(RemoteKeyPath remoteKeyPath, Dimension d, Void v) {
		return new Tuple<RemoteKeyPath, Dimension>(remoteKeyPath, d);
	}

	private IFuture<RemoteKeyPath> createAndUploadBoardIcon(final Uri uri) {
		// Same steps as createAndUploadArticlePicture under the board subfolder, except the
		// picture's dimension is not kept.
		String directoryPrefix = "board";
		final Tuple<LocalKeyPath, RemoteKeyPath> pictureTuple;
		try {
			pictureTuple = createPictureRemoteKeyPath(directoryPrefix);
		} catch (FileNotFoundException e) {
			return Futures.error(e);
		}

		final LocalKeyPath localKeyPath = pictureTuple.first;
		final RemoteKeyPath remoteKeyPath = pictureTuple.second;

		try {
			savePictureFile(uri, localKeyPath);
		} catch (IOException e) {
			return Futures.error(e);
		}

		return NemoManagers.fileTransferManager.uploadKeyPath(localKeyPath, remoteKeyPath, PICTURE_CACHE_DURATION_IN_SECONDS)
				.map(v -> _lambda$createAndUploadBoardIcon$92(remoteKeyPath, v));
	}

	static RemoteKeyPath _lambda$createAndUploadBoardIcon$92(RemoteKeyPath remoteKeyPath, Void v) {
		return remoteKeyPath;
	}

	private boolean isThrottlingEnabled() {
		// Throttling applies only when the server type is production; on other servers articles
		// and replies can be created back to back.
		return Constants.SERVER_TYPE.isProduction();
	}
	
	/**
	 * Time in milliseconds of the last article created; zero means none yet, so the first check
	 * always passes.
	 */
	private final AtomicLong lastCreateArticleTime = new AtomicLong(0L);
	/**
	 * 30 seconds between articles: a creation attempt 12 000 ms after the last success fails with
	 * ForumCreateTooFastException.
	 */
	private static final long CREATE_ARTICLE_INTERVAL = 30000L;
	
	private final AtomicLong lastCreateArticleReplyTime = new AtomicLong(0L);
	/**
	 * 5 seconds between replies, checked by isArticleReplyCreatable.
	 */
	private static final long CREATE_ARTICLE_REPLY_INTERVAL = 5000L;

	public IFuture<ForumBoardDto> createForumBoard(String title, String description, BoardCategory category, Uri iconUri) {
		IFuture<String> iconUrlFuture;
		// The icon is optional; with no Uri the board is created with a null icon URL instead of
		// waiting for an upload.
		if (iconUri != null) {
			// Turns the uploaded key into its public URL at the 512 size.
			iconUrlFuture = createAndUploadBoardIcon(iconUri).map(r -> r.toPublicUrl(BOARD_ICON_SIZE));
		} else {
			iconUrlFuture = Futures.value(null);
		}
		// The board is created only after the icon upload, if any, has finished, since the server
		// call needs its URL; an upload failure fails the whole chain.
		return iconUrlFuture.flatMap(iconUrl -> _lambda$createForumBoard$93(title, description, category, iconUrl))
				.map(r -> _lambda$createForumBoard$94(r))
				;
	}

	IFuture<ForumBoardDto> _lambda$createForumBoard$93(String title, String description, BoardCategory category, String iconUrl) {
		return NemoManagers.forumService.createBoard(title, description, category, iconUrl, getCountry());
	}

	ForumBoardDto _lambda$createForumBoard$94(ForumBoardDto r) {
		// The category string from the server is parsed back to the enum for analytics.
		AnalyticsServices.getInstance().createForumBoard(BoardCategory.parse(r.getCategory()));
		try {
			// The creator's new board is added to favorites; favoriteBoard's returned future is
			// not waited on, so the created board is returned whatever the favorite outcome, and
			// any exception thrown while adding is dropped.
			favoriteBoard(r);
			AnalyticsServices.getInstance().favoriteBoardFrom(IAnalyticsService.ForumBoardFrom.creator);
		} catch (Exception e) {
			// no-op
		}
		return r;
	}

	public IFuture<ForumBoardDto> findForumBoardByIdAsync(String boardId){
		// Asks for a single id and takes the first result; an empty result maps to null instead of
		// an error, so callers must handle a null board.
		return NemoManagers.forumService.listBoardsByIdsAsync(Collections.singletonList(boardId))
				.map(l -> _lambda$findForumBoardByIdAsync$95(l));
	}

	static ForumBoardDto _lambda$findForumBoardByIdAsync$95(List<ForumBoardDto> l) {
		return l.isEmpty() ? null : l.get(0);
	}

	public IFuture<Article> updateArticleTitle(Article article, String newTitle){
		// Only the title is swapped in the existing body; the whole encoded body is sent as the
		// new article data.
		IArticleBody newBody = article.getArticleBody().withTitle(newTitle);
		String data = ForumMapper.getInstance().encodeArticleBody(newBody);
		// After the server update, the article is rebuilt locally from the new body and returned
		// article data, and then the board is re-read so the favorite copy carries the board's new
		// state.
		return NemoManagers.forumService.updateArticle(article.getBoardId(), article.getArticleId(), data)
				.map(d -> _lambda$updateArticleTitle$96(article, newBody, d))
				.flatMap(a -> _lambda$updateArticleTitle$98(a));
	}

	static Article _lambda$updateArticleTitle$96(Article article, IArticleBody newBody, ForumArticleDto d) {
		// The locally built body is kept alongside the server's article data, so the returned
		// article shows the new title without a further fetch.
		return article.withBody(newBody).withForumArticleDto(d);
	}

	static Article _lambda$null$97(Article a, ForumBoardDto d) {
		String boardId = a.getBoardId();
		String articleId = a.getArticleId();
		// Refreshed board first, then article, board and favorite-list broadcasts, so listeners
		// reloading on those broadcasts see the updated favorite copy.
		NemoManagers.forumManager.updateFavorites(Collections.singletonList(d));
		NemoManagers.broadcastService.broadcastForumArticleChanged(boardId, articleId);
		NemoManagers.broadcastService.broadcastForumBoardUpdate(boardId);
		NemoManagers.broadcastService.broadcastReloadForumFavoriteBoards();
		return a;
	}

	IFuture<Article> _lambda$updateArticleTitle$98(Article a) {
		return findForumBoardByIdAsync(a.getBoardId()).map(d -> _lambda$null$97(a, d));
	}
	
	public IFuture<Tuple<ForumBoardDto, ForumArticleDto>> createNormalArticle(final String boardId,
			final String boardTitle, final String title, final String content, final List<Uri> uris, final String from) {
		// Rejects the call before any upload when the last article was created less than 30
		// seconds ago; the clock is only set after a full success, so a failed attempt does not
		// start the wait.
		if (isThrottlingEnabled() && System.currentTimeMillis() - lastCreateArticleTime.get() < CREATE_ARTICLE_INTERVAL) {
			return Futures.error(new ForumCreateTooFastException());
		}
		IFuture<NormalArticle> t;
		// With no pictures the article is built at once; otherwise every picture is decoded and
		// uploaded, and the article is built after all uploads finish.
		if (uris.isEmpty()) {
			t = Futures.value(NormalArticle.createWithoutPicture(title, content));
		} else {
			List<IFuture<Tuple<RemoteKeyPath, Dimension>>> futures = new ArrayList<>();
			// Each picture is decoded on this thread while its upload is started, so the upload
			// futures are created in the order of the Uris.
			for (Uri uri : uris) {
				futures.add(createAndUploadArticlePicture(uri));
			}
			// The wait result is read by position, so the URL order in the article follows the
			// order of the given Uris; one failed upload fails the whole article.
			t = Futures
					.wait(futures.toArray(new IFuture[uris.size()]))
					.map(rs -> _lambda$createNormalArticle$99(title, content, rs));
		}
		return t.flatMap(a -> _lambda$createNormalArticle$101(boardId, boardTitle, from, uris, a));
	}

	/**
	 * Only called with at least one result, because the no-picture case never reaches it, so
	 * reading index 0 is safe.
	 */
	static NormalArticle _lambda$createNormalArticle$99(String title, String content, List<Object> rs) {
		List<String> publicUrls = new ArrayList<>();
		@SuppressWarnings("unchecked")
		Tuple<RemoteKeyPath, Dimension> first = (Tuple<RemoteKeyPath, Dimension>) rs.get(0);
		publicUrls.add(first.getFirst().toPublicUrl());
		for (int i = 1; i < rs.size(); ++i) {
			@SuppressWarnings("unchecked")
			Tuple<RemoteKeyPath, Dimension> result = (Tuple<RemoteKeyPath, Dimension>) rs.get(i);
			publicUrls.add(result.getFirst().toPublicUrl());
		}
		// All public URLs go in the article, but the width and height sent are those of the first
		// scaled picture only.
		return NormalArticle.create(title, content, publicUrls, first.second.width, first.second.height);
	}

	static Tuple<ForumBoardDto, ForumArticleDto> _lambda$null$100(String from, List<Uri> uris, Tuple<ForumBoardDto, ForumArticleDto> r) {
		ForumBoardDto forumBoard = r.first;
		// Analytics records the board's category, the article kind, where creation started, the
		// board title and the picture count.
		AnalyticsServices.getInstance().createForumArticle(BoardCategory.parse(forumBoard.getCategory()),
				NormalArticle.class.getSimpleName(), from, forumBoard.getTitle(), uris.size());
		return r;
	}

	IFuture<Tuple<ForumBoardDto, ForumArticleDto>> _lambda$createNormalArticle$101(String boardId, String boardTitle, String from, List<Uri> uris, NormalArticle a) {
		return createArticle(boardId, boardTitle, a).map(r -> _lambda$null$100(from, uris, r));
	}

	public IFuture<Tuple<ForumBoardDto, ForumArticleDto>> createYoutubeArticle(
			final String boardId,
			final String boardTitle,
			final String title,
			final YoutubeVideo youtubeVideo,
			final String from) {
		// Same 30-second throttle as normal articles, shared through lastCreateArticleTime.
		if (isThrottlingEnabled() && System.currentTimeMillis() - lastCreateArticleTime.get() < CREATE_ARTICLE_INTERVAL) {
			return Futures.error(new ForumCreateTooFastException());
		}
		// The video's high-quality thumbnail is the article's only picture and the body content is
		// null; the video id is stored with it.
		YoutubeArticle a = YoutubeArticle.create(title, null, Collections.singletonList(youtubeVideo.getHqThumbnailUrl()), youtubeVideo.getId());
		return createArticle(boardId, boardTitle, a)
				.map(r -> _lambda$createYoutubeArticle$102(from, r));
	}

	static Tuple<ForumBoardDto, ForumArticleDto> _lambda$createYoutubeArticle$102(String from, Tuple<ForumBoardDto, ForumArticleDto> r) {
		ForumBoardDto forumBoard = r.first;
		// A YouTube article always counts as one picture in analytics.
		AnalyticsServices.getInstance().createForumArticle(BoardCategory.parse(forumBoard.getCategory()),
				YoutubeArticle.class.getSimpleName(), from, forumBoard.getTitle(), 1);
		return r;
	}
	
	public IFuture<Tuple<ForumBoardDto, ForumArticleDto>> createBoardVotingArticle(final String boardId, final String boardTitle, final BoardVotingDto voting, String title, String from) {
		// Voting articles share the same 30-second throttle as other articles.
		if (isThrottlingEnabled() && System.currentTimeMillis() - lastCreateArticleTime.get() < CREATE_ARTICLE_INTERVAL) {
			return Futures.error(new ForumCreateTooFastException());
		}
		// The body is ready at once; wrapping it in a finished future lets it use the same flatMap
		// path as the picture case.
		IFuture<BoardVotingArticle> aFuture = Futures.value(BoardVotingArticle.create(title, voting));
		return aFuture.flatMap(a -> _lambda$createBoardVotingArticle$104(boardId, boardTitle, from, a));
	}

	static Tuple<ForumBoardDto, ForumArticleDto> _lambda$null$103(String from, Tuple<ForumBoardDto, ForumArticleDto> r) {
		ForumBoardDto forumBoard = r.first;
		AnalyticsServices.getInstance().createForumArticle(BoardCategory.parse(forumBoard.getCategory()),
				BoardVotingArticle.class.getSimpleName(), from, forumBoard.getTitle(), 0);
		return r;
	}

	IFuture<Tuple<ForumBoardDto, ForumArticleDto>> _lambda$createBoardVotingArticle$104(String boardId, String boardTitle, String from, BoardVotingArticle a) {
		return createArticle(boardId, boardTitle, a).map(r -> _lambda$null$103(from, r));
	}
	
	private IFuture<Tuple<ForumBoardDto, ForumArticleDto>> createArticle(String boardId, String boardTitle, IArticleBody body) {
		// Every article kind goes through the same mapper encoding and a single server create
		// call.
		String articleBodyData = ForumMapper.getInstance().encodeArticleBody(body);
		// After creation the board is read again, so the returned pair and the local favorite copy
		// reflect the board after the new article.
		return NemoManagers.forumService.createArticle(boardId, articleBodyData)
				.flatMap(d -> _lambda$createArticle$106(boardId, boardTitle, d));
	}

	Tuple<ForumBoardDto, ForumArticleDto> _lambda$null$105(String boardId, String boardTitle, ForumArticleDto d, ForumBoardDto b) {
		// The favorite copy is updated, the post is logged for the board and listeners are
		// notified before the throttle clock is set, so the timestamp marks a fully finished
		// creation.
		NemoManagers.forumManager.updateFavorites(Collections.singletonList(b));
		NemoManagers.forumManager.logCreateArticleForBoard(boardId, boardTitle);
		NemoManagers.broadcastService.broadcastForumBoardUpdate(boardId);
		NemoManagers.broadcastService.broadcastReloadForumFavoriteBoards();
		lastCreateArticleTime.set(System.currentTimeMillis());
		// Board first, article second, the same order as every public create method returns.
		return new Tuple<ForumBoardDto, ForumArticleDto>(b, d);
	}

	IFuture<Tuple<ForumBoardDto, ForumArticleDto>> _lambda$createArticle$106(String boardId, String boardTitle, ForumArticleDto d) {
		return findForumBoardByIdAsync(boardId).map(b -> _lambda$null$105(boardId, boardTitle, d, b));
	}

	private Tuple<LocalKeyPath, RemoteKeyPath> savePictureFile(Uri uri) throws IOException {
		// Prepares a reply picture under the article_reply subfolder and returns both paths; the
		// caller uploads it.
		Tuple<LocalKeyPath, RemoteKeyPath> applyArticleReplyPictureTuple;

		String directoryPrefix = "article_reply";
		try {
			applyArticleReplyPictureTuple = createPictureRemoteKeyPath(directoryPrefix);
		} catch (FileNotFoundException e) {
			// A failure to make the temp path is reported with the same localized decode-error
			// message as an undecodable picture.
			throw new IOException(context.getString(R.string.error_cannot_decode_picture));
		}

		final LocalKeyPath applyArticleReplyPictureLocalKeyPath = applyArticleReplyPictureTuple.first;
		// Decodes, scales and writes the JPEG to the local path now, before any upload; the
		// returned dimension is not needed for replies.
		savePictureFile(uri, applyArticleReplyPictureLocalKeyPath);

		return applyArticleReplyPictureTuple;
	}
	
	public IFuture<ArticleReply> createPictureArticleReply(final ForumBoardDto board, final String articleId, final String message,
			Uri uri, final List<Mention> mentions) {
		// Replies use their own 5-second throttle, separate from articles.
		if (!isArticleReplyCreatable()) {
			return Futures.error(new ForumCreateTooFastException());
		}

		Tuple<LocalKeyPath, RemoteKeyPath> applyArticleReplyPictureTuple;

		try {
			// Decoding happens here on the caller's thread; a failure becomes a failed future and
			// nothing is uploaded.
			applyArticleReplyPictureTuple = savePictureFile(uri);
		} catch (IOException e) {
			return Futures.error(e);
		}

		final String boardId = board.getId();
		final String boardTitle = board.getTitle();
		final LocalKeyPath applyArticleReplyPictureLocalKeyPath = applyArticleReplyPictureTuple.first;
		final RemoteKeyPath applyArticleReplyPictureRemoteKeyPath = applyArticleReplyPictureTuple.second;
		
		// The reply is created only after this upload finishes, so the reply never names a picture
		// that is not yet stored.
		IFuture<Void> uploadFuture = NemoManagers.fileTransferManager.uploadKeyPath(applyArticleReplyPictureLocalKeyPath,
				applyArticleReplyPictureRemoteKeyPath, PICTURE_CACHE_DURATION_IN_SECONDS);

		return uploadFuture.flatMap(v -> _lambda$createPictureArticleReply$108(boardId, boardTitle, articleId, message,
				applyArticleReplyPictureRemoteKeyPath, mentions, board, v));
	}

	static ArticleReply _lambda$null$107(ForumBoardDto board, List<Mention> mentions, ArticleReply r) {
		AnalyticsServices.getInstance().createForumArticleReply(
				BoardCategory.parse(board.getCategory()), true, !mentions.isEmpty());
		return r;
	}

	IFuture<ArticleReply> _lambda$createPictureArticleReply$108(String boardId, String boardTitle, String articleId, String message,
			RemoteKeyPath applyArticleReplyPictureRemoteKeyPath, List<Mention> mentions, ForumBoardDto board, Void v) {
		// The reply carries the message and a single public picture URL; the third constructor
		// argument is null.
		return createArticleReply(boardId, boardTitle, articleId, new PictureReply(message, Collections.singletonList(applyArticleReplyPictureRemoteKeyPath.toPublicUrl()), null), mentions)
				.map(r -> _lambda$null$107(board, mentions, r));
	}
	
	private Tuple<LocalKeyPath, RemoteKeyPath> createPictureRemoteKeyPath(String directoryPrefix) throws FileNotFoundException {
		// A new random name per call, so uploads never overwrite one another.
		String uuid = UUID.randomUUID().toString();
		// The local temp file sits under a forum folder with the same random name as the remote
		// key.
		String filePath = "forum/" + uuid + ".jpg";
		ExternalLocalKeyPath localKeyPath = ExternalLocalKeyPath.createTempLocalKeyPath(filePath);

		// The remote key is built against the endpoint the preferences report as best, with the
		// directory prefix as a subfolder.
		String bucketS3Endpoint = NemoManagers.pref.getBestS3Endpoint();
		String remotePath = "cubie/forum/" + directoryPrefix + "/" + uuid + ".jpg";
		RemoteKeyPath remoteKeyPath = RemoteKeyPath.createRegionKeyPath(bucketS3Endpoint, remotePath);

		return new Tuple<>(localKeyPath, remoteKeyPath);
	}
	
	public IFuture<ArticleReply> createTextArticleReply(final ForumBoardDto board, final String articleId, final String message, List<Mention> mentions) {
		// Same 5-second reply throttle as picture and sticker replies.
		if (!isArticleReplyCreatable()) {
			return Futures.error(new ForumCreateTooFastException());
		}
		final String boardId = board.getId();
		final String boardTitle = board.getTitle();
		return createArticleReply(boardId, boardTitle, articleId, new TextReply(message), mentions)
				.map(r -> _lambda$createTextArticleReply$109(board, mentions, r));
	}

	static ArticleReply _lambda$createTextArticleReply$109(ForumBoardDto board, List<Mention> mentions, ArticleReply r) {
		AnalyticsServices.getInstance().createForumArticleReply(
				BoardCategory.parse(board.getCategory()), false, !mentions.isEmpty());
		return r;
	}

	public IFuture<ArticleReply> createStickerArticleReply(final ForumBoardDto board, final String articleId, final String code) {
		if (!isArticleReplyCreatable()) {
			return Futures.error(new ForumCreateTooFastException());
		}
		final String boardId = board.getId();
		final String boardTitle = board.getTitle();
		// Only a sticker that the sticker manager can show is accepted; otherwise the call fails
		// before any server request.
		VisibleSticker visibleSticker = NemoManagers.stickerManager.findVisibleSticker(code, true);
		if (!visibleSticker.isFound()) {
			return Futures.error(new StickerCanNotVisibleException(code));
		}
		StickerDto sticker = visibleSticker.getStickerDto();

		// The sticker's package is looked up locally to resolve the public image URLs the reply
		// will carry.
		StickerPackageDto stickerPackageDto = NemoManagers.stickerManager.findLocalStickerPackageByStickerCode(sticker.getCode());
		List<String> pictures = NemoManagers.stickerManager.resolveStickerImagePublicUrls(stickerPackageDto, sticker);
		// A visible sticker with no resolvable image URLs fails with StickerNotFoundException
		// instead of sending an empty reply.
		if (pictures.isEmpty()) {
			return Futures.error(new StickerNotFoundException(code));
		}
		// The reply copies the sticker's code, size, frame data, image URLs and GIF flags so
		// readers can draw it without the sticker package.
		StickerReply stickerReply = new StickerReply(3,
				sticker.getCode(),
				sticker.getWidth(),
				sticker.getHeight(),
				sticker.getFrames(),
				pictures,
				sticker.isGif(),
				sticker.isOneFrameGif());
		// Sticker replies never carry mentions.
		return createArticleReply(boardId, boardTitle, articleId, stickerReply, Collections.<Mention>emptyList()).map(r -> _lambda$createStickerArticleReply$110(r));
	}

	static ArticleReply _lambda$createStickerArticleReply$110(ArticleReply r) {
		return r;
	}

	private IFuture<ArticleReply> createArticleReply(final String boardId, final String boardTitle, final String articleId, IArticleReplyBody body, List<Mention> mentions) {
		// The reply body is encoded once with the shared mapper; the server stores it as an opaque
		// string.
		String articleReplyBodyData = ForumMapper.getInstance().encodeArticleReplyBody(body);

		List<ForumMentionDto> mentionDtos = new ArrayList<>();
		for (Mention mention : mentions) {
			mentionDtos.add(new ForumMentionDto(mention.getUid(), mention.getName()));
		}
		// subList keeps at most the first ten mentions; with fewer, the whole list is sent.
		mentionDtos = mentionDtos.subList(0, Math.min(MAX_MENTION_COUNT, mentionDtos.size()));
		
		// A fresh random UUID string goes with each call, so two identical replies still differ in
		// that value.
		return NemoManagers.forumService.createArticleReply(boardId, articleId, articleReplyBodyData, UUID.randomUUID().toString(), mentionDtos)
				.map(d -> _lambda$createArticleReply$111(boardId, boardTitle, d))
				.map(r -> _lambda$createArticleReply$112(articleId, r))
				;
	}

	ArticleReply _lambda$createArticleReply$111(String boardId, String boardTitle, ForumArticleReplyDto d) {
		// The favorite board's last-update time follows the new reply's creation time, so the
		// board shows the activity at once.
		NemoManagers.forumManager.updateFavoriteBoardLastUpdateTimeByLocalReply(boardId, d.getCreateTime());
		NemoManagers.forumManager.logCommentArticleForBoard(boardId, boardTitle);
		NemoManagers.broadcastService.broadcastForumBoardUpdate(boardId);
		NemoManagers.broadcastService.broadcastReloadForumFavoriteBoards();
		// The reply throttle clock is only set after the server accepted the reply, so failures
		// leave it where it was.
		lastCreateArticleReplyTime.set(System.currentTimeMillis());
		return ForumMapper.getInstance().decodeArticleReply(d);
	}

	static ArticleReply _lambda$createArticleReply$112(String articleId, ArticleReply r) {
		// Tells open screens the article gained one reply; it runs after decoding, so a failed
		// decode sends no count change.
		NemoManagers.broadcastService.broadcastArticleReplyCountChange(articleId, 1);
		return r;
	}

	public void deleteArticleByAuthorOrBoardCreator(ForumBoardDto forumBoardDto, Article article) throws AsyncException, ForumDeauthorizedException {
		// The board creator deletes through the creator endpoint; anyone else is treated as the
		// article's author.
		String myUid = NemoManagers.pref.getUid();
		if (myUid.equals(forumBoardDto.getCreatorUid())) {
			NemoManagers.forumService.deleteArticleByBoardCreator(forumBoardDto.getId(), article.getArticleInfo().getArticleId());
		} else {
			// delete article as its author
			NemoManagers.forumService.deleteArticleByAuthor(forumBoardDto.getId(), article.getArticleInfo().getArticleId());
		}
	}

	public IFuture<Void> editForumBoard(String boardId, String title, String description, BoardCategory category, Uri iconUri) {
		// The icon is required here: the board is edited only after the new icon is uploaded,
		// using its 512-size public URL.
		return createAndUploadBoardIcon(iconUri).map(r -> r.toPublicUrl(BOARD_ICON_SIZE))
				.flatMap(iconUrl -> _lambda$editForumBoard$113(boardId, title, description, category, iconUrl))
				.map(d -> _lambda$editForumBoard$114(boardId, d));
	}

	static IFuture<ForumBoardDto> _lambda$editForumBoard$113(String boardId, String title, String description, BoardCategory category, String iconUrl) {
		return NemoManagers.forumService.editBoard(boardId, title, description, category, iconUrl);
	}

	static Void _lambda$editForumBoard$114(String boardId, ForumBoardDto d) {
		// Same follow-up as editing without an icon: favorite copy, local last-update time, then
		// the two broadcasts.
		NemoManagers.forumManager.updateFavorites(Collections.singletonList(d));
		NemoManagers.forumManager.updateFavoriteBoardLocalLastUpdateTime(boardId, d.getLastUpdateTime());
		NemoManagers.broadcastService.broadcastForumBoardUpdate(boardId);
		NemoManagers.broadcastService.broadcastReloadForumFavoriteBoards();
		return null;
	}

	public void enterForumBoard(String boardId) {
		// Entering a board marks it as seen now, so a later comparison with the board's update
		// time shows nothing new until another change arrives.
		NemoManagers.forumManager.updateFavoriteBoardLocalLastUpdateTime(boardId, System.currentTimeMillis());
		NemoManagers.broadcastService.broadcastEnterForumBoard(boardId, System.currentTimeMillis());
	}

	public IFuture<Void> favoriteBoard(ForumBoardDto forumBoardDto) {
		// A board already in favorites returns success without any server call, so repeated taps
		// do no harm.
		if (NemoManagers.forumManager.isFavoriteBoard(forumBoardDto)) {
			return Futures.value(null);
		}
		// At the favorite limit the call fails with the limit in the error and nothing is changed.
		if (NemoManagers.forumManager.isReachMaxFavoriteBoardCount()) {
			return Futures.error(new FavoriteBoardExceedLimitException(ForumManager.MAX_FAVORITE_COUNT));
		}
		// The local list and broadcast change before the server request, so the UI updates at
		// once; the server's result is returned as is, without touching the local change.
		NemoManagers.forumManager.addFavorite(forumBoardDto);
		NemoManagers.broadcastService.broadcastReloadForumFavoriteBoards();
		return NemoManagers.forumService.favoriteBoard(forumBoardDto.getId());
	}
	
	public IFuture<Bitmap> findIconBitmap(String iconUrl) {
		// Downloads the image through the shared image loader; downloadImageAsUri builds on this.
		return NemoManagers.volleyEnv.imageLoaderDownload(iconUrl);
	}

	/**
	 * @return forum board info, return null if board is not found
	 * @throws AsyncException
	 */
	public ForumBoardDto findForumBoardById(String id) throws AsyncException {
		// An empty server result means the board does not exist and gives null, matching the async
		// variant.
		List<ForumBoardDto> forumBoardDtos = NemoManagers.forumService.listBoardsByIds(Collections.singletonList(id));
		return forumBoardDtos.isEmpty() ? null : forumBoardDtos.get(0);
	}
	
	/**
	 * Read the latest full article from server
	 * @return full article from server side
	 */
	public IFuture<Article> findArticleByIdAsync(String boardId, String articleId){
		return NemoManagers.forumService.findArticleAsync(boardId, articleId).map(d -> _lambda$findArticleByIdAsync$116(d));
	}

	static Article _lambda$findArticleByIdAsync$116(ForumArticleDto d) {
		// The local abuse list is read on each decode, so an article reported since the last load
		// comes back marked.
		List<String> abuseArticleIds = NemoManagers.forumManager.listReportAbuseArticleIds();
		boolean reported = abuseArticleIds.contains(d.getId());
		return ForumMapper.getInstance().decodeArticle(d, reported);
	}

	
	/**
	 * Read the latest full article from server
	 * @return full article from server side, null if not found
	 * @throws AsyncException
	 * @throws ForumArticleNotFoundException
	 */
	public Article findArticleById(String boardId, String articleId) throws AsyncException, ForumArticleNotFoundException {
		ForumArticleDto forumArticleDto = NemoManagers.forumService.findArticle(boardId, articleId);
		// A null server result is passed on as null instead of as an exception.
		if (forumArticleDto == null) return null;
		List<String> abuseArticleIds = NemoManagers.forumManager.listReportAbuseArticleIds();
		boolean reported = abuseArticleIds.contains(forumArticleDto.getId());
		return ForumMapper.getInstance().decodeArticle(forumArticleDto, reported);
	}
	
	public String getCountry() {
		// Fixed at construction; see initBelongCountry.
		return supportedCountry;
	}

	public boolean isArticleReplyCreatable() {
		// True off production, or when more than 5000 ms have passed since the last reply; for
		// example a reply 4 000 ms after the last one is refused.
		return !isThrottlingEnabled() || System.currentTimeMillis() - lastCreateArticleReplyTime.get() > CREATE_ARTICLE_REPLY_INTERVAL;
	}

	public static final int ARTICLE_REPLY_TITLE_LINE_MAX_COUNT = 30;
	public static final int BOARD_DESCRIPTION_LINE_MAX_COUNT = 50;

	public IFuture<List<ArticleReply>> listArticleRepliesByArticle(final String boardId, final String articleId, final String replyId, final int limit) {
		// The reply ids the user reported on this article are loaded first, so each reply can be
		// marked as it is decoded.
		return NemoManagers.forumManager.listReportAbuseArticleReplyIds(articleId)
				.flatMap(replyIds -> _lambda$listArticleRepliesByArticle$118(boardId, articleId, replyId, limit, replyIds));
	}

	static List<ArticleReply> _lambda$null$117(List<String> replyIds, List<ForumArticleReplyDto> dl) {
		List<ArticleReply> rs = new ArrayList<>();
		for (ForumArticleReplyDto dto : dl) {
			// Each reply is decoded and then flagged when its id is in the reported set for this
			// article.
			boolean reported = replyIds.contains(dto.getId());
			rs.add(ForumMapper.getInstance().decodeArticleReply(dto).withReported(reported));
		}
		return rs;
	}

	static IFuture<List<ArticleReply>> _lambda$listArticleRepliesByArticle$118(String boardId, String articleId, String replyId, int limit, List<String> replyIds) {
		// replyId and limit are passed straight to the server as the paging cursor and page size.
		return NemoManagers.forumService.listArticleReplies(boardId, articleId, replyId, limit)
				.map(dl -> _lambda$null$117(replyIds, dl));
	}

	/**
	 * Top articles are shown as top on the first page (articleId is null) and excluded on later pages.
	 */
	public IFuture<List<Article>> listArticlesByBoard(final String boardId, final String articleId, final int limit) {
		// Articles are decoded with report marks first, then their top state is set from the page
		// position.
		return NemoManagers.forumService.listArticles(boardId, articleId, limit).map(this::articleDtoConvertToArticle)
				.map(r -> _lambda$listArticlesByBoard$119(articleId, r))
				;
	}

	static List<Article> _lambda$listArticlesByBoard$119(String articleId, List<Article> r) {
		List<Article> articles = new ArrayList<>();
		// Input order is kept; only top articles are replaced by a copy with the new state.
		for (Article a : r) {
			if (a.getArticleInfo().isTop()) {
				if (articleId == null) {
					articles.add(a.withTopState(TopState.SHOW_AS_TOP));
				} else {
					articles.add(a.withTopState(TopState.EXCLUDE));
				}
			} else {
				articles.add(a);
			}
		}
		return articles;
	}
	
	public IFuture<List<Article>> listArticlesByAuthor(String uid, List<Article> lastArticles){
		// The cursor is the id of the last article already shown; an empty list sends null, which
		// asks for the first page.
		String lastArticleId = lastArticles.isEmpty() ? 
				null : lastArticles.get(lastArticles.size() - 1).getArticleInfo().getArticleId(); 
		return NemoManagers.forumService.listArticlesByUid(uid, lastArticleId, ARTICLE_LIST_PAGE_SIZE)
				.map(this::articleDtoConvertToArticle);
	}
	
	final List<Article> articleDtoConvertToArticle(List<ForumArticleDto> results) {
		// The abuse list is read once per page and checked for each article.
		List<String> forumArticleIds = NemoManagers.forumManager.listReportAbuseArticleIds();
		List<Article> articles = new ArrayList<>();
		for (ForumArticleDto f : results) {
			// 檢查文章是否有被檢舉，提供UI標記
			boolean reported = forumArticleIds.contains(f.getId());
			Article article = ForumMapper.getInstance().decodeArticle(f, reported);
			articles.add(article);
		}
		return articles;
	}
	
	public IFuture<List<ForumBoard>> listBoardsByCategory(String boardCategory, int skip, int limit) {
		// The LATEST name picks the latest-boards endpoint; any other string is sent as a category
		// name, and both results get report marks.
		return BoardCategory.LATEST.name().equals(boardCategory) ?
				NemoManagers.forumService.listLatestBoards(getCountry(), skip, limit).map(this::convertToBoards):
				NemoManagers.forumService.listBoardsByCategory(boardCategory, getCountry(), skip, limit).map(this::convertToBoards) 
					;
	}
	
	private List<ForumBoard> listBoardsByCategoryLegacy(String boardCategory, int skip, int limit) throws AsyncException {
		List<ForumBoardDto> forumBoardDtos;
		if (BoardCategory.LATEST.name().equals(boardCategory)) {
			forumBoardDtos = NemoManagers.forumService.listLatestBoardsLegacy(getCountry(), skip, limit);
		} else {
			forumBoardDtos = NemoManagers.forumService.listBoardsByCategoryLegacy(boardCategory, getCountry(), skip, limit);
		}
		return convertToBoards(forumBoardDtos);
	}

	public List<ForumBoard> listFavoriteBoards() {
		// Favorites come from local storage only and get report marks before returning.
		List<ForumBoard> favorites = NemoManagers.forumManager.listFavorites();
		return updateReportMark(favorites);
	}
	
	public List<ForumBoard> listRecommendBoards() throws AsyncException{
		// A blocking server call; it throws AsyncException on failure and must not run on the main
		// thread.
		List<ForumBoardDto> forumBoardDtos = NemoManagers.forumService.listRecommendBoards(getCountry());
		return convertToBoards(forumBoardDtos);
	}
	
	public IFuture<List<ForumCampaignDto>> listPublishedCampaigns(BoardCategory boardCategory) {
		return NemoManagers.forumService.listPublishedCampaigns(boardCategory, supportedCountry);
	}
	
	public IFuture<List<HotArticle>> listHotArticles(int skip) {
		// The hot list page size is fixed at 30; skip is the offset.
		return NemoManagers.forumService.listHotArticles(getCountry(), skip, 30)
				.map(dl -> _lambda$listHotArticles$120(dl))
				.flatMap(articles -> _lambda$listHotArticles$122(articles))
				;
	}

	static List<HotArticle> _lambda$listHotArticles$120(List<HotArticleDto> dl) {
		// Each hot article's body is decoded with its report flag and wrapped with its board's id,
		// title and category.
		List<String> abuseArticleIds = NemoManagers.forumManager.listReportAbuseArticleIds();
		List<HotArticle> articles = new ArrayList<>();
		for (HotArticleDto f : dl) {
			boolean reported = abuseArticleIds.contains(f.getForumArticleDto().getId());
			Article article = ForumMapper.getInstance().decodeArticle(f.getForumArticleDto(), reported);
			articles.add(new HotArticle(f.getBoardId(), f.getBoardTitle(), f.getBoardCategory(), article));
		}
		return articles;
	}

	static List<HotArticle> _lambda$null$121(List<HotArticle> articles, List<String> as) {
		// For each liked id the first hot article with that id is replaced by a liked copy; break
		// stops at the first match, so a duplicate later in the list stays unliked.
		for (String articleId : as) {
			for (int i = 0; i < articles.size(); ++i) {
				HotArticle a = articles.get(i);
				if (a.getArticleId().equals(articleId)) {
					articles.set(i, a.withLocalLiked());
					break;
				}
			}
		}
		return articles;
	}

	IFuture<List<HotArticle>> _lambda$listHotArticles$122(List<HotArticle> articles) {
		// An empty page skips the like lookup and returns at once.
		if (articles.isEmpty()) {
			return Futures.value(articles);
		}
		List<String> articleIds = new ArrayList<>();
		for (HotArticle article : articles) {
			articleIds.add(article.getArticleId());
		}
		// The like state comes from local records, so the hot list shows likes that the server
		// listing does not carry.
		return listLikedArticleIds(articleIds)
				.map(as -> _lambda$null$121(articles, as));
	}
	
	/**
	 * One-hour timer shared by hotArticleStaleTooLong, shouldReloadHotArticles and
	 * resetHotArticleTimer.
	 */
	private final CountDownTimer hotArticleStaleTimer = CountDownTimer.hour(1);
	/**
	 * Returns true and restarts the timer once the hot articles have been stale for an hour.
	 */
	public boolean hotArticleStaleTooLong(){
		// Restarting on the true result means the next true comes one hour later, even if no
		// reload happens.
		if(hotArticleStaleTimer.isTimeUp()){
			hotArticleStaleTimer.restart();
			return true;
		}
		return false;
	}
	
	public void resetHotArticleTimer(){
		// Makes the next stale check return true at once, forcing the next reload.
		this.hotArticleStaleTimer.timeUpImmediately();
	}
	
	public void logBoardBannerClick(String forumBoardId, String forumBoardBannerId) throws AsyncException{
		// A blocking server call that logs a banner click; failures throw AsyncException.
		NemoManagers.forumService.logBoardBannerClick(forumBoardId, forumBoardBannerId);
	}

	public List<ForumBoard> refreshFavoriteBoards(List<ForumBoard> boards) throws AsyncException {
		// Asks the server for every given board by id, then updates the local favorite copies from
		// what comes back.
		List<String> reloadIds = CollectionsLean.transform(boards, f -> _lambda$refreshFavoriteBoards$123(f));
		List<ForumBoardDto> refreshedBoardDtos = NemoManagers.forumService.listBoardsByIds(reloadIds);
		NemoManagers.forumManager.updateFavorites(refreshedBoardDtos);
		List<String> resultIds = CollectionsLean.transform(refreshedBoardDtos, d -> d.getId());
		// Only boards the server returned are read back, so a board the server no longer returns
		// is left out of the result, though this method does not remove it from local favorites.
		List<ForumBoard> refreshedBoards = NemoManagers.forumManager.listFavoritesByIds(resultIds);
		return updateReportMark(refreshedBoards);
	}

	static String _lambda$refreshFavoriteBoards$123(ForumBoard f) {
		return f.getForumBoardDto().getId();
	}

	public void reportAbuseArticle(ForumBoardDto forumBoardDto,
			Article article, ForumAbuseReason forumAbuseReason) throws AsyncException {
		// The server report goes first; if it throws, nothing local changes and no analytics is
		// sent.
		NemoManagers.forumService.reportArticleAbuse(forumBoardDto.getId(), article.getArticleInfo().getArticleId(), article.getArticleInfo().getCreatorUid(), forumAbuseReason.name());
		// The article is recorded locally so later listings mark it as reported.
		NemoManagers.forumManager.reportAbuseArticle(article);
		AnalyticsServices.getInstance().reportArticle();
	}

	public void reportAbuseBoard(ForumBoardDto forumBoardDto, ForumAbuseReason forumAbuseReason) throws AsyncException{
		// Reporting a board also unfavorites it, which makes a second server call; the local
		// report mark is saved only if both succeed.
		NemoManagers.forumService.reportBoardAbuse(forumBoardDto.getId(), forumBoardDto.getCreatorUid(), forumAbuseReason.name());
		unfavoriteBoard(forumBoardDto);
		NemoManagers.forumManager.reportAbuseBoard(forumBoardDto);
	}

	private Dimension savePictureFile(final Uri uri, final LocalKeyPath pictureLocalKeyPath) throws IOException {
		// The media lookup gives the picture's rotation; when it returns null the rotation is
		// taken as 0.
		PictureInfo pictureInfo = (PictureInfo) Medias.findMediaFilePath(context, uri);

		// The picture is decoded with rotation applied and scaled down to the 512 bound.
		Optional<Bitmap> bitmapOptional = ImageUtils.decodeAndScaleDownToBitmap(
				new ImageUriSrc(context, uri, pictureInfo  == null ? 0 : pictureInfo.getRotateDegree()),
				BOARD_ICON_SIZE);

		// An undecodable picture is reported as an IOException with a localized message, which
		// callers turn into a failed future.
		if (!bitmapOptional.isPresent()) {
			throw new IOException(context.getString(R.string.error_cannot_decode_picture));
		}

		Bitmap bitmap = bitmapOptional.get();
		// The dimension is taken after scaling, so it describes the uploaded JPEG.
		Dimension d = new Dimension(bitmap.getWidth(), bitmap.getHeight());

		// Written as JPEG at quality 80 into the file for the local key path.
		ImageUtils.compressBitmapTo(Bitmap.CompressFormat.JPEG, bitmap, pictureLocalKeyPath.toFile(NemoManagers.nemoFileService), 80);

		return d;
	}

	public List<ForumBoard> searchBoard(String keyword) throws AsyncException{
		// A blocking search limited to one list page (30) in this instance's country.
		List<ForumBoardDto> forumBoardDtos = NemoManagers.forumService.searchBoards(keyword, getCountry(), ARTICLE_LIST_PAGE_SIZE);
		return convertToBoards(forumBoardDtos);
	}
	
	public List<BoardTitleDto> searchBoardTitleOnly(String keyword) throws AsyncException{
		// Title-only search returns at most 10 titles.
		List<BoardTitleDto> forumBoardDtos = NemoManagers.forumService.searchBoardTitleOnly(keyword, getCountry(), 10);
		return forumBoardDtos;
	}
	
	public IFuture<Boolean> likeArticle(String boardId, String boardTitle, String articleId, long currentLikeCount, IAnalyticsService.LikeArticleFrom from) {
		// After the server answers, the like is recorded locally and logged whatever the result,
		// while the count broadcast only happens when the server returns true.
		return NemoManagers.forumService.likeArticle(boardId, articleId)
				.map(r -> _lambda$likeArticle$124(boardId, boardTitle, articleId, from, r))
				.map(r -> _lambda$likeArticle$125(articleId, currentLikeCount, r))
				;
	}

	static Boolean _lambda$likeArticle$124(String boardId, String boardTitle, String articleId, IAnalyticsService.LikeArticleFrom from, Boolean r) {
		// Recording the like locally is what lets listHotArticles mark the article as liked later.
		NemoManagers.forumManager.likeArticle(articleId);
		NemoManagers.forumManager.logLikeArticleForBoard(boardId, boardTitle);
		AnalyticsServices.getInstance().likeArticle(from);
		return r;
	}

	static Boolean _lambda$likeArticle$125(String articleId, long currentLikeCount, Boolean r) {
		if (r) {
			// The new count is derived, not read back: a current count of 7 is broadcast as 8.
			long newLikeCount = currentLikeCount + 1;
			NemoManagers.broadcastService.broadcastForumLikeArticle(articleId, newLikeCount);
		}
		return r;
	}
	
	public IFuture<List<String>> listLikedArticleIds(List<String> articleIds) {
		// Answers from local like records only, for the given ids.
		return NemoManagers.forumManager.listLikedArticleIds(articleIds);
	}
	
	public void unfavoriteBoard(ForumBoardDto forumBoardDto) throws AsyncException{
		// The local removal happens first; if the server call then throws, the board stays removed
		// locally and no analytics is sent.
		localUnfavoriteBoard(forumBoardDto);
		NemoManagers.forumService.unfavoriteBoard(forumBoardDto.getId());
		AnalyticsServices.getInstance().unfavoriteBoard();
	}
	
	public void localUnfavoriteBoard(ForumBoardDto forumBoardDto){
		// Only a board that is a favorite is removed and broadcast; otherwise this does nothing.
		if(NemoManagers.forumManager.isFavoriteBoard(forumBoardDto)){
			NemoManagers.forumManager.removeFavorite(forumBoardDto);
			NemoManagers.broadcastService.broadcastReloadForumFavoriteBoards();
		}
	}
	
	private List<ForumBoard> updateReportMark(List<ForumBoard> boards) {
		// The reported board ids are read once, and each board is flagged in place; the same list
		// object is returned.
		List<String> boardIds = NemoManagers.forumManager.listReportAbuseBoardIds();
		for (ForumBoard boardDto : boards) {
			boolean reported = boardIds.contains(boardDto.getForumBoardDto().getId());
			boardDto.setReported(reported);
		}
		return boards;
	}

	public long getForumBoardLastUpdateTime(ForumBoardDto d) {
		List<ForumBoard> forumBoards = NemoManagers.forumManager.listFavoritesByIds(Collections.singletonList(d.getId()));
		// A board that is not a favorite gives Long.MAX_VALUE, so any comparison with a server
		// update time treats it as already seen.
		return forumBoards.isEmpty() ? Long.MAX_VALUE : forumBoards.get(0).getLocalLastUpdateTime();
	}
	
	/**
	 * 300000 ms, five minutes.
	 */
	public static final long AUTO_SYNC_FAVORITE_BOARDS_INTERVAL = 300000L;
	/**
	 * Group 1 is the share host or custom scheme, group 2 an optional word segment after space/,
	 * group 3 the board id and group 4 the article id; matching ignores case.
	 */
	private static final Pattern ARTICLE_URL_PATTERN = Pattern.compile("(https://board-share\\.example/|cubie://)space/([\\w]+/)?board/([\\w\\-]+)/([\\w\\-]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Four slots: a localized share label, the board id, the article id and the shortened title.
	 */
	private static final String SHARE_URL_TEMPLATE = "%s https://board-share.example/space/board/%s/%s %s";

	/**
	 * 從論壇文章的 URL（https 或 cubie://，路徑含 space/.../board/<boardId>/<articleId>）取出 boardId 與 articleId，不符合時回傳 null。
	 */
	public Pair<String,String> extractBoardIdAndArticleId(String url){
		// find() rather than matches(), so the URL may sit inside longer text and the first match
		// wins.
		Matcher matcher = ARTICLE_URL_PATTERN.matcher(url);
		if(matcher.find()){
			// For a path such as space/board/abc/x1 this returns the pair (abc, x1).
			return new Pair<>(matcher.group(3), matcher.group(4));
		}else return null;
	}

	/**
	 * Same prefix and board id groups as the article pattern, without the article segment, so an
	 * article URL also yields its board id here.
	 */
	private static final Pattern BOARD_URL_PATTERN = Pattern.compile("(https://board-share\\.example/|cubie://)space/([\\w]+/)?board/([\\w\\-]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Takes the board id out of a board URL (https or cubie://, path space/.../board/<boardId>);
	 * null when the URL is not one.
	 */
	public String extractBoardUrl(String url){
		Matcher matcher = BOARD_URL_PATTERN.matcher(url);
		// Returns the board id only, from group 3.
		return matcher.find() ? matcher.group(3) : null;
	}

	public int getBoardCategoryDrawableResId(BoardCategory category) {
		// The category's small timeline icon name is looked up as a drawable; an id of zero or
		// below falls back to the shared fallback icon.
		int drawableId = Contexts.getDrawableResourceId(context, category.timelineSmallIcon());
		return drawableId > 0 ? drawableId : R.drawable.forum_category_icon_fallback_small;
	}

	/**
	 * Null until syncForumSupportedCountry has succeeded; volatile so a value written by the
	 * syncing thread is seen by readers on other threads.
	 */
	private volatile List<String> serverSupportedCountries = null;

	/**
	 * Reads the forum countries the server serves; isInSupportedCountries answers from them.
	 */
	public void syncForumSupportedCountry() throws AsyncException {
		// A blocking call; on failure the previous list, or null, stays in place.
		serverSupportedCountries = NemoManagers.forumService.listSupportedCountries();
	}

	/**
	 * True when this device's forum country is served. Until the first sync, every country the
	 * client knows counts as served.
	 */
	public boolean isInSupportedCountries() {
		// Read once into a local so the null check and the contains call use the same list even if
		// a sync runs in between.
		List<String> supported = serverSupportedCountries;
		// Before a sync the client's own list is checked with the country mapped through belong;
		// after it, the country name is matched against the server's strings as is.
		return supported == null ? ForumCountry.listClientSupported().contains(ForumCountry.belong(getCountry())) : supported.contains(getCountry());
	}

	/**
	 * Same clock as hotArticleStaleTooLong: true, and restarted, once the hot articles are an hour old.
	 */
	public boolean shouldReloadHotArticles() {
		// Reading this moves the same timer: a true answer restarts it for another hour.
		return hotArticleStaleTooLong();
	}

	public IFuture<List<String>> suggestHashtags(String prefix) {
		// At most 10 hashtag suggestions for the prefix in this instance's country.
		return NemoManagers.forumService.suggestHashtags(prefix, getCountry(), 10);
	}

	public IFuture<List<String>> listTrendingTags(int skip, int size) {
		// skip and size are passed straight to the server as offset and count.
		return NemoManagers.forumService.listTrendingHashtags(getCountry(), skip, size);
	}

	public IFuture<List<Article>> listArticlesForTag(String tag) {
		// One page of 30 articles for the tag, decoded with report marks.
		return NemoManagers.forumService.listArticlesByHashtag(tag, getCountry(), ARTICLE_LIST_PAGE_SIZE).map(this::articleDtoConvertToArticle);
	}

	public String getShareTextForArticle(Context context, ForumBoardDto forumBoard, Article article){
		// Uses the given board's id instead of the id the article carries.
		return getShareTextForArticle(context, forumBoard.getId(), article);
	}

	/**
	 * The same text, for the board the article itself names.
	 */
	public String getShareTextForArticle(Context context, Article article){
		return getShareTextForArticle(context, article.getArticleInfo().getBoardId(), article);
	}

	private String getShareTextForArticle(Context context, String boardId, Article article){
		// The title is taken from the article body; the article id from its info.
		String title = article.getArticleBody().getTitle();
		// StringUtils.abbreviate keeps titles up to 42 characters; longer ones become 39
		// characters plus an ellipsis, so a 60-character title ends as 42 characters.
		return String.format(SHARE_URL_TEMPLATE,
				context.getString(R.string.share_from_cubie_space),
				boardId,
				article.getArticleInfo().getArticleId(),
				StringUtils.abbreviate(title, 42));
	}
	
	public String changeForumCountry(String forumCountry){
		// Only saves the preference; this instance's country stays the one it was built with.
		NemoManagers.pref.saveCurrentForumCountry(forumCountry);
		return forumCountry;
	}
	
	public IFuture<PageDigestDto> resolvePage(String url, String title) {
		return NemoManagers.forumService.resolvePage(url, title);
	}
	
	public IFuture<String> bitly(String longUrl) {
		// Shortening runs off the calling thread; any Exception it throws goes to an empty
		// handler.
		return Futures.async(() -> _lambda$bitly$126(longUrl)).consumeError(Exception.class, e -> _lambda$bitly$127(e));
	}

	static String _lambda$bitly$126(String longUrl) throws Exception {
		// A new BitlyService is made for each call.
		BitlyService bitly = new BitlyService();
		return bitly.getShortUrl(longUrl);
	}

	static void _lambda$bitly$127(Exception e) {
	}

	public IFuture<Tuple<Bitmap, Uri>> downloadImageAsUri(String imageUrl) {
		// A null bitmap, or one that cannot be written out, ends as a null tuple instead of a
		// failed future.
		return findIconBitmap(imageUrl).flatMap(bitmap -> _lambda$downloadImageAsUri$129(bitmap));
	}

	static Tuple<Bitmap, Uri> _lambda$null$128(Bitmap bitmap, Uri uri) {
		// A failed PNG write gives a null Uri, which becomes a null result here.
		return uri == null ? null : new Tuple<>(bitmap, uri);
	}

	IFuture<Tuple<Bitmap, Uri>> _lambda$downloadImageAsUri$129(Bitmap bitmap) {
		return compressBitmapAsUri(bitmap).map(uri -> _lambda$null$128(bitmap, uri));
	}

	private IFuture<Uri> compressBitmapAsUri(Bitmap bitmap) {
		// A null bitmap skips the file work and yields a null Uri; otherwise the PNG is written
		// off the calling thread.
		return bitmap == null ? Futures.<Uri>value(null) : Futures.async(() -> _lambda$compressBitmapAsUri$130(bitmap));
	}

	static Uri _lambda$compressBitmapAsUri$130(Bitmap bitmap) {
		File temp = NemoManagers.nemoFileService.getTempFile();
		// Written as PNG to a temp file from the file service; the file Uri is returned only when
		// compression reports success.
		return ImageUtils.compressBitmapTo(Bitmap.CompressFormat.PNG, bitmap, temp) ? Uri.fromFile(temp) : null;
	}

	public IFuture<List<ForumBoard>> listSuggestedBoards(){
		// Suggested ids come from local data, then the boards are fetched by id from the server
		// and get report marks.
		return NemoManagers.forumManager.listSuggestedBoards(null)/*首頁不指定country*/
				.flatMap(localBoardIds -> _lambda$listSuggestedBoards$131(localBoardIds))
				.map(this::convertToBoards)
				;
	}

	static IFuture<List<ForumBoardDto>> _lambda$listSuggestedBoards$131(List<BoardIdAndName> localBoardIds) {
		// Only the ids of the local entries are sent; their names are not used here.
		return NemoManagers.forumService.listBoardsByIdsAsync(CollectionsLean.transform(localBoardIds, p -> p.getId()));
	}
	
	public IFuture<Void> reportAbuseArticleReply(String articleId, ArticleReply reply, ForumAbuseReason reason) {
		// The reply's id and author are sent with the reason's enum name.
		return NemoManagers.forumService.reportArticleReplyAbuse(articleId, 
				reply.getArticleReplyInfo().getId(), 
				reply.getArticleReplyInfo().getCreatorUid(), 
				reason.name())
				.flatMap(v -> _lambda$reportAbuseArticleReply$132(articleId, reply, v));
	}

	static IFuture<Void> _lambda$reportAbuseArticleReply$132(String articleId, ArticleReply reply, Void v) {
		// The local report record is made only after the server accepted the report, so a failed
		// report leaves no local mark.
		return NemoManagers.forumManager.reportAbuseArticleReply(articleId, reply.getArticleReplyInfo().getId());
	}
	
	public IFuture<Void> deleteArticleReplyByAuthor(String articleId, String replyId){
		return NemoManagers.forumService.deleteArticleReplyByAuthor(articleId, replyId);
	}
	
	public IFuture<Boolean> saveImage(String imageUrl) {
		// An image already saved returns true without a download.
		if (Files.exists(UrlFileType.FORUM_PRESERVE_IMAGES.getFile(imageUrl))) {
			return Futures.value(true);
		}
		// The download is stored as a preserved forum image and keyed by the URL's hash code.
		return NemoManagers.asyncHttpClient.startDownloadWithFuture(imageUrl,
				UrlFileType.FORUM_PRESERVE_IMAGES, imageUrl.hashCode())
				.map(f -> _lambda$saveImage$133(f))
				;
	}

	static Boolean _lambda$saveImage$133(File f) {
		// After download the file is offered to the media scanner so it shows in the gallery.
		NemoManagers.nemoFileService.triggerMediaScannerIfRequired(f);
		return true;
	}

	public IFuture<Void> updateTopArticle(Article article, boolean top){
		// Only the board creator endpoint is called; the result is passed on unchanged once the
		// broadcast has run.
		return NemoManagers.forumService.updateTopArticleByBoardCreator(article.getBoardId(),
				article.getArticleId(), top)
				.consume(v -> _lambda$updateTopArticle$134(article, v));
	}

	static void _lambda$updateTopArticle$134(Article article, Void v) {
		// Open board screens reload after a successful top change; a failed call sends no
		// broadcast.
		NemoManagers.broadcastService.broadcastForumBoardReloadAfterUpdateTopArticle(article.getBoardId(),
				article.getArticleId());
	}
	
	public IFuture<BoardVotingDto> createVoting(String title, String description, BoardCategory category, Uri iconUri) {
		// The icon is required: the voting is created only after the icon upload finishes, using
		// its 512-size public URL.
		IFuture<String> iconUrlFuture = createAndUploadBoardIcon(iconUri).map(r -> r.toPublicUrl(BOARD_ICON_SIZE));
		return iconUrlFuture.flatMap(iconUrl -> _lambda$createVoting$135(title, description, category, iconUrl));
	}

	IFuture<BoardVotingDto> _lambda$createVoting$135(String title, String description, BoardCategory category, String iconUrl) {
		// Votings are created in this instance's country.
		return NemoManagers.boardVotingService.createVoting(title, description, category, iconUrl, getCountry());
	}
	
	public IFuture<List<BoardVotingDto>> listVotings(String lastVotingId) {
		// Fixed page size of 10, with the last voting id as the paging cursor.
		return NemoManagers.boardVotingService.listVotings(lastVotingId, 10);
	}

	public IFuture<BoardVotingAllInfo> loadBoardVotingAllInfo(String votingId) {
		// The three reads run together and the combined result is read by position, so the order
		// voting, count, voter must match the casts below.
		return Futures.wait(NemoManagers.forumDaemon.findVoting(votingId),
				NemoManagers.forumDaemon.getBoardVotingCount(votingId),
				NemoManagers.forumDaemon.findVoter(votingId))
				.map(voting -> _lambda$loadBoardVotingAllInfo$136(voting))
				;
	}

	static BoardVotingAllInfo _lambda$loadBoardVotingAllInfo$136(List<Object> voting) {
		// Each element is cast to the type of its position; changing the order of the waited
		// futures would break these casts.
		BoardVotingDto votingDto = (BoardVotingDto) voting.get(0);
		BoardVotingCountDto votingCountDto = (BoardVotingCountDto) voting.get(1);
		BoardVotingVoterDto votingVoterDto = (BoardVotingVoterDto) voting.get(2);
		return new BoardVotingAllInfo(votingDto, votingCountDto, votingVoterDto);
	}
	
	public IFuture<BoardVotingDto> findVoting(String votingId) {
		return NemoManagers.boardVotingService.findVoting(votingId);
	}
	
	public IFuture<BoardVotingCountDto> getBoardVotingCount(String votingId) {
		return NemoManagers.boardVotingService.getVotingCount(votingId);
	}
	
	public IFuture<Boolean> voteAgree(String votingId) {
		return NemoManagers.boardVotingService.voteAgree(votingId);
	}

	public IFuture<Boolean> voteDisagree(String votingId) {
		return NemoManagers.boardVotingService.voteDisagree(votingId);
	}

	public IFuture<Boolean> closeVoting(String votingId) {
		return NemoManagers.boardVotingService.closeVoting(votingId);
	}

	public IFuture<BoardVotingVoterDto> findVoter(String votingId) {
		return NemoManagers.boardVotingService.findVoter(votingId)
				.map(r -> _lambda$findVoter$137(votingId, r));
	}

	static BoardVotingVoterDto _lambda$findVoter$137(String votingId, BoardVotingVoterDto r) {
		// When the server has no voter record, a default one is built for this user's uid with
		// both flags false, so callers never get null.
		return r == null ? new BoardVotingVoterDto(votingId,  NemoManagers.pref.getUid(), false, false) : r;
	}
	
	public IFuture<Boolean> toggleBoardHiddenFromHot(String boardId) {
		// Returns the server's answer for the toggle as is.
		return NemoManagers.forumService.toggleBoardHiddenFromHot(boardId);
	}
	
	/**
	 * 更新裝置上已經安裝app的討論版id
	 */
	private static class UpdateBoardIdsForInstalledGamesTask implements BackgroundRunnable {

		/**
		 * Fixed serial version id for this serializable task.
		 */
		private static final long serialVersionUID = -2790565465254694804L;
		
		/**
		 * The country whose game chart decides which boards are matched.
		 */
		private String country;
		
		public UpdateBoardIdsForInstalledGamesTask(String country) {
			this.country = country;
		}
		
		@Override
		public void runInBackground(Context context) {
			try {
				// The whole run is blocking and happens inside the background runner.
				List<StoreAppDto> storeAppDtos = NemoManagers.storeChartService.listGamesSync(country);
				List<String> packageNames = new ArrayList<>();
				PackageManager pm = context.getPackageManager();
				for (StoreAppDto s : storeAppDtos) {
					// An app counts as installed when getPackageInfo finds it;
					// NameNotFoundException simply skips that app.
					try {
						pm.getPackageInfo(s.getAppId(), 0);
						packageNames.add(s.getAppId());
					} catch (PackageManager.NameNotFoundException e) {
					}
				}
				
				List<String> boardIds = new ArrayList<>();
				// The recommend-boards call is made only when at least one chart game is
				// installed.
				if (!packageNames.isEmpty()) {
					List<ForumBoardDto> boards = NemoManagers.forumService.listAndroidRecommendBoards(country, packageNames);
					for (ForumBoardDto board : boards) {
						boardIds.add(board.getId());
					}
				}
				// The ids are saved even when empty, so no installed games clears the previous
				// list; an AsyncException anywhere skips saving and keeps the old ids.
				NemoManagers.forumManager.updateBoardIdsForInstalledGames(boardIds);
			} catch (AsyncException e) {
			}
		}
	}
}
