/*
 * Client calls for the open API endpoints: authorizing an app by key and signature, connecting or
 * disconnecting a device for an app, and fetching an app's record. Each method builds one request
 * in an anonymous RequestConfig and hands it to RpcRestClient.execute. Any DomainException the
 * call raises becomes a SyntaxErrorException, except the invalid key and signature types, which
 * authorizeApp lets through. The methods share no mutable state, so they can be called in any
 * order.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.client.rpcrest.RpcRestClient.RequestConfig;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.InvalidOpenApiAppKeyException;
import com.obtazo.nemo.model.InvalidOpenApiAppSignatureException;
import com.obtazo.nemo.model.openapi.OpenApiAppDto;
import com.obtazo.nemo.model.openapi.OpenApiUserAccessTokenDto;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

public class OpenApiService {
	private final NemoRpcService nemoRpcService;
	private final RpcRestClient rpcRestClient;
	
	public OpenApiService(NemoRpcService nemoRpcService, RpcRestClient rpcRestClient) {
		this.nemoRpcService = nemoRpcService;
		this.rpcRestClient = rpcRestClient;
	}
	
	/**
	 * Posts appKey and signature to the authorizeAndroidApp endpoint and maps the server's reply
	 * to OpenApiAppDto; the anonymous config captures both final parameters.
	 */
	public OpenApiAppDto authorizeApp(final String appKey, final String signature) throws AsyncException, InvalidOpenApiAppSignatureException, InvalidOpenApiAppKeyException {
		try {
			return rpcRestClient.execute(new RequestConfig<OpenApiAppDto>() {
				@Override
				public Requestable<OpenApiAppDto> config(RequestBuilder builder) {
					return builder.withHttpPost()
							.withPath("/openApiService/authorizeAndroidApp")
							.withAddParam("appKey", appKey)
							.withAddParam("signature", signature)
							.build(OpenApiAppDto.class);
				}
			});
		} catch (InvalidOpenApiAppSignatureException e) {
			// The two specific catches come before the DomainException catch, so an invalid
			// signature or key reaches the caller with its own type instead of being folded into
			// SyntaxErrorException.
			throw e;
		} catch (InvalidOpenApiAppKeyException e) {
			throw e;
		} catch (DomainException e) {
			// Any other domain failure becomes a new SyntaxErrorException, and the original
			// exception is not attached to it.
			throw new SyntaxErrorException();
		}
	}
	
	public OpenApiUserAccessTokenDto connect(final String openApiAppId, final String appUniqueDeviceId) throws AsyncException {
		try {
			return rpcRestClient.execute(new RequestConfig<OpenApiUserAccessTokenDto>() {
				@Override
				public Requestable<OpenApiUserAccessTokenDto> config(RequestBuilder builder) {
					// appUniqueDeviceId is sent under the parameter name uniqueDeviceId, the same
					// name disconnectDevice uses.
					return builder.withHttpPost()
							.withPath("/openApiService/connect")
							.withAddParam("openApiAppId", openApiAppId)
							.withAddParam("uniqueDeviceId", appUniqueDeviceId)
							.build(OpenApiUserAccessTokenDto.class);
				}
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
	
	public void disconnectDevice(final String openApiAppId, final String appUniqueDeviceId) throws AsyncException {
		try {
			rpcRestClient.execute(new RequestConfig<Void>() {
				@Override
				public Requestable<Void> config(RequestBuilder builder) {
					return builder.withHttpPost()
							.withPath("/openApiService/disconnectDevice")
							.withAddParam("openApiAppId", openApiAppId)
							.withAddParam("uniqueDeviceId", appUniqueDeviceId)
							.build(Void.class);
				}
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
	
	public OpenApiAppDto getApp(final String openApiAppId) throws AsyncException {
		try {
			return rpcRestClient.execute(new RequestConfig<OpenApiAppDto>() {
				@Override
				public Requestable<OpenApiAppDto> config(RequestBuilder builder) {
					// Unlike the other three methods, this one is built with withHttpGetNoCache
					// rather than withHttpPost.
					return builder.withHttpGetNoCache()
							.withPath("/openApiService/getApp")
							.withAddParam("openApiAppId", openApiAppId)
							.build(OpenApiAppDto.class);
				}
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
	
}
