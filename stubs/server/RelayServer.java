/*
 * Stand-in for the app's own servers: the VoIP relay. Plain TCP carrying varint-length-delimited
 * Voip.Frame protobufs; command frames are signed with HMAC-SHA1 keyed by the sender's device id
 * (a device the account signed up with). The dialer's Dial opens a call, the receiver's Receive
 * joins it; state changes are passed to the peer (ACCEPT -> ACCEPTED, REJECT -> REJECTED,
 * HANG_UP -> HUNG_UP, BUSY -> PEER_BUSY), pings are answered, voice packets relayed, a lost peer
 * gives PEER_BROKEN and an unanswered call DIAL_TIMEOUT / RECEIVE_TIMEOUT after 60 s.
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

import com.google.protobuf.ByteString;
import com.obtazo.nemo.voip.frame.Voip;

final class RelayServer {
  private static final long ANSWER_TIMEOUT_SECONDS = 60;

  private final ServerState state;
  private final ServerSocket serverSocket;
  private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

  private static final class Call {
    final String dialId;
    final String receiverUid;
    volatile Leg dialer;
    volatile Leg receiver;
    volatile boolean accepted;

    Call(String dialId, String receiverUid) {
      this.dialId = dialId;
      this.receiverUid = receiverUid;
    }
  }

  private static final class Leg {
    final Socket socket;
    final OutputStream out;
    byte[] key;
    Call call;

    Leg(Socket socket) throws IOException {
      this.socket = socket;
      this.out = socket.getOutputStream();
    }

    synchronized void write(Voip.Frame frame) {
      try {
        frame.writeDelimitedTo(out);
        out.flush();
      } catch (IOException e) {
        IOUtils.closeQuietly(socket);
      }
    }
  }

  RelayServer(ServerState state, int port) throws IOException {
    this.state = state;
    this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(new Runnable() {
      @Override
      public void run() {
        while (!serverSocket.isClosed()) {
          try {
            final Socket socket = serverSocket.accept();
            Thread thread = new Thread(new Runnable() {
              @Override
              public void run() {
                serve(socket);
              }
            }, "nemo-relay-" + socket.getPort());
            thread.setDaemon(true);
            thread.start();
          } catch (IOException e) {
            if (!serverSocket.isClosed()) {
              System.out.println("[nemo-server] relay accept failed: " + e);
            }
          }
        }
      }
    }, "nemo-relay-accept");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  int getPort() {
    return serverSocket.getLocalPort();
  }

  void stop() {
    IOUtils.closeQuietly(serverSocket);
    timer.shutdownNow();
    for (Call call : calls.values()) {
      end(call, null);
    }
  }

  private static byte[] hmac(byte[] key, Voip.Command command) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, "HmacSHA1"));
      return mac.doFinal(command.toByteArray());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Voip.Frame signed(byte[] key, Voip.Command.Builder command) {
    Voip.Command built = command.build();
    return Voip.Frame.newBuilder().setCommand(built).setHmacSha1(ByteString.copyFrom(hmac(key, built))).build();
  }

  private static Voip.Frame unsigned(Voip.Command.Builder command) {
    return Voip.Frame.newBuilder().setCommand(command).setHmacSha1(ByteString.EMPTY).build();
  }

  /** The device key of uid that signed the frame, or null. */
  private byte[] signer(String uid, Voip.Frame frame) {
    String device;
    for (int i = 0; (device = state.deviceOf(uid, i)) != null; i++) {
      byte[] key = device.getBytes(StandardCharsets.UTF_8);
      if (MessageDigest.isEqual(hmac(key, frame.getCommand()), frame.getHmacSha1().toByteArray())) {
        return key;
      }
    }
    return null;
  }

  private void serve(Socket socket) {
    Leg leg = null;
    try {
      socket.setTcpNoDelay(true);
      leg = new Leg(socket);
      InputStream in = socket.getInputStream();
      Voip.Frame frame;
      while ((frame = Voip.Frame.parseDelimitedFrom(in)) != null) {
        if (frame.hasPacket()) {
          Call call = leg.call;
          Leg peer = peer(leg);
          if (peer != null && call != null && call.accepted) {
            peer.write(Voip.Frame.newBuilder().setPacket(frame.getPacket()).build());
          }
        } else if (frame.hasCommand() && !command(leg, frame)) {
          break;
        }
      }
    } catch (IOException e) {
      System.out.println("[nemo-server] relay connection ended: " + e);
    } finally {
      IOUtils.closeQuietly(socket);
      Call call = leg == null ? null : leg.call;
      if (call != null) {
        Leg peer = peer(leg);
        if (peer != null) {
          peer.write(stateChange(peer, call, Voip.StateChange.Type.PEER_BROKEN));
        }
        end(call, null);
      }
    }
  }

  private static Leg peer(Leg leg) {
    Call call = leg.call;
    if (call == null) {
      return null;
    }
    return leg == call.dialer ? call.receiver : call.dialer;
  }

  private static Voip.Frame stateChange(Leg to, Call call, Voip.StateChange.Type type) {
    return signed(to.key, Voip.Command.newBuilder().setStateChange(
        Voip.StateChange.newBuilder().setDialId(call.dialId).setType(type)));
  }

  /** Handles one command; false ends the connection. */
  private boolean command(Leg leg, Voip.Frame frame) {
    Voip.Command command = frame.getCommand();
    Call call = leg.call;
    if (call == null) {
      if (command.hasDial()) {
        return dial(leg, frame, command.getDial());
      }
      if (command.hasReceive()) {
        return receive(leg, frame, command.getReceive());
      }
      return false;
    }
    if (!MessageDigest.isEqual(hmac(leg.key, command), frame.getHmacSha1().toByteArray())) {
      System.out.println("[nemo-server] relay: bad hmac on call " + call.dialId);
      return false;
    }
    if (command.hasPing()) {
      leg.write(signed(leg.key, Voip.Command.newBuilder().setPong(Voip.Pong.newBuilder().setPing(command.getPing()))));
    } else if (command.hasStateChange()) {
      Voip.StateChange.Type type = command.getStateChange().getType();
      Voip.StateChange.Type toPeer = type == Voip.StateChange.Type.ACCEPT ? Voip.StateChange.Type.ACCEPTED
          : type == Voip.StateChange.Type.REJECT ? Voip.StateChange.Type.REJECTED
          : type == Voip.StateChange.Type.HANG_UP ? Voip.StateChange.Type.HUNG_UP
          : type == Voip.StateChange.Type.BUSY ? Voip.StateChange.Type.PEER_BUSY : null;
      Leg peer = peer(leg);
      if (toPeer != null && peer != null) {
        peer.write(stateChange(peer, call, toPeer));
      }
      if (type == Voip.StateChange.Type.ACCEPT) {
        call.accepted = true;
      } else if (toPeer != null) {
        end(call, leg);
        return false;
      }
    }
    return true;
  }

  private boolean dial(Leg leg, Voip.Frame frame, Voip.Dial dial) {
    leg.key = signer(dial.getDialerUid(), frame);
    if (leg.key == null || calls.containsKey(dial.getDialId())) {
      leg.write(unsigned(Voip.Command.newBuilder().setDialResponse(Voip.DialResponse.newBuilder()
          .setDialId(dial.getDialId()).setStatus(Voip.DialResponse.Status.AUTHENTICATION_FAIL))));
      return false;
    }
    final Call call = new Call(dial.getDialId(), dial.getReceiverUid());
    call.dialer = leg;
    leg.call = call;
    calls.put(call.dialId, call);
    leg.write(signed(leg.key, Voip.Command.newBuilder().setDialResponse(Voip.DialResponse.newBuilder()
        .setDialId(call.dialId).setStatus(Voip.DialResponse.Status.OK))));
    timer.schedule(new Runnable() {
      @Override
      public void run() {
        if (!call.accepted && calls.get(call.dialId) == call) {
          Leg dialer = call.dialer;
          Leg receiver = call.receiver;
          if (dialer != null) {
            dialer.write(stateChange(dialer, call, Voip.StateChange.Type.DIAL_TIMEOUT));
          }
          if (receiver != null) {
            receiver.write(stateChange(receiver, call, Voip.StateChange.Type.RECEIVE_TIMEOUT));
          }
          end(call, null);
        }
      }
    }, ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    return true;
  }

  private boolean receive(Leg leg, Voip.Frame frame, Voip.Receive receive) {
    Call call = calls.get(receive.getDialId());
    Voip.ReceiveResponse.Status status = Voip.ReceiveResponse.Status.OK;
    if (call == null || call.dialer == null) {
      status = Voip.ReceiveResponse.Status.DIALER_LOST;
    } else if (!call.receiverUid.equals(receive.getReceiverUid()) || call.receiver != null
        || (leg.key = signer(receive.getReceiverUid(), frame)) == null) {
      status = Voip.ReceiveResponse.Status.AUTHENTICATION_FAIL;
    }
    Voip.Command.Builder response = Voip.Command.newBuilder().setReceiveResponse(
        Voip.ReceiveResponse.newBuilder().setReceiveId(receive.getReceiveId()).setStatus(status));
    if (status != Voip.ReceiveResponse.Status.OK) {
      leg.write(unsigned(response));
      return false;
    }
    call.receiver = leg;
    leg.call = call;
    leg.write(signed(leg.key, response));
    return true;
  }

  /** Forgets the call and closes its legs except keep (closed by its own loop). */
  private void end(Call call, Leg keep) {
    calls.remove(call.dialId, call);
    for (Leg leg : new Leg[] { call.dialer, call.receiver }) {
      if (leg != null) {
        leg.call = null;
        if (leg != keep) {
          IOUtils.closeQuietly(leg.socket);
        }
      }
    }
  }
}
