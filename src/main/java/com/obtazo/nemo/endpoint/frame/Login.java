/*
 * Immutable login frame carrying a user id, an optional device, the client's NemoVersion and a
 * sequence id. The JSON creator constructor checks through DesignContract that uid and
 * clientVersion are present and turns a missing sequence id into 0. equals and hashCode cover all
 * four fields.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.nemo.NemoVersion;
import com.obtazo.util.DesignContract;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class Login implements IEpFrame  {

    private static final long serialVersionUID = 1L;

    private final String uid;
    private final Long sequenceId;
    private final String device;
    private final NemoVersion clientVersion;

    @JsonCreator
    public Login(@JsonProperty("uid")           String uid,
                 @JsonProperty("device")        String device,
                 @JsonProperty("clientVersion") NemoVersion clientVersion,
                 @JsonProperty("sequenceId")    Long sequenceId) {
        // Both checks run before any field is set; device has no check and may be null.
        DesignContract.preCondition(uid != null, "uid should not be null");
        DesignContract.preCondition(clientVersion != null, "version should not be null");

        this.uid = uid;
        // A missing sequence id becomes 0, so Login("u", null, v, null).getSequenceId() returns 0
        // and equals a frame built with 0L.
        this.sequenceId = sequenceId == null? 0: sequenceId;
        this.device = device;
        this.clientVersion = clientVersion;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if ( this == obj ) {
            result = true;
        } else if ( obj == null ) {
            result = false;
        } else if ( !( obj instanceof Login ) ) {
            result = false;
        } else {
            Login other = (Login) obj;
            // Fields are compared in the order version, device, sequence id, uid, returning false
            // at the first mismatch.
            if ( this.clientVersion == null ) {
                if ( other.clientVersion != null ) return false;
            } else if ( !this.clientVersion.equals(other.clientVersion) ) return false;

            if ( this.device == null ) {
                if ( other.device != null ) return false;
            } else if ( !this.device.equals(other.device) ) return false;

            if ( this.sequenceId == null ) {
                if ( other.sequenceId != null ) return false;
            } else if ( !this.sequenceId.equals(other.sequenceId) ) return false;

            if ( this.uid == null ) {
                if ( other.uid != null ) {
                    result = false;
                }
            } else if ( !this.uid.equals(other.uid) ) {
                result = false;
            }

        }

        return result;
    }


    public NemoVersion getClientVersion() {
        return this.clientVersion;
    }

    public String getDevice() {
        return this.device;
    }

    public Long getSequenceId() {
        return this.sequenceId;
    }

    public String getUid() {
        return this.uid;
    }

    @Override
    public int hashCode() {
        // Folds clientVersion, device, sequenceId and uid in that order, multiplying by 31 at each
        // step; a null device or uid adds 0 for its step.
        int result = (( this.clientVersion == null ) ? 0 : this.clientVersion.hashCode()) + 31;
        result = 31 * result + (( this.device == null ) ? 0 : this.device.hashCode());
        result = 31 * result + (( this.sequenceId == null ) ? 0 : this.sequenceId.hashCode());
        result = 31 * result + (( this.uid != null ) ? this.uid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Login [uid=" + this.uid + ", device=" + this.device +
               ", clientVersion=" + this.clientVersion + ", sequenceId=" + this.sequenceId  + "]";
    }


}
