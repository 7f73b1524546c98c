/*
 * Pairs what a purchase buys with the uid that receives it. The values are read from JSON through
 * the annotated constructor and exposed through getters.
 */
package com.obtazo.nemo.model.purchase;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class DeveloperPayload implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    /**
     * Jackson maps the JSON string to a ProductType constant by name; STICKER is the only constant
     * that enum declares.
     */
    private final ProductType productType;
    private final String receiverUid;

    @JsonCreator
    public DeveloperPayload(
            @JsonProperty("productType") ProductType productType,
            @JsonProperty("receiverUid") String receiverUid) {
        this.productType = productType;
        this.receiverUid = receiverUid;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getReceiverUid() {
        return receiverUid;
    }

    @Override
    public String toString() {
        return "DeveloperPayload{" + "productType=" + productType + ", "
                + "receiverUid=" + receiverUid + "}";
    }
}
