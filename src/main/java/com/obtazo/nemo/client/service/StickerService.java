/*
 * Wraps sticker lookups as HTTP POST calls made through a REST-style RPC client. Most methods put
 * the caller's context map, the uid and call-specific arguments into a JSON body map, point the
 * request at a path under /stickerService and hand the built request to RpcRestClient. Blocking
 * methods use execute, catch DomainException and rethrow it as SyntaxErrorException, except that
 * getVisibleSticker passes two sticker errors through unchanged. Future-returning methods use
 * executeWithFuture and have no catch of their own, so none of that mapping happens there.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.StickerCanNotVisibleException;
import com.obtazo.nemo.model.StickerNotFoundException;
import com.obtazo.nemo.model.sticker.StickerClientContext;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.nemo.model.sticker.StickerRootDto;
import com.obtazo.nemo.model.sticker.StickerShopDto;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class StickerService {

	private final NemoRpcService nemoRpcService;
	/**
	 * Runs every request built in this class, both blocking and future-returning.
	 */
	private final RpcRestClient rpcRestClient;

	public StickerService(final NemoRpcService nemoRpcService, RpcRestClient rpcRestClient) {
		this.nemoRpcService = nemoRpcService;
		this.rpcRestClient = rpcRestClient;
	}

	public StickerRootDto getStickerRoot(final String uid, final StickerClientContext clientContext) throws AsyncException
	{
		try {
			// The lambda gets a request builder from execute and must return the finished request;
			// because clientContext.toMap() runs inside it, a null clientContext fails there
			// rather than at method entry.
			return rpcRestClient.execute(x -> {
				HashMap<String, Object> requestBody = new HashMap<>();
				requestBody.put("clientContext", clientContext.toMap());
				requestBody.put("uid", uid);
				return x
						.withPath("/stickerService/getStickerRoot")
						.withHttpPost()
						.withJsonBody(requestBody)
						.build(StickerRootDto.class);
			});
		} catch (DomainException e) {
			// The caught exception is discarded, so callers see only SyntaxErrorException and lose
			// which domain error the server reported.
			throw new SyntaxErrorException();
		}
	}

	public StickerShopDto getStickerShop(final String uid, final StickerClientContext clientContext, final int itemSize) throws AsyncException
	{
		try {
			return rpcRestClient.execute(x -> {
				HashMap<String, Object> requestBody = new HashMap<>();
				requestBody.put("clientContext", clientContext.toMap());
				requestBody.put("uid", uid);
				// The int is boxed to Integer in the Object-valued map, so 20 is sent as the JSON
				// number 20.
				requestBody.put("itemSize", itemSize);
				return x
						.withPath("/stickerService/getStickerShop")
						.withHttpPost()
						.withJsonBody(requestBody)
						.build(StickerShopDto.class);
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	public StickerPackageDto getVisibleSticker(final String uid, final StickerClientContext clientContext,
		final String stickerCode) throws StickerNotFoundException, StickerCanNotVisibleException, AsyncException
	{
		try {
			return rpcRestClient.execute(x -> {
				HashMap<String, Object> requestBody = new HashMap<>();
				requestBody.put("clientContext", clientContext.toMap());
				requestBody.put("uid", uid);
				requestBody.put("stickerCode", stickerCode);
				return x
						.withPath("/stickerService/getVisibleSticker")
						.withHttpPost()
						.withJsonBody(requestBody)
						.build(StickerPackageDto.class);
			});
		} catch (DomainException e) {
			// These two subtypes are rethrown as-is so callers can tell a missing sticker from one
			// that may not be shown; the casts are needed because e is typed as DomainException
			// while the method declares only the subtypes. Any other DomainException still becomes
			// SyntaxErrorException.
			if (e instanceof StickerNotFoundException) {
				throw (StickerNotFoundException) e;
			} else if (e instanceof StickerCanNotVisibleException) {
				throw (StickerCanNotVisibleException)e;
			} else {
				throw new SyntaxErrorException();
			}
		}
	}

	public List<StickerItemDto> listStickerItems(final String uid, final StickerClientContext clientContext,
		final String tabCode, int startIndex, int itemSize) throws AsyncException
	{
		try {
			return rpcRestClient.execute(x -> {
				HashMap<String, Object> requestBody = new HashMap<>();
				requestBody.put("clientContext", clientContext.toMap());
				requestBody.put("uid", uid);
				requestBody.put("tabCode", tabCode);
				// startIndex and itemSize go to the server unchecked, so negative or zero values
				// are not rejected here.
				requestBody.put("startIndex", startIndex);
				requestBody.put("itemSize", itemSize);
				// The anonymous TypeReference subclass keeps the full List<StickerItemDto> type at
				// runtime, letting Jackson build a list of DTOs instead of a list of plain maps.
				return x
						.withPath("/stickerService/listStickerItems")
						.withHttpPost()
						.withJsonBody(requestBody)
						.build(new TypeReference<List<StickerItemDto>>(){});
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Blocking twin of listStickerItemsByCodes with the same path and body; it differs only in
	 * waiting for the result and in mapping DomainException to SyntaxErrorException.
	 */
	@Deprecated
	public List<StickerItemDto> listStickerItemsByCodesSync(final String uid, final StickerClientContext clientContext,
		final List<String> stickerItemCodes) throws AsyncException
	{
		try {
			return rpcRestClient.execute(x -> {
				HashMap<String, Object> requestBody = new HashMap<>();
				requestBody.put("clientContext", clientContext.toMap());
				requestBody.put("uid", uid);
				requestBody.put("stickerItemCodes", stickerItemCodes);
				return x
						.withPath("/stickerService/listStickerItemsByCodes")
						.withHttpPost()
						.withJsonBody(requestBody)
						.build(new TypeReference<List<StickerItemDto>>(){});
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	public IFuture<List<StickerItemDto>> listStickerItemsByCodes(final String uid, final StickerClientContext clientContext,
																  final List<String> stickerItemCodes)
	{
		// Returns an IFuture instead of waiting; with no catch here, no DomainException is turned
		// into SyntaxErrorException by this method.
		return rpcRestClient.executeWithFuture(x -> {
			HashMap<String, Object> requestBody = new HashMap<>();
			requestBody.put("clientContext", clientContext.toMap());
			requestBody.put("uid", uid);
			requestBody.put("stickerItemCodes", stickerItemCodes);
			return x
					.withPath("/stickerService/listStickerItemsByCodes")
					.withHttpPost()
					.withJsonBody(requestBody)
					.build(new TypeReference<List<StickerItemDto>>(){});
		});
	}

	public IFuture<StickerItemDto> findStickerItemByStickerCode(final String uid, final StickerClientContext clientContext,
																 final String stickerCode)
	{
		// Same body shape as getVisibleSticker, but the response is read as one StickerItemDto and
		// the two sticker exceptions are not unwrapped.
		return rpcRestClient.executeWithFuture(x -> {
			HashMap<String, Object> requestBody = new HashMap<>();
			requestBody.put("clientContext", clientContext.toMap());
			requestBody.put("uid", uid);
			requestBody.put("stickerCode", stickerCode);
			return x
					.withPath("/stickerService/findStickerItemByStickerCode")
					.withHttpPost()
					.withJsonBody(requestBody)
					.build(StickerItemDto.class);
		});
	}

	public List<StickerItemDto> listStickerItemsByProductIds(final String uid, final StickerClientContext clientContext,
		final List<String> productIds) throws AsyncException
	{
		try {
			// productIds is put into the body as the given List, so an empty or null list reaches
			// the server as-is.
			return rpcRestClient.execute(x -> {
				HashMap<String, Object> requestBody = new HashMap<>();
				requestBody.put("clientContext", clientContext.toMap());
				requestBody.put("uid", uid);
				requestBody.put("productIds", productIds);
				return x
						.withPath("/stickerService/listStickerItemsByProductIds")
						.withHttpPost()
						.withJsonBody(requestBody)
						.build(new TypeReference<List<StickerItemDto>>(){});
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * Blocking twin of listStickerPackages, sharing its path and body.
	 */
	public List<StickerPackageDto> listStickerPackagesSync(final String uid, final StickerClientContext clientContext,
		final List<String> packageCodes) throws AsyncException
	{
		try {
			return rpcRestClient.execute(x -> {
				HashMap<String, Object> requestBody = new HashMap<>();
				requestBody.put("clientContext", clientContext.toMap());
				requestBody.put("uid", uid);
				requestBody.put("packageCodes", packageCodes);
				return x
						.withPath("/stickerService/listStickerPackages")
						.withHttpPost()
						.withJsonBody(requestBody)
						.build(new TypeReference<List<StickerPackageDto>>(){});
			});
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	public IFuture<List<StickerPackageDto>> listStickerPackages(final String uid, final StickerClientContext clientContext,
																 final List<String> packageCodes)
	{
		// The List<StickerPackageDto> TypeReference mirrors the one in listStickerPackagesSync, so
		// both variants decode the response the same way.
		return rpcRestClient.executeWithFuture(x -> {
			HashMap<String, Object> requestBody = new HashMap<>();
			requestBody.put("clientContext", clientContext.toMap());
			requestBody.put("uid", uid);
			requestBody.put("packageCodes", packageCodes);
			return x
					.withPath("/stickerService/listStickerPackages")
					.withHttpPost()
					.withJsonBody(requestBody)
					.build(new TypeReference<List<StickerPackageDto>>(){});
		});
	}



    /**
     * Unlike every other method, this sends no uid, no clientContext and no JSON body;
     * packageCodes travels as a request parameter through withAddParam, and the result is typed as
     * Void.
     */
    public IFuture<Void> addStickersOnDevice(final List<String> packageCodes)
    {
		return rpcRestClient.executeWithFuture(x -> {
			return x
					.withPath("/stickerService/addStickersOnDevice")
					.withHttpPost()
					.withAddParam("packageCodes", packageCodes)
					.build(Void.class);
		});

    }
}
