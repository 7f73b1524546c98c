/*
 * Asynchronous client for follow relationships. Each method describes one REST request through a
 * RequestConfig callback, passes it to RpcRestClient.executeWithFuture, and returns that future
 * without waiting. Follow and unfollow are POSTs that carry the target uid as a request parameter.
 * The read calls use withHttpGetNoCache. The three list calls page by a start uid plus a size and
 * decode generic list results through Jackson TypeReference.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.mapper.SingleWrapperMapper;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.follow.FollowerInfoDto;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class FollowService implements IFollowService {
	private final RpcRestClient rpcRestClient;

	public FollowService(RpcRestClient rpcRestClient) {
		this.rpcRestClient = rpcRestClient;
	}

	@Override
	public IFuture<Boolean> isFollowing(final String followingUid) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<Boolean>() {

			@Override
			public Requestable<Boolean> config(RequestBuilder builder) {
				// The Boolean result comes from SingleWrapperMapper rather than from a plain
				// class, unlike the other calls here.
				return builder.withPath("/followService/isFollowing") //
						.withHttpGetNoCache() //
						.withAddParam("followingUid", followingUid) //
						.build(new SingleWrapperMapper());
			}
		});
	}

	@Override
	public IFuture<Void> unfollow(final String followingUid) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<Void>() {

			@Override
			public Requestable<Void> config(RequestBuilder builder) {
				// The uid is sent as a request parameter, not a JSON body. The future carries no
				// value and only signals completion or failure.
				return builder.withPath("/followService/unfollow") //
						.withHttpPost() //
						.withAddParam("followingUid", followingUid) //
						.build(Void.class);
			}
		});
	}

	@Override
	public IFuture<Void> follow(final String followingUid) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<Void>() {

			@Override
			public Requestable<Void> config(RequestBuilder builder) {
				// Same request shape as unfollow, differing only in path.
				return builder.withPath("/followService/follow") //
						.withHttpPost() //
						.withAddParam("followingUid", followingUid) //
						.build(Void.class);
			}
		});
	}

	@Override
	public IFuture<List<AccountDto>> listFollowings(final String startFollowingUid, final int size) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<List<AccountDto>>() {

			@Override
			public Requestable<List<AccountDto>> config(RequestBuilder builder) {
				// startFollowingUid and size are passed as query parameters. The anonymous
				// TypeReference subclass keeps the List<AccountDto> element type available to
				// Jackson at runtime, which a plain class literal could not express.
				return builder.withPath("/followService/listFollowings") //
						.withHttpGetNoCache() //
						.withAddParam("startFollowingUid", startFollowingUid) //
						.withAddParam("size", size) //
						.build(new TypeReference<List<AccountDto>>() {
						});
			}
		});
	}

	@Override
	public IFuture<List<FollowerInfoDto>> listFollowerInfos(final String startFollowerUid, final int size) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<List<FollowerInfoDto>>() {

			@Override
			public Requestable<List<FollowerInfoDto>> config(RequestBuilder builder) {
				// Pages followers by startFollowerUid and size like listFollowers, but each
				// element decodes to FollowerInfoDto instead of AccountDto.
				return builder.withPath("/followService/listFollowerInfos") //
						.withHttpGetNoCache() //
						.withAddParam("startFollowerUid", startFollowerUid) //
						.withAddParam("size", size) //
						.build(new TypeReference<List<FollowerInfoDto>>() {
						});
			}
		});
	}

	@Override
	public IFuture<List<AccountDto>> listFollowers(final String startFollowerUid, final int size) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<List<AccountDto>>() {

			@Override
			public Requestable<List<AccountDto>> config(RequestBuilder builder) {
				// Same paging parameters as listFollowerInfos, with results decoded as AccountDto
				// elements.
				return builder.withPath("/followService/listFollowers") //
						.withHttpGetNoCache() //
						.withAddParam("startFollowerUid", startFollowerUid) //
						.withAddParam("size", size) //
						.build(new TypeReference<List<AccountDto>>() {
						});
			}
		});
	}

}
