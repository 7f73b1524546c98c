/*
 * Wraps the home server's HTTP API. Each method issues one GET through the shared HTTP service to
 * a path resolved by the server type, checks that the result is valid with content, and decodes
 * the body into a server time, server regions, system notices, ads or endpoint servers. Most
 * methods absorb failures and return null or an empty list. listAdItemDtos instead wraps each
 * failure in NetworkErrorException. The instance keeps no state beyond its collaborators, so calls
 * can come in any order.
 */
package com.obtazo.nemo.client.home;

import com.obtazo.nemo.ads.model.AdItemDtoMapper;
import com.obtazo.nemo.ads.model.UnknownAdItemDto;
import com.obtazo.nemo.client.NetworkErrorException;
import com.obtazo.nemo.client.ServerInfo;
import com.obtazo.nemo.client.ServerType;
import com.obtazo.nemo.http.NemoHttpResult;
import com.obtazo.nemo.http.NemoHttpService;
import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.model.ads.IAdItemDto;
import com.obtazo.nemo.notice.ISystemNoticeDto;
import com.obtazo.nemo.notice.SystemNoticeDtoMapper;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.ServerRegions;
import com.obtazo.util.ClientPlatform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;

public class HomeServerClient {

	private final Logger logger = Logger.getInstance(HomeServerClient.class);

	/**
	 * The fixed support-device value sent with both system-notice requests.
	 */
	private static final String SYSTEM_NOTICE_SUPPORT_DEVICE_ANDROID = "ANDROID_PHONE";

	private final ServerType serverType;
	private final NemoHttpService httpService;
	private final SystemNoticeDtoMapper systemNoticeDtoMapper;

	public HomeServerClient(ServerType serverType, NemoHttpService httpService,
			SystemNoticeDtoMapper systemNoticeDtoMapper) {
		this.serverType = serverType;
		this.httpService = httpService;
		this.systemNoticeDtoMapper = systemNoticeDtoMapper;
	}

	/**
	 * Returns null on an invalid response, an IOException or any RuntimeException. Only a valid
	 * body decoded by SimpleJsonMapper yields a ServerRegions.
	 */
	@Deprecated
	public ServerRegions findRelayServerRegions() {
		try {
			NemoHttpResult response = httpService.get(serverType.getHomeUrl("/api/relay-server-regions"),
					Collections.<BasicNameValuePair> emptyList(), Collections.<String, String> emptyMap());
			if (!response.isValidWithContent()) {
				logger.warn("HomeServerClient.getRelayServerRegions return invalid response: " + response);
				return null;
			} else {
				return SimpleJsonMapper.getInstance().decode(response.getContent(), ServerRegions.class);

			}
		} catch (IOException e) {
			logger.error("getRelayServerRegions error", e);
		} catch (RuntimeException e) {
			logger.error("getRelayServerRegions error", e);
		}
		return null;
	}

	/**
	 * Expects the body to be a bare decimal number. "1500" becomes 1500L, while "15a0" raises
	 * NumberFormatException and yields null. Invalid responses and IO errors also yield null.
	 */
	public Long findServerTime() {
		Long time = null;
		try {
			NemoHttpResult response = httpService.get(serverType.getHomeUrl("/api/server-time"),
					Collections.<BasicNameValuePair> emptyList(), Collections.<String, String> emptyMap());
			if (!response.isValidWithContent()) {
				logger.warn("HomeServerClient.findServerTime return invalid response: " + response);
			} else {
				time = Long.valueOf(response.getContent());
			}
		} catch (NumberFormatException e) {
			logger.warn("HomeServerClient.findServerTime not number", e);
		} catch (IOException e) {
			logger.warn("HomeServerClient.findServerTime error", e);
		}
		return time;
	}

	/**
	 * The query carries the notice id, the caller's language and the Android device tag. An
	 * invalid response returns null without a log entry, and an IOException returns null after
	 * logging. Only IOException is caught, so any other exception propagates.
	 */
	public ISystemNoticeDto findSystemNoticeDtoById(String systemNoticeId, String language) {
		ISystemNoticeDto systemNoticeDto = null;
		try {
			List<BasicNameValuePair> params = Arrays.asList(new BasicNameValuePair("system-id", systemNoticeId),
					new BasicNameValuePair("locale", language), new BasicNameValuePair("support-device",
							SYSTEM_NOTICE_SUPPORT_DEVICE_ANDROID));
			NemoHttpResult response = httpService.get(serverType.getHomeUrl("/api/system-notice"), params,
					Collections.<String, String> emptyMap());
			if (response.isValidWithContent()) {
				systemNoticeDto = this.systemNoticeDtoMapper.decode(response.getContent());
			}
		} catch (IOException e) {
			logger.error("findSystemNoticeDtoById error", e);
		}
		return systemNoticeDto;
	}

