/*
 * Immutable frame carrying a single id string, which may be null; Jackson names it in the "@type"
 * property, and equality and hashing depend only on the id.
 */
package com.obtazo.nemo.endpoint.frame;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class Heartbeat implements IEpFrame {

    private static final long serialVersionUID = 7086655365749679121L;
    private final String id;

    @JsonCreator
    public Heartbeat(@JsonProperty("id") String id) {
        this.id = id;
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

            Heartbeat other = (Heartbeat) obj;
            // Two heartbeats with null ids compare equal; a null id never equals a non-null one.
            if ( this.id == null ) {
                if ( other.id != null ) {
                    result = false;
                }
            } else if ( !this.id.equals(other.id) ) {
                result = false;
            }

        }

        return result;
    }

    public String getId() {
        return this.id;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0 + 31 = 31; otherwise the result is the id's hash plus 31.
        return (( this.id == null ) ? 0 : this.id.hashCode()) + 31;
    }

    @Override
    public String toString() {
        return "Heartbeat [id=" + this.id + "]";
    }


}
