/*
 * Immutable notification body naming a new friend by uid and nickname. Jackson builds it through
 * the annotated constructor. equals, hashCode and toString all use these two values.
 */
package com.obtazo.nemo.model.tongzhi;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class BecomeFriendTongZhiBody implements ITongZhiBody {

    private static final long serialVersionUID = 1L;

    private final String friendUid;
    private final String friendNickname;

    @JsonCreator
    public BecomeFriendTongZhiBody(
            @JsonProperty("friendUid") String friendUid,
            @JsonProperty("friendNickname") String friendNickname) {
        this.friendUid = friendUid;
        this.friendNickname = friendNickname;
    }

    public String getFriendUid() {
        return friendUid;
    }

    public String getFriendNickname() {
        return friendNickname;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A subclass never equals this class, because the runtime classes must match exactly.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Compares uid then nickname with a null-safe equals, so null fields match null fields.
        return Arrays.equals(values(), ((BecomeFriendTongZhiBody) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * The shared input of equals and hashCode; the order fixes the hash value.
     */
    private Object[] values() {
        return new Object[] {friendUid, friendNickname};
    }

    @Override
    public String toString() {
        return "BecomeFriendTongZhiBody{" + "friendUid=" + friendUid + ", "
                + "friendNickname=" + friendNickname + "}";
    }
}
