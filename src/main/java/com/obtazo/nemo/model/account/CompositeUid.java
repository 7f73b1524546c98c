package com.obtazo.nemo.model.account;

/**
 * An account's uid with the optional id of one of its sub-accounts; written "uid" or "uid:subId".
 */
public class CompositeUid {

    private final String uid;
    private final String subId;

    public CompositeUid(String uid, String subId) {
        this.uid = uid;
        this.subId = subId;
    }

    @Override
    public String toString() {
        return subId == null ? uid : uid + ":" + subId;
    }
}
