/*
 * Holds one carrier-billed sticker purchase as it moves through two phases. create starts it at
 * phase 1 with no billing codes. changeToWaitingRpc later stores the Fortumo user id and payment
 * code and moves it to phase 2. The id is filled in afterwards through setId.
 * getFortumoProductName packs id, username, sticker revision and name suffix into the key that
 * FortumoDaemon uses to find the purchase.
 */
package com.obtazo.nemo.purchase.model;

import com.obtazo.nemo.model.sticker.FortumoProductName;

import java.io.Serializable;

public class FortumoPurchase implements Serializable {

	private static final long serialVersionUID = 347580390505053507L;
	
	/**
	 * Builds a phase-1 record with a null id, null billing codes and the current time, so its
	 * Fortumo product name carries a null id until setId is called.
	 */
	public static FortumoPurchase create(String productId, String to, String username,
	        long stickerRevision, String stickerItemFortumoNameSuffix) {
	    return new FortumoPurchase(null, productId, to, 1, username, stickerRevision, stickerItemFortumoNameSuffix,
	            null, null, System.currentTimeMillis());
	}

    private Long id;
	private final String productId;
	private final String to;

	/**
	 * create sets 1 and changeToWaitingRpc sets 2; the public constructor accepts whatever phase
	 * is passed in.
	 */
	private int phaseNumber;
	private final long stickerRevision;
	private final String username;
	private final String stickerItemFortumoNameSuffix;
	private String fortumoUserId;
	private String fortumoPaymentCode;
	/**
	 * Time of the last phase change in epoch milliseconds; create and changeToWaitingRpc both
	 * reset it to the current time.
	 */
	private long timestamp;

	public FortumoPurchase(Long id, String productId, String to, int phaseNumber,
	        String username, long stickerRevision, String stickerItemFortumoNameSuffix,
	        String fortumoUserId, String fortumoPaymentCode, long timestamp) {
	    this.id = id;
		this.productId = productId;
		this.to = to;
		this.phaseNumber = phaseNumber;
		this.stickerRevision = stickerRevision;
		this.stickerItemFortumoNameSuffix = stickerItemFortumoNameSuffix;
		this.username = username;
		this.fortumoUserId = fortumoUserId;
		this.fortumoPaymentCode = fortumoPaymentCode;
		this.timestamp = timestamp;
	}
	
	/**
	 * Moves the record to phase 2, storing both billing codes and restamping the time;
	 * FortumoDaemon.retryPurchaseRpc later resends these same codes.
	 */
	public void changeToWaitingRpc(String fortumoUserId, String fortumoPaymentCode) {
	    this.setFortumoUserId(fortumoUserId);
	    this.setFortumoPaymentCode(fortumoPaymentCode);
	    this.setPhaseNumber(2);
        this.setTimestamp(System.currentTimeMillis());	    
	}

	public String getFortumoPaymentCode() {
		return fortumoPaymentCode;
	}
	
	/**
	 * Builds a new name object on each call from the current id, so a name taken before setId
	 * holds a null id.
	 */
	public FortumoProductName getFortumoProductName() {
	    return new FortumoProductName(id, username, stickerRevision, stickerItemFortumoNameSuffix);
	}
	
	public String getFortumoUserId() {
		return fortumoUserId;
	}
	
	public Long getId() {
        return id;
    }
	
	public int getPhaseNumber() {
		return phaseNumber;
	}
	
	public String getProductId() {
		return productId;
	}
	
	public String getStickerItemFortumoNameSuffix() {
	    return stickerItemFortumoNameSuffix;
	}

	public long getStickerRevision() {
	    return stickerRevision;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public String getTo() {
		return to;
	}
	public String getUsername() {
		return username;
	}
	private void setFortumoPaymentCode(String fortumoPaymentCode) {
		this.fortumoPaymentCode = fortumoPaymentCode;
	}
	private void setFortumoUserId(String fortumoUserId) {
		this.fortumoUserId = fortumoUserId;
	}
	/**
	 * Takes a primitive long, so once set the id can be changed but not cleared back to null.
	 */
	public void setId(long newId) {
	    this.id = newId;
	}
	private void setPhaseNumber(int phaseNumber) {
		this.phaseNumber = phaseNumber;
	}
	private void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	@Override
	public String toString() {
		return "FortumoPurchase [id=" + id + ", productId=" + productId + ", to=" + to
		        + ", phaseNumber=" + phaseNumber + ", stickerRevision=" + stickerRevision
		        + ", username=" + username
				+ ", stickerItemFortumoNameSuffix=" + stickerItemFortumoNameSuffix
				+ ", fortumoUserId=" + fortumoUserId
		        + ", fortumoPaymentCode=" + fortumoPaymentCode + ", timestamp=" + timestamp + "]";
	}

}
