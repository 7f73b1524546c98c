/*
 * Immutable frame that names a topic and an optional set of names in "only", written by Jackson
 * with its type name in an "@type" property. The JSON creator constructor copies a non-empty set,
 * so later changes to the caller's set don't reach the frame. equals and hashCode use both fields
 * and tell a missing set apart from an empty one.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.util.DesignContract;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class Destination implements IEpFrame {

    private static final long serialVersionUID = -9065517893911350616L;
    private final String topic;
    /**
     * Null means no set was given; an empty input is stored as the shared immutable empty set, so
     * null and empty stay distinct.
     */
    private final Set<String> only;

    public Destination(String topic) {
        this.topic = topic;
        this.only = null;
    }

    @JsonCreator
    public Destination(@JsonProperty("topic") String topic,
                       @JsonProperty("only") Set<String> only) {
        // Checked through DesignContract.preCondition before any field is assigned.
        DesignContract.preCondition(topic != null, "topic should not be null");

        this.topic = topic;
        // Example: only = null keeps null, an empty set becomes Collections.emptySet(), and
        // {"a","b"} becomes a new HashSet holding a copy of both names.
        this.only = only == null? null : only.isEmpty()? Collections.<String> emptySet() : new HashSet<String>(only);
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
            Destination other = (Destination) obj;
            // Destination("t", null) and Destination("t", emptySet) are not equal here, even
            // though hasOnly() is false for both.
            if ( this.only == null ) {
                if ( other.only != null ) return false;
            } else if ( !this.only.equals(other.only) ) return false;

            if ( this.topic == null ) {
                if ( other.topic != null ) {
                    result = false;
                }
            } else if ( !this.topic.equals(other.topic) ) {
                result = false;
            }

        }

        return result;
    }

    public Set<String> getOnly() {
        return only;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public int hashCode() {
        // With only null the first term is (0 + 31) * 31 = 961, so the hash is 961 plus the
        // topic's hash.
        return (((( this.only == null ) ? 0 : this.only.hashCode() ) + 31) * 31)
               + (( this.topic != null ) ? this.topic.hashCode() : 0);
    }

    /**
     * True only when at least one name is present; null and empty both give false.
     */
    public boolean hasOnly() {
        return ( this.only != null && !this.only.isEmpty() );
    }

    @Override
    public String toString() {
        return "Destination [topic=" + this.topic + ", only=" + this.only + "]";
    }

}
