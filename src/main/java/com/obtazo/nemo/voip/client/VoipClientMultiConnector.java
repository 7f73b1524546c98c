/*
 * Keeps the first of several parallel relay connections that succeeds and tears down the rest.
 * Each client reports CONNECTED or DISCONNECTED through offer, which queues a ProcessEventTask
 * behind any earlier task, so events are handled strictly in arrival order alongside the picking
 * and connecting tasks. A pick queues its ConnectTask, and a settled outcome queues a
 * DestroyResourcesTask. The first CONNECTED wins; every other report, including a late CONNECTED,
 * counts as a failure.
 */
package com.obtazo.nemo.voip.client;

import com.obtazo.nemo.client.service.NodeService;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.ServerRegions.Server;
import com.obtazo.nemo.voip.client.VoipClient.ReceivedVoicePacketListener;
import com.obtazo.nemo.voip.event.DummyVoipEventSink;
import com.obtazo.nemo.voip.event.EventSink;
import com.obtazo.nemo.voip.event.VoipConnectedEvent;
import com.obtazo.nemo.voip.event.VoipDisconnectedEvent;
import com.obtazo.nemo.voip.event.VoipEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * it will prefetch relay server regions, then choose and connect to the best servers and call VoipClient.startRead on the first connected one
 * 
 * all state is only touched by tasks running on the single-thread executor
 */
public class VoipClientMultiConnector implements EventSink<VoipEvent> {
	private static final Logger logger = Logger.getInstance(VoipClientMultiConnector.class);
	private static final int MAX_DISCOVER_VOIPSERVER_RETRY = 3;
	
	public final class PrefetchRelayServerRegionsTask implements Runnable {
		@Override
		public void run() {
			RelayServerPicker.INSTANCE.prefetchSync(nodeService);
		}
	}
	
	public final class PickRelayServerTask implements Runnable {
		@Override
		public void run() {
			List<Server> servers = Collections.emptyList();
			// Up to three picks. After an empty result it waits 2000 ms, then 4000 ms, and the
			// last attempt breaks without sleeping, so there are at most 6 s of sleep.
			for (int i=0; i < MAX_DISCOVER_VOIPSERVER_RETRY; i++) {
				servers = RelayServerPicker.INSTANCE.pickServersSync(nodeService);
				if (servers.isEmpty() == false || i+1 == MAX_DISCOVER_VOIPSERVER_RETRY) {
					break;
				}
				
				try {
					logger.warn("could not pick relay servers, retry:" + (i+1));
					Thread.sleep((i + 1) * 2000);
				} catch (InterruptedException ignored) {
					// Restores the interrupt flag and stops retrying; servers is then still empty
					// and the placeholder below is used.
					Thread.currentThread().interrupt();
					break;
				}
			}
			
			if (servers.isEmpty()) {
				// placeholder server, its connect fails and reports the disconnect
				servers = Arrays.asList(new Server("127.0.0.5", 0));
			}
			// Queued behind any waiting task rather than run inline; dropped with a false result
			// if the executor is already shut down.
			trySubmitTask(new ConnectTask(servers));
		}
	}
	
	private final class ConnectTask implements Runnable {
		private final List<Server> servers;
		
		public ConnectTask(List<Server> servers) {
			this.servers = servers;
		}
		
		@Override
		public void run() {
			StringBuilder serverNames = new StringBuilder();
			// Sets the failure threshold that ProcessEventTask compares against; with the single
			// server from connectSingle, one failure ends the attempt.
			totalClientSize = servers.size();
			for (Server server: servers) {
				// Passes this connector, whose offer turns each reported event into a
				// ProcessEventTask.
				notConnectedClients.add(new VoipClient(receivedVoicePacketListener, VoipClientMultiConnector.this, uniqueDeviceId));
				serverNames.append(server.toString()).append(", ");
			}
			
			logger.debug("starting choose best voip servers:" + serverNames);
			int index = 0;
			// HashSet order is not insertion order, so which client gets which server is
			// arbitrary; index walks servers in list order.
			for (VoipClient client: notConnectedClients) {
				Server server = servers.get(index);
				index++;
				client.connectAsync(server.getHost(), server.getPort(), false);
			}
		}
		
	}
	
	private final class ProcessEventTask implements Runnable {
		private final VoipEvent event;
		
		public ProcessEventTask(VoipEvent event) {
			this.event = event;
		}

