/*
 * Immutable holder for an install referrer string.
 */
package com.obtazo.nemo.util;

public class InstallReferrer {
    
    private final String referrer;
    
    public InstallReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getReferrer() {
        return referrer;
    }
}
