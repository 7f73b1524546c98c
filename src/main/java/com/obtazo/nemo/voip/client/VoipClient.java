/*
 * Runs one TCP connection to a voice relay server. A single-thread executor first runs the connect
 * task and then the read loop. The loop parses length-prefixed protobuf frames, hands voice bytes
 * to the packet listener, and turns HMAC-checked command frames into events on the event sink.
 * Callers on other threads send frames through one synchronized write method. The socket reference
 * is the shared state: the connect task claims it, the read loop runs while it is set, and
 * whichever path clears it first closes the socket and sends the one disconnected event. After
 * disconnectSync shuts the executor down, the instance cannot connect again.
 */
package com.obtazo.nemo.voip.client;

import com.google.protobuf.ByteString;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.ServerRegions.Server;
import com.obtazo.nemo.voip.event.EventSink;
import com.obtazo.nemo.voip.event.VoipConnectedEvent;
import com.obtazo.nemo.voip.event.VoipDisconnectedEvent;
import com.obtazo.nemo.voip.event.VoipEvent;
import com.obtazo.nemo.voip.event.VoipPingPongEvent;
import com.obtazo.nemo.voip.frame.FrameFactory;
import com.obtazo.nemo.voip.frame.Voip.Command;
import com.obtazo.nemo.voip.frame.Voip.DialResponse;
import com.obtazo.nemo.voip.frame.Voip.Frame;
import com.obtazo.nemo.voip.frame.Voip.ReceiveResponse;
import com.obtazo.nemo.voip.frame.Voip.StateChange.Type;
import com.obtazo.util.DesignContract;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;

import org.apache.commons.io.IOUtils;

public class VoipClient implements IVoipClient {

	/**
	 * Called on the executor thread with each received voice payload, in arrival order.
	 */
	public interface ReceivedVoicePacketListener {
		void onVoicePacket(byte[] voice);
	}

	/**
	 * Passed to Socket.connect; when it runs out, the connect fails with an IOException and the
	 * failure path runs.
	 */
	private static final int CONNECT_TIMEOUT_IN_MS = 20000;

	/**
	 * Listener that drops received voice bytes; the read loop still counts them.
	 */
	public static final ReceivedVoicePacketListener DUMMY_PACKET_LINSTENER = new ReceivedVoicePacketListener() {
		public void onVoicePacket(byte[] voice) {
		}
	};

	private static final Logger logger = Logger.getInstance(VoipClient.class);
	/**
	 * Shared across instances so each client gets a distinct id, starting at 1, for log and
	 * exception messages.
	 */
	private static final AtomicLong CLIENT_COUNTER = new AtomicLong();

	/**
	 * Set by ConnectTask before it connects and cleared by closeSocketWithEvent. Null means not
	 * connected, which stops the read loop and makes write drop frames.
	 */
	private final AtomicReference<Socket> socketRef = new AtomicReference<Socket>();
	/**
	 * One thread, so a read task submitted right after a connect task starts only once the connect
	 * has finished or failed.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final long clientId = VoipClient.CLIENT_COUNTER.incrementAndGet();
	private final ReceivedVoicePacketListener receivedVoicePacketListener;
	/**
	 * Held in an atomic reference so setEventSink can swap the sink while the read thread is
	 * sending events.
	 */
	private final AtomicReference<EventSink<VoipEvent>> eventSinkRef;
	private final FrameFactory frameFactory;

	/**
	 * Incremented by the read thread after each packet is handed to the listener.
	 */
	private int readVoicePacketCount;
	/**
	 * Incremented by writeVoicePacket after each write call, whether or not a socket was there to
	 * take the frame.
	 */
	private int writeVoicePacketCount;

