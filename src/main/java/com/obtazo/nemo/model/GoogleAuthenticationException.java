/*
 * Domain error for a failed Google authentication. It carries no fields, so Jackson records it by
 * type name and rebuilds it through the no-argument creator, and equality depends on type alone.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class GoogleAuthenticationException extends DomainException {
    private static final long serialVersionUID = 183456160889890L;

    @JsonCreator
    public GoogleAuthenticationException() {
    }

    @Override
    public String getI18nKey() {
        return "google_authentication_exception";
    }

    /**
     * Any object that is an instance of this class counts as equal, which is why hashCode returns
     * one constant.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof GoogleAuthenticationException;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        return "GoogleAuthenticationException";
    }
}
