/*
 * Hands out endpoint servers one at a time from a small in-memory batch and refills the batch only
 * when it runs dry. A fresh non-empty list from the node service is saved to preferences through
 * the handler. Otherwise the saved preferences are used, or the built-in server list as a last
 * resort. Each batch is de-duplicated, shuffled and capped at five.
 */
package com.obtazo.nemo.client.home;

import android.os.Handler;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.client.ServerInfo;
import com.obtazo.nemo.client.ServerType;
import com.obtazo.nemo.client.service.NodeService;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.Pref;
import com.obtazo.nemo.util.ServerRegions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class EndPointServerPicker {

	private final Logger logger = Logger.getInstance();
	
	private final Pref pref;
	private final NodeService nodeService;
	private final ServerType serverType;
	private final Handler handler;
	/**
	 * The current batch; pickServer takes servers from the front and refills only when it is
	 * empty.
	 */
	private final List<ServerInfo> serverInfos = new ArrayList<ServerInfo>();

	public EndPointServerPicker(Pref pref, NodeService nodeService, ServerType serverType, Handler handler) {
		this.pref = pref;
		this.nodeService = nodeService;
		this.serverType = serverType;
		this.handler = handler;
	}
	
	/**
	 * Example: eight fetched entries with two duplicates leave six, which are shuffled and cut to
	 * five. Five calls return them in turn, and the sixth call fetches again. If every source is
	 * empty, remove(0) throws IndexOutOfBoundsException.
	 */
	public ServerInfo pickServer() {
		if(serverInfos.size() == 0) {

			final List<ServerRegions.Server> endpointInfos = nodeService.listEndPointServers();
			final List<ServerInfo> newServerInfos = new ArrayList<ServerInfo>();
			for (ServerRegions.Server endpointServerInfo : endpointInfos) {
				newServerInfos.add(serverType.createEndPointServerInfo(endpointServerInfo.getHost(),
						endpointServerInfo.getPort()));
			}

			final List<ServerInfo> refresh;
			if(newServerInfos.size() > 0) {
				refresh = newServerInfos;
				// The save is posted rather than run inline, so the preference write happens later
				// on the handler's thread.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						pref.saveEndPointServers(newServerInfos);
					}
				});
			}
			else {
				refresh = restoreServerInfos();
			}
		
			serverInfos.addAll(shuffleTop5(refresh));
			logger.info("retrieved endpoint servers:" + serverInfos);
		}
		return serverInfos.remove(0);
	}

	private final List<ServerInfo> restoreServerInfos() {
		List<ServerInfo> cachedEndPointServers = pref.listEndPointServers();
		// Falls back to the constant server list only when nothing was cached.
		if(cachedEndPointServers.size() <= 0) {
			cachedEndPointServers = Collections.unmodifiableList(Constants.SERVER_TYPE.getEndpointServerInfos());
		}
		return cachedEndPointServers;
	}

	private List<ServerInfo> shuffleTop5(List<ServerInfo> refresh) {
		// The HashSet drops duplicates using ServerInfo's equals and hashCode. The ArrayList copy
		// gives shuffle a list it can reorder.
		List<ServerInfo> set = new ArrayList<ServerInfo>(new HashSet<ServerInfo>(refresh));
		Collections.shuffle(set);
		return set.subList(0, Math.min(5, set.size()));
	}
}
