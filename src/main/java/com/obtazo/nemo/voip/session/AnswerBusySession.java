/*
 * Answers an incoming call with a busy reply over its own connection. start() reads the server
 * address from the AnswerCall, connects asynchronously and returns a Future. The private event
 * loop sends a receive command on CONNECTED, a busy reply on RECEIVED, and completes the Future on
 * DISCONNECTED; any other event disconnects. DISCONNECTED and destroySync both take the pending
 * Future with getAndSet(null), so only one of them completes it.
 */
package com.obtazo.nemo.voip.session;

import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.ServerRegions;
import com.obtazo.nemo.voip.client.VoipClient;
import com.obtazo.nemo.voip.event.AbstractVoipEventLoop;
import com.obtazo.nemo.voip.event.VoipEvent;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

public class AnswerBusySession {

	private static final Logger logger = Logger.getInstance(AnswerBusySession.class);

	private final AnswerCall answerCall;
	private final VoipClient client;
	private final EventLoop eventLoop;

	/**
	 * Null means no start is pending, either because start was never called or because the Future
	 * has already been completed.
	 */
	private final AtomicReference<Completer> completerRef = new AtomicReference<Completer>();

	public AnswerBusySession(String uniqueDeviceId, AnswerCall answerCall) {

		this.answerCall = answerCall;

		this.eventLoop = new EventLoop();

		this.client = new VoipClient(VoipClient.DUMMY_PACKET_LINSTENER, eventLoop, uniqueDeviceId);
	}

	public void destroySync() {
		
		Completer completer = completerRef.getAndSet(null);
		if (completer != null)
			completer.complete();
		
		eventLoop.destroy();
		client.disconnectSync();
		
		logger.info("answer busy destroyed");
	}

	public Future<Void> start() {
		Completer completer = new Completer();
		// A second start while one is still pending returns null and does not connect again.
		if (completerRef.compareAndSet(null, completer) == false) {
			completer = null;
		} else {
			ServerRegions.Server server = ServerRegions.Server
					.parse(answerCall.getIpAddressWithPort());
			client.connectAsync(server.getHost(), server.getPort());
			logger.info("answer busy started");
		}
		return completer;
	}

	private class EventLoop extends AbstractVoipEventLoop {
		
		@Override
		protected void processEvent(VoipEvent event) {

			switch (event.getType()) {
			case CONNECTED:
				client.writeReceive(answerCall.getDialId(), answerCall.getReceiverUid());
				break;
			case RECEIVED:
				client.writeBusy(answerCall.getDialId());
				break;
			case DISCONNECTED:
				Completer completer = completerRef.getAndSet(null);
				if (completer != null)
					completer.complete();
				break;
			default:
				client.disconnectSync();
				break;
			}

		}
	}

	/**
	 * A FutureTask wrapping an empty runnable with a null result. complete() runs it, which marks
	 * the Future done so that get() returns null. Running it again after completion does nothing.
	 */
	private static class Completer extends FutureTask<Void> {
		
		public Completer() {
			super(new Runnable() {
				public void run() {
				}
			}, null);
		}

		public void complete() {
			run();
		}

	}
}
