/*
 * Client wrapper for the campaign calls of NemoRpcService: each method sends a named remote method
 * with a positional argument array and the mapper that converts its result. A DomainException from
 * any call is rethrown as a new SyntaxErrorException without the original attached, while
 * AsyncException passes through unchanged.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.mapper.AdwaysCampaignDtoListMapper;
import com.obtazo.nemo.client.mapper.BooleanMapper;
import com.obtazo.nemo.client.mapper.StringListMapper;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.ads.AdwaysCampaignDto;
import com.obtazo.nemo.model.sticker.StickerClientContext;

import java.util.List;
import java.util.Map;

public class AdwaysService {
	private final NemoRpcService nemoRpcService;

	public AdwaysService(final NemoRpcService nemoRpcService) {
		this.nemoRpcService = nemoRpcService;
	}

	public boolean hasAnyCampaigns(final String uid, final Map<String, Object> clientContext, final StickerClientContext stickerClientContext) throws AsyncException {
		try {
			// The argument order in the array must match the remote method's parameters;
			// stickerClientContext is sent as a map, and a null one throws NullPointerException
			// before anything is sent.
			return nemoRpcService.sendFrameWithResult("adwaysService.hasAnyCampaigns", new Object[] { uid, clientContext, stickerClientContext.toMap() }, BooleanMapper.INSTANCE);
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
	
	public boolean isCampaignComplete(final String uid, final String productId) throws AsyncException {
		try {
			// The mapper's result is unboxed to boolean for the return.
			return nemoRpcService.sendFrameWithResult("adwaysService.isCampaignComplete", new Object[] { uid, productId }, BooleanMapper.INSTANCE);
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
	
	public List<AdwaysCampaignDto> listCampaigns(final String uid, final String stickerProductId, final Map<String, Object> clientContext) throws AsyncException {
		try {
			// Result maps become campaign DTOs; a null result yields an empty list.
			return nemoRpcService.sendFrameWithResult("adwaysService.listCampaigns", new Object[] { uid, stickerProductId, clientContext }, AdwaysCampaignDtoListMapper.INSTANCE);
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
	
	public List<String> listCampaignStickerItems(final String uid, final Map<String, Object> clientContext, final StickerClientContext stickerClientContext) throws AsyncException {
		try {
			// Takes the same arguments as hasAnyCampaigns, but the result is read as a list of
			// strings.
			return nemoRpcService.sendFrameWithResult("adwaysService.listCampaignStickerItems", new Object[] { uid, clientContext, stickerClientContext.toMap() }, StringListMapper.INSTANCE);
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
}
