/*
 * Immutable notification body about a broadcaster subscription, naming the broadcaster by uid and
 * nickname. Jackson builds it through the annotated constructor. equals, hashCode and toString all
 * use these two values.
 */
package com.obtazo.nemo.model.tongzhi;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class SubscribeBroadcasterTongZhiBody implements ITongZhiBody {

    private static final long serialVersionUID = 1L;

    private final String broadcasterUid;
    private final String broadcasterNickname;

    @JsonCreator
    public SubscribeBroadcasterTongZhiBody(
            @JsonProperty("broadcasterUid") String broadcasterUid,
            @JsonProperty("broadcasterNickname") String broadcasterNickname) {
        this.broadcasterUid = broadcasterUid;
        this.broadcasterNickname = broadcasterNickname;
    }

    public String getBroadcasterUid() {
        return broadcasterUid;
    }

    public String getBroadcasterNickname() {
        return broadcasterNickname;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because getClass() is compared, a subclass instance never equals one of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Compares uid then nickname with a null-safe equals; null fields match null fields.
        return Arrays.equals(values(), ((SubscribeBroadcasterTongZhiBody) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * equals and hashCode both read this array. A fresh array is built on each call.
     */
    private Object[] values() {
        return new Object[] {broadcasterUid, broadcasterNickname};
    }

    @Override
    public String toString() {
        return "SubscribeBroadcasterTongZhiBody{" + "broadcasterUid=" + broadcasterUid + ", "
                + "broadcasterNickname=" + broadcasterNickname + "}";
    }
}
