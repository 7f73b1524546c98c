/*
 * Fetches server endpoint and relay region data from REST paths, using the no-cache GET so every
 * call reaches the server. Runtime, async and domain failures are logged and turned into a
 * fallback value instead of an exception.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.ServerRegions;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class NodeService {
	
	private final Logger logger = Logger.getInstance(NodeService.class);

	private final RpcRestClient rpcRestClient;
	
	public NodeService(RpcRestClient rpcRestClient) {
		this.rpcRestClient = rpcRestClient;
	}

	/**
	 * On failure this returns an immutable empty list, so a caller cannot tell an error from a
	 * server that lists no endpoints, and must not add to the result.
	 */
	public List<ServerRegions.Server> listEndPointServers() {
		try {
			return rpcRestClient.execute(configurator -> {
				return configurator.
						withHttpGetNoCache()
						.withPath("/nodeService/endpoints")
						.build(new TypeReference<List<ServerRegions.Server>>(){});
			});
		} catch (RuntimeException | AsyncException | DomainException e) {
			logger.error("listEndPointServers error", e);
			return Collections.emptyList();
		}
	}
	
	/**
	 * Unlike listEndPointServers, a failure yields null, so callers must null-check the result.
	 */
	public ServerRegions findRelayServerRegions() {
		try {
			return rpcRestClient.execute(configurator -> {
				return configurator.
						withHttpGetNoCache()
						.withPath("/nodeService/relay-server-regions")
						.build(ServerRegions.class);
			});
		} catch (RuntimeException | AsyncException | DomainException e) {
			logger.error("findRelayServerRegions error", e);
			return null;
		}
	}

}
