/*
 * Immutable notification body naming a new follower by uid and nickname. Jackson fills it through
 * the annotated constructor. equals, hashCode and toString use these two values.
 */
package com.obtazo.nemo.model.tongzhi;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class FollowedTongZhiBody implements ITongZhiBody {

    private static final long serialVersionUID = 1L;

    private final String followerUid;
    private final String followerNickname;

    @JsonCreator
    public FollowedTongZhiBody(
            @JsonProperty("followerUid") String followerUid,
            @JsonProperty("followerNickname") String followerNickname) {
        this.followerUid = followerUid;
        this.followerNickname = followerNickname;
    }

    public String getFollowerUid() {
        return followerUid;
    }

    public String getFollowerNickname() {
        return followerNickname;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the identical runtime class, so subclasses never compare equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Compares uid and nickname in turn. Nulls in the same place count as equal.
        return Arrays.equals(values(), ((FollowedTongZhiBody) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * Shared by equals and hashCode; its order determines the hash.
     */
    private Object[] values() {
        return new Object[] {followerUid, followerNickname};
    }

    @Override
    public String toString() {
        return "FollowedTongZhiBody{" + "followerUid=" + followerUid + ", "
                + "followerNickname=" + followerNickname + "}";
    }
}
