/*
 * Subscribes to and unsubscribes from pub channels over two transports: subscribeFromUrl posts
 * through RpcRestClient, while unsubscribe sends a frame through NemoRpcService. Both turn
 * unexpected DomainExceptions into SyntaxErrorException.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.mapper.VoidMapper;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.client.rpcrest.RpcRestClient.RequestConfig;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.PubChannelSubscribeException;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

public class PubChannelService {
	private final NemoRpcService nemoRpcService;
	private final RpcRestClient rpcRestClient;
	
	public PubChannelService(NemoRpcService nemoRpcService, RpcRestClient rpcRestClient) {
		this.nemoRpcService = nemoRpcService;
		this.rpcRestClient = rpcRestClient;
	}
	
	/**
	 * Only the raw URL is sent. A PubChannelSubscribeException is caught first and rethrown as is,
	 * and every other domain failure becomes SyntaxErrorException.
	 */
	public void subscribeFromUrl(final String rawUrl) throws PubChannelSubscribeException, AsyncException {
		try {
			rpcRestClient.execute(new RequestConfig<Void>() {
				@Override
				public Requestable<Void> config(RequestBuilder builder) {
					return builder.withHttpPost()
							.withPath("/pubChannelService/subscribeFromUrl")
							.withAddParam("rawUrl", rawUrl)
							.build(Void.class);
				}
			});
		}  catch (PubChannelSubscribeException e) {
			throw e;
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
	
	public void unsubscribe(String subscriberUid, String broadcasterUid) throws AsyncException {
		try {
			// Arguments are positional, subscriber first and then broadcaster. VoidMapper maps the
			// reply, which the method does not return.
			nemoRpcService.sendFrameWithResult("pubChannelService.unsubscribe", new Object[] {subscriberUid, broadcasterUid}, VoidMapper.INSTANCE);
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		} 
	}
}
