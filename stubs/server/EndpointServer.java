/*
 * Stand-in for the app's own servers: the endpoint socket, speaking the framing of
 * client/layer/EpFrameLayer (int32 big-endian length, then one JSON frame with "@type"). One port
 * takes every kind of connection, told apart by the first byte: 0x16 is TLS (the "SSL" layer:
 * plain JSON payloads inside TLS), an ASCII letter is HTTP (handed to the HTTP server, also inside
 * TLS for the AWS SDK), anything else is the "LITE_SECURE" layer (a first frame carrying the
 * device id, then AES/CBC payloads keyed by SHA-256 of it; a first frame that is JSON means plain
 * frames). Login, Heartbeat, SendText/SendAck/SendError, ReceiveText/ReceiveAck,
 * SendLiteText/ReceiveLiteText and RpcRequest/RpcResponse/RpcError are served; frames that need a
 * user wait for the Login. A Login from a client older than the data file's minClientVersion is refused.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;

final class EndpointServer implements ServerState.Delivery {
  static final String SERVER_VERSION = "1.0.0";
  private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;
  private static final Map<String, Object> CLOSE = Json.map("@type", "close");

  private final ServerState state;
  private final SSLContext sslContext;
  private final ServerSocket serverSocket;
  private final int httpPort;
  private final Map<String, Set<Conn>> online = new ConcurrentHashMap<String, Set<Conn>>();
  private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
  private final SecureRandom random = new SecureRandom();

  EndpointServer(ServerState state, int port, int httpPort) throws IOException, GeneralSecurityException {
    this.state = state;
    this.httpPort = httpPort;
    this.sslContext = SelfSignedTls.create();
    this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    state.setDelivery(this);
    Thread acceptor = new Thread(new Runnable() {
      @Override
      public void run() {
        accept();
      }
    }, "nemo-endpoint-accept");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  int getPort() {
    return serverSocket.getLocalPort();
  }

  void stop() {
    IOUtils.closeQuietly(serverSocket);
    for (Socket socket : sockets) {
      IOUtils.closeQuietly(socket);
    }
  }

  private void accept() {
    while (!serverSocket.isClosed()) {
      try {
        final Socket socket = serverSocket.accept();
        sockets.add(socket);
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              serve(socket);
            } catch (IOException | RuntimeException e) {
              if (!(e instanceof SocketException || e instanceof EOFException)) {
                System.out.println("[nemo-server] endpoint connection ended: " + e);
              }
            } finally {
              sockets.remove(socket);
              IOUtils.closeQuietly(socket);
            }
          }
        }, "nemo-endpoint-" + socket.getPort());
        thread.setDaemon(true);
        thread.start();
      } catch (IOException e) {
        if (!serverSocket.isClosed()) {
          System.out.println("[nemo-server] accept failed: " + e);
        }
      }
    }
  }

  private void serve(Socket socket) throws IOException {
    socket.setTcpNoDelay(true);
    InputStream in = socket.getInputStream();
    OutputStream out = socket.getOutputStream();
    int first = in.read();
    if (first < 0) {
      return;
    }
    boolean tls = first == 0x16;
    if (tls) {
      SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
          new ByteArrayInputStream(new byte[] { (byte) first }), true);
      ssl.setUseClientMode(false);
      ssl.startHandshake();
      in = ssl.getInputStream();
      out = ssl.getOutputStream();
      first = in.read();
      if (first < 0) {
        return;
      }
    }
    in = new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) first }), in);
    if (Character.isLetter(first)) {
      pipeToHttp(in, out);
      return;
    }
    Conn conn = new Conn(socket, out);
    DataInputStream data = new DataInputStream(in);
    try {
      if (!tls) {
        byte[] hello = readPayload(data);
        if (hello == null) {
          return;
        }
        if (hello.length > 0 && hello[0] == '{') {
          conn.handle(hello);
        } else {
          conn.liteKey = liteKey(new String(hello, StandardCharsets.UTF_8));
        }
      }
      byte[] payload;
      while ((payload = readPayload(data)) != null) {
        conn.handle(conn.liteKey == null ? payload : crypt(Cipher.DECRYPT_MODE, conn.liteKey, payload));
      }
    } finally {
      conn.close();
    }
  }

  private static byte[] readPayload(DataInputStream data) throws IOException {
    int length;
    try {
      length = data.readInt();
    } catch (EOFException e) {
      return null;
    }
    if (length <= 0 || length > MAX_FRAME_LENGTH) {
      throw new IOException("bad frame length " + length);
    }
    byte[] payload = new byte[length];
    data.readFully(payload);
    return payload;
  }

  private static SecretKeySpec liteKey(String deviceId) throws IOException {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8));
      return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  /** Decrypts "iv + cipher text", or encrypts to it. */
  private byte[] crypt(int mode, SecretKeySpec key, byte[] payload) throws IOException {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      if (mode == Cipher.DECRYPT_MODE) {
        if (payload.length < 32) {
          throw new IOException("lite secure payload too short");
        }
        cipher.init(mode, key, new IvParameterSpec(Arrays.copyOf(payload, 16)));
        return cipher.doFinal(payload, 16, payload.length - 16);
      }
      byte[] iv = new byte[16];
      random.nextBytes(iv);
      cipher.init(mode, key, new IvParameterSpec(iv));
      byte[] body = cipher.doFinal(payload);
      byte[] out = Arrays.copyOf(iv, 16 + body.length);
      System.arraycopy(body, 0, out, 16, body.length);
      return out;
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  private void pipeToHttp(final InputStream in, final OutputStream out) throws IOException {
    final Socket http = new Socket(InetAddress.getLoopbackAddress(), httpPort);
    try {
      Thread upstream = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            IOUtils.copy(in, http.getOutputStream());
            http.shutdownOutput();
          } catch (IOException e) {
            IOUtils.closeQuietly(http);
          }
        }
      }, "nemo-http-pipe");
      upstream.setDaemon(true);
      upstream.start();
      IOUtils.copy(http.getInputStream(), out);
      out.flush();
    } finally {
      IOUtils.closeQuietly(http);
    }
  }

  @Override
  public void deliver(String uid, Map<String, Object> frame, Object exceptConnection) {
    Set<Conn> conns = online.get(uid);
    if (conns != null) {
      for (Conn conn : conns) {
        if (conn != exceptConnection) {
          conn.send(frame);
        }
      }
    }
  }

  /** One logged-in (or logging-in) client connection with its own writer thread. */
  private final class Conn {
    private final Socket socket;
    private final String clientIp;
    private final BlockingQueue<Map<String, Object>> outbox = new LinkedBlockingQueue<Map<String, Object>>();
    private final List<Map<String, Object>> pending = new ArrayList<Map<String, Object>>();
    private volatile SecretKeySpec liteKey;
    private String uid;

    Conn(Socket socket, final OutputStream out) {
      this.socket = socket;
      this.clientIp = socket.getInetAddress().getHostAddress();
      Thread writer = new Thread(new Runnable() {
        @Override
        public void run() {
          DataOutputStream data = new DataOutputStream(out);
          try {
            Map<String, Object> frame;
            while ((frame = outbox.take()) != CLOSE) {
              byte[] payload = Json.write(frame).getBytes(StandardCharsets.UTF_8);
              if (liteKey != null) {
                payload = crypt(Cipher.ENCRYPT_MODE, liteKey, payload);
              }
              data.writeInt(payload.length);
              data.write(payload);
              data.flush();
            }
          } catch (IOException | InterruptedException e) {
            IOUtils.closeQuietly(Conn.this.socket);
          }
        }
      }, "nemo-endpoint-writer");
      writer.setDaemon(true);
      writer.start();
    }

    void send(Map<String, Object> frame) {
      outbox.add(frame);
    }

    void close() {
      if (uid != null && online.containsKey(uid)) {
        online.get(uid).remove(this);
      }
      outbox.add(CLOSE);
    }

    void handle(byte[] payload) throws IOException {
      Map<String, Object> frame = Json.readMap(new String(payload, StandardCharsets.UTF_8));
      String type = Json.str(frame.get("@type"));
      if ("Login".equals(type)) {
        login(frame);
      } else if ("Heartbeat".equals(type)) {
        send(Json.map("@type", "HeartbeatResponse", "id", frame.get("id"), "serverTime", System.currentTimeMillis()));
      } else if (uid == null) {
        pending.add(frame);
      } else {
        process(type, frame);
      }
    }

    private void login(Map<String, Object> frame) {
      String base = state.login(Json.str(frame.get("uid")), Json.str(frame.get("device")));
      Object sequenceId = frame.get("sequenceId");
      if (!state.clientVersionSupported(Json.str(frame.get("clientVersion")))) {
        // the code the app reads as VERSION_INCOMPATIABLE
        send(Json.map("@type", "LoginError", "code", 99, "error", "client version below the minimum", "serverVersion",
            SERVER_VERSION, "sequenceId", sequenceId));
        return;
      }
      if (base == null) {
        send(Json.map("@type", "LoginError", "code", 1, "error", "unknown account or device", "serverVersion",
            SERVER_VERSION, "sequenceId", sequenceId));
        return;
      }
      uid = base;
      Set<Conn> conns = online.get(uid);
      if (conns == null) {
        online.putIfAbsent(uid, new CopyOnWriteArraySet<Conn>());
        conns = online.get(uid);
      }
      conns.add(this);
      send(Json.map("@type", "LoginResponse", "serverVersion", SERVER_VERSION, "sequenceId", sequenceId, "clientIP",
          clientIp));
      for (Map<String, Object> waiting : pending) {
        process(Json.str(waiting.get("@type")), waiting);
      }
      pending.clear();
    }

    private void process(String type, Map<String, Object> frame) {
      if ("SendText".equals(type)) {
        boolean accepted = state.sendText(uid, this, frame);
        send(accepted ? Json.map("@type", "SendAck", "messageId", frame.get("messageId"))
            : Json.map("@type", "SendError", "sendText", frame));
      } else if ("ReceiveAck".equals(type)) {
        state.receiveAck(uid, Json.str(frame.get("messageId")));
      } else if ("SendLiteText".equals(type)) {
        state.sendLiteText(uid, this, frame);
      } else if ("RpcRequest".equals(type)) {
        Object id = frame.get("id");
        try {
          List<Object> params = frame.get("params") instanceof List ? castList(frame.get("params"))
              : new ArrayList<Object>();
          send(Json.map("@type", "RpcResponse", "id", id, "result", new EndpointRpc(state, uid).call(
              Json.str(frame.get("method")), params)));
        } catch (ServerError e) {
          send(Json.map("@type", "RpcError", "id", id, "code", e.code, "error", e.errorText(), "serverVersion",
              SERVER_VERSION));
        } catch (ClassCastException | IndexOutOfBoundsException | NullPointerException e) {
          send(Json.map("@type", "RpcError", "id", id, "code", ServerError.SYNTAX, "error", String.valueOf(e),
              "serverVersion", SERVER_VERSION));
        } catch (RuntimeException e) {
          e.printStackTrace();
          send(Json.map("@type", "RpcError", "id", id, "code", ServerError.PLATFORM, "error", String.valueOf(e),
              "serverVersion", SERVER_VERSION));
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static List<Object> castList(Object value) {
    return (List<Object>) value;
  }
}