		/**
		 * The winner leaves notConnectedClients before the loop below disconnects everyone left,
		 * and its sink becomes rootEventSink before startRead, so its later events bypass this
		 * connector.
		 */
		private void doSuccessClient(VoipConnectedEvent event) {
			VoipClient client = event.getVoipClient();
			
			notConnectedClients.remove(client);
			success = true;
			client.setEventSink(rootEventSink);
			client.startRead();
			
			rootEventSink.offer(event);
			
			// The losers keep this connector as their sink, so any report they make later is
			// handled as a failure by the else branch below.
			for (VoipClient restClient: new ArrayList<VoipClient>(notConnectedClients)) {
				restClient.disconnectSync();
			}
		}
		
		
		@Override
		public void run() {
			// Set by DestroyResourcesTask; events still queued after teardown are ignored.
			if (allProcessed == true) {
				return;
			}
			
			// Only the first CONNECTED wins; a CONNECTED after success falls through and is torn
			// down like a failure.
			if (event.getType() == VoipEvent.Type.CONNECTED && success == false) {
				doSuccessClient((VoipConnectedEvent)event);
			} else {
				VoipClient failClient = null;
				if (event.getType() == VoipEvent.Type.CONNECTED) {
					failClient = ((VoipConnectedEvent)event).getVoipClient();
				}
				if (event.getType() == VoipEvent.Type.DISCONNECTED) {
					failClient = ((VoipDisconnectedEvent)event).getVoipClient();
				}
				if (failClient != null) {
					// Switched to the dummy before disconnecting, so whatever this client reports
					// from now on is discarded instead of queued here.
					failClient.setEventSink(DummyVoipEventSink.INSTANCE);
					failClient.disconnectSync();
					// A set, so repeated reports from one client count once.
					failedClients.add(failClient);
				}
				
				// Example with three servers: three failures and no success give 3 == 3, so the
				// picker is reset, one DISCONNECTED goes to the root sink and teardown is queued.
				// After one success, two failures give 2 == 3 - 1 and only teardown is queued.
				if (failedClients.size() == totalClientSize && success == false) {
					logger.warn("all connects to " + totalClientSize + " (servers) failed, abort");
					RelayServerPicker.INSTANCE.reset();
					
					// Only one DISCONNECTED is reported for the whole attempt, carrying an
					// arbitrary failed client.
					VoipClient failedOne = failedClients.iterator().next();
					if (failedOne != null) {
						rootEventSink.offer(new VoipDisconnectedEvent(failedOne));
					}
					
					trySubmitTask(new DestroyResourcesTask());
				} else if (failedClients.size() == totalClientSize - 1 && success == true) {
					trySubmitTask(new DestroyResourcesTask());
				}
			}
		}
	}
	
	private final class DestroyResourcesTask implements Runnable {
		@Override
		public void run() {
			// Set first so any ProcessEventTask queued after this one returns at once.
			allProcessed = true;
			// Failed clients were never removed from this set, so they are disconnected here again
			// along with any still pending.
			for (VoipClient client : notConnectedClients) {
				client.setEventSink(DummyVoipEventSink.INSTANCE);
				client.disconnectSync();
			}
			notConnectedClients.clear();
			failedClients.clear();
		}
	}

	/**
	 * Clients created by ConnectTask; the winner is removed, while failed ones stay until
	 * teardown.
	 */
	private final Set<VoipClient> notConnectedClients = new HashSet<VoipClient>();
	private final Set<VoipClient> failedClients = new HashSet<VoipClient>();
	private final NodeService nodeService;
	private final ExecutorService executor;
	private final ReceivedVoicePacketListener receivedVoicePacketListener;
	private final EventSink<VoipEvent> rootEventSink;
	private final String uniqueDeviceId;
	/**
	 * Becomes true once and is never reset, so each connector settles on at most one winner.
	 */
	private boolean success;
	private boolean allProcessed;
	
	
	private int totalClientSize;
	
	public VoipClientMultiConnector(
			ReceivedVoicePacketListener receivedVoicePacketListener,
			EventSink<VoipEvent> rootEventSink, String uniqueDeviceId, NodeService nodeService) {
		this.nodeService = nodeService;
		// One thread, so tasks run one at a time in submission order; a sleeping pick delays every
		// event queued behind it.
		this.executor = Executors.newSingleThreadExecutor();
		this.receivedVoicePacketListener = receivedVoicePacketListener;
		this.rootEventSink = rootEventSink;
		this.uniqueDeviceId = uniqueDeviceId;
		
		// Queued before any connect request can be, so a pick always starts after the prefetch has
		// finished.
		trySubmitTask(new PrefetchRelayServerRegionsTask());
	}

	public void connectBest() {
		trySubmitTask(new PickRelayServerTask());
	}

	
	/**
	 * Skips picking; with totalClientSize 1, a single failure reports DISCONNECTED to the root
	 * sink.
	 */
	public void connectSingle(Server server) {
		trySubmitTask(new ConnectTask(Arrays.asList(server)));
	}

	/**
	 * shutdown lets already queued tasks, including this teardown, finish, while tasks they try to
	 * submit afterwards are rejected. It waits up to 3 s; a second call does nothing because its
	 * submit is rejected.
	 */
	public void destroySync() {
		if (trySubmitTask(new DestroyResourcesTask())) {
			executor.shutdown();
			try {
				executor.awaitTermination(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			
			logger.debug("voip client multi connector destroyed");
		}
	}
	
	@Override
	public boolean offer(VoipEvent event) {
		return trySubmitTask(new ProcessEventTask(event));
	}
	
	/**
	 * Returns false only on rejection; an exception thrown while the task runs ends up in the
	 * Future that submit returns, which is discarded here.
	 */
	private boolean trySubmitTask(Runnable task) {
		boolean submitted = false;
		try {
			executor.submit(task);
			submitted = true;
		} catch (RejectedExecutionException e) {
			// executor already shut down, report as not submitted
		}
		
		return submitted;
	}

	

}
