/*
 * Immutable frame refusing a login, carrying a numeric code, an error text, the server's
 * NemoVersion and a sequence id. The code is kept as a raw int, so any number read from JSON is
 * stored as is, and type() maps it back to a LoginErrorType with UNKNOWN_CODE as the fallback.
 * Jackson uses the package-private constructor; the public one takes a LoginErrorType and passes
 * its code through.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.nemo.NemoVersion;
import com.obtazo.util.DesignContract;
import com.obtazo.util.StringLean;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class LoginError implements IEpFrame {

    private static final long serialVersionUID = 1L;

    private final NemoVersion serverVersion;
    /**
     * Stored raw, so it is not limited to the codes LoginErrorType defines.
     */
    private final int  code;
    private final String error;
    private final Long sequenceId;

    @JsonCreator
    LoginError(@JsonProperty("code")  int code,
               @JsonProperty("error") String error,
               @JsonProperty("serverVersion")    NemoVersion serverVersion,
               @JsonProperty("sequenceId") Long sequenceId ) {
        // These checks run before fields are set: the code must be zero or more, the error text
        // must not be blank by StringLean.isBlank, and serverVersion must be present.
        DesignContract.preCondition(code >= 0, "code should >=0");
        DesignContract.preCondition(! StringLean.isBlank(error), "error is required");
        DesignContract.preCondition(serverVersion != null, "serverVersion is required");

        this.code = code;
        this.error = error;
        this.serverVersion = serverVersion;
        // A missing sequence id becomes 0, as in Login and LoginResponse.
        this.sequenceId = sequenceId == null? 0: sequenceId;
    }

    public LoginError(LoginErrorType type, String error, NemoVersion serverVersion, Long sequenceId) {
        // Delegates so the same checks apply; e.g. AUTHENTICATION_FAIL is stored as code 1.
        this(type.getCode(), error, serverVersion, sequenceId);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if ( this == obj ) {
            result = true;
        } else if ( obj == null ) {
            result = false;
        } else if ( !( obj instanceof LoginError ) ) {
            result = false;
        } else {
            LoginError other = (LoginError) obj;
            // Codes are compared first because they are primitives; the other fields are checked
            // only when the codes match.
            if ( this.code != other.code ) {
                result = false;
            } else {
                if ( this.error == null ) {
                    if ( other.error != null ) return false;
                } else if ( !this.error.equals(other.error) ) return false;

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

        }

        return result;
    }


    public String getError() {
        return this.error;
    }

    public Long getSequenceId() {
        return this.sequenceId;
    }

    public NemoVersion getServerVersion() {
        return this.serverVersion;
    }

    @Override
    public int hashCode() {
        // Starts from (code + 31) * 31; for code 1 that is 32 * 31 = 992, to which the error hash
        // is added before sequenceId and serverVersion are folded in.
        int result = (( this.code + 31) * 31) + (( this.error == null ) ? 0 : this.error.hashCode());
        result = 31 * result + (( this.sequenceId == null ) ? 0 : this.sequenceId.hashCode());
        result = 31 * result + (( this.serverVersion != null ) ? this.serverVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LoginError [serverVersion=" + this.serverVersion + ", code=" + this.code + ", error=" + this.error + ", sequenceId="
               + this.sequenceId + "]";
    }

    public LoginErrorType type() {
        // Example: code 1 gives AUTHENTICATION_FAIL, while a code such as 7 matches no constant
        // and gives UNKNOWN_CODE.
        return LoginErrorType.getByCode(this.code);
    }


}
