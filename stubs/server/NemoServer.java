/*
 * Stand-in for the app's own servers: starts every channel on this machine, bound to 127.0.0.1.
 * One port takes the endpoint socket (TLS or lite secure) and all HTTP (RPC REST /rpc-api/...,
 * home /api/..., S3-compatible storage, CDN paths, placeholders); the VoIP relay has its own port,
 * advertised by /nodeService/relay-server-regions. State lives in memory only.
 *
 *   java ... server.NemoServer [port [relayPort]]     (defaults 5580 and 3500; 0 = any free port)
 *   -Dnemo.server.host=10.0.2.2 sets the host advertised for the endpoint and relay (default 127.0.0.1)
 */
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public final class NemoServer {
  private final String advertisedHost = System.getProperty("nemo.server.host", "127.0.0.1");
  private ServerState state;
  private HttpServer http;
  private ExecutorService httpExecutor;
  private EndpointServer endpoint;
  private RelayServer relay;

  public static void main(String[] args) throws Exception {
    NemoServer server = new NemoServer();
    server.start(args.length > 0 ? Integer.parseInt(args[0]) : 5580, args.length > 1 ? Integer.parseInt(args[1]) : 3500);
    System.out.println("[nemo-server] endpoint, RPC REST, home, storage and CDN on " + server.getAddress()
        + " (HTTP also direct on 127.0.0.1:" + server.getHttpPort() + "), VoIP relay on " + server.advertisedHost + ":"
        + server.getRelayPort());
    System.out.println("[nemo-server] point the app at it with -Dnemo.server=" + server.getAddress());
  }

  /** Starts on free ports. */
  public void start() throws IOException {
    start(0, 0);
  }

  public synchronized void start(int port, int relayPort) throws IOException {
    state = new ServerState(ServerState.loadData());
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
    httpExecutor = Executors.newCachedThreadPool();
    http.setExecutor(httpExecutor);
    http.createContext("/", new HttpApi(state, new StorageApi(state), this));
    http.start();
    try {
      endpoint = new EndpointServer(state, port, getHttpPort());
    } catch (GeneralSecurityException e) {
      stop();
      throw new IOException("no TLS identity", e);
    }
    relay = new RelayServer(state, relayPort);
    state.setPublicBase("http://" + getAddress());
  }

  public synchronized void stop() {
    if (relay != null) {
      relay.stop();
    }
    if (endpoint != null) {
      endpoint.stop();
    }
    if (http != null) {
      http.stop(0);
      httpExecutor.shutdownNow();
    }
  }

  /** The endpoint and HTTP port (the one the app is pointed at). */
  public int getPort() {
    return endpoint.getPort();
  }

  /** The HTTP server's own port (plain HTTP only). */
  public int getHttpPort() {
    return http.getAddress().getPort();
  }

  public int getRelayPort() {
    return relay.getPort();
  }

  /** The incoming-call push held for a uid (no push service here): AnswerCall's fields, or null. */
  public Map<String, Object> voipPush(String uid) {
    return state.voipPush(uid);
  }

  /**
   * The last push held for a uid (no push service here), or null: "type" (ReceiveGcmIntentService's
   * action name) and that kind's fields; the host delivers each as a string extra of the RECEIVE intent.
   */
  public Map<String, Object> push(String uid) {
    return state.push(uid);
  }

  /** Replaces the data file's minClientVersion: the endpoint refuses a login from an older client. */
  public void setMinClientVersion(String version) {
    state.setMinClientVersion(version);
  }

  /** "host:port" for the app's one setting (nemo.server). */
  public String getAddress() {
    return advertisedHost + ":" + getPort();
  }

  List<Map<String, Object>> endpointServers() {
    return Collections.singletonList(Json.map("host", advertisedHost, "port", getPort()));
  }

  Map<String, Object> relayServerRegions() {
    return Json.map("LOCAL", Collections.singletonList(Json.map("host", advertisedHost, "port", getRelayPort())));
  }
}
