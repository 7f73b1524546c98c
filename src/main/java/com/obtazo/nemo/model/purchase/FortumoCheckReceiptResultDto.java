/*
 * Holds the outcome of checking a Fortumo receipt: the billing state plus the Fortumo user id and
 * payment code, bound from JSON through the annotated constructor. The nested enum fixes the three
 * state names that fortumoBillingState can hold.
 */
package com.obtazo.nemo.model.purchase;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class FortumoCheckReceiptResultDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    /**
     * This is null when the JSON omits it; otherwise it holds one of the enum's three constants.
     */
    private final FortumoBillingState fortumoBillingState;
    private final String fortumoUserId;
    private final String fortumoPaymentCode;

    @JsonCreator
    public FortumoCheckReceiptResultDto(
            @JsonProperty("fortumoBillingState") FortumoBillingState fortumoBillingState,
            @JsonProperty("fortumoUserId") String fortumoUserId,
            @JsonProperty("fortumoPaymentCode") String fortumoPaymentCode) {
        this.fortumoBillingState = fortumoBillingState;
        this.fortumoUserId = fortumoUserId;
        this.fortumoPaymentCode = fortumoPaymentCode;
    }

    public FortumoBillingState getFortumoBillingState() {
        return fortumoBillingState;
    }

    public String getFortumoUserId() {
        return fortumoUserId;
    }

    public String getFortumoPaymentCode() {
        return fortumoPaymentCode;
    }

    /**
     * Fortumo's billing state of the receipt; any other state means not decided yet.
     */
    public enum FortumoBillingState {
        OK, FAILED, PENDING
    }

    @Override
    public String toString() {
        // Prints all three fields, with the enum shown by its constant name, for example
        // fortumoBillingState=PENDING.
        return "FortumoCheckReceiptResultDto{" + "fortumoBillingState=" + fortumoBillingState + ", "
                + "fortumoUserId=" + fortumoUserId + ", "
                + "fortumoPaymentCode=" + fortumoPaymentCode + "}";
    }
}
