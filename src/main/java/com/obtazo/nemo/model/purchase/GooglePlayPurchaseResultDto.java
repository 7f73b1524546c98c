/*
 * Carries the server's verdict on one Google Play purchase along with the ids that identify it:
 * product, order, notification and the developer payload string. Jackson fills all five final
 * fields through the annotated constructor, and nothing here validates or cross-checks them.
 */
package com.obtazo.nemo.model.purchase;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class GooglePlayPurchaseResultDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    /**
     * Holds one of the two ResultType constants, SUCCESS or FAILED, or null if the JSON omits it.
     */
    private final ResultType resultType;
    private final String productId;
    /**
     * Held as a raw String rather than the DeveloperPayload type from the same package, so Jackson
     * does no nested mapping on it.
     */
    private final String developerPayload;
    private final String orderId;
    private final String notificationId;

    @JsonCreator
    public GooglePlayPurchaseResultDto(
            @JsonProperty("resultType") ResultType resultType,
            @JsonProperty("productId") String productId,
            @JsonProperty("developerPayload") String developerPayload,
            @JsonProperty("orderId") String orderId,
            @JsonProperty("notificationId") String notificationId) {
        this.resultType = resultType;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.orderId = orderId;
        this.notificationId = notificationId;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    @Override
    public String toString() {
        return "GooglePlayPurchaseResultDto{" + "resultType=" + resultType + ", "
                + "productId=" + productId + ", "
                + "developerPayload=" + developerPayload + ", "
                + "orderId=" + orderId + ", "
                + "notificationId=" + notificationId + "}";
    }
}
