/*
 * Immutable frame carrying an exception class name and a message, for reporting a failure to the
 * other side. It can be built from raw strings, as Jackson does, or from a Throwable, of which
 * only the class name is kept.
 */
package com.obtazo.nemo.endpoint.frame;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class ErrorResponse implements IEpFrame {

    private static final long serialVersionUID = -4278212620642297123L;

    /**
     * Fully qualified class name, as given by getClass().getName() in the Throwable constructor.
     */
    private final String exception;
    private final String message;

    @JsonCreator
    public ErrorResponse(@JsonProperty("exception") String exception, @JsonProperty("message") String message) {
        this.exception = exception;
        this.message = message;
    }


    /**
     * Only the throwable's class name is kept; its own message and stack trace are dropped, and
     * the message argument is stored as given.
     */
    public ErrorResponse(Throwable e, String message) {
        this.exception = e.getClass().getName();
        this.message = message;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if ( this == obj ) {
            result = true;
        } else if ( obj == null ) {
            result = false;
        } else if ( !( obj instanceof ErrorResponse ) ) {
            result = false;
        } else {
            ErrorResponse other = (ErrorResponse) obj;
            // The exception name is compared first and a mismatch returns at once; the message is
            // checked only when the names agree.
            if ( this.exception == null ) {
                if ( other.exception != null ) return false;
            } else if ( !this.exception.equals(other.exception) ) return false;

            if ( this.message == null ) {
                if ( other.message != null ) {
                    result = false;
                }
            } else if ( !this.message.equals(other.message) ) {
                result = false;
            }

        }

        return result;
    }


    public String getException() {
        return exception;
    }


    public String getMessage() {
        return message;
    }

    @Override
    public int hashCode() {
        // Both fields null gives (0 + 31) * 31 + 0 = 961.
        return (((( this.exception == null ) ? 0 : this.exception.hashCode() ) + 31) * 31)
               + (( this.message != null ) ? this.message.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ErrorResponse [exception=" + this.exception + ", message=" + this.message + "]";
    }


}
