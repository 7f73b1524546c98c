/*
 * Stand-in for the app's own servers: the in-memory state behind every channel. Accounts are made
 * from pincode requests; it keeps profiles, friends and their states, follows, one-to-one and group
 * topics, message fan-out with an offline backlog until acknowledged, stickers and forum campaigns
 * from the data file, forum boards, articles, replies, likes, reports, votings, notices, medals,
 * notifications, sub-accounts and open-API apps. Purchases are refused: no receipt can be verified here.
 * Every public method runs under this object's lock.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

final class ServerState {

  /** Hands a frame to the live endpoint connections of a uid. */
  interface Delivery {
    void deliver(String uid, Map<String, Object> frame, Object exceptConnection);
  }

  static final String DATA_FILE = "nemo-server-data.json";
  private static final long MINUTE = 60000L;
  private static final long DAY = 1440 * MINUTE;
  private static final String FORUM = "com.obtazo.nemo.model.forum.";
  private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

  private final SecureRandom random = new SecureRandom();
  private final Map<String, Object> data;
  private volatile Delivery delivery;
  private volatile String publicBase = "http://127.0.0.1";

  private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
  private final Map<String, Account> byToken = new HashMap<String, Account>();
  private final Map<String, String[]> pincodes = new HashMap<String, String[]>();
  private final Map<String, Map<String, Object>> subSessionPincodes = new HashMap<String, Map<String, Object>>();
  private final Map<String, Map<String, String[]>> friends = new HashMap<String, Map<String, String[]>>();
  private final Map<String, Set<String>> filteredRecommends = new HashMap<String, Set<String>>();
  private final Map<String, Set<String>> followings = new HashMap<String, Set<String>>();
  private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
  private final Map<String, String> pairTopics = new HashMap<String, String>();
  private final Map<String, String> handledMessages = new LinkedHashMap<String, String>() {
    private static final long serialVersionUID = 1L;

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
      return size() > 200000;
    }
  };
  private final Map<String, Map<String, Map<String, Object>>> backlog = new HashMap<String, Map<String, Map<String, Object>>>();
  private final Map<String, long[]> s3Sessions = new HashMap<String, long[]>();
  private final Map<String, Set<String>> ownedStickers = new HashMap<String, Set<String>>();
  private final Map<String, Map<String, long[]>> achievements = new HashMap<String, Map<String, long[]>>();
  private final Map<String, Board> boards = new LinkedHashMap<String, Board>();
  private final Map<String, Article> articles = new LinkedHashMap<String, Article>();
  private final Set<String> reports = new HashSet<String>();
  private final Map<String, Integer> bannerClicks = new HashMap<String, Integer>();
  private final Map<String, Voting> votings = new LinkedHashMap<String, Voting>();
  private final Map<String, List<Map<String, Object>>> tongZhis = new HashMap<String, List<Map<String, Object>>>();
  private final Map<String, Map<String, Object>> openApiTokens = new HashMap<String, Map<String, Object>>();
  private final Map<String, Map<String, Object>> dialings = new HashMap<String, Map<String, Object>>();
  /** The last push a push service would carry to each uid: "type" and the fields, as GcmBroadcastReceiver reads them. */
  private final Map<String, Map<String, Object>> pushes = new HashMap<String, Map<String, Object>>();
  private final Map<String, String[]> emailConfirmations = new HashMap<String, String[]>();
  private final long startTime = System.currentTimeMillis();
  private long sequence;
  private long usernameSeq = 100000;
  private long forumSeq = 1000;
  private final List<String> shortLinks = new ArrayList<String>();

  static final class Account {
    final String uid;
    final long createTime = System.currentTimeMillis();
    final Set<String> devices = new LinkedHashSet<String>();
    final List<String> subIds = new ArrayList<String>();
    String phone, rawPhone, email, emailPassword, nickname, username, palPlusId, palPlusPassword, token, fbuid, googleId;
    String osType, osVersion, phoneModel, gcmId, c2dmId, description, coverUrl, locale, clientVersion;
    long twitterId, lastUpdateTime = createTime;
    boolean iconExists, excludeMutual, excludeRecommend, disabled, publicProfile, useOfflineSequence, broadcaster;

    Account(String uid) {
      this.uid = uid;
    }
  }

  static final class Group {
    final String topic;
    final boolean multi;
    final long createTime = System.currentTimeMillis();
    final Set<String> members = new LinkedHashSet<String>();
    final Set<String> former = new HashSet<String>();
    String name, creator, owner;

    Group(String topic, boolean multi) {
      this.topic = topic;
      this.multi = multi;
    }
  }

  static final class Board {
    String id, title, description, category, icon, country, creatorUid, androidPackageName;
    long createTime, lastUpdateTime;
    boolean hiddenFromHot;
    final Set<String> favorites = new LinkedHashSet<String>();
  }

  static final class Article {
    String id, boardId, creatorUid, data, deletedReason;
    long createTime, lastUpdateTime;
    boolean deleted, top;
    final Set<String> likes = new HashSet<String>();
    final List<Reply> replies = new ArrayList<Reply>();
  }

  static final class Reply {
    String id, creatorUid, data, deletedReason, localId;
    long createTime;
    boolean deleted;
    List<Object> mentions;
  }

  static final class Voting {
    String id, title, description, icon, category, country, creatorUid, targetBoardId, state = "PROGRESS";
    long createTime, endTime;
    final Set<String> agree = new HashSet<String>();
    final Set<String> disagree = new HashSet<String>();
  }

  ServerState(Map<String, Object> data) {
    this.data = data;
  }

  /** The data file beside this class (stubs/server) or on the class path. */
  static Map<String, Object> loadData() throws IOException {
    File file = new File("stubs/server/" + DATA_FILE);
    String text;
    if (file.isFile()) {
      text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    } else {
      InputStream in = ServerState.class.getResourceAsStream(DATA_FILE);
      if (in == null) {
        throw new IOException("missing " + DATA_FILE + " (run from the project directory)");
      }
      try {
        text = IOUtils.toString(in, StandardCharsets.UTF_8);
      } finally {
        in.close();
      }
    }
    return Json.readMap(text);
  }

  void setDelivery(Delivery delivery) {
    this.delivery = delivery;
  }

  void setPublicBase(String publicBase) {
    this.publicBase = publicBase;
  }

  String getPublicBase() {
    return publicBase;
  }

  private String newId() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  private String digits(int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      sb.append(random.nextInt(10));
    }
    return sb.toString();
  }

  @SuppressWarnings("unchecked")
  List<Map<String, Object>> dataList(String key) {
    Object value = data.get(key);
    return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<Map<String, Object>>();
  }

  // ---------------------------------------------------------------- accounts

  private String phoneKey(String raw, String country) {
    String digits = raw == null ? "" : raw.replaceAll("[^0-9]", "");
    if (digits.length() < 6 || digits.length() > 15) {
      throw ServerError.domain("InvalidPhoneNumberException", "rawPhoneNumber", raw);
    }
    if (raw.trim().startsWith("+")) {
      return "+" + digits;
    }
    return StringUtils.defaultString(country).toUpperCase(Locale.ROOT) + ":" + StringUtils.stripStart(digits, "0");
  }

  synchronized void requestPincode(String raw, String country, String pincodeToken) {
    String key = phoneKey(raw, country) + "|" + pincodeToken;
    String code = digits(4);
    pincodes.put(key, new String[] { code, String.valueOf(System.currentTimeMillis() + 30 * MINUTE), "" });
    System.out.println("[nemo-server] pincode for " + raw + ": Nemo code:" + code);
  }

  synchronized String getPincode(String raw, String country, String pincodeToken) {
    String[] pin = pincodes.get(phoneKey(raw, country) + "|" + pincodeToken);
    if (pin == null || !pin[2].isEmpty() || Long.parseLong(pin[1]) < System.currentTimeMillis()) {
      requestPincode(raw, country, pincodeToken);
      pin = pincodes.get(phoneKey(raw, country) + "|" + pincodeToken);
    }
    return pin[0];
  }

  private void usePincode(String raw, String country, String pincodeToken, String pincode) {
    String[] pin = pincodes.get(phoneKey(raw, country) + "|" + pincodeToken);
    if (pin == null || !pin[0].equals(pincode) || Long.parseLong(pin[1]) < System.currentTimeMillis()) {
      throw ServerError.domain("InvalidPincodeException", "pincode", pincode);
    }
    if (!pin[2].isEmpty()) {
      throw ServerError.domain("CreateAccountDuplicateException", "pincode", pincode, "rawPhoneNumber", raw);
    }
    pin[2] = "used";
  }

  private Account newAccount(String nickname, String device) {
    Account a = new Account(newId());
    a.nickname = nickname;
    a.username = "nemo" + (++usernameSeq);
    a.token = newId() + newId();
    accounts.put(a.uid, a);
    byToken.put(a.token, a);
    award(a.uid, "SIGN_UP");
    return a;
  }

  private Map<String, Object> signedIn(Account a, String device, String osType, String osVersion, String phoneModel) {
    if (device != null) {
      a.devices.add(device);
    }
    a.osType = StringUtils.defaultIfEmpty(osType, a.osType);
    a.osVersion = StringUtils.defaultIfEmpty(osVersion, a.osVersion);
    a.phoneModel = StringUtils.defaultIfEmpty(phoneModel, a.phoneModel);
    a.disabled = false;
    return profileDto(a);
  }

  synchronized Map<String, Object> createProfile(String pincodeToken, String pincode, String raw, String country,
      String device, String nickname, String osType, String osVersion, String phoneModel) {
    String phone = phoneKey(raw, country);
    usePincode(raw, country, pincodeToken, pincode);
    Account a = findBy("phone", phone);
    if (a == null) {
      a = newAccount(nickname, device);
      a.phone = phone;
      a.rawPhone = raw;
    }
    return signedIn(a, device, osType, osVersion, phoneModel);
  }

  synchronized Map<String, Object> createProfileWithFacebook(String fbuid, String accessToken, String device,
      String nickname, String osType, String osVersion, String phoneModel, String locale) {
    if (StringUtils.isBlank(fbuid) || StringUtils.isBlank(accessToken)) {
      throw ServerError.domain("FacebookAuthenticationException", "accessToken", accessToken, "fbuid", fbuid);
    }
    Account a = findBy("fbuid", fbuid);
    if (a == null) {
      a = newAccount(nickname, device);
      a.fbuid = fbuid;
      a.locale = locale;
    }
    return signedIn(a, device, osType, osVersion, phoneModel);
  }

  synchronized Map<String, Object> createProfileWithGoogle(String idToken, String device, String nickname,
      String osType, String osVersion, String phoneModel) {
    if (StringUtils.isBlank(idToken)) {
      throw ServerError.domain("GoogleAuthenticationException");
    }
    Account a = findBy("googleId", idToken);
    if (a == null) {
      a = newAccount(nickname, device);
      a.googleId = idToken;
    }
    return signedIn(a, device, osType, osVersion, phoneModel);
  }

  private Account findBy(String field, String value) {
    if (value == null) {
      return null;
    }
    for (Account a : accounts.values()) {
      String v = "phone".equals(field) ? a.phone : "fbuid".equals(field) ? a.fbuid : "googleId".equals(field) ? a.googleId
          : "username".equals(field) ? a.username : "palPlusId".equals(field) ? a.palPlusId
          : "email".equals(field) ? a.email : a.rawPhone;
      if (value.equalsIgnoreCase(StringUtils.defaultString(v))) {
        return a;
      }
    }
    return null;
  }

  synchronized Account byToken(String token) {
    Account a = token == null ? null : byToken.get(token);
    return a == null || a.disabled ? null : a;
  }

  synchronized Account account(String uid) {
    Account a = uid == null ? null : accounts.get(uid);
    if (a == null) {
      throw ServerError.syntax("no account " + uid);
    }
    return a;
  }

  /** The base uid of a login "uid" or "uid:subId" when its device is known; null when refused. */
  synchronized String login(String compositeUid, String device) {
    String[] parts = StringUtils.defaultString(compositeUid).split(":", 2);
    Account a = accounts.get(parts[0]);
    if (a == null || a.disabled || (parts.length > 1 && !a.subIds.contains(parts[1]))
        || (device != null && !a.devices.contains(device))) {
      return null;
    }
    return a.uid;
  }

  /** False for a client version ("major.minor.patch") below the data file's minClientVersion. */
  synchronized boolean clientVersionSupported(String clientVersion) {
    String[] min = StringUtils.defaultIfBlank(Json.str(data.get("minClientVersion")), "0.0.0").split("\\.");
    String[] client = StringUtils.defaultString(clientVersion).split("\\.");
    for (int i = 0; i < min.length; i++) {
      long part = i < client.length ? Json.num(client[i], 0) : 0;
      if (part != Long.parseLong(min[i])) {
        return part > Long.parseLong(min[i]);
      }
    }
    return true;
  }

  synchronized void setMinClientVersion(String version) {
    data.put("minClientVersion", version);
  }

  synchronized String deviceOf(String uid, int index) {
    Account a = accounts.get(uid);
    return a == null || index >= a.devices.size() ? null : new ArrayList<String>(a.devices).get(index);
  }

  Map<String, Object> accountDto(Account a) {
    return a == null ? null : Json.map("uid", a.uid, "phone", a.phone, "email", a.email, "nickname", a.nickname,
        "username", a.username, "iconExists", a.iconExists, "lastUpdateTime", a.lastUpdateTime, "isBroadcaster", a.broadcaster,
        "palPlusId", a.palPlusId);
  }

  synchronized Map<String, Object> accountDto(String uid) {
    return accountDto(accounts.get(uid));
  }

  private List<Map<String, Object>> accountDtos(Iterable<String> uids) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (String uid : uids) {
      if (accounts.containsKey(uid)) {
        list.add(accountDto(accounts.get(uid)));
      }
    }
    return list;
  }

  synchronized Map<String, Object> profileDto(Account a) {
    return Json.map("account", accountDto(a), "createTime", a.createTime, "c2dmRegistrationId", a.c2dmId,
        "excludeInMutualFriends", a.excludeMutual, "excludeInRecommendFriends", a.excludeRecommend, "disabled", a.disabled,
        "fbuid", a.fbuid, "twitterId", a.twitterId, "osType", a.osType, "osVersion", a.osVersion, "phoneModel",
        a.phoneModel, "gcmRegistrationId", a.gcmId, "rpcAccessToken", a.token, "publicProfile", a.publicProfile,
        "email", a.email, "useOfflineSequence", a.useOfflineSequence);
  }

  private void touched(Account a) {
    a.lastUpdateTime = Math.max(System.currentTimeMillis(), a.lastUpdateTime + 1);
  }

  /** Sets one account field by its service call name. */
  synchronized void updateAccount(String uid, String what, Object value) {
    Account a = account(uid);
    String s = Json.str(value);
    switch (what) {
      case "nickname":
        a.nickname = s;
        touched(a);
        break;
      case "iconExists":
        a.iconExists = Json.bool(value);
        touched(a);
        break;
      case "gcm":
        a.gcmId = s;
        break;
      case "c2dm":
        a.c2dmId = s;
        break;
      case "excludeMutual":
        a.excludeMutual = Json.bool(value);
        break;
      case "excludeRecommend":
        a.excludeRecommend = Json.bool(value);
        break;
      case "publicProfile":
        a.publicProfile = Json.bool(value);
        break;
      case "useOfflineSequence":
        a.useOfflineSequence = Json.bool(value);
        break;
      case "description":
        a.description = s;
        touched(a);
        break;
      case "coverUrl":
        a.coverUrl = s;
        touched(a);
        break;
      case "palPlusPassword":
        if (a.palPlusId == null) {
          throw ServerError.syntax("no pal plus id");
        }
        a.palPlusPassword = s;
        break;
      case "disabled":
        a.disabled = true;
        byToken.remove(a.token);
        break;
      case "twitterId":
        a.twitterId = Json.num(value, 0);
        break;
      case "fbuid":
        Account other = findBy("fbuid", s);
        if (s != null && other != null && other != a) {
          throw ServerError.domain("FacebookAlreadyInUseException", "fbuid", s, "nickname", other.nickname, "uid",
              other.uid, "username", other.username);
        }
        a.fbuid = s;
        break;
      default:
        throw ServerError.syntax(what);
    }
  }

  synchronized boolean accountFlag(String uid, String what) {
    Account a = account(uid);
    return "excludeMutual".equals(what) ? a.excludeMutual : "excludeRecommend".equals(what) ? a.excludeRecommend
        : a.publicProfile;
  }

  synchronized void activation(String uid, String osType, String osVersion, String phoneModel, String locale,
      String clientVersion) {
    Account a = account(uid);
    a.osType = osType;
    a.osVersion = osVersion;
    a.phoneModel = phoneModel;
    a.locale = locale;
    a.clientVersion = clientVersion;
  }

  synchronized Map<String, Object> connectPhone(String uid, String pincodeToken, String pincode, String raw,
      String country) {
    Account a = account(uid);
    String phone = phoneKey(raw, country);
    Account other = findBy("phone", phone);
    if (other != null && other != a) {
      throw ServerError.domain("PhoneAlreadyInUseException", "nickname", other.nickname, "phone", other.phone, "uid",
          other.uid, "username", other.username);
    }
    usePincode(raw, country, pincodeToken, pincode);
    a.phone = phone;
    a.rawPhone = raw;
    touched(a);
    return accountDto(a);
  }

  synchronized void createPalPlusId(String uid, String palPlusId, String password) {
    Account a = account(uid);
    if (palPlusId == null || !palPlusId.matches("[A-Za-z0-9_.]{4,20}")) {
      throw ServerError.domain("InvalidPalPlusIdException", "palPlusId", palPlusId);
    }
    Account other = findBy("palPlusId", palPlusId);
    if (other != null && other != a || a.palPlusId != null) {
      throw ServerError.domain("PalPlusIdAlreadyInUseException", "palPlusId", palPlusId);
    }
    a.palPlusId = palPlusId;
    a.palPlusPassword = password;
    touched(a);
  }

  /** No mail leaves this machine: the confirmation link is printed. */
  synchronized void prepareEmail(String uid, String email, String password) {
    account(uid);
    if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
      throw ServerError.domain("InvalidEmailException", "email", email);
    }
    Account other = findBy("email", email);
    if (other != null && !other.uid.equals(uid)) {
      throw ServerError.domain("EmailAlreadyInUseException", "email", email);
    }
    String key = newId();
    emailConfirmations.put(key, new String[] { uid, email, password });
    System.out.println("[nemo-server] confirm " + email + " at " + publicBase + "/api/confirm-email?key=" + key);
  }

  synchronized boolean confirmEmail(String key) {
    String[] confirmation = key == null ? null : emailConfirmations.remove(key);
    if (confirmation == null || !accounts.containsKey(confirmation[0])) {
      return false;
    }
    Account a = accounts.get(confirmation[0]);
    a.email = confirmation[1];
    a.emailPassword = confirmation[2];
    touched(a);
    return true;
  }

  synchronized Map<String, Object> findAccount(String by, String value) {
    Account a = "uid".equals(by) ? accounts.get(value) : findBy(by, value);
    return a == null || a.disabled ? null : accountDto(a);
  }

  synchronized List<Map<String, Object>> listAccountsByUids(List<String> uids) {
    return accountDtos(uids);
  }

  /** Keyed by the value asked for: "fbuid", "twitterId", "rawPhone" (with country) or "phone". */
  synchronized Object listAccountsBy(String by, List<String> values, String country) {
    Map<String, Object> found = new LinkedHashMap<String, Object>();
    for (String value : values) {
      for (Account a : accounts.values()) {
        boolean match;
        if ("twitterId".equals(by)) {
          match = a.twitterId != 0 && String.valueOf(a.twitterId).equals(value);
        } else if ("rawPhone".equals(by) || "phone".equals(by)) {
          String key;
          try {
            key = phoneKey(value, country);
          } catch (ServerError e) {
            continue;
          }
          match = key.equals(a.phone) || (a.phone != null && a.phone.startsWith("+") && key.contains(":")
              && a.phone.endsWith(key.substring(key.indexOf(':') + 1)));
        } else {
          match = value != null && value.equals(a.fbuid);
        }
        if (match && !a.disabled) {
          found.put(value, accountDto(a));
        }
      }
    }
    return "phone".equals(by) ? new ArrayList<Object>(found.values()) : found;
  }

  synchronized List<Map<String, Object>> listModifiedAccounts(Map<String, Object> lastUpdateTimes) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map.Entry<String, Object> e : lastUpdateTimes.entrySet()) {
      Account a = accounts.get(e.getKey());
      if (a != null && a.lastUpdateTime > Json.num(e.getValue(), 0)) {
        list.add(accountDto(a));
      }
    }
    return list;
  }

  synchronized Map<String, Object> accountInfo(String uid) {
    Account a = account(uid);
    return Json.map("uid", a.uid, "description", a.description, "coverUrl", a.coverUrl);
  }

  synchronized Map<String, Object> credit(String uid) {
    Account a = account(uid);
    long liked = 0;
    for (Article article : articles.values()) {
      if (uid.equals(article.creatorUid)) {
        liked += article.likes.size();
      }
    }
    long reported = 0;
    for (String report : reports) {
      if (report.startsWith(uid + "|")) {
        reported++;
      }
    }
    return Json.map("uid", uid, "nickname", a.nickname, "followerCount", (long) followers(uid).size(),
        "followingCount", (long) following(uid).size(), "beLikedCount", liked, "beReportedScore", reported);
  }

  // ---------------------------------------------------------------- sub-accounts, credentials

  synchronized Map<String, Object> registerSubAccount(String uid) {
    Account a = account(uid);
    String subId = "s" + (a.subIds.size() + 1);
    a.subIds.add(subId);
    return Json.map("parentUid", uid, "subId", subId);
  }

  synchronized List<Map<String, Object>> listSubAccounts(String uid) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (String subId : account(uid).subIds) {
      list.add(Json.map("parentUid", uid, "subId", subId));
    }
    return list;
  }

  synchronized Map<String, Object> subAccountSessionPincode(String uid, String subId) {
    if (!account(uid).subIds.contains(subId)) {
      throw ServerError.domain("InvalidSubAccountSessionKeyException", "sessionKey", subId);
    }
    String pincode = digits(6);
    subSessionPincodes.put(pincode, Json.map("parentUid", uid, "subId", subId, "expire",
        System.currentTimeMillis() + 5 * MINUTE));
    return Json.map("pincode", pincode, "totalSeconds", 300, "remainSeconds", 300);
  }

  synchronized Map<String, Object> sessionCredentials(String uid) {
    account(uid);
    long expiration = System.currentTimeMillis() + 36 * 60 * MINUTE;
    String token = newId() + newId();
    s3Sessions.put(token, new long[] { expiration });
    return Json.map("accessKeyId", "NEMO" + digits(16), "secretAccessKey", newId(), "sessionToken", token,
        "expiration", expiration);
  }

  /** 0 valid, 1 expired, 2 unknown. */
  synchronized int s3Session(String token) {
    long[] session = token == null ? null : s3Sessions.get(token);
    return session == null ? 2 : session[0] < System.currentTimeMillis() ? 1 : 0;
  }

  // ---------------------------------------------------------------- friends and follows

  private Map<String, String[]> friendsOf(String uid) {
    Map<String, String[]> map = friends.get(uid);
    if (map == null) {
      map = new LinkedHashMap<String, String[]>();
      friends.put(uid, map);
    }
    return map;
  }

  private String friendState(String uid, String friendUid) {
    String[] state = friendsOf(uid).get(friendUid);
    return state == null ? "NONE" : state[0];
  }

  synchronized void setFriendState(String uid, String friendUid, String state, String before) {
    account(uid);
    account(friendUid);
    if ("NONE".equals(state)) {
      friendsOf(uid).remove(friendUid);
      return;
    }
    String previous = friendState(uid, friendUid);
    friendsOf(uid).put(friendUid, new String[] { state, before });
    String nickname = accounts.get(uid).nickname;
    if ("WAIT_ACCEPT".equals(state) && !"WAIT_ACCEPT".equals(previous)) {
      tongZhi(friendUid, Json.map("@type", "FriendWaitConfirmTongZhiBody", "friendUid", uid, "friendNickname", nickname));
    } else if ("FRIEND".equals(state) && !"FRIEND".equals(previous) && !"BLOCK".equals(previous)) {
      tongZhi(friendUid, Json.map("@type", "BecomeFriendTongZhiBody", "friendUid", uid, "friendNickname", nickname));
      award(uid, "FIRST_FRIEND");
    }
  }

  /**
   * A link cubie://external/channel/<username> to one of the data file's channels: the subscriber
   * becomes a friend of the channel's broadcaster account, made on first use.
   */
  synchronized void subscribeFromUrl(String uid, String rawUrl) {
    String name = StringUtils.substringBefore(StringUtils.substringAfter(rawUrl, "external/channel/"), "?");
    for (Map<String, Object> channel : dataList("channels")) {
      if (!name.isEmpty() && name.equals(channel.get("username"))) {
        Account b = findBy("username", name);
        if (b == null) {
          b = newAccount((String) channel.get("nickname"), null);
          b.username = name;
          b.broadcaster = true;
        }
        boolean known = "FRIEND".equals(friendState(uid, b.uid));
        setFriendState(uid, b.uid, "FRIEND", null);
        if (!known) {
          confirmSubscriber(b.uid, uid);
        }
        return;
      }
    }
    throw ServerError.domain("PubChannelSubscribeException", "rawUrl", rawUrl);
  }

  /**
   * Tells a new subscriber's app of the channel as an app is told of any new friend: the channel
   * sends the subscriber a ConfirmFriendMessage (broadcaster) on their one-to-one topic.
   */
  private void confirmSubscriber(String broadcasterUid, String subscriberUid) {
    String topic = (String) findOrCreateOneToOneGroups(broadcasterUid, Collections.singletonList(subscriberUid))
        .get(0).get("topic");
    sendText(broadcasterUid, null, Json.map("messageId", newId(), "destination", Json.map("topic", topic),
        "data", Json.write(Json.map("@type", "ConfirmFriendMessage", "broadcaster", true)), "requirePush", true));
  }

  synchronized List<Map<String, Object>> listFriendsWithState(String uid) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map.Entry<String, String[]> e : friendsOf(uid).entrySet()) {
      list.add(Json.map("account", accountDto(accounts.get(e.getKey())), "friendState", e.getValue()[0],
          "friendStateBeforeBlock", e.getValue()[1]));
    }
    return list;
  }

  synchronized void filterRecommend(String uid, String recommendUid) {
    Set<String> set = filteredRecommends.get(uid);
    if (set == null) {
      set = new HashSet<String>();
      filteredRecommends.put(uid, set);
    }
    set.add(recommendUid);
  }

  private List<String> friendUids(String uid) {
    List<String> list = new ArrayList<String>();
    for (Map.Entry<String, String[]> e : friendsOf(uid).entrySet()) {
      if ("FRIEND".equals(e.getValue()[0])) {
        list.add(e.getKey());
      }
    }
    return list;
  }

  /** Accounts the user has no state with, most mutual friends first: [{recommendFriend, mutualFriends}]. */
  synchronized List<Map<String, Object>> recommendFriends(String uid, int size) {
    final Map<String, List<String>> mutual = new HashMap<String, List<String>>();
    List<String> candidates = new ArrayList<String>();
    Set<String> filtered = filteredRecommends.containsKey(uid) ? filteredRecommends.get(uid) : new HashSet<String>();
    for (Account a : accounts.values()) {
      if (!a.uid.equals(uid) && !a.disabled && !a.excludeRecommend && "NONE".equals(friendState(uid, a.uid))
          && !filtered.contains(a.uid)) {
        List<String> common = new ArrayList<String>();
        for (String f : friendUids(uid)) {
          if (!accounts.get(f).excludeMutual && friendUids(a.uid).contains(f)) {
            common.add(f);
          }
        }
        mutual.put(a.uid, common);
        candidates.add(a.uid);
      }
    }
    Collections.reverse(candidates);
    Collections.sort(candidates, new Comparator<String>() {
      @Override
      public int compare(String x, String y) {
        return mutual.get(y).size() - mutual.get(x).size();
      }
    });
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (String c : candidates.subList(0, Math.min(size, candidates.size()))) {
      list.add(Json.map("recommendFriend", accountDto(accounts.get(c)), "mutualFriends", accountDtos(mutual.get(c))));
    }
    return list;
  }

  synchronized List<Map<String, Object>> explorePals(String uid, int size) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> r : recommendFriends(uid, size)) {
      @SuppressWarnings("unchecked")
      String pal = (String) ((Map<String, Object>) r.get("recommendFriend")).get("uid");
      Article latest = null;
      List<Map<String, Object>> impressed = new ArrayList<Map<String, Object>>();
      Set<String> seen = new HashSet<String>();
      for (Article a : articles.values()) {
        if (pal.equals(a.creatorUid) && !a.deleted) {
          latest = a;
          if (seen.add(a.boardId)) {
            impressed.add(Json.map("boardId", a.boardId, "title", boards.get(a.boardId).title));
          }
        }
      }
      list.add(Json.map("account", r.get("recommendFriend"), "forumArticle", latest == null ? null : articleDto(latest),
          "impressedForumBoards", impressed));
    }
    return list;
  }

  private Set<String> following(String uid) {
    Set<String> set = followings.get(uid);
    if (set == null) {
      set = new LinkedHashSet<String>();
      followings.put(uid, set);
    }
    return set;
  }

  private List<String> followers(String uid) {
    List<String> list = new ArrayList<String>();
    for (Map.Entry<String, Set<String>> e : followings.entrySet()) {
      if (e.getValue().contains(uid)) {
        list.add(e.getKey());
      }
    }
    return list;
  }

  synchronized void follow(String uid, String followingUid, boolean follow) {
    account(followingUid);
    if (follow && !uid.equals(followingUid) && following(uid).add(followingUid)) {
      tongZhi(followingUid, Json.map("@type", "FollowedTongZhiBody", "followerUid", uid, "followerNickname",
          accounts.get(uid).nickname));
      award(uid, "FIRST_FOLLOW");
    } else if (!follow) {
      following(uid).remove(followingUid);
    }
  }

  synchronized boolean isFollowing(String uid, String followingUid) {
    return following(uid).contains(followingUid);
  }

  private static List<String> page(List<String> uids, String start, int size) {
    int from = start == null || !uids.contains(start) ? 0 : uids.indexOf(start) + 1;
    return uids.subList(Math.min(from, uids.size()), Math.min(from + Math.max(size, 0), uids.size()));
  }

  synchronized List<Map<String, Object>> listFollow(String uid, boolean followingList, String start, int size,
      boolean infos) {
    List<String> uids = followingList ? new ArrayList<String>(following(uid)) : followers(uid);
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (String f : page(uids, start, size)) {
      list.add(infos ? Json.map("account", accountDto(accounts.get(f)), "following", following(uid).contains(f))
          : accountDto(accounts.get(f)));
    }
    return list;
  }

  // ---------------------------------------------------------------- chat groups

  Map<String, Object> groupDto(Group g) {
    return g == null ? null : Json.map("topic", g.topic, "name", g.name, "creatorUid", g.creator, "ownerUid", g.owner,
        "memberUids", new ArrayList<String>(g.members), "multi", g.multi, "createTime", g.createTime);
  }

  private Group memberGroup(String topic, String uid) {
    Group g = groups.get(topic);
    if (g == null || !g.members.contains(uid)) {
      throw ServerError.security("not a member of " + topic);
    }
    return g;
  }

  private Group ownedGroup(String topic, String uid) {
    Group g = memberGroup(topic, uid);
    if (!uid.equals(g.owner)) {
      throw ServerError.domain("NotChatGroupOwnerException", "topic", topic, "uid", uid);
    }
    return g;
  }

  synchronized Map<String, Object> createChatGroup(String creatorUid, String name, List<String> memberUids) {
    account(creatorUid);
    Group g = new Group(newId(), true);
    g.name = name;
    g.creator = creatorUid;
    g.owner = creatorUid;
    g.members.add(creatorUid);
    for (String uid : memberUids) {
      account(uid);
      g.members.add(uid);
    }
    groups.put(g.topic, g);
    return groupDto(g);
  }

  synchronized Map<String, Object> getGroup(String topic) {
    return groupDto(groups.get(topic));
  }

  synchronized boolean addMember(String topic, String friendUid, String myUid) {
    Group g = memberGroup(topic, myUid);
    account(friendUid);
    g.former.remove(friendUid);
    return g.multi && g.members.add(friendUid);
  }

  synchronized boolean removeMember(String topic, String removeUid, String myUid) {
    Group g = removeUid.equals(myUid) ? memberGroup(topic, myUid) : ownedGroup(topic, myUid);
    if (!g.multi || !g.members.remove(removeUid)) {
      return false;
    }
    g.former.add(removeUid);
    if (removeUid.equals(g.owner)) {
      g.owner = g.members.isEmpty() ? null : g.members.iterator().next();
    }
    return true;
  }

  synchronized boolean changeOwner(String topic, String newOwnerUid, String myUid) {
    Group g = ownedGroup(topic, myUid);
    if (!g.members.contains(newOwnerUid)) {
      return false;
    }
    g.owner = newOwnerUid;
    return true;
  }

  synchronized void updateGroupName(String topic, String name, String myUid) {
    memberGroup(topic, myUid).name = name;
  }

  synchronized List<Map<String, Object>> findOrCreateOneToOneGroups(String uid, List<String> friendUids) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (String friendUid : friendUids) {
      account(friendUid);
      String key = uid.compareTo(friendUid) < 0 ? uid + "|" + friendUid : friendUid + "|" + uid;
      Group g = groups.get(pairTopics.get(key));
      if (g == null) {
        g = new Group(newId(), false);
        g.creator = uid;
        g.members.add(uid);
        g.members.add(friendUid);
        groups.put(g.topic, g);
        pairTopics.put(key, g.topic);
      }
      list.add(groupDto(g));
    }
    return list;
  }

  synchronized List<Map<String, Object>> listMultiChatGroups(String uid) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Group g : groups.values()) {
      if (g.multi && g.members.contains(uid)) {
        list.add(groupDto(g));
      }
    }
    return list;
  }

  // ---------------------------------------------------------------- messages

  /**
   * Accepts a SendText from senderUid: false when the sender may not send to the topic. A message id
   * seen before is accepted again without a second delivery.
   */
  @SuppressWarnings("unchecked")
  synchronized boolean sendText(String senderUid, Object connection, Map<String, Object> sendText) {
    String messageId = Json.str(sendText.get("messageId"));
    Map<String, Object> destination = sendText.get("destination") instanceof Map
        ? (Map<String, Object>) sendText.get("destination") : new HashMap<String, Object>();
    String topic = Json.str(destination.get("topic"));
    if (messageId == null) {
      return false;
    }
    if (handledMessages.containsKey(messageId)) {
      return senderUid.equals(handledMessages.get(messageId));
    }
    Group g = groups.get(topic);
    if (g == null || !(g.members.contains(senderUid) || g.former.contains(senderUid))) {
      return false;
    }
    handledMessages.put(messageId, senderUid);
    List<String> only = destination.get("only") == null ? null : Json.strings(destination.get("only"));
    Set<String> targets = new LinkedHashSet<String>(g.members);
    if (only != null) {
      targets.addAll(g.former);
      targets.retainAll(only);
    }
    long now = System.currentTimeMillis();
    Map<String, Object> frame = Json.map("@type", "ReceiveText", "senderUid", senderUid, "messageId", messageId,
        "destination", Json.map("@type", "Destination", "topic", topic, "only", only), "data", sendText.get("data"),
        "requirePush", Json.bool(sendText.get("requirePush")), "sendTime", now);
    for (String member : targets) {
      if (member.equals(senderUid)) {
        deliver(member, frame, connection);
      } else if (!"BLOCK".equals(friendState(member, senderUid))) {
        String sequenceId = String.format("%019d", ++sequence);
        backlogOf(member).put(sequenceId, Json.map("messageId", messageId, "senderUid", senderUid, "receiverUid", member,
            "topic", topic, "data", sendText.get("data"), "requirePush", frame.get("requirePush"), "sendTime", now,
            "sequenceId", sequenceId));
        deliver(member, frame, null);
      }
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  synchronized void sendLiteText(String senderUid, Object connection, Map<String, Object> sendLiteText) {
    Object destination = sendLiteText.get("destination");
    String topic = destination instanceof Map ? Json.str(((Map<String, Object>) destination).get("topic")) : null;
    Group g = groups.get(topic);
    if (g == null || !g.members.contains(senderUid)) {
      return;
    }
    Map<String, Object> frame = Json.map("@type", "ReceiveLiteText", "senderUid", senderUid, "messageId",
        sendLiteText.get("messageId"), "topic", topic, "data", sendLiteText.get("data"), "sendTime",
        System.currentTimeMillis());
    for (String member : g.members) {
      deliver(member, frame, connection);
    }
  }

  private void deliver(String uid, Map<String, Object> frame, Object except) {
    Delivery d = delivery;
    if (d != null) {
      d.deliver(uid, frame, except);
    }
  }

  private Map<String, Map<String, Object>> backlogOf(String uid) {
    Map<String, Map<String, Object>> map = backlog.get(uid);
    if (map == null) {
      map = new TreeMap<String, Map<String, Object>>();
      backlog.put(uid, map);
    }
    return map;
  }

  synchronized void receiveAck(String uid, String messageId) {
    Iterator<Map<String, Object>> it = backlogOf(uid).values().iterator();
    while (it.hasNext()) {
      if (it.next().get("messageId").equals(messageId)) {
        it.remove();
      }
    }
  }

  synchronized Map<String, Object> getNextSync(String uid, int size) {
    List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> m : backlogOf(uid).values()) {
      if (messages.size() >= Math.max(size, 1)) {
        break;
      }
      messages.add(m);
    }
    Object checkPoint = messages.isEmpty() ? String.format("%019d", sequence)
        : messages.get(messages.size() - 1).get("sequenceId");
    return Json.map("checkPoint", checkPoint, "messages", messages);
  }

  synchronized void acknowledge(String uid, List<String> sequenceIds) {
    for (String id : sequenceIds) {
      backlogOf(uid).remove(id);
    }
  }

  synchronized void pushVoipDialing(String uid, String dialId, String receiverUid, String ip) {
    account(receiverUid);
    dialings.put(receiverUid, Json.map("type", "ANSWER_CALL", "dialId", dialId, "dialerUid", uid, "receiverUid", receiverUid,
        "ipAddressWithPort", ip, "serverTime", System.currentTimeMillis()));
    pushes.put(receiverUid, dialings.get(receiverUid));
    System.out.println("[nemo-server] call " + dialId + " from " + uid + " to " + receiverUid + " at " + ip
        + " (no push service here: held for the receiver, see voipPush)");
  }

  /** The last incoming-call push (AnswerCall's fields) for a uid, as a push service would carry it; or null. */
  synchronized Map<String, Object> voipPush(String receiverUid) {
    return dialings.get(receiverUid);
  }

  synchronized Map<String, Object> push(String uid) {
    return pushes.get(uid);
  }

  /**
   * A Google Play purchase is granted only on a receipt verified with the store's key, which this
   * server does not have: every purchase is refused as a bad signature.
   */
  @SuppressWarnings("unchecked")
  static ServerError refuseGooglePlay(String signedData) {
    Map<String, Object> productIds = new LinkedHashMap<String, Object>();
    try {
      Map<String, Object> purchase = Json.readMap(signedData);
      List<Object> orders = purchase.get("orders") instanceof List ? (List<Object>) purchase.get("orders")
          : Collections.<Object>singletonList(purchase);
      for (Object order : orders) {
        if (order instanceof Map && ((Map<String, Object>) order).get("orderId") != null) {
          productIds.put(Json.str(((Map<String, Object>) order).get("orderId")), ((Map<String, Object>) order).get("productId"));
        }
      }
    } catch (IOException e) {
      productIds.clear();
    }
    return ServerError.domain("InAppBillingSignatureException", "productIdsByPurchaseId", productIds);
  }

  // ---------------------------------------------------------------- stickers

  @SuppressWarnings("unchecked")
  private Map<String, Object> stickerData() {
    return data.get("stickers") instanceof Map ? (Map<String, Object>) data.get("stickers")
        : new HashMap<String, Object>();
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> packages() {
    Object list = stickerData().get("packages");
    return list instanceof List ? (List<Map<String, Object>>) list : new ArrayList<Map<String, Object>>();
  }

  private Map<String, Object> pkg(String code) {
    for (Map<String, Object> p : packages()) {
      if (code != null && (code.equals(p.get("code")) || code.equals(p.get("productId")))) {
        return p;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  Map<String, Object> stickerOf(String stickerCode, Map<String, Object>[] packageOut) {
    for (Map<String, Object> p : packages()) {
      for (Map<String, Object> s : (List<Map<String, Object>>) p.get("stickers")) {
        if (s.get("code").equals(stickerCode)) {
          packageOut[0] = p;
          return s;
        }
      }
    }
    return null;
  }

  private Set<String> owned(String uid) {
    Set<String> set = ownedStickers.get(uid);
    if (set == null) {
      set = new LinkedHashSet<String>();
      ownedStickers.put(uid, set);
    }
    return set;
  }

  private Map<String, Object> stickerItem(String uid, Map<String, Object> p) {
    String code = (String) p.get("code");
    String price = Json.str(p.get("price"));
    boolean owned = owned(uid).contains(code);
    return Json.map("code", code, "productId", p.get("productId"), "title", p.get("title"), "summary", p.get("summary"),
        "owner", p.get("owner"), "ownerUrl", p.get("ownerUrl"), "ownerUrlTitle", p.get("owner"), "shopNote",
        p.get("shopNote"), "thumbnailPath", "sticker/" + code + "/thumbnail.png", "sampleImagePaths",
        Collections.singletonList("sticker/" + code + "/sample.png"), "owned", owned, "purchased", false, "canBuy",
        "paid".equals(price) && !owned, "canFree", "free".equals(price) && !owned, "canLimitedTimeOffer",
        "limited".equals(price) && !owned);
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> packageDto(Map<String, Object> p) {
    List<Map<String, Object>> stickers = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> s : (List<Map<String, Object>>) p.get("stickers")) {
      List<Integer> frames = new ArrayList<Integer>();
      for (int i = 0; i < Json.num(s.get("frames"), 1); i++) {
        frames.add(100);
      }
      stickers.add(Json.map("code", s.get("code"), "width", Json.num(s.get("width"), 120), "height",
          Json.num(s.get("height"), 120), "frames", frames, "gif", frames.size() > 1, "oneFrameGif", false));
    }
    return Json.map("code", p.get("code"), "title", p.get("title"), "summary", p.get("summary"), "owner", p.get("owner"),
        "shopNote", p.get("shopNote"), "stickers", stickers);
  }

  @SuppressWarnings("unchecked")
  synchronized Map<String, Object> stickerRoot(String uid) {
    List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();
    Map<String, Object> canSends = new LinkedHashMap<String, Object>();
    for (Map<String, Object> c : (List<Map<String, Object>>) stickerData().get("categories")) {
      String code = (String) c.get("code");
      categories.add(Json.map("code", code, "title", c.get("title"), "thumbnailPath",
          "sticker/category/" + code + "/thumbnail.png"));
      List<String> sendable = new ArrayList<String>();
      for (Map<String, Object> p : packages()) {
        // owned packages, and free ones (anyone may send those once downloaded)
        if (code.equals(p.get("category")) && (owned(uid).contains(p.get("code")) || "free".equals(p.get("price")))) {
          sendable.add((String) p.get("code"));
        }
      }
      canSends.put(code, sendable);
    }
    List<String> visibles = new ArrayList<String>();
    for (Map<String, Object> p : packages()) {
      visibles.add((String) p.get("code"));
    }
    return Json.map("revision", Json.num(stickerData().get("revision"), 1) + owned(uid).size(), "categories",
        categories, "canSends", canSends, "canVisibles", visibles);
  }

  @SuppressWarnings("unchecked")
  synchronized Map<String, Object> stickerShop(String uid, int itemSize) {
    List<Map<String, Object>> tabs = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> c : (List<Map<String, Object>>) stickerData().get("categories")) {
      tabs.add(Json.map("code", c.get("code"), "title", c.get("title"), "items",
          listStickerItems(uid, (String) c.get("code"), 0, itemSize)));
    }
    return Json.map("revision", Json.num(stickerData().get("revision"), 1), "tabs", tabs);
  }

  synchronized List<Map<String, Object>> listStickerItems(String uid, String tabCode, int startIndex, int itemSize) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> p : packages()) {
      if (tabCode == null || tabCode.equals(p.get("category"))) {
        list.add(stickerItem(uid, p));
      }
    }
    int from = Math.min(Math.max(startIndex, 0), list.size());
    return new ArrayList<Map<String, Object>>(list.subList(from, Math.min(from + Math.max(itemSize, 0), list.size())));
  }

  /** Items of the given package codes or product ids, in the order asked. */
  synchronized List<Map<String, Object>> stickerItems(String uid, List<String> codes) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (String code : codes) {
      Map<String, Object> p = pkg(code);
      if (p != null) {
        list.add(stickerItem(uid, p));
      }
    }
    return list;
  }

  synchronized List<Map<String, Object>> stickerPackages(List<String> codes) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (String code : codes) {
      Map<String, Object> p = pkg(code);
      if (p != null) {
        list.add(packageDto(p));
      }
    }
    return list;
  }

  @SuppressWarnings("unchecked")
  synchronized Map<String, Object> stickerPackageOf(String uid, String stickerCode, boolean item) {
    Map<String, Object>[] p = new Map[1];
    if (stickerOf(stickerCode, p) == null) {
      throw ServerError.domain("StickerNotFoundException", "stickerCode", stickerCode);
    }
    return item ? stickerItem(uid, p[0]) : packageDto(p[0]);
  }

  /** Free packages (and those granted by a limited-time offer) join the user's stickers. */
  synchronized void addStickersOnDevice(String uid, List<String> packageCodes) {
    for (String code : packageCodes) {
      Map<String, Object> p = pkg(code);
      if (p != null && "free".equals(p.get("price"))) {
        owned(uid).add((String) p.get("code"));
      }
    }
  }

  synchronized boolean limitedTimeOffer(String uid, String productId) {
    Map<String, Object> p = pkg(productId);
    if (p == null || !"limited".equals(p.get("price"))) {
      return false;
    }
    return owned(uid).add((String) p.get("code"));
  }

  // ---------------------------------------------------------------- medals and notifications

  private void award(String uid, String trigger) {
    for (Map<String, Object> medal : dataList("medals")) {
      if (trigger.equals(medal.get("trigger"))) {
        Map<String, long[]> mine = achievements.get(uid);
        if (mine == null) {
          mine = new LinkedHashMap<String, long[]>();
          achievements.put(uid, mine);
        }
        if (!mine.containsKey(medal.get("code"))) {
          mine.put((String) medal.get("code"), new long[] { System.currentTimeMillis(), 0 });
        }
      }
    }
  }

  synchronized int achieveRetroactive(String uid) {
    int before = achievements.containsKey(uid) ? achievements.get(uid).size() : 0;
    if (!friendUids(uid).isEmpty()) {
      award(uid, "FIRST_FRIEND");
    }
    if (!following(uid).isEmpty()) {
      award(uid, "FIRST_FOLLOW");
    }
    for (Board b : boards.values()) {
      if (uid.equals(b.creatorUid)) {
        award(uid, "FIRST_BOARD");
      }
    }
    for (Article a : articles.values()) {
      if (uid.equals(a.creatorUid)) {
        award(uid, "FIRST_ARTICLE");
      }
      if (a.likes.contains(uid)) {
        award(uid, "FIRST_LIKE");
      }
      for (Reply r : a.replies) {
        if (uid.equals(r.creatorUid)) {
          award(uid, "FIRST_REPLY");
        }
      }
    }
    return (achievements.containsKey(uid) ? achievements.get(uid).size() : 0) - before;
  }

  synchronized List<Map<String, Object>> listAchievements(String uid) {
    Map<String, long[]> mine = achievements.containsKey(uid) ? achievements.get(uid) : new HashMap<String, long[]>();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> medal : dataList("medals")) {
      long[] got = mine.get(medal.get("code"));
      list.add(Json.map("owned", got != null, "accepted", got != null && got[1] != 0, "achieveTime",
          got == null ? null : got[0], "medal", Json.map("code", medal.get("code"), "iconUrl",
              thumbnail(publicBase + "/placeholder/medal/" + medal.get("code") + ".png"), "type", medal.get("type"),
              "name", medal.get("name"), "description", medal.get("description"))));
    }
    return list;
  }

  synchronized void acceptMedal(String uid, String code) {
    long[] got = achievements.containsKey(uid) ? achievements.get(uid).get(code) : null;
    if (got == null) {
      throw ServerError.syntax("medal not achieved: " + code);
    }
    got[1] = 1;
  }

  static Map<String, Object> thumbnail(String url) {
    return StringUtils.isEmpty(url) ? null : Json.map("original", url, "small", url, "small2", url, "medium", url);
  }

  private void tongZhi(String uid, Map<String, Object> body) {
    List<Map<String, Object>> list = tongZhis.get(uid);
    if (list == null) {
      list = new ArrayList<Map<String, Object>>();
      tongZhis.put(uid, list);
    }
    list.add(Json.map("tongZhiId", String.format("%019d", ++sequence), "createTime", System.currentTimeMillis(),
        "markedAsRead", false, "data", Json.write(body), "seen", false));
    // the notices a push announces, held as it would carry them (see push)
    Object type = body.get("@type"), boardId = body.get("boardId"), articleId = body.get("articleId");
    if ("FollowedTongZhiBody".equals(type)) {
      pushes.put(uid, Json.map("type", "FOLLOWER_ADDED", "followerUid", body.get("followerUid"),
          "followerNickname", body.get("followerNickname")));
    } else if ("ArticleReplyTongZhiBody".equals(type)) {
      pushes.put(uid, Json.map("type", "FORUM_REPLY_DIGEST", "replierNickname", body.get("replierNickname"),
          "boardId", boardId, "articleId", articleId));
    } else if ("ArticleMentionTongZhiBody".equals(type)) {
      pushes.put(uid, Json.map("type", "FORUM_MENTION_DIGEST", "replierNickname", body.get("mentionerNickname"),
          "boardId", boardId, "articleId", articleId));
    } else if ("BoardVotingSuccessTongZhiBody".equals(type)) {
      pushes.put(uid, Json.map("type", "BOARD_VOTING_SUCCESS", "creatorUid", uid, "creatorNickname", nickname(uid),
          "forumBoardId", boardId, "forumBoardTitle", body.get("boardTitle")));
    }
  }

  /** Newest first, below startTongZhiId when given. */
  synchronized List<Map<String, Object>> listTongZhis(String uid, String start, int size) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> mine = tongZhis.containsKey(uid) ? tongZhis.get(uid) : new ArrayList<Map<String, Object>>();
    for (int i = mine.size() - 1; i >= 0 && list.size() < size; i--) {
      Map<String, Object> t = mine.get(i);
      if (StringUtils.isEmpty(start) || ((String) t.get("tongZhiId")).compareTo(start) < 0) {
        Map<String, Object> dto = new LinkedHashMap<String, Object>(t);
        dto.remove("seen");
        list.add(dto);
      }
    }
    return list;
  }

  synchronized void markTongZhis(String uid, String tongZhiId) {
    if (tongZhis.containsKey(uid)) {
      for (Map<String, Object> t : tongZhis.get(uid)) {
        if (tongZhiId == null) {
          t.put("seen", true);
        } else if (tongZhiId.equals(t.get("tongZhiId"))) {
          t.put("markedAsRead", true);
        }
      }
    }
  }

  synchronized List<Map<String, Object>> notices(String systemId) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> notice : dataList("notices")) {
      Map<String, Object> n = new LinkedHashMap<String, Object>(notice);
      if (!n.containsKey("publishTime")) {
        n.put("publishTime", startTime);
      }
      if (systemId == null || systemId.equals(n.get("systemId"))) {
        list.add(n);
      }
    }
    return list;
  }

  /** The data file's campaigns for the board category, country and client platform asked for. */
  synchronized List<Map<String, Object>> publishedCampaigns(String category, String country, String platform) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> campaign : dataList("forumCampaigns")) {
      if (StringUtils.equals(category, Json.str(campaign.get("boardCategory")))
          && inCountry(Json.str(campaign.get("country")), country)
          && (campaign.get("clientPlatform") == null || campaign.get("clientPlatform").equals(platform))) {
        list.add(Json.map("content", campaign.get("content"), "imageUrl",
            publicBase + "/placeholder/campaign/" + campaign.get("campaignId") + ".png", "url", campaign.get("url")));
      }
    }
    return list;
  }

  synchronized List<Map<String, Object>> storeGames(String country) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> game : dataList("storeGames")) {
      list.add(Json.map("appId", game.get("appId"), "title", game.get("title")));
    }
    return list;
  }

  // ---------------------------------------------------------------- open API apps

  private Map<String, Object> app(String key, String value) {
    for (Map<String, Object> app : dataList("openApiApps")) {
      if (value != null && value.equals(app.get(key))) {
        return app;
      }
    }
    return null;
  }

  synchronized Map<String, Object> authorizeApp(String appKey, String signature) {
    Map<String, Object> app = app("appKey", appKey);
    if (app == null) {
      throw ServerError.domain("InvalidOpenApiAppKeyException");
    }
    if (!Json.strings(app.get("signatures")).contains(signature)) {
      throw ServerError.domain("InvalidOpenApiAppSignatureException");
    }
    return appDto(app);
  }

  synchronized Map<String, Object> getApp(String openApiAppId) {
    Map<String, Object> app = app("openApiAppId", openApiAppId);
    if (app == null) {
      throw ServerError.syntax("no app " + openApiAppId);
    }
    return appDto(app);
  }

  private Map<String, Object> appDto(Map<String, Object> app) {
    return Json.map("openApiAppId", app.get("openApiAppId"), "name", app.get("name"), "imageUrl",
        publicBase + "/placeholder/app/" + app.get("openApiAppId") + ".png");
  }

  synchronized Map<String, Object> connectApp(String uid, String openApiAppId, String deviceId) {
    getApp(openApiAppId);
    Map<String, Object> token = Json.map("openApiAppId", openApiAppId, "uid", uid, "accessToken", newId(),
        "expireTime", System.currentTimeMillis() + 30 * DAY);
    openApiTokens.put(openApiAppId + "|" + uid + "|" + deviceId, token);
    return token;
  }

  synchronized void disconnectApp(String uid, String openApiAppId, String deviceId) {
    openApiTokens.remove(openApiAppId + "|" + uid + "|" + deviceId);
  }

  // ---------------------------------------------------------------- forum

  private String nextForumId() {
    return String.valueOf(++forumSeq);
  }

  private Board board(String boardId) {
    Board b = boardId == null ? null : boards.get(boardId);
    if (b == null) {
      throw ServerError.syntax("no board " + boardId);
    }
    return b;
  }

  private Article article(String articleId) {
    Article a = articleId == null ? null : articles.get(articleId);
    if (a == null) {
      throw ServerError.domain("ForumArticleNotFoundException");
    }
    return a;
  }

  private String nickname(String uid) {
    return accounts.containsKey(uid) ? accounts.get(uid).nickname : null;
  }

  private Map<String, Object> replyDto(Reply r) {
    return r == null ? null : Json.map("@class", FORUM + "ForumArticleReplyDto", "id", r.id, "creatorUid", r.creatorUid,
        "nickname", nickname(r.creatorUid), "createTime", r.createTime, "data", r.deleted ? null : r.data, "deleted",
        r.deleted, "deletedReason", r.deletedReason, "localId", r.localId, "likeCount", 0L, "mentions", r.mentions);
  }

  private Map<String, Object> articleDto(Article a) {
    Board b = boards.get(a.boardId);
    Reply last = null;
    int count = 0;
    for (Reply r : a.replies) {
      if (!r.deleted) {
        last = r;
        count++;
      }
    }
    return Json.map("@class", FORUM + "ForumArticleDto", "id", a.id, "creatorUid", a.creatorUid, "nickname",
        nickname(a.creatorUid), "createTime", a.createTime, "lastUpdateTime", a.lastUpdateTime, "deleted", a.deleted,
        "lastReply", replyDto(last), "data", a.deleted ? null : a.data, "replyCount", count, "deletedReason",
        a.deletedReason, "likeCount", (long) a.likes.size(), "boardId", a.boardId, "boardTitle", b.title,
        "boardCategory", b.category, "top", a.top);
  }

  private Map<String, Object> boardDto(Board b) {
    Article last = null;
    for (Article a : articles.values()) {
      if (a.boardId.equals(b.id) && !a.deleted) {
        last = a;
      }
    }
    return Json.map("@class", FORUM + "ForumBoardDto", "id", b.id, "title", b.title, "description", b.description,
        "category", b.category, "icon", b.icon, "androidPackageName", b.androidPackageName, "country", b.country,
        "lastArticle", last == null ? null : articleDto(last), "createTime", b.createTime, "lastUpdateTime",
        b.lastUpdateTime, "favoriteCount", (long) b.favorites.size(), "creatorUid", b.creatorUid, "creatorNickname",
        nickname(b.creatorUid), "certified", false, "deleted", false, "iconThumbnailUrl",
        thumbnail(StringUtils.defaultIfEmpty(b.icon, publicBase + "/placeholder/board/" + b.id + ".png")));
  }

  private List<Map<String, Object>> boardDtos(List<Board> list, int offset, int size) {
    List<Map<String, Object>> dtos = new ArrayList<Map<String, Object>>();
    for (int i = Math.max(offset, 0); i < list.size() && dtos.size() < size; i++) {
      dtos.add(boardDto(list.get(i)));
    }
    return dtos;
  }

  private static boolean inCountry(String boardCountry, String country) {
    return StringUtils.isEmpty(country) || StringUtils.isEmpty(boardCountry) || country.equalsIgnoreCase(boardCountry);
  }

  private List<Board> newestBoards(String country) {
    List<Board> list = new ArrayList<Board>();
    for (Board b : boards.values()) {
      if (inCountry(b.country, country)) {
        list.add(0, b);
      }
    }
    return list;
  }

  synchronized Map<String, Object> createBoard(String uid, String title, String description, String category,
      String iconUrl, String country) {
    if (StringUtils.isBlank(title)) {
      throw ServerError.syntax("title required");
    }
    Board b = new Board();
    b.id = nextForumId();
    b.creatorUid = uid;
    b.country = country;
    b.createTime = System.currentTimeMillis();
    boards.put(b.id, b);
    award(uid, "FIRST_BOARD");
    return editBoard(uid, b.id, title, description, category, iconUrl);
  }

  synchronized Map<String, Object> editBoard(String uid, String boardId, String title, String description,
      String category, String iconUrl) {
    Board b = creatorBoard(uid, boardId);
    b.title = title;
    b.description = description;
    b.category = StringUtils.defaultIfEmpty(category, "OTHERS");
    b.icon = iconUrl;
    b.lastUpdateTime = System.currentTimeMillis();
    return boardDto(b);
  }

  private Board creatorBoard(String uid, String boardId) {
    Board b = board(boardId);
    if (!uid.equals(b.creatorUid)) {
      throw ServerError.domain("ForumDeauthorizedException");
    }
    return b;
  }

  synchronized void favoriteBoard(String uid, String boardId, boolean favorite) {
    if (favorite) {
      board(boardId).favorites.add(uid);
    } else {
      board(boardId).favorites.remove(uid);
    }
  }

  synchronized boolean toggleHiddenFromHot(String uid, String boardId) {
    Board b = creatorBoard(uid, boardId);
    b.hiddenFromHot = !b.hiddenFromHot;
    return b.hiddenFromHot;
  }

  synchronized List<Map<String, Object>> listBoards(String how, String arg, String country, int offset, int size) {
    List<Board> list = new ArrayList<Board>();
    if ("ids".equals(how)) {
      for (String id : Json.strings(arg)) {
        if (boards.containsKey(id)) {
          list.add(boards.get(id));
        }
      }
    } else {
      for (Board b : newestBoards(country)) {
        boolean match = "category".equals(how) ? "LATEST".equals(arg) || StringUtils.equals(arg, b.category)
            : "favorite".equals(how) ? b.favorites.contains(arg)
            : "search".equals(how) ? StringUtils.containsIgnoreCase(b.title, arg)
            : "packages".equals(how) ? Json.strings(arg).contains(b.androidPackageName)
            : "pinned".equals(how) ? !b.favorites.isEmpty() : true;
        if (match) {
          list.add(b);
        }
      }
      if ("pinned".equals(how)) {
        Collections.sort(list, new Comparator<Board>() {
          @Override
          public int compare(Board x, Board y) {
            return y.favorites.size() - x.favorites.size();
          }
        });
      }
    }
    return boardDtos(list, offset, size);
  }

  synchronized List<Map<String, Object>> searchBoardTitles(String keyword, String country, int size) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> b : listBoards("search", keyword, country, 0, size)) {
      list.add(Json.map("boardId", b.get("id"), "title", b.get("title")));
    }
    return list;
  }

  /**
   * A YouTube Data API v3 list reply over the data file's videos: the chart of a category (0: all)
   * for "videos", or the videos whose title or description holds q for "search" (ids as objects,
   * as the API gives them there). The page token is the offset of the page.
   */
  synchronized Map<String, Object> youtube(String kind, String categoryId, String q, String pageToken, int maxResults) {
    List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> v : dataList("youtubeVideos")) {
      if ("search".equals(kind) ? StringUtils.containsIgnoreCase(v.get("title") + " " + v.get("description"), q)
          : StringUtils.isEmpty(categoryId) || "0".equals(categoryId) || categoryId.equals(Json.str(v.get("categoryId")))) {
        found.add(v);
      }
    }
    int from = Math.min(found.size(), (int) Json.num(pageToken, 0));
    // maxResults has no cap of 50 here, and 0 is not allowed, unlike in the YouTube Data API: a
    // value below 1 gives a page of one video, and 80 gives up to 80.
    int to = Math.min(found.size(), from + Math.max(1, maxResults));
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> v : found.subList(from, to)) {
      Map<String, Object> snippet = new LinkedHashMap<String, Object>();
      snippet.put("title", v.get("title"));
      snippet.put("description", v.get("description"));
      Map<String, Object> item = new LinkedHashMap<String, Object>();
      // Here a search item's id holds only videoId. The YouTube Data API also puts a kind there,
      // and gives a kind and an etag on every item and on the reply, which these replies lack.
      item.put("id", "search".equals(kind) ? Collections.singletonMap("videoId", v.get("id")) : v.get("id"));
      item.put("snippet", snippet);
      items.add(item);
    }
    Map<String, Object> reply = new LinkedHashMap<String, Object>();
    reply.put("items", items);
    // Unlike the YouTube Data API, pageInfo holds an exact count rather than an estimate and has
    // no resultsPerPage, and no prevPageToken is ever set.
    reply.put("pageInfo", Collections.singletonMap("totalResults", found.size()));
    reply.put("nextPageToken", to < found.size() ? String.valueOf(to) : null);
    return reply;
  }

  /** bit.ly's part: a short link on this server for a long URL, the same link for the same URL. */
  synchronized String shorten(String longUrl) {
    if (StringUtils.isBlank(longUrl)) {
      throw ServerError.syntax("long_url required");
    }
    int code = shortLinks.indexOf(longUrl);
    if (code < 0) {
      shortLinks.add(longUrl);
      code = shortLinks.size() - 1;
    }
    // Unlike bit.ly's links, the link stays on this server, and its code is the URL's index in
    // shortLinks written in base 36: the first URL gives /s/0 and the thirty-seventh gives /s/10.
    return publicBase + "/s/" + Integer.toString(code, 36);
  }

  synchronized String unshorten(String code) {
    try {
      int i = Integer.parseInt(code, 36);
      return i >= 0 && i < shortLinks.size() ? shortLinks.get(i) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * A Google image search reply over the forum: the pictures of live articles whose text holds q,
   * newest first, as {url, tbUrl}; start and rsz page through them.
   */
  synchronized List<Map<String, Object>> imageSearch(String q, int start, int rsz) {
    List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
    List<Article> all = new ArrayList<Article>(articles.values());
    Collections.reverse(all);
    Pattern picture = Pattern.compile("https?://[^\"\\s]+?\\.(?:jpe?g|png|gif)", Pattern.CASE_INSENSITIVE);
    for (Article a : all) {
      if (!a.deleted && StringUtils.containsIgnoreCase(a.data, StringUtils.defaultString(q))) {
        Matcher m = picture.matcher(a.data);
        while (m.find()) {
          // tbUrl repeats the picture's own address, where Google's image search gave a separate
          // thumbnail address.
          found.add(Json.map("url", m.group(), "tbUrl", m.group()));
        }
      }
    }
    int from = Math.min(found.size(), Math.max(start, 0));
    // rsz is not held to Google's limit of eight results a page: any size is cut from the list,
    // and a start past the end gives an empty list.
    return new ArrayList<Map<String, Object>>(found.subList(from, Math.min(found.size(), from + Math.max(rsz, 0))));
  }

  /** Search suggestions: the titles of the data file's videos that start with the typed text. */
  synchronized List<Object> youtubeSuggestions(String q) {
    List<Object> suggestions = new ArrayList<Object>();
    for (Map<String, Object> v : dataList("youtubeVideos")) {
      String title = Json.str(v.get("title"));
      if (StringUtils.startsWithIgnoreCase(title, q)) {
        suggestions.add(java.util.Arrays.asList(title.toLowerCase(Locale.ROOT), 0));
      }
    }
    return suggestions;
  }

  synchronized List<String> forumCountries() {
    Set<String> set = new LinkedHashSet<String>(Json.strings(data.get("forumCountries")));
    for (Board b : boards.values()) {
      if (b.country != null) {
        set.add(b.country);
      }
    }
    return new ArrayList<String>(set);
  }

  synchronized Map<String, Object> createArticle(String uid, String boardId, String articleData) {
    Board b = board(boardId);
    Article a = new Article();
    a.id = nextForumId();
    a.boardId = b.id;
    a.creatorUid = uid;
    a.data = articleData;
    a.createTime = System.currentTimeMillis();
    a.lastUpdateTime = a.createTime;
    articles.put(a.id, a);
    b.lastUpdateTime = a.createTime;
    award(uid, "FIRST_ARTICLE");
    return articleDto(a);
  }

  synchronized Map<String, Object> updateArticle(String uid, String boardId, String articleId, String articleData) {
    Article a = article(articleId);
    if (!uid.equals(a.creatorUid) || a.deleted) {
      throw ServerError.domain("ForumDeauthorizedException");
    }
    a.data = articleData;
    a.lastUpdateTime = System.currentTimeMillis();
    return articleDto(a);
  }

  synchronized void setTop(String uid, String boardId, String articleId, boolean top) {
    creatorBoard(uid, boardId);
    article(articleId).top = top;
  }

  synchronized void deleteArticle(String uid, String boardId, String articleId, boolean byBoardCreator) {
    Article a = article(articleId);
    if (byBoardCreator ? !uid.equals(board(a.boardId).creatorUid) : !uid.equals(a.creatorUid)) {
      throw ServerError.domain("ForumDeauthorizedException");
    }
    a.deleted = true;
    a.deletedReason = byBoardCreator ? "DELETED_BY_BOARD_CREATOR" : "DELETED_BY_AUTHOR";
    if (byBoardCreator && !uid.equals(a.creatorUid)) {
      tongZhi(a.creatorUid, Json.map("@type", "ArticleDeletedTongZhiBody", "boardId", a.boardId, "articleId", a.id,
          "titleDigest", digest(a.data)));
    }
  }

  synchronized Map<String, Object> findArticle(String articleId) {
    return articleDto(article(articleId));
  }

  /** Newest first below startArticleId; filter "board", "uid", "username" or "hashtag". */
  synchronized List<Map<String, Object>> listArticles(String how, String arg, String country, String start, int size) {
    if ("username".equals(how)) {
      Account a = findBy("username", arg);
      return a == null ? new ArrayList<Map<String, Object>>() : listArticles("uid", a.uid, country, start, size);
    }
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Article> all = new ArrayList<Article>(articles.values());
    Collections.reverse(all);
    for (Article a : all) {
      if (list.size() >= size) {
        break;
      }
      boolean match = "board".equals(how) ? a.boardId.equals(arg) : "uid".equals(how) ? a.creatorUid.equals(arg)
          : hashtags(a.data).contains(StringUtils.removeStart(arg, "#").toLowerCase(Locale.ROOT))
              && inCountry(boards.get(a.boardId).country, country);
      if (match && !a.deleted && (StringUtils.isEmpty(start) || Long.parseLong(a.id) < Json.num(start, Long.MAX_VALUE))) {
        list.add(articleDto(a));
      }
    }
    return list;
  }

  synchronized List<Map<String, Object>> listHotArticles(String country, int offset, int size) {
    List<Article> list = new ArrayList<Article>();
    for (Article a : articles.values()) {
      Board b = boards.get(a.boardId);
      if (!a.deleted && !b.hiddenFromHot && inCountry(b.country, country)) {
        list.add(0, a);
      }
    }
    Collections.sort(list, new Comparator<Article>() {
      @Override
      public int compare(Article x, Article y) {
        return (y.likes.size() + y.replies.size()) - (x.likes.size() + x.replies.size());
      }
    });
    List<Map<String, Object>> dtos = new ArrayList<Map<String, Object>>();
    for (int i = Math.max(offset, 0); i < list.size() && dtos.size() < size; i++) {
      Board b = boards.get(list.get(i).boardId);
      dtos.add(Json.map("boardId", b.id, "boardTitle", b.title, "boardCategory", b.category, "forumArticleDto",
          articleDto(list.get(i))));
    }
    return dtos;
  }

  private static Set<String> hashtags(String text) {
    Set<String> set = new LinkedHashSet<String>();
    Matcher m = HASHTAG.matcher(StringUtils.defaultString(text));
    while (m.find()) {
      set.add(m.group(1).toLowerCase(Locale.ROOT));
    }
    return set;
  }

  /** Hashtags of live articles, most used first, optionally starting with prefix. */
  synchronized List<String> hashtags(String prefix, String country, int offset, int size) {
    final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
    for (Article a : articles.values()) {
      if (!a.deleted && inCountry(boards.get(a.boardId).country, country)) {
        for (String tag : hashtags(a.data)) {
          if (prefix == null || tag.startsWith(StringUtils.removeStart(prefix, "#").toLowerCase(Locale.ROOT))) {
            counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
          }
        }
      }
    }
    List<String> tags = new ArrayList<String>(counts.keySet());
    Collections.sort(tags, new Comparator<String>() {
      @Override
      public int compare(String x, String y) {
        return counts.get(y) - counts.get(x);
      }
    });
    int from = Math.min(Math.max(offset, 0), tags.size());
    return new ArrayList<String>(tags.subList(from, Math.min(from + Math.max(size, 0), tags.size())));
  }

  private static String digest(String articleData) {
    String text = articleData;
    try {
      Map<String, Object> map = Json.readMap(articleData);
      for (String key : new String[] { "title", "text", "content" }) {
        if (map.get(key) instanceof String) {
          text = (String) map.get(key);
          break;
        }
      }
    } catch (IOException e) {
      text = articleData;
    }
    return StringUtils.abbreviate(StringUtils.defaultString(text), 40);
  }

  @SuppressWarnings("unchecked")
  synchronized Map<String, Object> createReply(String uid, String boardId, String articleId, String replyData,
      String localId, List<Object> mentions) {
    Article a = article(articleId);
    if (a.deleted) {
      throw ServerError.domain("ForumArticleNotFoundException");
    }
    for (Reply r : a.replies) {
      if (localId != null && localId.equals(r.localId) && uid.equals(r.creatorUid)) {
        return replyDto(r);
      }
    }
    Reply r = new Reply();
    r.id = nextForumId();
    r.creatorUid = uid;
    r.data = replyData;
    r.localId = localId;
    r.mentions = mentions;
    r.createTime = System.currentTimeMillis();
    a.replies.add(r);
    a.lastUpdateTime = r.createTime;
    award(uid, "FIRST_REPLY");
    String nickname = nickname(uid);
    if (!uid.equals(a.creatorUid)) {
      tongZhi(a.creatorUid, Json.map("@type", "ArticleReplyTongZhiBody", "replierUid", uid, "replierNickname", nickname,
          "titleDigest", digest(a.data), "boardId", a.boardId, "articleId", a.id));
    }
    if (mentions != null) {
      for (Object mention : mentions) {
        Object mentioned = mention instanceof Map ? ((Map<String, Object>) mention).get("uid") : null;
        if (mentioned != null && accounts.containsKey(mentioned) && !uid.equals(mentioned)) {
          tongZhi((String) mentioned, Json.map("@type", "ArticleMentionTongZhiBody", "mentionerUid", uid,
              "mentionerNickname", nickname, "titleDigest", digest(a.data), "boardId", a.boardId, "articleId", a.id));
        }
      }
    }
    return replyDto(r);
  }

  /** Oldest first after startReplyId. */
  synchronized List<Map<String, Object>> listReplies(String articleId, String start, int size) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Reply r : article(articleId).replies) {
      if (list.size() < size && (StringUtils.isEmpty(start) || Long.parseLong(r.id) > Json.num(start, 0))) {
        list.add(replyDto(r));
      }
    }
    return list;
  }

  synchronized void deleteReply(String uid, String articleId, String replyId) {
    for (Reply r : article(articleId).replies) {
      if (r.id.equals(replyId)) {
        if (!uid.equals(r.creatorUid)) {
          throw ServerError.domain("ForumDeauthorizedException");
        }
        r.deleted = true;
        r.deletedReason = "DELETED_BY_AUTHOR";
      }
    }
  }

  synchronized boolean likeArticle(String uid, String articleId) {
    Article a = article(articleId);
    if (a.deleted || !a.likes.add(uid)) {
      return false;
    }
    award(uid, "FIRST_LIKE");
    if (!uid.equals(a.creatorUid)) {
      tongZhi(a.creatorUid, Json.map("@type", "ArticleLikeTongZhiBody", "likerUid", uid, "likerNickname", nickname(uid),
          "titleDigest", digest(a.data), "boardId", a.boardId, "articleId", a.id));
    }
    return true;
  }

  /** Records a report once per reporter and target; the key starts with the reported uid. */
  synchronized void report(String reporterUid, String targetUid, String artworkId, String reason) {
    if (!reports.add(targetUid + "|" + artworkId + "|" + reporterUid)) {
      throw ServerError.domain("ReportAbuseDuplicateException", "artworkId", artworkId, "reporterUid", reporterUid);
    }
    System.out.println("[nemo-server] report by " + reporterUid + " on " + artworkId + " of " + targetUid + ": " + reason);
  }

  synchronized void bannerClick(String boardId, String bannerId) {
    String key = boardId + "|" + bannerId;
    bannerClicks.put(key, bannerClicks.containsKey(key) ? bannerClicks.get(key) + 1 : 1);
  }

  // ---------------------------------------------------------------- votings

  private Map<String, Object> votingDto(Voting v) {
    if ("PROGRESS".equals(v.state) && v.endTime < System.currentTimeMillis()) {
      v.state = "FAIL";
      tongZhi(v.creatorUid, Json.map("@type", "BoardVotingFailedTongZhiBody", "creatorUid", v.creatorUid, "boardTitle",
          v.title));
    }
    return Json.map("boardVotingId", v.id, "title", v.title, "description", v.description, "icon", v.icon, "category",
        v.category, "country", v.country, "creatorUid", v.creatorUid, "targetBoardId", v.targetBoardId, "state", v.state,
        "createTime", v.createTime, "endTime", v.endTime);
  }

  private Voting voting(String id) {
    Voting v = id == null ? null : votings.get(id);
    if (v == null) {
      throw ServerError.syntax("no voting " + id);
    }
    votingDto(v);
    return v;
  }

  synchronized Map<String, Object> createVoting(String uid, String title, String description, String category,
      String iconUrl, String country) {
    for (Voting v : votings.values()) {
      if (uid.equals(v.creatorUid) && "PROGRESS".equals(votingDto(v).get("state"))) {
        throw ServerError.domain("BoardVotingLimitException");
      }
    }
    Voting v = new Voting();
    v.id = nextForumId();
    v.title = title;
    v.description = description;
    v.category = category;
    v.icon = iconUrl;
    v.country = country;
    v.creatorUid = uid;
    v.createTime = System.currentTimeMillis();
    v.endTime = v.createTime + 3 * DAY;
    votings.put(v.id, v);
    return votingDto(v);
  }

  synchronized Map<String, Object> findVoting(String id) {
    return votingDto(voting(id));
  }

  synchronized boolean vote(String uid, String id, boolean agree) {
    Voting v = voting(id);
    if (!"PROGRESS".equals(v.state) || v.agree.contains(uid) || v.disagree.contains(uid)) {
      return false;
    }
    (agree ? v.agree : v.disagree).add(uid);
    if (v.agree.size() >= Json.num(data.get("votingAgreeTarget"), 5)) {
      v.state = "SUCCESS";
      Map<String, Object> board = createBoard(v.creatorUid, v.title, v.description, v.category, v.icon, v.country);
      v.targetBoardId = (String) board.get("id");
      tongZhi(v.creatorUid, Json.map("@type", "BoardVotingSuccessTongZhiBody", "creatorUid", v.creatorUid,
          "boardTitle", v.title, "boardId", v.targetBoardId));
    }
    return true;
  }

  synchronized boolean closeVoting(String uid, String id) {
    Voting v = voting(id);
    if (!uid.equals(v.creatorUid) || !"PROGRESS".equals(v.state)) {
      return false;
    }
    v.state = "FAIL";
    return true;
  }

  synchronized Map<String, Object> votingCount(String id) {
    Voting v = voting(id);
    return Json.map("boardVotingId", v.id, "agreeCount", (long) v.agree.size(), "disagreeCount", (long) v.disagree.size());
  }

  synchronized Map<String, Object> voter(String uid, String id) {
    Voting v = voting(id);
    return Json.map("boardVotingId", v.id, "uid", uid, "agree", v.agree.contains(uid), "disagree",
        v.disagree.contains(uid));
  }

  synchronized List<Map<String, Object>> listVotings(String start, int size) {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Voting> all = new ArrayList<Voting>(votings.values());
    Collections.reverse(all);
    for (Voting v : all) {
      if (list.size() < size && (StringUtils.isEmpty(start) || Long.parseLong(v.id) < Json.num(start, Long.MAX_VALUE))) {
        list.add(votingDto(v));
      }
    }
    return list;
  }
}
