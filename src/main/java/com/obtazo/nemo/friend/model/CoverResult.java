/*
 * Immutable, serializable pair of an account uid and a success flag, both fixed at construction
 * and exposed only through getters.
 */
package com.obtazo.nemo.friend.model;

import java.io.Serializable;

public class CoverResult implements Serializable {


    private static final long serialVersionUID = -4013607018133029330L;
    private final String uid;
    private final boolean success;
    
    
    public CoverResult(String uid, boolean success) {
        super();
        this.uid = uid;
        this.success = success;
    }
    
    
    public String getUid() {
        return uid;
    }

    public boolean isSuccess() {
        return success;
    }
    
    
    
    
}
