/*
 * Immutable pair linking a sub account id to the uid of its parent account, filled by Jackson from
 * the JSON keys parentUid and subId through the annotated constructor.
 */
package com.obtazo.nemo.model.account;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class SubAccountDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String parentUid;
    private final String subId;

    /**
     * Either value is null when its key is absent from the JSON; nothing here checks them.
     */
    @JsonCreator
    public SubAccountDto(
            @JsonProperty("parentUid") String parentUid,
            @JsonProperty("subId") String subId) {
        this.parentUid = parentUid;
        this.subId = subId;
    }

    public String getParentUid() {
        return parentUid;
    }

    public String getSubId() {
        return subId;
    }

    @Override
    public String toString() {
        return "SubAccountDto{" + "parentUid=" + parentUid + ", "
                + "subId=" + subId + "}";
    }
}
