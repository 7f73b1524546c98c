/*
 * Carries a phone number that is already formatted, together with a pincode, read from or written
 * to JSON through the annotated constructor and getters.
 */
package com.obtazo.nemo.model.account;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class VoiceRequestDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    /**
     * Stored exactly as given; this class neither parses nor normalizes the number.
     */
    private final String formattedPhoneNumber;
    private final String pincode;

    @JsonCreator
    public VoiceRequestDto(
            @JsonProperty("formattedPhoneNumber") String formattedPhoneNumber,
            @JsonProperty("pincode") String pincode) {
        this.formattedPhoneNumber = formattedPhoneNumber;
        this.pincode = pincode;
    }

    public String getFormattedPhoneNumber() {
        return formattedPhoneNumber;
    }

    public String getPincode() {
        return pincode;
    }

    @Override
    public String toString() {
        return "VoiceRequestDto{" + "formattedPhoneNumber=" + formattedPhoneNumber + ", "
                + "pincode=" + pincode + "}";
    }
}
