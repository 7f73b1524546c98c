/*
 * Stand-in for the app's own servers: file storage. An S3-compatible store kept in memory for the
 * AWS SDK client (path style: PUT/GET/HEAD/DELETE /<bucket>/<key>, writes need a session token this
 * server issued, reads are public as every upload is public-read), the static CDN paths (/<keyPath>,
 * read from the default bucket), and placeholder images: tiny solid PNGs made by code for sticker
 * paths nobody uploaded and for /placeholder/... URLs the server hands out.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import com.sun.net.httpserver.HttpExchange;

/**
 * Unlike S3, no request signature, Content-MD5 or payload hash is ever checked: a PUT or DELETE
 * passes on a session token this server recognises and a date within the skew, and a request with
 * no parseable date skips the time check instead of being refused.
 */
final class StorageApi {
  static final String DEFAULT_BUCKET = "static.example";
  private static final long MAX_SKEW = 15 * 60000L;
  private static final Pattern STICKER_IMAGE = Pattern.compile("sticker/([^/]+)/([^/]+)/([^/]+)\\.png$");

  private final ServerState state;
  private final Map<String, StoredObject> objects = new ConcurrentHashMap<String, StoredObject>();

  private static final class StoredObject {
    byte[] bytes;
    String contentType;
    String cacheControl;
    String etag;
    long lastModified;
  }

  StorageApi(ServerState state) {
    this.state = state;
  }

  void handle(HttpExchange exchange) throws IOException {
    String path = StringUtils.removeStart(exchange.getRequestURI().getPath(), "/");
    String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
    if (path.startsWith("placeholder/")) {
      send(exchange, method, object(png(64, 64, path.hashCode()), "image/png"));
      return;
    }
    if (path.equals("maps/api/staticmap")) {
      // A static map picture (the Static Maps API's path): the asked size, coloured by its centre.
      Matcher size = Pattern.compile("size=(\\d+)x(\\d+)").matcher(StringUtils.defaultString(exchange.getRequestURI().getQuery()));
      Matcher center = Pattern.compile("center=([^&]*)").matcher(StringUtils.defaultString(exchange.getRequestURI().getQuery()));
      if (!size.find() || !center.find()) {
        HttpApi.send(exchange, 400, "size and center are required", "text/plain");
        return;
      }
      // The Static Maps API draws a map and needs an API key; this gives a solid-colour PNG and
      // asks for no key.
      send(exchange, method, object(png(Math.min(640, Integer.parseInt(size.group(1))),
          Math.min(640, Integer.parseInt(size.group(2))), center.group(1).hashCode()), "image/png"));
      return;
    }
    int slash = path.indexOf('/');
    String first = slash < 0 ? path : path.substring(0, slash);
    // In S3's path style the first segment is always the bucket; here it counts as one only when
    // it contains a dot, so "/photos/a.png" is key "photos/a.png" in the default bucket.
    String bucket = first.contains(".") ? first : DEFAULT_BUCKET;
    String key = first.contains(".") ? (slash < 0 ? "" : path.substring(slash + 1)) : path;
    if (key.isEmpty()) {
      // S3 would list the bucket's objects; this always answers an empty listing, whatever is
      // stored.
      HttpApi.send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>"
          + StringEscapeUtils.escapeXml10(bucket) + "</Name></ListBucketResult>", "application/xml");
      return;
    }
    if ("PUT".equals(method) || "DELETE".equals(method)) {
      String refused = refusal(exchange);
      if (refused != null) {
        HttpApi.send(exchange, 403, refused, "application/xml");
        return;
      }
      if ("PUT".equals(method)) {
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        String sha = StringUtils.defaultString(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"));
        String encoding = StringUtils.defaultString(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        if (sha.startsWith("STREAMING-") || encoding.contains("aws-chunked")) {
          body = unchunk(body);
        }
        StoredObject o = object(body, exchange.getRequestHeaders().getFirst("Content-Type"));
        // Only Content-Type and Cache-Control are kept; S3 also stores and returns
        // Content-Encoding, Content-Disposition and x-amz-meta-* headers, and honours an ACL
        // header, which is ignored here.
        o.cacheControl = exchange.getRequestHeaders().getFirst("Cache-Control");
        objects.put(bucket + "/" + key, o);
        exchange.getResponseHeaders().set("ETag", o.etag);
        HttpApi.send(exchange, 200, null, null);
      } else {
        objects.remove(bucket + "/" + key);
        exchange.sendResponseHeaders(204, -1);
      }
      return;
    }
    StoredObject o = objects.get(bucket + "/" + key);
    if (o == null) {
      // Where S3 answers NoSuchKey, a wallpaper or sticker PNG path with nothing stored gets a
      // generated image.
      o = placeholder(key);
    }
    if (o == null) {
      HttpApi.send(exchange, 404, error("NoSuchKey", "The specified key does not exist.", "<Key>"
          + StringEscapeUtils.escapeXml10(key) + "</Key>"), "application/xml");
      return;
    }
    send(exchange, method, o);
  }

  /** Why a write is refused (S3 error XML), or null when its session token is one this server issued. */
  private String refusal(HttpExchange exchange) {
    Date date = parseDate(exchange.getRequestHeaders().getFirst("x-amz-date"), "yyyyMMdd'T'HHmmss'Z'");
    if (date == null) {
      date = parseDate(exchange.getRequestHeaders().getFirst("Date"), "EEE, dd MMM yyyy HH:mm:ss zzz");
    }
    if (date != null && Math.abs(date.getTime() - System.currentTimeMillis()) > MAX_SKEW) {
      SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      iso.setTimeZone(TimeZone.getTimeZone("UTC"));
      return error("RequestTimeTooSkewed", "The difference between the request time and the current time is too large.",
          "<RequestTime>" + iso.format(date) + "</RequestTime><ServerTime>" + iso.format(new Date())
              + "</ServerTime><MaxAllowedSkewMilliseconds>" + MAX_SKEW + "</MaxAllowedSkewMilliseconds>");
    }
    switch (state.s3Session(exchange.getRequestHeaders().getFirst("x-amz-security-token"))) {
      case 0:
        return null;
      case 1:
        return error("ExpiredToken", "The provided token has expired.", "");
      default:
        return error("InvalidToken", "The provided token is malformed or otherwise invalid.", "");
    }
  }

  private static Date parseDate(String text, String pattern) {
    if (text == null) {
      return null;
    }
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return format.parse(text);
    } catch (java.text.ParseException e) {
      return null;
    }
  }

