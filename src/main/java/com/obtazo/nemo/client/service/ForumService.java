/*
 * Turns forum operations into RPC-REST calls through one shared RpcRestClient. Each method fills a
 * RequestBuilder with an endpoint path, parameters or a JSON body, and a result type, then hands
 * it to the client. Methods returning IFuture use executeWithFuture, so their failures arrive
 * through the future. The blocking methods use execute and catch the checked DomainException: a
 * few rethrow one forum-specific subtype, and the rest replace it with SyntaxErrorException. The
 * client field is the only state, and no call needs to come before another.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.mapper.SingleWrapperMapper;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.client.rpcrest.RpcRestClient.RequestConfig;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.ForumArticleNotFoundException;
import com.obtazo.nemo.model.ForumDeauthorizedException;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.BoardTitleDto;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumArticleReplyDto;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.model.forum.ForumMentionDto;
import com.obtazo.nemo.model.forum.HotArticleDto;
import com.obtazo.nemo.model.forum.banner.IForumBoardBannerItemDto;
import com.obtazo.nemo.model.forum.campaign.ForumCampaignDto;
import com.obtazo.nemo.model.forum.page.PageDigestDto;
import com.obtazo.util.ClientPlatform;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.type.TypeReference;

public class ForumService {
	/**
	 * Set once in the constructor; every method sends its request through it.
	 */
	private final RpcRestClient	rpcRestClient;

	public ForumService(RpcRestClient rpcRestClient) {
		this.rpcRestClient = rpcRestClient;
	}

	/**
	 * Adds boardId and articleData as request parameters on a POST and reads the reply as a
	 * ForumArticleDto. articleData is sent as given, with no encoding or checking here.
	 */
	public IFuture<ForumArticleDto> createArticle(final String boardId, final String articleData) {
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/createArticle").withAddParam("boardId", boardId)
				.withAddParam("articleData", articleData).build(ForumArticleDto.class));
	}

	/**
	 * Same parameter shape as createArticle plus articleId, sent to the update endpoint.
	 */
	public IFuture<ForumArticleDto> updateArticle(final String boardId, final String articleId, final String articleData) {
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/updateArticle").withAddParam("boardId", boardId)
				.withAddParam("articleId", articleId).withAddParam("articleData", articleData).build(ForumArticleDto.class));
	}

	/**
	 * The top flag is passed as a boolean parameter. The Void result means the future only signals
	 * completion or failure.
	 */
	public IFuture<Void> updateTopArticleByBoardCreator(final String boardId, final String articleId, final boolean top) {
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/updateTopArticleByBoardCreator")
				.withAddParam("boardId", boardId).withAddParam("articleId", articleId).withAddParam("top", top).build(Void.class));
	}

	/**
	 * Sends the reply fields as plain parameters to createArticleReply. The overload taking
	 * mentions posts to a different endpoint instead.
	 */
	@Deprecated
	public IFuture<ForumArticleReplyDto> createArticleReply(final String boardId, final String articleId, final String data, final String localId) {
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/createArticleReply").withAddParam("boardId", boardId)
				.withAddParam("articleId", articleId).withAddParam("data", data).withAddParam("localId", localId).build(ForumArticleReplyDto.class));
	}

	public IFuture<ForumArticleReplyDto> createArticleReply(final String boardId, final String articleId, final String data, final String localId, final List<ForumMentionDto> mentions) {
		// A JSON body is used here instead of parameters because mentions is a list of DTOs. The
		// map is built before the request is configured, and the builder lambda captures it.
		final Map<String, Object> json = new HashMap<>();
		json.put("boardId", boardId);
		json.put("articleId", articleId);
		json.put("data", data);
		json.put("localId", localId);
		json.put("mentions", mentions);

		// Reads the reply as a ForumArticleReplyDto from the createArticleReplyWithMentions
		// endpoint.
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/createArticleReplyWithMentions").withJsonBody(json).build(ForumArticleReplyDto.class));
	}

	/**
	 * category.name() runs inside the builder lambda, so a null category throws
	 * NullPointerException when the lambda runs. The country argument goes out under the parameter
	 * name country.
	 */
	public IFuture<ForumBoardDto> createBoard(final String title, final String description, final BoardCategory category, final String iconUrl, final String forumCountry) {
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/createBoard").withAddParam("title", title).withAddParam("description", description)
				.withAddParam("boardCategory", category.name()).withAddParam("iconUrl", iconUrl).withAddParam("country", forumCountry).build(ForumBoardDto.class));
	}

	/**
	 * Blocks until the server answers. Only ForumDeauthorizedException reaches the caller as a
	 * domain error; any other DomainException is rethrown as SyntaxErrorException.
	 */
	public void deleteArticleByBoardCreator(final String boardId, final String articleId) throws AsyncException, ForumDeauthorizedException {
		try {
			rpcRestClient.execute(new RequestConfig<Void>() {
				public Requestable<Void> config(RequestBuilder builder) {
					return builder.withHttpPost().withPath("/forumService/deleteArticleByBoardCreator").withAddParam("boardId", boardId).withAddParam("articleId", articleId)
							.build(Void.class);
				}
			});
		} catch (final DomainException e) {
			// Checked first so the caller gets the deauthorization error unchanged. Otherwise it
			// would be swallowed by the generic replacement below.
			if (e instanceof ForumDeauthorizedException) {
				throw (ForumDeauthorizedException) e;
			}
			// Drops the original DomainException, so its type and message are not carried into the
			// new exception.
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Mirrors deleteArticleByBoardCreator with the same error mapping, but calls the author's
	 * delete endpoint.
	 */
	public void deleteArticleByAuthor(final String boardId, final String articleId) throws AsyncException, ForumDeauthorizedException {
		try {
			rpcRestClient.execute(new RequestConfig<Void>() {
				public Requestable<Void> config(RequestBuilder builder) {
					return builder.withHttpPost().withPath("/forumService/deleteArticleByAuthor").withAddParam("boardId", boardId).withAddParam("articleId", articleId).build(Void.class);
				}
			});
		} catch (final DomainException e) {
			if (e instanceof ForumDeauthorizedException) {
				throw (ForumDeauthorizedException) e;
			}
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Like createBoard but identified by boardId. It sends no country, and a null category fails
	 * in category.name() the same way.
	 */
	public IFuture<ForumBoardDto> editBoard(final String boardId, final String title, final String description, final BoardCategory category, final String iconUrl) {
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/editBoard").withAddParam("boardId", boardId).withAddParam("title", title)
				.withAddParam("description", description).withAddParam("boardCategory", category.name()).withAddParam("iconUrl", iconUrl).build(ForumBoardDto.class));
	}

	/**
	 * Returns a Void future; the blocking method for the reverse action, unfavoriteBoard, reports
	 * failures differently.
	 */
	public IFuture<Void> favoriteBoard(final String boardId) {
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/favoriteBoard").withAddParam("boardId", boardId).build(Void.class));
	}

	/**
	 * No HTTP method is set, so the builder's default applies. startReplyId and size page through
	 * replies. The anonymous TypeReference subclass keeps the List element type so Jackson can
	 * build ForumArticleReplyDto items.
	 */
	public IFuture<List<ForumArticleReplyDto>> listArticleReplies(final String boardId, final String articleId, final String startReplyId, final int size) {
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/listArticleReplies").withAddParam("boardId", boardId).withAddParam("articleId", articleId)
				.withAddParam("startReplyId", startReplyId).withAddParam("size", size).build(new TypeReference<List<ForumArticleReplyDto>>() {}));
	}

	/**
	 * Same request as findArticle, but failures, including a not-found error, come back through
	 * the future instead of being thrown.
	 */
	public IFuture<ForumArticleDto> findArticleAsync(final String boardId, final String articleId) {
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/findArticle").withAddParam("boardId", boardId).withAddParam("articleId", articleId)
				.build(ForumArticleDto.class));
	}

	/**
	 * Blocking lookup. ForumArticleNotFoundException is rethrown unchanged so the caller can
	 * handle a missing article apart from other DomainExceptions, which become
	 * SyntaxErrorException.
	 */
	public ForumArticleDto findArticle(final String boardId, final String articleId) throws AsyncException, ForumArticleNotFoundException {
		try {
			return rpcRestClient.execute(new RequestConfig<ForumArticleDto>() {
				public Requestable<ForumArticleDto> config(RequestBuilder builder) {
					return builder.withPath("/forumService/findArticle").withAddParam("boardId", boardId).withAddParam("articleId", articleId).build(ForumArticleDto.class);
				}
			});
		} catch (final DomainException e) {
			if (e instanceof ForumArticleNotFoundException) {
				throw (ForumArticleNotFoundException) e;
			}
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Cursor-style paging: startArticleId marks where the page begins, and size caps how many
	 * articles come back.
	 */
	public IFuture<List<ForumArticleDto>> listArticles(final String boardId, final String startArticleId, final int size) {
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/listArticles").withAddParam("boardId", boardId).withAddParam("startArticleId", startArticleId)
				.withAddParam("size", size).build(new TypeReference<List<ForumArticleDto>>() {}));
	}

	/**
	 * Same paging as listArticles, but selects articles by username.
	 */
	public IFuture<List<ForumArticleDto>> listArticlesByUsername(String username, String startArticleId, int size) {
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/listArticlesByUsername").withAddParam("username", username).withAddParam("startArticleId", startArticleId)
				.withAddParam("size", size).build(new TypeReference<List<ForumArticleDto>>() {}));
	}

	/**
	 * Same paging as listArticlesByUsername, but selects by uid.
	 */
	public IFuture<List<ForumArticleDto>> listArticlesByUid(String uid, String startArticleId, int size) {
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/listArticlesByUid").withAddParam("uid", uid).withAddParam("startArticleId", startArticleId)
				.withAddParam("size", size).build(new TypeReference<List<ForumArticleDto>>() {}));
	}

	/**
	 * Unlike the article lists, boards page by numeric offset and size. boardCategory is passed as
	 * a raw string here, not as a BoardCategory.
	 */
	public IFuture<List<ForumBoardDto>> listBoardsByCategory(final String boardCategory, final String forumCountry, final int offset, final int size) {
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/listBoardsByCategory").withAddParam("boardCategory", boardCategory)
				.withAddParam("country", forumCountry).withAddParam("offset", offset).withAddParam("size", size).build(new TypeReference<List<ForumBoardDto>>() {}));
	}

	/**
	 * Blocking copy of listBoardsByCategory with the same endpoint and parameters. Any
	 * DomainException becomes SyntaxErrorException.
	 */
	public List<ForumBoardDto> listBoardsByCategoryLegacy(final String boardCategory, final String forumCountry, final int offset, final int size) throws AsyncException {
		try {
			return rpcRestClient.execute(new RequestConfig<List<ForumBoardDto>>() {
				public Requestable<List<ForumBoardDto>> config(RequestBuilder builder) {
					return builder.withPath("/forumService/listBoardsByCategory").withAddParam("boardCategory", boardCategory).withAddParam("country", forumCountry)
							.withAddParam("offset", offset).withAddParam("size", size).build(new TypeReference<List<ForumBoardDto>>() {});
				}
			});
		} catch (final DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	public List<ForumBoardDto> listBoardsByIds(final List<String> boardIds) throws AsyncException {
		// An empty list returns a new mutable ArrayList without making a request. A null boardIds
		// throws NullPointerException at isEmpty.
		if (boardIds.isEmpty()) {
			return new ArrayList<>();
		}

		try {
			// The whole list is passed as one parameter value. How it is encoded on the wire is
			// left to the builder.
			return rpcRestClient.execute(builder -> builder.withPath("/forumService/listBoardsByIds").withAddParam("boardIds", boardIds).build(new TypeReference<List<ForumBoardDto>>() {}));
		} catch (final DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Async twin of listBoardsByIds, with the same short-circuit for empty input.
	 */
	public IFuture<List<ForumBoardDto>> listBoardsByIdsAsync(final List<String> boardIds) {
		if (boardIds.isEmpty()) {
			// Wraps the empty result in an already-resolved future, so the caller gets an IFuture
			// whether or not a request was made.
			return Futures.value(new ArrayList<ForumBoardDto>());
		}

		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/listBoardsByIds").withAddParam("boardIds", boardIds).build(new TypeReference<List<ForumBoardDto>>() {}));
	}

	public List<ForumBoardDto> listRecommendBoards(final String forumCountry) throws AsyncException {
		try {
			return rpcRestClient.execute(new RequestConfig<List<ForumBoardDto>>() {
				public Requestable<List<ForumBoardDto>> config(RequestBuilder builder) {
					// Calls the listRecommendPinnedBoards endpoint with the platform fixed to
					// ANDROID.name(). The platform is not taken from the caller.
					return builder.withPath("/forumService/listRecommendPinnedBoards").withAddParam("platform", ClientPlatform.ANDROID.name()).withAddParam("country", forumCountry)
							.build(new TypeReference<List<ForumBoardDto>>() {});
				}
			});
		} catch (final DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	public List<ForumBoardDto> listAndroidRecommendBoards(final String forumCountry, final List<String> packageNames) throws AsyncException {
		try {
			// This endpoint takes the country as forumCountry, not as country like most others.
			// The packageNames list is sent as a single parameter.
			return rpcRestClient.execute(builder -> builder.withPath("/forumService/listAndroidRecommendBoards").withAddParam("forumCountry", forumCountry).withAddParam("packageNames", packageNames)
					.build(new TypeReference<List<ForumBoardDto>>() {}));
		} catch (final DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Blocking and returns nothing. Success means the call returned without an exception, and any
	 * DomainException becomes SyntaxErrorException.
	 */
	public void reportArticleAbuse(final String boardId, final String articleId, final String targetUid, final String reason) throws AsyncException {
		try {
			rpcRestClient.execute(new RequestConfig<Void>() {
				public Requestable<Void> config(RequestBuilder builder) {
					return builder.withHttpPost().withPath("/forumService/reportArticleAbuse").withAddParam("boardId", boardId).withAddParam("articleId", articleId)
							.withAddParam("targetUid", targetUid).withAddParam("reason", reason).build(Void.class);
				}
			});
		} catch (final DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Unlike reportArticleAbuse, it sends no boardId and returns a Void future instead of
	 * blocking.
	 */
	public IFuture<Void> reportArticleReplyAbuse(final String articleId, final String articleReplyId, final String targetUid, final String reason) {
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/reportArticleReplyAbuse").withAddParam("articleId", articleId)
				.withAddParam("articleReplyId", articleReplyId).withAddParam("targetUid", targetUid).withAddParam("reason", reason).build(Void.class));
	}

	/**
	 * Same reporting pattern as reportArticleAbuse, keyed by board only.
	 */
	public void reportBoardAbuse(final String boardId, final String targetUid, final String reason) throws AsyncException {
		try {
			rpcRestClient.execute(new RequestConfig<Void>() {
				public Requestable<Void> config(RequestBuilder builder) {
					return builder.withHttpPost().withPath("/forumService/reportBoardAbuse").withAddParam("boardId", boardId).withAddParam("targetUid", targetUid).withAddParam("reason", reason)
							.build(Void.class);
				}
			});
		} catch (final DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Queries the searchBoardsByTitle endpoint. size limits the number of results, and there is no
	 * offset, so only the first page can be fetched.
	 */
	public List<ForumBoardDto> searchBoards(final String keyword, final String forumCountry, final int size) throws AsyncException {
		try {
			return rpcRestClient.execute(new RequestConfig<List<ForumBoardDto>>() {

				@Override
				public Requestable<List<ForumBoardDto>> config(RequestBuilder builder) {
					return builder.withPath("/forumService/searchBoardsByTitle").withAddParam("keyword", keyword).withAddParam("country", forumCountry).withAddParam("size", size)
							.build(new TypeReference<List<ForumBoardDto>>() {});
				}
			});
		} catch (final DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Same query parameters as searchBoards, but the result is deserialized as BoardTitleDto items
	 * instead of full boards.
	 */
	public List<BoardTitleDto> searchBoardTitleOnly(final String keyword, final String forumCountry, final int size) throws AsyncException {
		try {
			return rpcRestClient.execute(new RequestConfig<List<BoardTitleDto>>() {
				public Requestable<List<BoardTitleDto>> config(RequestBuilder builder) {
					return builder.withPath("/forumService/searchBoardTitleOnly").withAddParam("keyword", keyword).withAddParam("country", forumCountry).withAddParam("size", size)
							.build(new TypeReference<List<BoardTitleDto>>() {});
				}
			});
		} catch (final DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Blocking counterpart of favoriteBoard. It throws instead of returning a future.
	 */
	public void unfavoriteBoard(final String boardId) throws AsyncException {
		try {
			rpcRestClient.execute(new RequestConfig<Void>() {
				public Requestable<Void> config(RequestBuilder builder) {
					return builder.withHttpPost().withPath("/forumService/unfavoriteBoard").withAddParam("boardId", boardId).build(Void.class);
				}
			});
		} catch (final DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	public void logBoardBannerClick(final String forumBoardId, final String forumBoardBannerId) throws AsyncException {
		try {
			rpcRestClient.execute(new RequestConfig<Void>() {
				public Requestable<Void> config(RequestBuilder builder) {
					// The method's forumBoardId argument is sent under the parameter name boardId,
					// next to forumBoardBannerId.
					return builder.withHttpPost().withPath("/forumService/logBoardBannerClick").withAddParam("boardId", forumBoardId).withAddParam("forumBoardBannerId", forumBoardBannerId)
							.build(Void.class);
				}
			});
		} catch (final DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Calls forumCampaignService instead of forumService. The platform parameter is fixed to
	 * ANDROID.name(), and a null category throws in category.name().
	 */
	public IFuture<List<ForumCampaignDto>> listPublishedCampaigns(final BoardCategory category, final String forumCountry) {
		// withHttpGetAllowCache is chosen here, while most list calls in this class leave the
		// builder's default method.
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumCampaignService/listPublishedCampaigns").withHttpGetAllowCache()
				.withAddParam("boardCategory", category.name()).withAddParam("country", forumCountry).withAddParam("clientPlatform", ClientPlatform.ANDROID.name())
				.build(new TypeReference<List<ForumCampaignDto>>() {}));
	}

	/**
	 * Async form of listLatestBoardsLegacy, paging by offset and size.
	 */
	public IFuture<List<ForumBoardDto>> listLatestBoards(String forumCountry, int offset, int size) {
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/listLatestBoards").withAddParam("country", forumCountry).withAddParam("offset", offset)
				.withAddParam("size", size).build(new TypeReference<List<ForumBoardDto>>() {}));
	}

	/**
	 * Blocking form of listLatestBoards. Any DomainException becomes SyntaxErrorException.
	 */
	public List<ForumBoardDto> listLatestBoardsLegacy(final String forumCountry, final int offset, final int size) throws AsyncException {
		try {
			return rpcRestClient.execute(new RequestConfig<List<ForumBoardDto>>() {
				public Requestable<List<ForumBoardDto>> config(RequestBuilder builder) {
					return builder.withPath("/forumService/listLatestBoards").withAddParam("country", forumCountry).withAddParam("offset", offset).withAddParam("size", size)
							.build(new TypeReference<List<ForumBoardDto>>() {});
				}
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * The Boolean result is produced by SingleWrapperMapper instead of a class or TypeReference.
	 */
	public IFuture<Boolean> likeArticle(final String boardId, final String articleId) {
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/likeArticle").withAddParam("boardId", boardId).withAddParam("articleId", articleId)
				.build(new SingleWrapperMapper()));
	}

	/**
	 * Sends url and title as a JSON object body. A null value is still put into the map.
	 */
	public IFuture<PageDigestDto> resolvePage(String url, String title) {
		final Map<String, String> json = new HashMap<>();
		json.put("url", url);
		json.put("title", title);

		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/resolvePage").withJsonBody(json).build(PageDigestDto.class));
	}

	/**
	 * Allows a cached GET like listPublishedCampaigns, and pages by offset and size.
	 */
	public IFuture<List<HotArticleDto>> listHotArticles(String forumCountry, int offset, int size) {
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/listHotArticles").withHttpGetAllowCache().withAddParam("country", forumCountry)
				.withAddParam("offset", offset).withAddParam("size", size).build(new TypeReference<List<HotArticleDto>>() {}));
	}

	/**
	 * Returns another user's favorite boards by uid, with offset and size paging.
	 */
	public IFuture<List<ForumBoardDto>> listFavoriteBoardsByUserUid(final String uid, final int offset, final int size) {
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/listFavoriteBoardsByUserUid").withAddParam("uid", uid).withAddParam("offset", offset)
				.withAddParam("size", size).build(new TypeReference<List<ForumBoardDto>>() {}));
	}

	/**
	 * Identifies the reply by articleId and articleReplyId only, without a boardId.
	 */
	public IFuture<Void> deleteArticleReplyByAuthor(String articleId, String articleReplyId) {
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/deleteArticleReplyByAuthor").withAddParam("articleId", articleId)
				.withAddParam("articleReplyId", articleReplyId).build(Void.class));
	}

	/**
	 * Like likeArticle, the Boolean comes from SingleWrapperMapper.
	 */
	public IFuture<Boolean> toggleBoardHiddenFromHot(final String boardId) {
		return rpcRestClient.executeWithFuture(builder -> builder.withHttpPost().withPath("/forumService/toggleBoardHiddenFromHot").withAddParam("boardId", boardId)
				.build(new SingleWrapperMapper()));
	}

	public IFuture<IForumBoardBannerItemDto> findForumBoardBannerItem(String boardId) {
		// getRawOffset gives milliseconds without daylight saving. Dividing by 1000 and then 60
		// gives minutes, with integer division truncating toward zero: UTC+9 gives 32400000 / 1000
		// / 60 = 540, UTC+5:45 gives 345, and UTC-5 gives -300.
		final int timeZoneOffsetInMinutes = TimeZone.getDefault().getRawOffset() / 1000 / 60;
		// Uses ANDROID.getClientValue(), not name() as elsewhere, so the platform string may
		// differ from the other calls. bannerVersion is sent as the fixed string "1", and the
		// offset is sent as its decimal string.
		return rpcRestClient.executeWithFuture(
				builder -> builder
						.withHttpGetAllowCache()
						.withPath("/forumService/findForumBoardBannerItem")
						.withAddParam("boardId", boardId)
						.withAddParam("platform", ClientPlatform.ANDROID.getClientValue())
						.withAddParam("bannerVersion", "1")
						.withAddParam("timeZoneOffset", String.valueOf(timeZoneOffsetInMinutes))
						.build(IForumBoardBannerItemDto.class)
		);
	}

	/**
	 * Sends prefix, country and size and returns plain strings.
	 */
	public IFuture<List<String>> suggestHashtags(String prefix, String forumCountry, int size) {
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/suggestHashtags").withAddParam("prefix", prefix)
				.withAddParam("country", forumCountry).withAddParam("size", size).build(new TypeReference<List<String>>() {}));
	}

	/**
	 * Returns plain strings paged by offset and size.
	 */
	public IFuture<List<String>> listTrendingHashtags(String forumCountry, int offset, int size) {
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/listTrendingHashtags").withAddParam("country", forumCountry)
				.withAddParam("offset", offset).withAddParam("size", size).build(new TypeReference<List<String>>() {}));
	}

	/**
	 * Unlike the other article lists, this has no start cursor; only size limits the result.
	 */
	public IFuture<List<ForumArticleDto>> listArticlesByHashtag(String hashtag, String forumCountry, int size) {
		return rpcRestClient.executeWithFuture(builder -> builder.withPath("/forumService/listArticlesByHashtag").withAddParam("hashtag", hashtag)
				.withAddParam("country", forumCountry).withAddParam("size", size).build(new TypeReference<List<ForumArticleDto>>() {}));
	}

	/**
	 * The forum countries the server serves, by ForumCountry name.
	 */
	public List<String> listSupportedCountries() throws AsyncException {
		// Sends no parameters, only the path. Any DomainException is replaced with
		// SyntaxErrorException.
		try {
			return rpcRestClient.execute(new RequestConfig<List<String>>() {
				public Requestable<List<String>> config(RequestBuilder builder) {
					return builder.withPath("/forumService/listSupportedCountries").build(new TypeReference<List<String>>() {});
				}
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
}
