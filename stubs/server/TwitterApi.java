/*
 * Stand-in for Twitter (a sign-in service), under /twitter/ on the stand-in's HTTP side: the few
 * calls the app makes through twitter4j when nemo.server points it here. OAuth 1.0a: request token,
 * the authorise page (sign in by screen name; its answer is the app's callback with a verifier),
 * access token; REST 1.1: friends/ids, followers/ids and users/lookup for the signed-in user. Twitter
 * users and whom each follows come from the data file's "twitterUsers"; tokens are its own state.
 * Signatures are not checked.
 */
package server;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import com.sun.net.httpserver.HttpExchange;

/**
 * The OAuth endpoints here accept any HTTP method, where Twitter requires POST for the request and
 * access token calls.
 */
final class TwitterApi {

  /** A request token: the app's callback, and once signed in, the user and the verifier. */
  private static final class RequestToken {
    String callback;
    long userId;
    String verifier;
  }

  private final Map<Long, Map<String, Object>> users = new LinkedHashMap<Long, Map<String, Object>>();
  private final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
  private final Map<String, Long> accessTokens = new HashMap<String, Long>();
  private final ServerState state;

  TwitterApi(ServerState state) {
    this.state = state;
    for (Map<String, Object> user : state.dataList("twitterUsers")) {
      users.put(Json.num(user.get("id"), 0), user);
    }
  }

  /** path: below /twitter/. */
  synchronized void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
    // oauth_* fields come in the Authorization header, or (oauth_callback, oauth_verifier) as params
    Map<String, String> oauth = oauthHeader(exchange.getRequestHeaders().getFirst("Authorization"));
    for (Map.Entry<String, String> param : params.entrySet()) {
      if (param.getKey().startsWith("oauth_") && !oauth.containsKey(param.getKey())) {
        oauth.put(param.getKey(), param.getValue());
      }
    }
    switch (path) {
      case "oauth/request_token": {
        RequestToken request = new RequestToken();
        request.callback = oauth.get("oauth_callback");
        String token = newToken();
        requestTokens.put(token, request);
        HttpApi.send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + newToken()
            + "&oauth_callback_confirmed=true", "text/plain");
        return;
      }
      case "oauth/authenticate":
      case "oauth/authorize":
        authorise(exchange, params.get("oauth_token"), params.get("screen_name"));
        return;
      case "oauth/access_token": {
        RequestToken request = requestTokens.get(oauth.get("oauth_token"));
        if (request == null || request.verifier == null || !request.verifier.equals(oauth.get("oauth_verifier"))) {
          HttpApi.send(exchange, 401, "Invalid request token", "text/plain");
          return;
        }
        requestTokens.remove(oauth.get("oauth_token"));
        String token = request.userId + "-" + newToken();
        accessTokens.put(token, request.userId);
        HttpApi.send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + newToken() + "&user_id="
            + request.userId + "&screen_name=" + users.get(request.userId).get("screenName"), "text/plain");
        return;
      }
      default:
        break;
    }
    Long me = accessTokens.get(oauth.get("oauth_token"));
    if (me == null) {
      HttpApi.send(exchange, 401, Json.write(error(89, "Invalid or expired token.")), "application/json");
      return;
    }
    Object body;
    switch (path) {
      // Twitter's friends/ids and followers/ids take user_id or screen_name and page by cursor and
      // count; here both ignore those parameters and return every id for the token's own user in
      // one page with cursors of 0.
      case "1.1/friends/ids.json":
        body = ids(following(me));
        break;
      case "1.1/followers/ids.json": {
        List<Long> followers = new ArrayList<Long>();
        for (Long id : users.keySet()) {
          if (following(id).contains(me)) {
            followers.add(id);
          }
        }
        body = ids(followers);
        break;
      }
      case "1.1/users/lookup.json": {
        List<Object> found = new ArrayList<Object>();
        // Only user_id is read; Twitter's users/lookup also accepts screen_name, and its user
        // objects carry many more fields than the handful built here.
        for (String id : Json.strings(params.get("user_id"))) {
          Map<String, Object> user = users.get(Json.num(id, 0));
          if (user != null) {
            found.add(Json.map("id", user.get("id"), "id_str", String.valueOf(user.get("id")), "name", user.get("name"),
                "screen_name", user.get("screenName"), "lang", user.get("lang"), "profile_image_url",
                state.getPublicBase() + "/placeholder/twitter/" + user.get("id") + ".png"));
          }
        }
        if (found.isEmpty()) {
          HttpApi.send(exchange, 404, Json.write(error(17, "No user matches for specified terms.")), "application/json");
          return;
        }
        body = found;
        break;
      }
      default:
        HttpApi.send(exchange, 404, Json.write(error(34, "Sorry, that page does not exist.")), "application/json");
        return;
    }
    HttpApi.send(exchange, 200, Json.write(body), "application/json; charset=utf-8");
  }

  /**
   * The authorise page: a sign-in form for a screen name; signed in, it answers with the app's
   * callback carrying the request token and a verifier.
   */
  private void authorise(HttpExchange exchange, String token, String screenName) throws IOException {
    RequestToken request = requestTokens.get(token);
    if (request == null) {
      HttpApi.send(exchange, 401, "<html><body>This page is no longer valid.</body></html>", "text/html");
      return;
    }
    Long userId = null;
    for (Map<String, Object> user : users.values()) {
      if (screenName != null && screenName.equalsIgnoreCase((String) user.get("screenName"))) {
        userId = Json.num(user.get("id"), 0);
      }
    }
    if (userId == null) {
      HttpApi.send(exchange, 200, "<html><body><form method=\"get\">"
          + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + StringEscapeUtils.escapeHtml4(token) + "\"/>"
          + (screenName == null ? "" : "<p>No such user.</p>")
          + "Screen name: <input name=\"screen_name\"/> <input type=\"submit\" value=\"Sign in\"/>"
          + "</form></body></html>", "text/html; charset=utf-8");
      return;
    }
    request.userId = userId;
    request.verifier = newToken();
    exchange.getResponseHeaders().set("Location", request.callback + (request.callback.contains("?") ? "&" : "?")
        + "oauth_token=" + URLEncoder.encode(token, "UTF-8") + "&oauth_verifier=" + request.verifier);
    HttpApi.send(exchange, 302, null, null);
  }

  private List<Long> following(long id) {
    List<Long> list = new ArrayList<Long>();
    Map<String, Object> user = users.get(id);
    if (user != null) {
      for (String followed : Json.strings(user.get("follows"))) {
        list.add(Json.num(followed, 0));
      }
    }
    return list;
  }

  private static Map<String, Object> ids(List<Long> ids) {
    return Json.map("ids", ids, "next_cursor", 0, "next_cursor_str", "0", "previous_cursor", 0,
        "previous_cursor_str", "0");
  }

  private static Map<String, Object> error(int code, String message) {
    return Json.map("errors", java.util.Collections.singletonList(Json.map("code", code, "message", message)));
  }

  /** The oauth_* fields of an "OAuth k="v", ..." Authorization header. */
  private static Map<String, String> oauthHeader(String header) throws IOException {
    Map<String, String> fields = new HashMap<String, String>();
    if (header != null && header.startsWith("OAuth ")) {
      for (String pair : header.substring("OAuth ".length()).split(",")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          fields.put(pair.substring(0, eq).trim(),
              URLDecoder.decode(StringUtils.strip(pair.substring(eq + 1).trim(), "\""), "UTF-8"));
        }
      }
    }
    return fields;
  }

  private static String newToken() {
    return UUID.randomUUID().toString().replace("-", "");
  }
}
