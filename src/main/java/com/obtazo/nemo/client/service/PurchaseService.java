/*
 * Client calls for in-app purchases: a limited-time sticker offer, Google Play purchase validation
 * in a deprecated frame form and a REST form, and Fortumo receipt checks and purchases. Most calls
 * go through RpcRestClient. The frame transport in NemoRpcService is used by the deprecated Google
 * Play call and by the rpcAlwaysFails test path. All methods but purchaseViaFortumo turn domain
 * failures other than the declared signature exception into SyntaxErrorException.
 */
package com.obtazo.nemo.client.service;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.mapper.GenericDtoMapper;
import com.obtazo.nemo.client.mapper.SingleWrapperMapper;
import com.obtazo.nemo.client.rpcrest.RpcRestClient;
import com.obtazo.nemo.client.rpcrest.RpcRestClient.RequestConfig;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.InAppBillingSignatureException;
import com.obtazo.nemo.model.purchase.FortumoCheckReceiptResultDto;
import com.obtazo.nemo.model.purchase.GooglePlayPurchaseResultDto;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;

import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class PurchaseService {
	/** When set outside production, calls go to a non-existent RPC method so that they fail. */
	public static boolean rpcAlwaysFails = false; 
	private final NemoRpcService nemoRpcService;
	private final RpcRestClient rpcRestClient;
	
	public PurchaseService(NemoRpcService nemoRpcService, RpcRestClient rpcRestClient) {
		this.nemoRpcService = nemoRpcService;
		this.rpcRestClient = rpcRestClient;
	}

	public boolean limitedTimeOfferSticker(final String uid, final String productId) throws AsyncException {
		try {
			if (rpcAlwaysFails && !Constants.SERVER_TYPE.isProduction()) {
				// Uses the frame transport with the suffixed method name, uid and productId as
				// positional arguments, and maps the reply to Boolean.
				return nemoRpcService.sendFrameWithResult("purchaseService.limitedTimeOfferSticker__" + "________", new Object[] {uid, productId}, GenericDtoMapper.getInstance(Boolean.class));
			} else {
				return rpcRestClient.execute(new RequestConfig<Boolean>() {
					@Override
					public Requestable<Boolean> config(RequestBuilder builder) {
						// The REST request carries only productId in its JSON body, and uid is not
						// sent on this path. SingleWrapperMapper turns the reply into the Boolean
						// result.
						HashMap<String, Object> entry = new HashMap<String, Object>();
						entry.put("productId", productId);
						return builder.withPath("/purchaseService/limitedTimeOfferSticker")
								.withHttpPost()
								.withJsonBody(entry)
								.build(new SingleWrapperMapper());
					}
				});
			}
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}
	
	/**
	 * Both branches call the frame method with the same three positional arguments and differ only
	 * in the method name. The reply is read as a list of results through a Jackson TypeReference.
	 */
	@Deprecated
	public List<GooglePlayPurchaseResultDto> purchaseViaGooglePlay(String uid, String inappSignedData, String inappSignature) throws InAppBillingSignatureException, AsyncException {
		try {
			if (rpcAlwaysFails && !Constants.SERVER_TYPE.isProduction()) {
				return nemoRpcService.sendFrameWithResult("purchaseService.purchaseViaGooglePlay" + "__________", new Object[] { uid, inappSignedData, inappSignature},
						GenericDtoMapper.<List<GooglePlayPurchaseResultDto>> getInstance(new TypeReference<List<GooglePlayPurchaseResultDto>>() {
						}));
			} else {
				return nemoRpcService.sendFrameWithResult("purchaseService.purchaseViaGooglePlay", new Object[] { uid, inappSignedData, inappSignature },
						GenericDtoMapper.<List<GooglePlayPurchaseResultDto>> getInstance(new TypeReference<List<GooglePlayPurchaseResultDto>>() {
						}));
			}
		} catch (DomainException e) {
			// The signature failure is rethrown with its own type, and every other domain failure
			// becomes SyntaxErrorException.
			if (e instanceof InAppBillingSignatureException) throw (InAppBillingSignatureException) e;
			else throw new SyntaxErrorException();
		}
	}
	
	public GooglePlayPurchaseResultDto purchaseViaGooglePlayV3(final String uid, final String inappSignedData, final String inappSignature) throws InAppBillingSignatureException, AsyncException {
		try {
			return rpcRestClient.execute(new RequestConfig<GooglePlayPurchaseResultDto>() {
				@Override
				public Requestable<GooglePlayPurchaseResultDto> config(RequestBuilder builder) {
					// Unlike the deprecated call, V3 sends the signature and signed data as a JSON
					// body, leaves uid out, and expects one result rather than a list.
					HashMap<String, Object> entry = new HashMap<String, Object>();
					entry.put("inappSignature", inappSignature);
					entry.put("inappSignedData", inappSignedData);
					return builder.withPath("/purchaseService/purchaseViaGooglePlayV3")
						.withHttpPost()
						.withJsonBody(entry)
						.build(GooglePlayPurchaseResultDto.class);
				}
			});
		} catch (DomainException e) {
			if (e instanceof InAppBillingSignatureException) throw (InAppBillingSignatureException) e;
			else throw new SyntaxErrorException();
		}
		
	}

	public FortumoCheckReceiptResultDto checkFortumoReceipt(final String fortumoProductName) throws AsyncException {
		try {
			// RequestConfig is given as a lambda here. It posts the product name as a parameter
			// and maps the reply to FortumoCheckReceiptResultDto.
			return rpcRestClient.execute(builder -> builder.withPath("/purchaseService/checkFortumoReceipt").withHttpPost()
					.withAddParam("fortumoProductName", fortumoProductName).build(FortumoCheckReceiptResultDto.class));
		} catch (DomainException e) {
			throw new SyntaxErrorException();
		}
	}

	/**
	 * The server grants the product only for a receipt Fortumo confirms. PurchaseDuplicateException
	 * and FortumoInvalidPurchaseException reach the caller typed.
	 */
	public void purchaseViaFortumo(final String productId, final String fortumoProductName, final String fortumoUserId,
			final String fortumoPaymentCode) throws AsyncException, DomainException {
		// There is no try block, so every DomainException, subtypes included, propagates to the
		// caller; that is why the method declares it. The reply is mapped to Void and dropped.
		rpcRestClient.execute(builder -> builder.withPath("/purchaseService/purchaseViaFortumo").withHttpPost()
				.withAddParam("productId", productId).withAddParam("fortumoProductName", fortumoProductName)
				.withAddParam("fortumoUserId", fortumoUserId).withAddParam("fortumoPaymentCode", fortumoPaymentCode)
				.build(Void.class));
	}

}
