/*
 * Holds a pincode with its lifetime in seconds: the full span and how much of it was left, both as
 * sent when the object is built. The values are fixed at construction, so remainSeconds does not
 * count down by itself.
 */
package com.obtazo.nemo.model.account;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class TimedPincodeDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String pincode;
    private final int totalSeconds;
    private final int remainSeconds;

    @JsonCreator
    public TimedPincodeDto(
            @JsonProperty("pincode") String pincode,
            @JsonProperty("totalSeconds") int totalSeconds,
            @JsonProperty("remainSeconds") int remainSeconds) {
        this.pincode = pincode;
        this.totalSeconds = totalSeconds;
        this.remainSeconds = remainSeconds;
    }

    public String getPincode() {
        return pincode;
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }

    /**
     * Seconds left at the moment the values were produced. For example, totalSeconds 60 and
     * remainSeconds 45 mean 15 seconds had already passed.
     */
    public int getRemainSeconds() {
        return remainSeconds;
    }

    @Override
    public String toString() {
        return "TimedPincodeDto{" + "pincode=" + pincode + ", "
                + "totalSeconds=" + totalSeconds + ", "
                + "remainSeconds=" + remainSeconds + "}";
    }
}
