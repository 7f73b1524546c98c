package com.obtazo.nemo.testing;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.client.ServerType;
import com.obtazo.nemo.client.layer.EpFrameLayer;
import com.obtazo.nemo.client.layer.EpFrameLayerSelector;
import com.obtazo.nemo.endpoint.frame.Destination;
import com.obtazo.nemo.endpoint.frame.IEpFrame;
import com.obtazo.nemo.endpoint.frame.JacksonEpFrameMapper;
import com.obtazo.nemo.endpoint.frame.Login;
import com.obtazo.nemo.endpoint.frame.LoginResponse;
import com.obtazo.nemo.endpoint.frame.ReceiveAck;
import com.obtazo.nemo.endpoint.frame.ReceiveLiteText;
import com.obtazo.nemo.endpoint.frame.ReceiveText;
import com.obtazo.nemo.endpoint.frame.RpcError;
import com.obtazo.nemo.endpoint.frame.RpcRequest;
import com.obtazo.nemo.endpoint.frame.RpcResponse;
import com.obtazo.nemo.endpoint.frame.SendAck;
import com.obtazo.nemo.endpoint.frame.SendLiteText;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.MessageInfo;
import com.obtazo.nemo.message.model.MessageProcessor;
import com.obtazo.nemo.message.model.TextMessage;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A second account on its own device: signs up through the same REST paths as the app, keeps its
 * own endpoint connection (the app's frame layer and frame mapper) and sends and receives messages
 * encoded as the app encodes them. Waits idle the main looper, so the app keeps running meanwhile.
 */
public final class OtherDevice implements Closeable {

  private static final JacksonEpFrameMapper MAPPER = new JacksonEpFrameMapper();

  public final String uid;
  public final String nickname;
  public final String token;
  public final String device = UUID.randomUUID().toString();
  private final Socket socket;
  private final EpFrameLayer layer;
  private final List<IEpFrame> received = new CopyOnWriteArrayList<IEpFrame>();

  /** Signs up a new account with a pincode and logs its endpoint connection in. */
  public OtherDevice(String nickname) throws Exception {
    this.nickname = nickname;
    String phone = TestAccounts.newPhoneNumber();
    String pincodeToken = UUID.randomUUID().toString();
    call(null, "accountService/requestPincodeWithSmsEx", "rawPhoneNumber", phone, "defaultCountryCode", "TW",
        "pincodeToken", pincodeToken);
    String pincode = call(null, "accountService/getPincode", "rawPhoneNumber", phone, "defaultCountryCode", "TW",
        "pincodeToken", pincodeToken).get("data").getTextValue();
    JsonNode profile = call(null, "accountService/createProfile", "pincodeToken", pincodeToken, "pincode", pincode,
        "rawPhoneNumber", phone, "defaultCountryCode", "TW", "device", device, "nickname", nickname);
    uid = profile.get("account").get("uid").getTextValue();
    token = profile.get("rpcAccessToken").getTextValue();

    useLiteSecureLayer();
    layer = EpFrameLayerSelector.INSTANCE.select(null, device, MAPPER);
    String[] hostAndPort = ServerType.localServer(null).split(":");
    socket = layer.createSocketFactory().createSocket(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
    layer.begin(socket);
    final InputStream in = socket.getInputStream();
    Thread reader = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          layer.startReadingFrames(in, new EpFrameLayer.ReadEpFrameListener() {
            @Override
            public void onRead(IEpFrame frame) {
              received.add(frame);
            }
          });
        } catch (IOException | RuntimeException e) {
          if (!socket.isClosed()) {
            e.printStackTrace();
          }
        }
      }
    }, "other-device-" + nickname);
    reader.setDaemon(true);
    reader.start();
    send(new Login(uid, device, Constants.CURRENT_VERSION, System.currentTimeMillis()));
    await(LoginResponse.class, null);
  }

  /**
   * Switches endpoint connections, this device's and the app's, to the lite secure layer, as
   * DiagnosisActivity does: Robolectric's TLS cannot back the SSL layer's SSLCertificateSocketFactory.
   */
  public static void useLiteSecureLayer() {
    EpFrameLayerSelector.INSTANCE.setSelectRule(EpFrameLayerSelector.SelectRule.ALWAYS_LITE_SECURE);
  }

  /** Calls the stand-in's RPC REST path as this account (or without one), returns the JSON answer. */
  public JsonNode rest(String path, String... params) throws IOException {
    return call(token, path, params);
  }

  private static JsonNode call(String token, String path, String... params) throws IOException {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < params.length; i += 2) {
      body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
    }
    URL url = new URL("http://" + ServerType.localServer(null) + "/rpc-api/" + path);
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    if (token != null) {
      c.setRequestProperty("X-CUBIE-RPC-ACCESS-TOKEN", token);
    }
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.toString().getBytes("UTF-8"));
    }
    if (c.getResponseCode() != 200) {
      throw new IOException(path + " answered " + c.getResponseCode());
    }
    try (InputStream in = c.getInputStream()) {
      String text = org.apache.commons.io.IOUtils.toString(in, "UTF-8");
      return text.isEmpty() ? null : new ObjectMapper().readTree(text);
    }
  }

  /** Calls an endpoint RPC method (as "friendService.addFriends") and waits for its result. */
  public Object rpc(String method, Object... params) throws Exception {
    final String id = UUID.randomUUID().toString();
    send(new RpcRequest(id, method, params, Constants.CURRENT_VERSION));
    IEpFrame answer = await(IEpFrame.class, new Matcher<IEpFrame>() {
      @Override
      public boolean matches(IEpFrame frame) {
        return frame instanceof RpcResponse && id.equals(((RpcResponse) frame).getId())
            || frame instanceof RpcError && id.equals(((RpcError) frame).getId());
      }
    });
    if (answer instanceof RpcError) {
      throw new IOException(method + ": " + ((RpcError) answer).getError());
    }
    return ((RpcResponse) answer).getResult();
  }

  /** The one-to-one chat topic of this account and the other uid, made by the server if new. */
  public String oneToOneTopic(String otherUid) throws IOException {
    return rest("chatGroupService/findOrCreateOneToOneGroups", "memberUids", otherUid).get(0).get("topic")
        .getTextValue();
  }

  public void send(IEpFrame frame) throws IOException {
    synchronized (socket) {
      layer.writeFrame(frame, socket.getOutputStream());
    }
  }

  /** Sends a message, encoded as the app encodes it, to a topic and waits for the server's SendAck. */
  public DomainMessage sendMessage(String topic, DomainMessage message) throws Exception {
    message.setMessageInfo(MessageInfo.createMessageInfo(topic, uid));
    final String messageId = message.getMessageId();
    send(MessageProcessor.getInstance().toSendText(message));
    await(SendAck.class, new Matcher<SendAck>() {
      @Override
      public boolean matches(SendAck frame) {
        return messageId.equals(frame.getMessageId());
      }
    });
    return message;
  }

  public DomainMessage sendText(String topic, String content) throws Exception {
    return sendMessage(topic, TextMessage.createBySender(content));
  }

  /** Sends a chat status (typing and the like) as the app's SendLiteText does. */
  public void sendLiteText(String topic, String data) throws IOException {
    send(new SendLiteText(UUID.randomUUID().toString(), new Destination(topic), data));
  }

  /** Waits for the next message of the given class on a topic, decodes it as the app does and acks it. */
  @SuppressWarnings("unchecked")
  public <T extends DomainMessage> T receive(final String topic, final Class<T> type) throws Exception {
    ReceiveText frame = await(ReceiveText.class, new Matcher<ReceiveText>() {
      @Override
      public boolean matches(ReceiveText frame) {
        return topic.equals(frame.getDestination().getTopic())
            && type.isInstance(MessageProcessor.getInstance().fromReceiveText(frame));
      }
    });
    send(new ReceiveAck(frame.getMessageId()));
    return (T) MessageProcessor.getInstance().fromReceiveText(frame);
  }

  /** Waits for a chat status on a topic whose data contains the given text. */
  public ReceiveLiteText receiveLiteText(final String topic, final String contains) throws Exception {
    return await(ReceiveLiteText.class, new Matcher<ReceiveLiteText>() {
      @Override
      public boolean matches(ReceiveLiteText frame) {
        return topic.equals(frame.getTopic()) && frame.getData().contains(contains);
      }
    });
  }

  public interface Matcher<T> {
    boolean matches(T frame);
  }

  /** Waits (idling the main looper) for a frame of the type that matches, and takes it. */
  public <T extends IEpFrame> T await(final Class<T> type, final Matcher<T> matcher) throws Exception {
    final AtomicReference<T> found = new AtomicReference<T>();
    Background.until(() -> {
      for (IEpFrame frame : received) {
        if (type.isInstance(frame) && (matcher == null || matcher.matches(type.cast(frame)))) {
          received.remove(frame);
          found.set(type.cast(frame));
          return true;
        }
      }
      return false;
    });
    return found.get();
  }

  /** Whether a frame of the type that matches has arrived, without waiting. */
  public <T extends IEpFrame> boolean hasReceived(Class<T> type, Matcher<T> matcher) {
    for (IEpFrame frame : received) {
      if (type.isInstance(frame) && (matcher == null || matcher.matches(type.cast(frame)))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}