  private static String error(String code, String message, String extra) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
        + "</Message>" + extra + "<RequestId>" + Long.toHexString(System.nanoTime()) + "</RequestId></Error>";
  }

  /** The payload of an aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n", until size 0. */
  private static byte[] unchunk(byte[] body) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int pos = 0;
    while (pos < body.length) {
      int lineEnd = pos;
      while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
        lineEnd++;
      }
      String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
      int size = Integer.parseInt(StringUtils.substringBefore(header, ";").trim(), 16);
      if (size == 0) {
        break;
      }
      // Chunk signatures are skipped, not verified as S3 does.
      out.write(body, lineEnd + 2, size);
      pos = lineEnd + 2 + size + 2;
    }
    return out.toByteArray();
  }

  private static StoredObject object(byte[] bytes, String contentType) {
    StoredObject o = new StoredObject();
    o.bytes = bytes;
    o.contentType = StringUtils.defaultIfEmpty(contentType, "application/octet-stream");
    o.lastModified = System.currentTimeMillis();
    try {
      StringBuilder hex = new StringBuilder("\"");
      for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
        hex.append(String.format("%02x", b & 0xff));
      }
      o.etag = hex.append('"').toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    return o;
  }

  /**
   * Range and conditional headers are ignored, so a read is always a full 200 where S3 could give
   * 206 or 304.
   */
  private static void send(HttpExchange exchange, String method, StoredObject o) throws IOException {
    SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    http.setTimeZone(TimeZone.getTimeZone("GMT"));
    exchange.getResponseHeaders().set("Content-Type", o.contentType);
    exchange.getResponseHeaders().set("ETag", o.etag);
    exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(o.lastModified)));
    if (o.cacheControl != null) {
      exchange.getResponseHeaders().set("Cache-Control", o.cacheControl);
    }
    if ("HEAD".equals(method)) {
      exchange.getResponseHeaders().set("Content-Length", String.valueOf(o.bytes.length));
      exchange.sendResponseHeaders(200, -1);
      return;
    }
    exchange.sendResponseHeaders(200, o.bytes.length == 0 ? -1 : o.bytes.length);
    OutputStream out = exchange.getResponseBody();
    InputStream in = new ByteArrayInputStream(o.bytes);
    IOUtils.copy(in, out);
    out.close();
  }

  /**
   * A solid PNG for a sticker image path nobody uploaded, sized as the sticker data says, and for
   * the app's chat wallpapers (cubie/wallpaper/<code>.png).
   */
  @SuppressWarnings("unchecked")
  private StoredObject placeholder(String key) throws IOException {
    if (key.startsWith("cubie/wallpaper/") && key.endsWith(".png")) {
      return object(png(360, 640, key.hashCode()), "image/png");
    }
    if (!key.endsWith(".png") || !key.contains("sticker/")) {
      return null;
    }
    int width = 96;
    int height = 96;
    int rgb = key.hashCode();
    Matcher m = STICKER_IMAGE.matcher(key);
    if (m.find()) {
      Map<String, Object>[] pkg = new Map[1];
      Map<String, Object> sticker = state.stickerOf(m.group(2), pkg);
      if (sticker != null) {
        width = (int) Json.num(sticker.get("width"), width);
        height = (int) Json.num(sticker.get("height"), height);
        rgb = Integer.parseInt(StringUtils.removeStart(StringUtils.defaultIfEmpty(Json.str(pkg[0].get("color")),
            "#888888"), "#"), 16);
      } else if ("category".equals(m.group(1))) {
        width = 48;
        height = 48;
      }
    }
    return object(png(width, height, rgb), "image/png");
  }

  /** A solid-colour RGB PNG. */
  static byte[] png(int width, int height, int rgb) throws IOException {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
    byte[] row = new byte[1 + width * 3];
    for (int x = 0; x < width; x++) {
      row[1 + x * 3] = (byte) (rgb >> 16);
      row[2 + x * 3] = (byte) (rgb >> 8);
      row[3 + x * 3] = (byte) rgb;
    }
    for (int y = 0; y < height; y++) {
      deflate.write(row);
    }
    deflate.close();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(png);
    out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    DataOutputStream h = new DataOutputStream(header);
    h.writeInt(width);
    h.writeInt(height);
    h.write(new byte[] { 8, 2, 0, 0, 0 });
    chunk(out, "IHDR", header.toByteArray());
    chunk(out, "IDAT", raw.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return png.toByteArray();
  }

  private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
    byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
    CRC32 crc = new CRC32();
    crc.update(typeBytes);
    crc.update(data);
    out.writeInt(data.length);
    out.write(typeBytes);
    out.write(data);
    out.writeInt((int) crc.getValue());
  }
}