	public VoipClient(ReceivedVoicePacketListener receivedVoicePacketListener,
			EventSink<VoipEvent> eventSink, String device) {
		this.receivedVoicePacketListener = receivedVoicePacketListener;
		this.eventSinkRef = new AtomicReference<EventSink<VoipEvent>>(eventSink);
		// UTF-8 is a charset every Java platform supports, so the catch below only wraps an
		// exception that does not occur.
		try {
			this.frameFactory = new FrameFactory(device.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private void closeSocketWithEvent() {
		// getAndSet makes this run once per socket. Of several threads racing here, only the one
		// that takes the non-null socket closes it and sends the disconnected event.
		Socket existSocket = this.socketRef.getAndSet(null);
		if (existSocket != null) {
			// ConnectTask holds the same lock while it checks isClosed, so a connected event for
			// this socket cannot come after its disconnected event.
			synchronized (existSocket) {
				IOUtils.closeQuietly(existSocket);
				logger.debug("VoipClient#" + this.clientId + " disconnected");
				this.eventSinkRef.get().offer(new VoipDisconnectedEvent(this));
			}
		}
	}

	public void connectAsync(String host, int port) {
		connectAsync(host, port, true);
	}

	/**
	 * With startReadImmediately false, the caller must call startRead later. A read task run
	 * before any connect finds no socket and returns at once.
	 */
	public void connectAsync(String host, int port, boolean startReadImmediately) {
		try {
			this.executor.submit(new ConnectTask(port, host));
			if (startReadImmediately) {
				startRead();
			}
		} catch (RejectedExecutionException e) {
			this.eventSinkRef.get().offer(new VoipDisconnectedEvent(this));
		}
	}

	public void disconnectSync() {
		// Closing first makes a read blocked in parseDelimitedFrom, or a pending connect, throw.
		// The executor's task then ends within the wait below.
		Socket toInterruptSocket = this.socketRef.get();
		if (toInterruptSocket != null) {
			synchronized (toInterruptSocket) {
				IOUtils.closeQuietly(toInterruptSocket);
			}
		}
		this.executor.shutdown();
		try {
			// Waits at most 3 s. The finally block then clears the reference and sends the
			// disconnected event if no task did so already.
			this.executor.awaitTermination(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			closeSocketWithEvent();
		}
	}

	/**
	 * Runs on the read thread. A frame failing the HMAC check ends the connection. Otherwise one
	 * branch maps the command to an event or a reply, tested in order: dial response, receive
	 * response, ping, pong, key exchange, state change.
	 */
	private void doCommand(Frame frame) {
		boolean success = this.frameFactory.validateHmac(frame);
		if (!success) {
			logger.error("voip client#" + this.clientId + " invalid hmac:" + frame);
			this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.INVALID_HMAC));
			closeSocketWithEvent();
		} else {
			Command command = frame.getCommand();
			if (command.hasDialResponse() && command.getDialResponse().hasStatus()) {
				DialResponse dialResponse = command.getDialResponse();
				switch (dialResponse.getStatus()) {
				case OK:
					logger.debug("onDialResponse:" + dialResponse.getStatus() + ", dialId:"
							+ dialResponse.getDialId());
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.DIALED));
					break;

				case AUTHENTICATION_FAIL:
					logger.error("dialResponse authentication fail:" + dialResponse.getDialId());
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.AUTHENTICATION_FAIL));
					break;
					
				case PLATFORM_ERROR:
					logger.error("dialResponse platform error:" + dialResponse.getDialId());
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.PLATFORM_ERROR));
					break;

