/*
 * Immutable frame accepting a login, carrying the server's NemoVersion, a sequence id and the
 * client's IP address as text. serverVersion must be present, a missing sequence id becomes 0, and
 * clientIP may be null. equals and hashCode cover all three fields.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.nemo.NemoVersion;
import com.obtazo.util.DesignContract;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class LoginResponse implements IEpFrame {

    private static final long serialVersionUID = -2622892662162249747L;

    private final NemoVersion serverVersion;
    private final Long sequenceId;
    /**
     * Plain string; its format is not checked.
     */
    private final String clientIP;

    @JsonCreator
    public LoginResponse(@JsonProperty("serverVersion")    NemoVersion serverVersion,
                         @JsonProperty("sequenceId") Long sequenceId,
                         @JsonProperty("clientIP")  String clientIP ) {

        // Checked through DesignContract.preCondition before anything is assigned; sequenceId and
        // clientIP are not checked.
        DesignContract.preCondition(serverVersion != null, "serverVersion is required");

        this.serverVersion = serverVersion;
        // Example: a JSON frame with no "sequenceId" yields a getSequenceId() of 0.
        this.sequenceId = sequenceId == null? 0: sequenceId;
        this.clientIP = clientIP;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if ( this == obj ) {

            result = true;

        } else if ( obj == null ) {

            result = false;

        } else if ( getClass() != obj.getClass() ) {

            result = false;

        } else {
            LoginResponse other = (LoginResponse) obj;
            // Compares clientIP, then sequenceId, then serverVersion, returning false at the first
            // mismatch.
            if ( this.clientIP == null ) {
                if ( other.clientIP != null ) return false;
            } else if ( !this.clientIP.equals(other.clientIP) ) return false;

            if ( this.sequenceId == null ) {
                if ( other.sequenceId != null ) return false;
            } else if ( !this.sequenceId.equals(other.sequenceId) ) return false;

            if ( this.serverVersion == null ) {
                if ( other.serverVersion != null ) {
                    result = false;
                }
            } else if ( !this.serverVersion.equals(other.serverVersion) ) {
                result = false;
            }

        }

        return result;
    }


    public String getClientIP() {
        return this.clientIP;
    }


    public Long getSequenceId() {
        return this.sequenceId;
    }

    public NemoVersion getServerVersion() {
        return this.serverVersion;
    }

    @Override
    public int hashCode() {
        // A null clientIP makes the seed 0 + 31; sequenceId and serverVersion are then folded in
        // with the usual multiplier of 31.
        int result = (( this.clientIP == null ) ? 0 : this.clientIP.hashCode()) + 31;
        result = 31 * result + (( this.sequenceId == null ) ? 0 : this.sequenceId.hashCode());
        result = 31 * result + (( this.serverVersion != null ) ? this.serverVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LoginResponse [serverVersion=" + this.serverVersion + ", sequenceId=" + this.sequenceId + ", clientIP="
               + this.clientIP + "]";
    }

}
