/*
 * Client-side entry point for open API calls from the SDK activities. authorize sends the app key
 * with a hash of the calling package's signature to the service; connect and disconnectDevice then
 * act on the app's id and the device id. disconnectDevice re-authorizes before disconnecting and
 * refuses a uid that is not the stored one. getApp memoizes app lookups in an in-memory map, and
 * the two URI helpers read the second path segment.
 */
package com.obtazo.nemo.sdk;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.service.OpenApiService;
import com.obtazo.nemo.model.InvalidOpenApiAppKeyException;
import com.obtazo.nemo.model.InvalidOpenApiAppSignatureException;
import com.obtazo.nemo.model.openapi.OpenApiAppDto;
import com.obtazo.nemo.model.openapi.OpenApiUserAccessTokenDto;
import com.obtazo.nemo.sdk.model.ConnectParameters;
import com.obtazo.nemo.sdk.model.DisconnectParameters;
import com.obtazo.nemo.util.Contexts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenApiDaemon {
	private static final String TAG = OpenApiDaemon.class.getSimpleName();
	
	private final OpenApiService openApiService;
	/**
	 * Entries are never evicted and the map is not synchronized; a null result from the service is
	 * stored, but get returns null for it, so the next call is a miss again.
	 */
	private final Map<String, OpenApiAppDto> cache = new HashMap<String, OpenApiAppDto>();

	public OpenApiDaemon(OpenApiService openApiService) {
		this.openApiService = openApiService;
	}
	
	public OpenApiAppDto authorize(Activity activity, String appKey) throws InvalidOpenApiAppSignatureException, InvalidOpenApiAppKeyException, AsyncException {
		// getCallingPackage is null when the activity was not started for a result, and the
		// signature hash is looked up for that value as is.
		String packageName = activity.getCallingPackage();
		String signatureHash = Contexts.getSignatureHash(activity, packageName);
		return openApiService.authorizeApp(appKey, signatureHash);
	}
	
	public OpenApiUserAccessTokenDto connect(OpenApiAppDto openApiAppDto, ConnectParameters connectParameters) throws AsyncException {
		return openApiService.connect(openApiAppDto.getOpenApiAppId(),
		connectParameters.getAppUniqueDeviceId());
	}

	public void disconnectDevice(Activity activity, DisconnectParameters disconnectParameters) throws InvalidOpenApiAppSignatureException, InvalidOpenApiAppKeyException, AsyncException {
		OpenApiAppDto app = authorize(activity, disconnectParameters.getAppKey());
		// Checked after authorization, so key and signature errors surface first; a mismatch
		// throws an unchecked IllegalArgumentException rather than one of the declared exceptions.
		if (!NemoManagers.pref.getUid().equals(disconnectParameters.getUid())) {
			throw new IllegalArgumentException("disconnectDevice but not my uid");
		}
		
		openApiService.disconnectDevice(app.getOpenApiAppId(), disconnectParameters.getAppUniqueDeviceId());
	}

	public OpenApiAppDto getApp(String appId) throws AsyncException {
		OpenApiAppDto dto = cache.get(appId);
		if (dto != null) {
			Log.d(TAG, "cache hit");
			return dto;
		} else {
			dto = openApiService.getApp(appId);
			Log.d(TAG, "cache miss:"+dto);
			cache.put(appId, dto);
			return dto;
		}
	}
	
	public String tryResolveOpenBoardId(Uri data) {
		return resovleFirstPath(data);
	}

	public String tryResolveCreateArticleBoardId(Uri data) {
		return resovleFirstPath(data);
	}

	/**
	 * For a path /board/123 the segments are [board, 123] and "123" is returned; a null URI or
	 * fewer than two segments gives null.
	 */
	private String resovleFirstPath(Uri data) {
		String boardId = null;
		if (data != null) {
			List<String> pathSegments = data.getPathSegments();
			if (pathSegments.size() >= 2)
				boardId = pathSegments.get(1);
		}
		return boardId;
	}

}
