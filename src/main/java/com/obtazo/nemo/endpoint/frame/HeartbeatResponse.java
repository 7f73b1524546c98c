/*
 * Immutable reply frame pairing an id, which may be null, with a server time held as a long. Two
 * replies are equal only when both the id and the time match.
 */
package com.obtazo.nemo.endpoint.frame;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class HeartbeatResponse implements IEpFrame {

    private static final long serialVersionUID = -7321776998405275022L;
    private final String id;
    /**
     * Primitive, so it always holds a number; this class fixes no unit for it.
     */
    private final long serverTime;

    @JsonCreator
    public HeartbeatResponse(@JsonProperty("id") String id, @JsonProperty("serverTime") long serverTime) {
        this.id = id;
        this.serverTime = serverTime;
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

            HeartbeatResponse other = (HeartbeatResponse) obj;
            if ( this.id == null ) {
                // The id is compared first and a mismatch returns at once; the time is compared
                // only when the ids agree.
                if ( other.id != null ) return false;
            } else if ( !this.id.equals(other.id) ) return false;

            if ( this.serverTime != other.serverTime ) {
                result = false;
            }

        }

        return result;
    }

    public String getId() {
        return this.id;
    }

    public long getServerTime() {
        return this.serverTime;
    }

    @Override
    public int hashCode() {
        // Seeds with the id's hash plus 31, then folds the time in with the usual multiply-by-31
        // step.
        int result = (( this.id == null ) ? 0 : this.id.hashCode()) + 31;
        // The 64-bit time is cut to 32 bits by XORing its high half into its low half; e.g. a null
        // id and serverTime 0 give 31 * 31 + 0 = 961.
        result = 31 * result + (( int ) ( this.serverTime ^ ( this.serverTime >>> 32 ) ));
        return result;
    }

    @Override
    public String toString() {
        return "HeartbeatResponse [id=" + this.id + ", serverTime=" + this.serverTime + "]";
    }

}
