/*
 * Implements IPushService by posting a VoIP dialing push request to the server through
 * RpcRestClient.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.client.rpcrest.RpcRestClient.RequestConfig;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

public class PushService implements IPushService {
	private final RpcRestClient rpcRestClient;
	
	public PushService(RpcRestClient rpcRestClient) {
		this.rpcRestClient = rpcRestClient;
	}
	
	/**
	 * Posts the dial id, receiver uid and ip as parameters and ignores the reply. Any
	 * DomainException becomes SyntaxErrorException, without the original attached.
	 */
	@Override
	public void pushVoipDialing(final String dialId, final String receiverUid, final String ip) throws AsyncException {
		try {
			rpcRestClient.execute(new RequestConfig<Void>() {
				@Override
				public Requestable<Void> config(RequestBuilder builder) {
					return builder.withHttpPost()
							.withPath("/pushService/pushVoipDialing")
							.withAddParam("dialId", dialId)
							.withAddParam("receiverUid", receiverUid)
							.withAddParam("ip", ip)
							.build(Void.class);
				}
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
}
