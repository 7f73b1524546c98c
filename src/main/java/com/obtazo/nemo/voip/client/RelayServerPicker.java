/*
 * Picks relay servers for a call: up to two random servers from each region listed by the node
 * service. Fetched regions are cached by putting the same object into a bounded queue until it is
 * full. Each pick takes one entry, so one fetch serves the current pick and up to five later ones
 * before the node service is asked again. prefetchSync fills the queue ahead of time when it is
 * empty. reset empties it so the next pick fetches afresh.
 */
package com.obtazo.nemo.voip.client;

import com.obtazo.nemo.client.service.NodeService;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.ServerRegions;
import com.obtazo.nemo.util.ServerRegions.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * {@link RelayServerPicker} is a singleton that caches relay server regions
 * fetched from the node service in {@link #regionsPool} and randomly picks up
 * to two relay servers per region.
 */

public enum RelayServerPicker {
	INSTANCE;

	private static final Logger logger = Logger.getInstance(RelayServerPicker.class);

	/**
	 * Capacity 5 bounds how many later picks reuse one fetch.
	 */
	private final BlockingQueue<ServerRegions> regionsPool = new ArrayBlockingQueue<ServerRegions>(5);

	public List<Server> pickServersSync(NodeService nodeService) {
		List<Server> picked;
		ServerRegions cached = regionsPool.poll();
		if (cached != null) {
			picked = randomPickTwoPerRegion(cached);
		} else {
			ServerRegions serverRegions = nodeService.findRelayServerRegions();
			if (serverRegions == null || serverRegions.isEmpty()) {
				logger.warn("no relay server regions in home server");
				// Nothing is cached here, so the next call asks the node service again.
				picked = Collections.emptyList();
			} else {
				// Offers the same object until the queue refuses it; starting from an empty queue
				// that is five entries.
				while (regionsPool.offer(serverRegions)) {// cache into pool
				}
				picked = randomPickTwoPerRegion(serverRegions);
			}
		}
		return picked;
	}
	
	public void prefetchSync(NodeService nodeService){
	  if (regionsPool.isEmpty()) {
	    ServerRegions serverRegions = nodeService.findRelayServerRegions();
	    if (serverRegions == null || serverRegions.isEmpty()) {
	      logger.warn("no relay server regions in home server, abort prefetch");
	    } else {
	      while (regionsPool.offer(serverRegions)) {// cache into pool
	      }
	      logger.debug("prefetch relay server regions success");
	    }
	  }	  
	}

	/**
	 * Shuffles a copy of each region's list, so the cached lists stay unchanged. E.g. a region of
	 * 5 servers gives 2, a region of 1 gives 1, and an empty region gives none.
	 */
	private List<Server> randomPickTwoPerRegion(ServerRegions serverRegions) {
		List<Server> picked = new ArrayList<Server>();
		for (Iterator<Entry<String, List<Server>>> iter = serverRegions.regionEntries().iterator(); iter.hasNext();) {
			Entry<String, List<Server>> entry = iter.next();
			ArrayList<Server> shuffle = new ArrayList<Server>(entry.getValue());
			if (!shuffle.isEmpty()) {
				Collections.shuffle(shuffle);
				picked.addAll(shuffle.subList(0, Math.min(shuffle.size(), 2)));
			}
		}
		return picked;
	}

	public void reset() {
		this.regionsPool.clear();
	}

}
