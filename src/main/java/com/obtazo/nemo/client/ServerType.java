/*
 * Lists the server environments the client can target, each with a home host and a fixed list of
 * endpoint servers. From the chosen constant it derives the home URL scheme, the socket factory,
 * the relay regions and the endpoint info to connect to. LOCAL takes its addresses from the
 * nemo.server system property, read once when the enum is initialized. PRODUCTION and
 * TEST_ON_PRODUCTION share hosts and URL rules, and differ only in which of isProduction and
 * isTestOnProduction returns true.
 */
package com.obtazo.nemo.client;

import android.net.SSLCertificateSocketFactory;

import com.obtazo.nemo.util.ServerRegions;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public enum ServerType {
  PRODUCTION(
      "home.example",
      Arrays.asList(new ServerInfo("endpoint4.example",  443),
          new ServerInfo("endpoint5.example", 443),
                    new ServerInfo("endpoint6.example", 443)
      )), TEST_ON_PRODUCTION(
      "home.example",
      Arrays.asList(new ServerInfo("endpoint4.example",  443),
                    new ServerInfo("endpoint5.example", 443),
                    new ServerInfo("endpoint6.example", 443)
      )),
  TEST(
      "test-home.example:6680",
      Arrays.asList(
          new ServerInfo("test-endpoint.example", 3553),
          new ServerInfo("test-endpoint.example", 23553))),
  /**
   * Both LOCAL values read the property while the enum class initializes, so setting it later has
   * no effect.
   */
  LOCAL(localServer("192.168.56.1:6680"),
          Arrays.asList(localServerInfo("192.168.56.1:3553"))
  );

    private final String homeUrlHost;
    /**
     * Built with Arrays.asList, so each list is fixed-size: get and set work, but add and remove
     * throw.
     */
    private final List<ServerInfo> endpointServerInfos;

    /**
     * The system property nemo.server ("host:port") points LOCAL at a server on this machine, such
     * as the stand-in server; without it, the given address is used.
     */
    public static String localServer(String fallback) {
        return System.getProperty("nemo.server", fallback);
    }

    private static ServerInfo localServerInfo(String fallback) {
        // The value must be a host and a port joined by one colon: "somehost:3553" gives host
        // somehost and port 3553. A missing port throws ArrayIndexOutOfBoundsException and a
        // non-numeric one throws NumberFormatException, either of which fails the enum's class
        // initialization.
        String[] hostAndPort = localServer(fallback).split(":");
        return new ServerInfo(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
    }

    ServerType(final String homeUrlHost, List<ServerInfo> endpointServerInfos) {
        this.homeUrlHost = homeUrlHost;
        this.endpointServerInfos = endpointServerInfos;
    }

    public ServerInfo createEndPointServerInfo(String host, int port) {
        // LOCAL ignores the given host and port and returns its single configured endpoint; the
        // other types wrap the arguments as given.
        return this == LOCAL ? LOCAL.endpointServerInfos.get(0) : new ServerInfo(host, port);
    }

    /**
     * The non-local factory uses a 30000 ms TLS handshake timeout.
     */
    public SocketFactory createSocketFactory() {
        switch (this) {
            case LOCAL:
                // The local server's certificate is self-signed, so every certificate is trusted,
                // as SSLCertificateSocketFactory.getInsecure does; that factory's sockets fail
                // where the platform's TLS provider isn't its own (ClassCastException in
                // createSocket), so a plain TLS context is used.
                try {
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, new TrustManager[] { new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    } }, null);
                    return context.getSocketFactory();
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            default:
                return SSLCertificateSocketFactory.getDefault(30000);
        }
    }

    public List<ServerInfo> getEndpointServerInfos() {
        return endpointServerInfos;
    }

    /**
     * PRODUCTION and TEST_ON_PRODUCTION build https URLs, while TEST and LOCAL build plain http.
     * The suffix is appended unchanged, so it needs its own leading slash: "/api" gives scheme,
     * host, then "/api".
     */
    public String getHomeUrl(final String suffix) {
        switch (this) {
            case PRODUCTION:
            case TEST_ON_PRODUCTION:
                return "https://" + homeUrlHost + suffix;
            default:
                return "http://" + homeUrlHost + suffix;
        }
    }

    public ServerRegions getRelayServerRegions() {
        switch (this) {
            case LOCAL:
            case TEST:
                // TEST and LOCAL report one region named after the constant, at the first
                // endpoint's address but on port 3500 rather than the endpoint's own port.
                return new ServerRegions.Builder().put(name(), endpointServerInfos.get(0).getAddress(), 3500).build();
            case PRODUCTION:
            case TEST_ON_PRODUCTION:
                // Both production relay entries sit under the same "jp" region key.
                return new ServerRegions.Builder()
                        .put("jp", "relay2.example", 443)
                        .put("jp", "relay3.example", 443)
                        .build();
            // The cases cover all four constants, so this throw is reached only if a constant is
            // added without a case.
            default:
                throw new IllegalArgumentException();
        }
    }

    public boolean isProduction() {
        // TEST_ON_PRODUCTION returns false here even though it uses the production servers.
        return this == PRODUCTION;
    }

    public boolean isTestOnProduction() {
        return this == TEST_ON_PRODUCTION;
    }
}
