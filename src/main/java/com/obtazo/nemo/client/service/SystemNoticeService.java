/*
 * Fetches system notices from the server through RpcRestClient: either the recent list or a single
 * notice by id. Each request is tagged with the caller's locale and the Android phone device
 * marker. Each method gives execute a RequestConfig that builds a cacheable GET request, plus a
 * ByteMapper that decodes the UTF-8 response body with SystemNoticeDtoMapper. A DomainException
 * raised by execute is rethrown as a SyntaxErrorException.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.notice.ISystemNoticeDto;
import com.obtazo.nemo.notice.SystemNoticeDtoMapper;
import com.obtazo.volley.request.ByteMapper;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class SystemNoticeService {

	/**
	 * Sent as the supportDevice parameter on both notice requests.
	 */
	public static final String SYSTEM_NOTICE_SUPPORT_DEVICE_ANDROID = "ANDROID_PHONE";
	private final RpcRestClient rpcRestClient;

	public SystemNoticeService(final RpcRestClient rpcRestClient) {
		this.rpcRestClient = rpcRestClient;
	}

	public List<ISystemNoticeDto> listSystemNoticeDtos(final String locale) throws AsyncException {

		try {
			return rpcRestClient
					.execute(new RpcRestClient.RequestConfig<List<ISystemNoticeDto>>() {
						@Override
						public Requestable<List<ISystemNoticeDto>> config(
								final RequestBuilder config) {
							return config.withPath("/systemNoticeService/recentSystemNotices")
									.withHttpGetAllowCache().withAddParam("locale", locale)
									.withAddParam("supportDevice", SYSTEM_NOTICE_SUPPORT_DEVICE_ANDROID)
									.build(new ByteMapper<List<ISystemNoticeDto>>() {
										@Override
										public List<ISystemNoticeDto> map(byte[] response)
												throws IOException {
											// Stays null only until parsing starts; each exit path
											// below assigns it first.
											List<ISystemNoticeDto> results = null;
											try {
												// The body is read as a JSON tree, and each array
												// element is turned back into JSON text with
												// toString so the DTO mapper can decode it alone.
												JsonNode arrayNode = SimpleJsonMapper.getInstance()
														.readTree(new String(response, "UTF-8"));
												results = new ArrayList<ISystemNoticeDto>();
												for (int i = 0; i < arrayNode.size(); i++) {
													JsonNode node = arrayNode.get(i);
													ISystemNoticeDto systemNoticeDto = SystemNoticeDtoMapper
															.getInstance().decode(node.toString());
													results.add(systemNoticeDto);
												}
											} catch (IOException e) {
												// Any IOException, whether from parsing the body or
												// decoding any single element, throws away the items
												// already decoded. If the third of five elements
												// fails, the caller gets an empty list, not two
												// notices.
												results = Collections.emptyList();
											}
											return results;
										}
									});
						}

					});
		} catch (DomainException e) {
			// Turns the domain failure into the client's syntax-error exception, so callers only
			// deal with AsyncException types.
			throw new SyntaxErrorException();
		}
	}

	public ISystemNoticeDto findSystemNoticeDtoById(final String systemNoticeId, final String locale) throws AsyncException {

		try {
			return rpcRestClient
					.execute(new RpcRestClient.RequestConfig<ISystemNoticeDto>() {
						@Override
						public Requestable<ISystemNoticeDto> config(
								final RequestBuilder config) {
							return config.withPath("/systemNoticeService/systemNotice")
									.withHttpGetAllowCache().withAddParam("locale", locale)
									.withAddParam("systemId", systemNoticeId)
									.withAddParam("supportDevice", SYSTEM_NOTICE_SUPPORT_DEVICE_ANDROID)
									.build(new ByteMapper<ISystemNoticeDto>() {
										@Override
										public ISystemNoticeDto map(byte[] response)
												throws IOException {
											// Unlike the list mapper, there is no catch here, so a
											// decoding IOException leaves map instead of being
											// turned into a default value.
											return SystemNoticeDtoMapper.getInstance().decode(new String(response, "UTF-8"));
										}
									});
						}

					});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
 }
