/*
 * Asks the server for its current time and returns it as a Long, or null when the response is null
 * or not a number.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.mapper.SingleWrapperMapper;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

public class SystemService {
	
	private final RpcRestClient rpcRestClient;

	public SystemService(final RpcRestClient rpcRestClient) {
		this.rpcRestClient = rpcRestClient;
	}

	/**
	 * 
	 * @return the server time; returns null if it cannot be determined
	 * @throws AsyncException
	 */
	public Long findServerTime() throws AsyncException {

		// Starts as null so that both a null response and a failed parse return null.
		Long time = null;
		try {
			String timeString = rpcRestClient
					.execute(new RpcRestClient.RequestConfig<String>() {
						@Override
						public Requestable<String> config(
								final RequestBuilder config) {
							return config
									.withPath("/systemService/serverTime")
									.build(new SingleWrapperMapper());
						}

					});
			// Long.valueOf throws NumberFormatException, a RuntimeException, on text such as
			// "12a"; the catch below handles it and leaves time null.
			if (timeString != null) time = Long.valueOf(timeString);
		} catch (DomainException e) {
			// A domain failure is rethrown instead of being mapped to null.
			throw new SyntaxErrorException();
		}catch (RuntimeException e){
			// an unparseable response leaves the time as null
		}
		return time;
	}
}
