/*
 * Stand-in for the app's own servers: the HTTP side. RPC REST under /rpc-api/<service>/<method>
 * (caller known by the X-CUBIE-RPC-ACCESS-TOKEN header; params from the query string, a form body
 * or a JSON body), the home server under /api/..., and everything else handed to StorageApi
 * (S3-compatible storage, CDN paths, placeholder images).
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class HttpApi implements HttpHandler {
  private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);
  private static final Pattern OG_IMAGE = Pattern.compile(
      "<meta[^>]+property=[\"']og:image[\"'][^>]+content=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

  private final ServerState state;
  private final StorageApi storage;
  private final NemoServer server;
  private final TwitterApi twitter;

  HttpApi(ServerState state, StorageApi storage, NemoServer server) {
    this.state = state;
    this.storage = storage;
    this.server = server;
    this.twitter = new TwitterApi(state);
  }

  /** One request: its params (query, form and JSON body merged) and caller. */
  private final class Call {
    final Map<String, String> params = new LinkedHashMap<String, String>();
    Map<String, Object> body = new LinkedHashMap<String, Object>();
    final String token;

    Call(HttpExchange exchange) throws IOException {
      token = exchange.getRequestHeaders().getFirst("X-CUBIE-RPC-ACCESS-TOKEN");
      parse(exchange.getRequestURI().getRawQuery());
      String type = StringUtils.defaultString(exchange.getRequestHeaders().getFirst("Content-Type"));
      String text = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
      if (type.contains("json")) {
        body = Json.readMap(text);
      } else if (type.contains("form-urlencoded")) {
        parse(text);
      }
    }

    private void parse(String query) throws IOException {
      if (StringUtils.isEmpty(query)) {
        return;
      }
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
        params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }

    String param(String name) {
      return params.containsKey(name) ? params.get(name) : Json.str(body.get(name));
    }

    int intParam(String name, int fallback) {
      return (int) Json.num(param(name), fallback);
    }

    List<String> list(String name) {
      return Json.strings(params.containsKey(name) ? params.get(name) : body.get(name));
    }

    String me() {
      ServerState.Account a = state.byToken(token);
      if (a == null) {
        throw ServerError.security("no valid access token");
      }
      return a.uid;
    }

    /** The target uid of sticker bodies, else the caller. */
    String uidOrMe() {
      return StringUtils.isNotEmpty(param("uid")) ? param("uid") : me();
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      if (path.startsWith("/rpc-api/")) {
        Object result;
        try {
          result = rest(path.substring("/rpc-api/".length()), new Call(exchange));
        } catch (ServerError e) {
          send(exchange, e.httpStatus(), e.code == ServerError.DOMAIN ? e.errorText() : null, "application/json");
          return;
        } catch (IOException e) {
          send(exchange, 400, null, null);
          return;
        } catch (RuntimeException e) {
          e.printStackTrace();
          send(exchange, 500, null, null);
          return;
        }
        send(exchange, 200, result == null ? null : result instanceof String ? (String) result : Json.write(result),
            "application/json; charset=utf-8");
      } else if (path.startsWith("/youtube/v3/")) {
        Call c = new Call(exchange);
        // No API key or OAuth token is read here, so a request without credentials is still
        // served; the YouTube Data API v3 refuses such a request.
        send(exchange, 200, Json.write(state.youtube(path.substring("/youtube/v3/".length()), c.param("videoCategoryId"),
            c.param("q"), c.param("pageToken"), c.intParam("maxResults", 5))), "application/json; charset=utf-8");
      } else if (path.equals("/v4/shorten")) {
        send(exchange, 200, Json.write(Json.map("link", state.shorten(new Call(exchange).param("long_url")))),
            "application/json; charset=utf-8");
      } else if (path.startsWith("/s/")) {
        String target = state.unshorten(path.substring("/s/".length()));
        exchange.getResponseHeaders().set("Location", target == null ? "/" : target);
        send(exchange, target == null ? 404 : 301, null, null);
      } else if (path.equals("/ajax/services/search/images")) {
        Call c = new Call(exchange);
        send(exchange, 200, Json.write(Json.map("responseData", Json.map("results", state.imageSearch(c.param("q"),
            c.intParam("start", 0), c.intParam("rsz", 8))))), "application/json; charset=utf-8");
      } else if (path.equals("/complete/search")) {
        Call c = new Call(exchange);
        send(exchange, 200, "window.google.ac.h(" + Json.write(java.util.Arrays.asList(c.param("q"),
            state.youtubeSuggestions(c.param("q")))) + ")", "text/javascript; charset=utf-8");
      } else if (path.startsWith("/twitter/")) {
        twitter.handle(exchange, path.substring("/twitter/".length()), new Call(exchange).params);
      } else if (path.startsWith("/api/")) {
        home(exchange, path.substring("/api/".length()), new Call(exchange));
      } else {
        storage.handle(exchange);
      }
    } finally {
      exchange.close();
    }
  }

  static void send(HttpExchange exchange, int status, String body, String contentType) throws IOException {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    if (contentType != null) {
      exchange.getResponseHeaders().set("Content-Type", contentType);
    }
    exchange.getResponseHeaders().set("Cache-Control", "no-cache");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
    }
  }

  private static Map<String, Object> wrap(Object value) {
    return Collections.<String, Object>singletonMap("data", value);
  }

  private void home(HttpExchange exchange, String what, Call c) throws IOException {
    String body;
    switch (what) {
      case "server-time":
        body = String.valueOf(System.currentTimeMillis());
        break;
      case "recent-system-notices":
        body = Json.write(state.notices(null));
        break;
      case "system-notice":
        List<Map<String, Object>> notices = state.notices(c.param("system-id"));
        body = notices.isEmpty() ? null : Json.write(notices.get(0));
        break;
      case "recent-ads":
        body = "[]";
        break;
      case "endpoints":
        body = Json.write(server.endpointServers());
        break;
      case "relay-server-regions":
        body = Json.write(server.relayServerRegions());
        break;
      case "confirm-email":
        body = state.confirmEmail(c.param("key")) ? "e-mail address confirmed" : null;
        break;
      case "dumpRequest":
        System.out.println("[nemo-server] client report: " + c.params);
        body = "ok";
        break;
      default:
        send(exchange, 404, null, null);
        return;
    }
    send(exchange, body == null ? 404 : 200, body, body == null || body.startsWith("[") || body.startsWith("{")
        ? "application/json" : "text/plain");
  }

  @SuppressWarnings("unchecked")
  private Object rest(String path, Call c) {
    switch (path) {
      // ------------------------------------------------------------ accounts
      case "accountService/requestPincodeWithSmsEx":
        state.requestPincode(c.param("rawPhoneNumber"), c.param("defaultCountryCode"), c.param("pincodeToken"));
        return null;
      case "accountService/getPincode":
        return wrap(state.getPincode(c.param("rawPhoneNumber"), c.param("defaultCountryCode"), c.param("pincodeToken")));
      case "accountService/createProfile":
        return state.createProfile(c.param("pincodeToken"), c.param("pincode"), c.param("rawPhoneNumber"), c.param("defaultCountryCode"),
            c.param("device"), c.param("nickname"), c.param("osType"), c.param("osVersion"), c.param("phoneModel"));
      case "accountService/createProfileWithFacebook":
        return state.createProfileWithFacebook(c.param("fbuid"), c.param("accessToken"), c.param("device"), c.param("nickname"),
            c.param("osType"), c.param("osVersion"), c.param("phoneModel"), c.param("facebookLocale"));
      case "accountService/createProfileWithGoogle":
        return state.createProfileWithGoogle(c.param("idToken"), c.param("device"), c.param("nickname"), c.param("osType"),
            c.param("osVersion"), c.param("phoneModel"));
      case "accountService/listAccountsByUids":
        return state.listAccountsByUids(c.list("uids"));
      case "accountService/findAccountByUid":
        return state.findAccount("uid", c.param("uid"));
      case "accountService/getAccountInfo":
        return state.accountInfo(c.param("uid"));
      case "accountService/getCreditByUid":
        return state.credit(c.param("uid"));
      case "accountService/createPalPlusId":
        state.createPalPlusId(c.me(), c.param("palPlusId"), c.param("password"));
        return null;
      case "accountService/updatePalPlusIdPassword":
        state.updateAccount(c.me(), "palPlusPassword", c.param("password"));
        return null;
      case "accountService/updateUseOfflineSequence":
        state.updateAccount(c.me(), "useOfflineSequence", c.param("useOfflineSequence"));
        return null;
      case "accountService/updateDescription":
        state.updateAccount(c.me(), "description", c.param("description"));
        return null;
      case "accountService/updateCoverUrl":
        state.updateAccount(c.me(), "coverUrl", c.param("coverUrl"));
        return null;
      case "accountService/prepareEmailConnection":
        state.prepareEmail(c.me(), c.param("email"), c.param("password"));
        return null;
      case "accountService/generateSubAccountSessionPincode":
        return state.subAccountSessionPincode(c.me(), c.param("subId"));
      case "accountService/listSubAccounts":
        return state.listSubAccounts(c.me());
      case "accountService/registerSubAccount":
        return state.registerSubAccount(c.me());
      // ------------------------------------------------------------ friends, follows, groups, messages
      case "friendService/listFriendsWithState":
        return state.listFriendsWithState(c.me());
      case "friendService/findFriendCandidateByPalPlusId":
        return state.findAccount("palPlusId", c.param("palPlusId"));
      case "friendService/addFilteredRecommendFriend":
        state.filterRecommend(c.me(), c.param("recommendFriendUid"));
        return null;
      case "friendService/listRecommendPals": {
        List<Object> pals = new ArrayList<Object>();
        for (Map<String, Object> r : state.recommendFriends(c.me(), c.intParam("size", 20))) {
          pals.add(r.get("recommendFriend"));
        }
        return pals;
      }
      case "friendService/listExploreRecommendPals":
        return state.explorePals(c.me(), c.intParam("size", 20));
      case "followService/isFollowing":
        return wrap(state.isFollowing(c.me(), c.param("followingUid")));
      case "followService/follow":
      case "followService/unfollow":
        state.follow(c.me(), c.param("followingUid"), path.endsWith("/follow"));
        return null;
      case "followService/listFollowings":
        return state.listFollow(c.me(), true, c.param("startFollowingUid"), c.intParam("size", 20), false);
      case "followService/listFollowers":
      case "followService/listFollowerInfos":
        return state.listFollow(c.me(), false, c.param("startFollowerUid"), c.intParam("size", 20), path.endsWith("Infos"));
      case "chatGroupService/findOrCreateOneToOneGroups":
        return state.findOrCreateOneToOneGroups(c.me(), c.list("memberUids"));
      case "chatGroupService/listMultiChatGroups":
        return state.listMultiChatGroups(c.me());
      case "offlineMessageService/getNextSync":
        return state.getNextSync(c.me(), c.intParam("size", 50));
      case "offlineMessageService/acknowledge":
        state.acknowledge(c.me(), Json.strings(c.body.get("sequenceIds")));
        return null;
      case "pushService/pushVoipDialing":
        state.pushVoipDialing(c.me(), c.param("dialId"), c.param("receiverUid"), c.param("ip"));
        return null;
      case "pubChannelService/subscribeFromUrl":
        state.subscribeFromUrl(c.me(), c.param("rawUrl"));
        return null;
      // ------------------------------------------------------------ medals, notices, system
      case "medalService/listAchievements":
        return state.listAchievements(c.param("uid"));
      case "medalService/accept":
        state.acceptMedal(c.me(), c.param("medalCode"));
        return null;
      case "medalService/achieveRetroactiveMedal":
        return String.valueOf(state.achieveRetroactive(c.me()));
      case "tongZhiService/listTongZhis":
        return state.listTongZhis(c.me(), c.param("startTongZhiId"), c.intParam("size", 20));
      case "tongZhiService/acknowledgeToLatest":
        state.markTongZhis(c.me(), null);
        return null;
      case "tongZhiService/markAsRead":
        state.markTongZhis(c.me(), c.param("tongZhiId"));
        return null;
      case "systemNoticeService/recentSystemNotices":
        return state.notices(null);
      case "systemNoticeService/systemNotice": {
        List<Map<String, Object>> notices = state.notices(c.param("systemId"));
        if (notices.isEmpty()) {
          throw ServerError.syntax("no notice");
        }
        return notices.get(0);
      }
      case "systemService/serverTime":
        return wrap(String.valueOf(System.currentTimeMillis()));
      case "nodeService/endpoints":
        return server.endpointServers();
      case "nodeService/relay-server-regions":
        return server.relayServerRegions();
      case "adsService/recentAds":
        return "[]";
      case "storeChartService/listGames":
        return state.storeGames(c.param("country"));
      // ------------------------------------------------------------ open API
      case "openApiService/authorizeAndroidApp":
        return state.authorizeApp(c.param("appKey"), c.param("signature"));
      case "openApiService/connect":
        return state.connectApp(c.me(), c.param("openApiAppId"), c.param("uniqueDeviceId"));
      case "openApiService/disconnectDevice":
        state.disconnectApp(c.me(), c.param("openApiAppId"), c.param("uniqueDeviceId"));
        return null;
      case "openApiService/getApp":
        return state.getApp(c.param("openApiAppId"));
      // ------------------------------------------------------------ stickers and purchases
      case "stickerService/getStickerRoot":
        return state.stickerRoot(c.uidOrMe());
      case "stickerService/getStickerShop":
        return state.stickerShop(c.uidOrMe(), c.intParam("itemSize", 20));
      case "stickerService/getVisibleSticker":
        return state.stickerPackageOf(c.uidOrMe(), c.param("stickerCode"), false);
      case "stickerService/listStickerItems":
        if (c.body.containsKey("stickerItemCodes")) {
          return state.stickerItems(c.uidOrMe(), c.list("stickerItemCodes"));
        }
        return state.listStickerItems(c.uidOrMe(), c.param("tabCode"), c.intParam("startIndex", 0), c.intParam("itemSize", 20));
      case "stickerService/listStickerItemsByCodes":
        return state.stickerItems(c.uidOrMe(), c.list("stickerItemCodes"));
      case "stickerService/listStickerItemsByProductIds":
        return state.stickerItems(c.uidOrMe(), c.list("productIds"));
      case "stickerService/findStickerItemByStickerCode":
        return state.stickerPackageOf(c.uidOrMe(), c.param("stickerCode"), true);
      case "stickerService/listStickerPackages":
        return state.stickerPackages(c.list("packageCodes"));
      case "stickerService/addStickersOnDevice":
        state.addStickersOnDevice(c.me(), c.list("packageCodes"));
        return null;
      case "purchaseService/limitedTimeOfferSticker":
        return wrap(state.limitedTimeOffer(c.me(), c.param("productId")));
      case "purchaseService/purchaseViaGooglePlayV3":
        c.me();
        throw ServerState.refuseGooglePlay(c.param("inappSignedData"));
      case "purchaseService/checkFortumoReceipt":
        c.me();
        return Json.map("fortumoBillingState", "FAILED");
      case "purchaseService/purchaseViaFortumo":
        throw ServerError.domain("FortumoInvalidPurchaseException", "fortumoPaymentCode", c.param("fortumoPaymentCode"),
            "fortumoProductName", c.param("fortumoProductName"), "fortumoUserId", c.param("fortumoUserId"), "productId",
            c.param("productId"));
      default:
        return forum(path, c);
    }
  }

  @SuppressWarnings("unchecked")
  private Object forum(String path, Call c) {
    String country = c.param("country");
    switch (path) {
      case "forumService/createArticle":
        return state.createArticle(c.me(), c.param("boardId"), c.param("articleData"));
      case "forumService/updateArticle":
        return state.updateArticle(c.me(), c.param("boardId"), c.param("articleId"), c.param("articleData"));
      case "forumService/updateTopArticleByBoardCreator":
        state.setTop(c.me(), c.param("boardId"), c.param("articleId"), Json.bool(c.param("top")));
        return null;
      case "forumService/createArticleReply":
      case "forumService/createArticleReplyWithMentions":
        return state.createReply(c.me(), c.param("boardId"), c.param("articleId"), c.param("data"), c.param("localId"),
            c.body.get("mentions") instanceof List ? (List<Object>) c.body.get("mentions") : null);
      case "forumService/createBoard":
        return state.createBoard(c.me(), c.param("title"), c.param("description"), c.param("boardCategory"), c.param("iconUrl"),
            country);
      case "forumService/editBoard":
        return state.editBoard(c.me(), c.param("boardId"), c.param("title"), c.param("description"), c.param("boardCategory"),
            c.param("iconUrl"));
      case "forumService/deleteArticleByBoardCreator":
      case "forumService/deleteArticleByAuthor":
        state.deleteArticle(c.me(), c.param("boardId"), c.param("articleId"), path.endsWith("BoardCreator"));
        return null;
      case "forumService/deleteArticleReplyByAuthor":
        state.deleteReply(c.me(), c.param("articleId"), c.param("articleReplyId"));
        return null;
      case "forumService/favoriteBoard":
      case "forumService/unfavoriteBoard":
        state.favoriteBoard(c.me(), c.param("boardId"), path.endsWith("/favoriteBoard"));
        return null;
      case "forumService/likeArticle":
        return wrap(state.likeArticle(c.me(), c.param("articleId")));
      case "forumService/toggleBoardHiddenFromHot":
        return wrap(state.toggleHiddenFromHot(c.me(), c.param("boardId")));
      case "forumService/reportArticleAbuse":
        state.report(c.me(), c.param("targetUid"), "article:" + c.param("articleId"), c.param("reason"));
        return null;
      case "forumService/reportArticleReplyAbuse":
        state.report(c.me(), c.param("targetUid"), "reply:" + c.param("articleReplyId"), c.param("reason"));
        return null;
      case "forumService/reportBoardAbuse":
        state.report(c.me(), c.param("targetUid"), "board:" + c.param("boardId"), c.param("reason"));
        return null;
      case "forumService/logBoardBannerClick":
        state.bannerClick(c.param("boardId"), c.param("forumBoardBannerId"));
        return null;
      case "forumService/resolvePage":
        return resolvePage(c.param("url"), c.param("title"));
      case "forumService/findArticle":
        return state.findArticle(c.param("articleId"));
      case "forumService/listArticles":
        return state.listArticles("board", c.param("boardId"), null, c.param("startArticleId"), c.intParam("size", 20));
      case "forumService/listArticlesByUsername":
        return state.listArticles("username", c.param("username"), null, c.param("startArticleId"), c.intParam("size", 20));
      case "forumService/listArticlesByUid":
        return state.listArticles("uid", c.param("uid"), null, c.param("startArticleId"), c.intParam("size", 20));
      case "forumService/listArticlesByHashtag":
        return state.listArticles("hashtag", c.param("hashtag"), country, null, c.intParam("size", 20));
      case "forumService/listArticleReplies":
        return state.listReplies(c.param("articleId"), c.param("startReplyId"), c.intParam("size", 20));
      case "forumService/listBoardsByCategory":
        return state.listBoards("category", c.param("boardCategory"), country, c.intParam("offset", 0), c.intParam("size", 20));
      case "forumService/listLatestBoards":
        return state.listBoards("latest", null, country, c.intParam("offset", 0), c.intParam("size", 20));
      case "forumService/listFavoriteBoardsByUserUid":
        return state.listBoards("favorite", c.param("uid"), null, c.intParam("offset", 0), c.intParam("size", 20));
      case "forumService/listBoardsByIds":
        return state.listBoards("ids", c.param("boardIds"), null, 0, Integer.MAX_VALUE);
      case "forumService/listRecommendPinnedBoards":
        return state.listBoards("pinned", null, country, 0, 5);
      case "forumService/listAndroidRecommendBoards":
        return state.listBoards("packages", c.param("packageNames"), c.param("forumCountry"), 0, 20);
      case "forumService/searchBoardsByTitle":
        return state.listBoards("search", c.param("keyword"), country, 0, c.intParam("size", 20));
      case "forumService/searchBoardTitleOnly":
        return state.searchBoardTitles(c.param("keyword"), country, c.intParam("size", 20));
      case "forumService/listHotArticles":
        return state.listHotArticles(country, c.intParam("offset", 0), c.intParam("size", 20));
      case "forumService/findForumBoardBannerItem":
        return null;
      case "forumService/suggestHashtags":
        return state.hashtags(c.param("prefix"), country, 0, c.intParam("size", 10));
      case "forumService/listTrendingHashtags":
        return state.hashtags(null, country, c.intParam("offset", 0), c.intParam("size", 10));
      case "forumService/listSupportedCountries":
        return state.forumCountries();
      case "forumCampaignService/listPublishedCampaigns":
        return state.publishedCampaigns(c.param("boardCategory"), country, c.param("clientPlatform"));
      case "boardVotingService/voteAgree":
      case "boardVotingService/voteDisagree":
        return wrap(state.vote(c.me(), c.param("boardVotingId"), path.endsWith("Agree")));
      case "boardVotingService/closeVotingByCreator":
        return wrap(state.closeVoting(c.me(), c.param("boardVotingId")));
      case "boardVotingService/createVoting":
        return state.createVoting(c.me(), c.param("title"), c.param("description"), c.param("boardCategory"), c.param("iconUrl"),
            country);
      case "boardVotingService/findVoting":
        return state.findVoting(c.param("boardVotingId"));
      case "boardVotingService/getVotingCount":
        return state.votingCount(c.param("boardVotingId"));
      case "boardVotingService/listVotings":
        return state.listVotings(c.param("startBoardVotingId"), c.intParam("size", 20));
      case "boardVotingService/findVoter":
        return state.voter(c.me(), c.param("boardVotingId"));
      default:
        throw ServerError.syntax("no such call " + path);
    }
  }

  /** Title and og:image of the page when it can be fetched, else what the client sent. */
  private static Map<String, Object> resolvePage(String url, String title) {
    String imageUrl = null;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(3000);
      InputStream in = connection.getInputStream();
      try {
        String html = new String(IOUtils.toByteArray(new BoundedInputStream(in, 262144)), StandardCharsets.UTF_8);
        Matcher m = TITLE.matcher(html);
        if (m.find() && StringUtils.isNotBlank(m.group(1))) {
          title = StringEscapeUtils.unescapeHtml4(m.group(1).trim());
        }
        m = OG_IMAGE.matcher(html);
        if (m.find()) {
          imageUrl = m.group(1);
        }
      } finally {
        in.close();
      }
    } catch (IOException | RuntimeException e) {
      System.out.println("[nemo-server] page not fetched: " + url + " (" + e + ")");
    }
    return Json.map("url", url, "title", title, "imageUrl", imageUrl);
  }
}
