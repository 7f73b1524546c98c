/*
 * Client-side wrapper for the board voting endpoints. Each public method builds one request under
 * the /boardVotingService path and hands it to the shared RpcRestClient through executeWithFuture,
 * which returns an IFuture instead of blocking. The request is described by an anonymous
 * RequestConfig. Its config method sets the path, the HTTP verb and the parameters on the supplied
 * RequestBuilder, and chooses how the response body is mapped. Vote, create and close calls use
 * withHttpPost, while lookups and listings use withHttpGetNoCache. The only state held is the
 * client passed to the constructor.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.mapper.SingleWrapperMapper;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.vote.BoardVotingCountDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingVoterDto;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class BoardVotingService {
	
	private final RpcRestClient rpcRestClient;
	
	public BoardVotingService(RpcRestClient rpcRestClient) {
		this.rpcRestClient = rpcRestClient;
	}
	
	/**
	 * The id parameter is final so the anonymous RequestConfig can capture it. The builder calls
	 * inside config run only when the client invokes config, not when this method is called. The
	 * Boolean result is produced by SingleWrapperMapper rather than by mapping to a plain class.
	 */
	public IFuture<Boolean> voteAgree(final String boardVotingId) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<Boolean>() {

			@Override
			public Requestable<Boolean> config(RequestBuilder builder) {
				return builder
							.withPath("/boardVotingService/voteAgree")
							.withHttpPost()
							.withAddParam("boardVotingId", boardVotingId)
							.build(new SingleWrapperMapper());
			}
			
		});
		
	}
	
	/**
	 * Same request shape as voteAgree; only the endpoint path differs.
	 */
	public IFuture<Boolean> voteDisagree(final String boardVotingId) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<Boolean>() {

			@Override
			public Requestable<Boolean> config(RequestBuilder builder) {
				return builder
							.withPath("/boardVotingService/voteDisagree")
							.withHttpPost()
							.withAddParam("boardVotingId", boardVotingId)
							.build(new SingleWrapperMapper());
			}
			
		});

	}
	
	/**
	 * The category is sent as its enum constant name via name(), so a null boardCategory fails
	 * with NullPointerException when config builds the request. The forumCountry argument is sent
	 * under the parameter name country, not forumCountry. The created voting is decoded directly
	 * into BoardVotingDto.
	 */
	public IFuture<BoardVotingDto> createVoting(final String title, final String description, final BoardCategory boardCategory, final String iconUrl, final String forumCountry) {
		
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<BoardVotingDto>() {

			@Override
			public Requestable<BoardVotingDto> config(RequestBuilder builder) {
				return builder
						.withPath("/boardVotingService/createVoting")
						.withHttpPost()
						.withAddParam("title", title)
						.withAddParam("description", description)
						.withAddParam("boardCategory", boardCategory.name())
						.withAddParam("iconUrl", iconUrl)
						.withAddParam("country", forumCountry)
						.build(BoardVotingDto.class);
			}
			
		});
		
	}

	/**
	 * Read-only lookup of a single voting by id, decoded into BoardVotingDto.
	 */
	public IFuture<BoardVotingDto> findVoting(final String boardVotingId) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<BoardVotingDto>() {

			@Override
			public Requestable<BoardVotingDto> config(RequestBuilder builder) {
				return builder
						.withPath("/boardVotingService/findVoting")
						.withHttpGetNoCache()
						.withAddParam("boardVotingId", boardVotingId)
						.build(BoardVotingDto.class);
			}
			
		});
	}

	/**
	 * Fetches the count data for one voting as its own DTO, separate from findVoting.
	 */
	public IFuture<BoardVotingCountDto> getVotingCount(final String boardVotingId) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<BoardVotingCountDto>() {

			@Override
			public Requestable<BoardVotingCountDto> config(RequestBuilder builder) {
				return builder
						.withPath("/boardVotingService/getVotingCount")
						.withHttpGetNoCache()
						.withAddParam("boardVotingId", boardVotingId)
						.build(BoardVotingCountDto.class);
			}
			
		});
	}
	
	/**
	 * Requests a page of votings that starts at startBoardVotingId and asks for size entries. The
	 * int size is passed through its own withAddParam overload.
	 */
	public IFuture<List<BoardVotingDto>> listVotings(final String startBoardVotingId, final int size) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<List<BoardVotingDto>>() {

			@Override
			public Requestable<List<BoardVotingDto>> config(RequestBuilder builder) {
				// An anonymous TypeReference subclass keeps the full type List<BoardVotingDto>,
				// which a plain List.class literal would lose to erasure, so the response maps to
				// typed DTOs.
				return builder
						.withPath("/boardVotingService/listVotings")
						.withHttpGetNoCache()
						.withAddParam("startBoardVotingId", startBoardVotingId)
						.withAddParam("size", size)
						.build(new TypeReference<List<BoardVotingDto>>(){});
			}
			
		});
	}

	/**
	 * Looks up voter data for the given voting id only; no user id is passed in the request.
	 */
	public IFuture<BoardVotingVoterDto> findVoter(final String boardVotingId) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<BoardVotingVoterDto>() {

			@Override
			public Requestable<BoardVotingVoterDto> config(RequestBuilder builder) {
				return builder
						.withPath("/boardVotingService/findVoter")
						.withHttpGetNoCache()
						.withAddParam("boardVotingId", boardVotingId)
						.build(BoardVotingVoterDto.class);
			}
			
		});
	}	
	
	/**
	 * The public name differs from the remote one: this posts to closeVotingByCreator. Like the
	 * vote calls, it maps the answer with SingleWrapperMapper.
	 */
	public IFuture<Boolean> closeVoting(final String boardVotingId) {
		return rpcRestClient.executeWithFuture(new RpcRestClient.RequestConfig<Boolean>() {

			@Override
			public Requestable<Boolean> config(RequestBuilder builder) {
				return builder
							.withPath("/boardVotingService/closeVotingByCreator")
							.withHttpPost()
							.withAddParam("boardVotingId", boardVotingId)
							.build(new SingleWrapperMapper());
			}
			
		});
	}

}
