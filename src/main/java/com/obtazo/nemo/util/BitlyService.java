package com.obtazo.nemo.util;

import com.obtazo.nemo.client.ServerType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Shortens a URL through the bit.ly v4 API. Blocking: run it off the UI thread. Any failure
 * (no network, no access token, refused) is thrown, and callers keep the long URL.
 */
public class BitlyService {

  // The stand-in server when nemo.server names one (see ServerType.localServer).
  private static final String SHORTEN_URL = (ServerType.localServer(null) != null ? "http://" + ServerType.localServer(null)
      : "https://api-ssl.bitly.com") + "/v4/shorten";
  /** The bit.ly access token of the app's account; none is set in this build. */
  private static final String ACCESS_TOKEN = "";

  public String getShortUrl(String longUrl) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(SHORTEN_URL).openConnection();
    try {
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Authorization", "Bearer " + ACCESS_TOKEN);
      connection.setRequestProperty("Content-Type", "application/json");
      ObjectNode request = ClientObjectMappers.getSimple().createObjectNode();
      request.put("long_url", longUrl);
      String body = request.toString();
      OutputStream out = connection.getOutputStream();
      try {
        out.write(body.getBytes("UTF-8"));
      } finally {
        out.close();
      }
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED) {
        throw new IOException("bit.ly answered " + code);
      }
      InputStream in = connection.getInputStream();
      try {
        JsonNode link = ClientObjectMappers.getSimple().readTree(IOUtils.toString(in, "UTF-8")).get("link");
        if (link == null || link.getTextValue() == null) {
          throw new IOException("bit.ly answer has no link");
        }
        return link.getTextValue();
      } finally {
        in.close();
      }
    } finally {
      connection.disconnect();
    }
  }
}