	/**
	 * Unlike the other lookups, this one does not hide failures. Transport errors, invalid
	 * responses and decode IOExceptions all surface as NetworkErrorException. The locale parameter
	 * is the device default, for example en_US.
	 */
	public List<IAdItemDto> listAdItemDtos() throws NetworkErrorException {
		NemoHttpResult response;
		try {
			List<BasicNameValuePair> params = Arrays.asList(
					new BasicNameValuePair("locale", Locale.getDefault().toString()),
					new BasicNameValuePair("platform", ClientPlatform.ANDROID.getClientValue()),
					new BasicNameValuePair("ad-version", "1"));
			response = httpService.get(serverType.getHomeUrl("/api/recent-ads"), params,
					Collections.<String, String> emptyMap());
		} catch (IOException e) {
			throw new NetworkErrorException(e);
		}
		if (!response.isValidWithContent()) {
			throw new NetworkErrorException(new IOException("HomeServerClient.listAdItemDtos return invalid response: "
					+ response));
		} else {
			try {
				List<IAdItemDto> decodeList = AdItemDtoMapper.INSTANCE.decodeList(response.getContent());

				List<IAdItemDto> result = new ArrayList<IAdItemDto>();
				for (IAdItemDto dto : decodeList) {
					// Drops entries that are the UnknownAdItemDto singleton, compared by identity,
					// so callers receive only other item types.
					if (dto != UnknownAdItemDto.INSTANCE) {
						result.add(dto);
					}
				}

				return result;
			} catch (IOException e) {
				throw new NetworkErrorException(e);
			}
		}
	}

	/**
	 * Expects a JSON array of objects, each with host and port. A single malformed element throws
	 * JSONException, and the whole call then returns an empty list rather than a partial one.
	 * Every empty result here is the immutable Collections.emptyList.
	 */
	@Deprecated
	public List<ServerInfo> listEndPointServers() {
		try {
			NemoHttpResult response = httpService.get(serverType.getHomeUrl("/api/endpoints"),
					Collections.<BasicNameValuePair> emptyList(), Collections.<String, String> emptyMap());
			if (!response.isValidWithContent()) {
				logger.warn("HomeServerClient.listEndPointServers return invalid response: " + response);
				return Collections.emptyList();
			}

			JSONArray nodeJsonArray = new JSONArray(response.getContent());
			List<ServerInfo> serverInfos = new ArrayList<ServerInfo>();
			for (int i = 0; i < nodeJsonArray.length(); i++) {
				String host = nodeJsonArray.getJSONObject(i).getString("host");
				int port = nodeJsonArray.getJSONObject(i).getInt("port");
				serverInfos.add(this.serverType.createEndPointServerInfo(host, port));
			}
			return serverInfos;

		} catch (IOException e) {
			logger.error("listEndPointServers error", e);
		} catch (JSONException e) {
			logger.error("listEndPointServers error", e);
		} catch (RuntimeException e) {
			logger.error("listEndPointServers error", e);
		}
		return Collections.emptyList();
	}
	
	/**
	 * Each array element is turned back into a string with toString and decoded on its own, so the
	 * notice mapper only ever sees single-notice JSON. An invalid response or an IOException,
	 * including one from any single element, discards everything and returns an immutable empty
	 * list.
	 */
	public List<ISystemNoticeDto> listSystemNoticeDtos(String language) {
		try {
			List<BasicNameValuePair> params = Arrays.asList(new BasicNameValuePair("locale", language),
					new BasicNameValuePair("support-device", SYSTEM_NOTICE_SUPPORT_DEVICE_ANDROID));
			NemoHttpResult response = httpService.get(serverType.getHomeUrl("/api/recent-system-notices"), params,
					Collections.<String, String> emptyMap());
			if (!response.isValidWithContent()) {
				logger.warn("HomeServerClient.listSystemNoticeDtos return invalid response: " + response);
				return Collections.emptyList();
			}
			JsonNode json = SimpleJsonMapper.getInstance().readTree(response.getContent());
			List<ISystemNoticeDto> result = new ArrayList<ISystemNoticeDto>();
			for (int i = 0; i < json.size(); i++) {
				JsonNode jsonNode = json.get(i);
				ISystemNoticeDto dto = this.systemNoticeDtoMapper.decode(jsonNode.toString());
				result.add(dto);
			}
			return result;

		} catch (IOException e) {
			logger.error("listSystemNoticeDtos error", e);
		}
		return Collections.emptyList();
	}
	

}