				default:
					logger.error("unexpected dialResponse type:" + dialResponse.getStatus());
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.UNEXPECTED_CLIENT_FRAME));
					break;

				}
				
				
			} else if (command.hasReceiveResponse() && command.getReceiveResponse().hasStatus()) {
				ReceiveResponse receiveResponse = command.getReceiveResponse();
				switch (receiveResponse.getStatus()) {
				case OK:
					logger.debug("onReceiveResponse:" + receiveResponse.getStatus() + ", receiveId:"
							+ receiveResponse.getReceiveId());
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.RECEIVED));
					break;

				case AUTHENTICATION_FAIL:
					logger.error("receiveResponse authentication fail");
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.AUTHENTICATION_FAIL));
					break;
					
				case PLATFORM_ERROR:
					logger.error("receiveResponse platform error");
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.PLATFORM_ERROR));
					break;
					
				case DIALER_LOST:
					logger.warn("receiveResponse dialer lost");
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.DIALER_LOST));
					break;
					
				default:
					logger.error("unexpected receiveResponse type:" + receiveResponse.getStatus());
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.UNEXPECTED_CLIENT_FRAME));
					break;

				}

			} else if (command.hasPing()) {
				// Replies from the read thread through the synchronized write, so a pong may fall
				// between voice frames but never inside one.
				Frame pong = this.frameFactory.pong(command.getPing());
				write(pong);
			} else if (command.hasPong()) {
				String pingIdString = command.getPong().getPing().getPingId();
				// The ping id is the send time in ms written by writePing, so the round trip is
				// now minus that; e.g. sent at 1000 and read at 1250 gives 250 ms.
				long pingStartTime = Long.parseLong(pingIdString);
				long pingPoneDuration = System.currentTimeMillis() - pingStartTime;
				logger.debug("onPong, duration:" + pingPoneDuration);
        this.eventSinkRef.get().offer(new VoipPingPongEvent(pingPoneDuration));
			} else if (command.hasExchangeKey() && command.getExchangeKey().hasType()) {
				// key exchange commands are ignored
			} else if (command.hasStateChange() && command.getStateChange().hasType()) {
				String dialId = command.getStateChange().getDialId();
				Type type = command.getStateChange().getType();
				// Each server-reported state maps to the event of the same name; any other type is
				// reported as an unexpected frame.
				switch (type) {
				case ACCEPTED:
					logger.debug("onAccepted:" + dialId);
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.ACCEPTED));
					break;
				case REJECTED:
					logger.debug("onRejected:" + dialId);
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.REJECTED));
					break;
				case HUNG_UP:
					logger.debug("onHungup:" + dialId);
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.HUNG_UP));
					break;
				case PEER_BROKEN:
					logger.debug("onPeerBroken:" + dialId);
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.PEER_BROKEN));
					break;
				case DIAL_TIMEOUT:
					logger.debug("onDialTimeout:" + dialId);
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.DIAL_TIMEOUT));
					break;
				case RECEIVE_TIMEOUT:
					logger.debug("onReceiveTimeout:" + dialId);
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.RECEIVE_TIMEOUT));
					break;
				case PEER_BUSY:
					logger.debug("onPeerBusy:" + dialId);
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.PEER_BUSY));
					break;
				default:
					logger.error("unexpected state change type:" + type);
					this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.UNEXPECTED_CLIENT_FRAME));
					break;
				}
			} else {
				logger.error("unexpect command:" + command);
				this.eventSinkRef.get().offer(new VoipEvent(VoipEvent.Type.UNEXPECTED_CLIENT_FRAME));
			}
		}
	}

	public int getReadVoicePacketCount() {
		return this.readVoicePacketCount;
	}

	/**
	 * Empty string when not connected or when the socket has no remote address yet. Otherwise
	 * InetSocketAddress.getHostName is used, which may do a reverse DNS lookup.
	 */
	public String getRemoteHostName() {
		Socket socket = this.socketRef.get();
		String remoteHostName;
		if (socket == null) {
			remoteHostName = "";
		} else {
			InetSocketAddress remoteSocketAddress = (InetSocketAddress)socket.getRemoteSocketAddress();
			remoteHostName = remoteSocketAddress == null ? "" : remoteSocketAddress.getHostName();
		}
		return remoteHostName;
	}

	public int getWriteVoicePacketCount() {
		return this.writeVoicePacketCount;
	}

	public void setEventSink(EventSink<VoipEvent> newEventSink) {
		// The new sink receives all later events, including those sent by a read loop already
		// running.
		DesignContract.preCondition(newEventSink != null);
		this.eventSinkRef.set(newEventSink);
	}

	/**
	 * Queues the read loop behind any pending connect task. If the executor is shut down, it
	 * closes the socket with an event instead.
	 */
	public void startRead() {
		try {
			this.executor.submit(new ReadFrameTask());
		} catch (RejectedExecutionException e) {
			closeSocketWithEvent();
		}
	}

	/**
	 * writeDelimitedTo prefixes the frame with its length, matching parseDelimitedFrom on the
	 * reading side. Without a socket the frame is silently dropped. The audio, ping and state
	 * threads all write, so one frame goes out whole before the next.
	 */
	private synchronized void write(Frame frame) {
		Socket socket = this.socketRef.get();
		if (socket != null) {
			try {
				OutputStream outputStream = socket.getOutputStream();
				frame.writeDelimitedTo(outputStream);
				outputStream.flush();
			} catch (IOException e) {
				logger.error("voip socket#" + this.clientId + " write fail", e);
				closeSocketWithEvent();
			}
		}
	}

	public void writeAccept(String dialId) {
		// The state types this client sends (ACCEPT, BUSY, HANG_UP, REJECT) are distinct values
		// from those it receives (ACCEPTED, PEER_BUSY, HUNG_UP, REJECTED).
		Frame frame = this.frameFactory.stateChange(dialId, Type.ACCEPT);
		write(frame);
	}

	public void writeBusy(String dialId) {
    Frame frame = this.frameFactory.stateChange(dialId, Type.BUSY);
    write(frame);
  }
	
	public void writeDial(String dialId, String dialerUid, String receiverUid) {
		Frame frame = this.frameFactory.dial(dialId, dialerUid, receiverUid);
		write(frame);
	}

	public void writeHangup(String dialId) {
		Frame frame = this.frameFactory.stateChange(dialId, Type.HANG_UP);
		write(frame);
	}

	public void writePing(String dialId) {
	  // The current time in ms becomes the ping id, which the pong handler subtracts from the time
	  // of arrival.
	  Frame ping = this.frameFactory.ping(dialId, Long.toString(System.currentTimeMillis()));
    write(ping);
  }

	public void writeReceive(String dialId, String uid) {
		// Each call gets a fresh random receive id; the id in the receive response is logged when
		// it arrives.
		String receiveId = UUID.randomUUID().toString();
		Frame frame = this.frameFactory.receive(dialId, receiveId, uid);
		write(frame);
	}

	public void writeReject(String dialId) {
		Frame frame = this.frameFactory.stateChange(dialId, Type.REJECT);
		write(frame);
	}

	public void writeVoicePacket(ByteBuffer voicePacket) {
		// Copies the remaining bytes from the backing array starting at position, without moving
		// the buffer's position; e.g. position 4 and remaining 160 copy bytes 4 to 163. The buffer
		// must be array-backed, as array() throws otherwise.
		Frame packet = this.frameFactory.packet(ByteString.copyFrom(voicePacket.array(), voicePacket
				.position(), voicePacket.remaining()));
		write(packet);
		this.writeVoicePacketCount++;
	}

	/**
	 * Read loop run on the executor. However it ends, the finally in run closes the socket and
	 * sends the disconnected event.
	 */
	private final class ReadFrameTask implements Runnable {
		private void doReading(InputStream inputStream) {
			// Stops when another thread has cleared the socket reference, at end of stream, on a
			// frame with neither packet nor command, or on a read error.
			while (VoipClient.this.socketRef.get() != null) {
				try {
					Frame frame = Frame.parseDelimitedFrom(inputStream);
					// parseDelimitedFrom returns null when the stream ends cleanly before a new
					// frame starts.
					if (frame == null) {
						logger.warn("voip socket#" + VoipClient.this.clientId
								+ " disconnect from server");
						break;
					}
					if (frame.hasPacket()) {
						byte[] packet = frame.getPacket().toByteArray();
						VoipClient.this.receivedVoicePacketListener.onVoicePacket(packet);
						VoipClient.this.readVoicePacketCount++;
					} else if (frame.hasCommand()) {
						doCommand(frame);
					} else {
						logger.warn("voip socket#" + VoipClient.this.clientId
								+ " receive Unknown frame:" + frame);
						VoipClient.this.eventSinkRef.get().offer(
								new VoipEvent(VoipEvent.Type.UNEXPECTED_CLIENT_FRAME));
						break;
					}
				} catch (IOException e) {
					logger.error("voip socket#" + VoipClient.this.clientId + " read fail:"
							+ e.getClass() + " - " + e.getMessage() + ", force stop:");
					break;
				}
			}
		}

		public void run() {
			try {
				// No socket means the connect failed or the socket was already closed, so there is
				// nothing to read.
				Socket socket = VoipClient.this.socketRef.get();
				if (socket == null) {
					return;
				}
				InputStream inputStream;
				try {
					inputStream = socket.getInputStream();
				} catch (IOException e) {
					return;
				}
				doReading(inputStream);
			} finally {
				closeSocketWithEvent();
			}
		}
	}

	public final class ConnectTask implements Runnable {

		private final int port;
		private final String host;

		public ConnectTask(int port, String host) {
			this.port = port;
			this.host = host;
		}

		public void run() {

			Socket socket;
			try {
				// The socket is published before connecting so disconnectSync can close it and
				// abort a connect in progress.
				socket = SocketFactory.getDefault().createSocket();
				// Refuses to replace a socket already held; the exception is thrown inside the
				// executor task.
				if (!VoipClient.this.socketRef.compareAndSet(null, socket)) {
					throw new IllegalStateException("could not connect again on connected VoipClient#"
							+ VoipClient.this.clientId);
				}
				socket.connect(new InetSocketAddress(this.host, this.port), CONNECT_TIMEOUT_IN_MS);
				// Throws if another thread closed the socket after connect returned, which sends
				// the task down the failure path.
				socket.getInputStream();
			} catch (IOException e) {
				logger.warn("voip socket#" + VoipClient.this.clientId + " connecting fail:" + this.host
						+ ":" + this.port + ", cause:" + e.getMessage());
				// Clears the reference and sends a disconnected event, so a failed connect is
				// reported the same way as a lost connection.
				closeSocketWithEvent();
				return;
			}
			InetSocketAddress remoteSocketAddress = (InetSocketAddress)socket.getRemoteSocketAddress();
			Server server = new Server(remoteSocketAddress.getAddress().getHostAddress(),
					remoteSocketAddress.getPort());
			// Uses the same socket lock as the close paths, so no close can land between the
			// closed check and the connected event.
			synchronized (socket) {
				if (socket.isClosed()) {
					logger.warn("voip socket#" + VoipClient.this.clientId + " connected:" + server
							+ ", but was closed by other thread, abort.");
				} else {
					logger.debug("voip socket#" + VoipClient.this.clientId + " connected:" + server);
					VoipClient.this.eventSinkRef.get().offer(new VoipConnectedEvent(server, VoipClient.this));
				}
			}
		}
	}

}
