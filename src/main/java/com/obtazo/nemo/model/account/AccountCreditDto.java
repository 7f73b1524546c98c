/*
 * Holds one account's social numbers as the server sends them: follower and following counts, how
 * often the account was liked, and its reported score. Jackson builds it through the annotated
 * constructor, mapping each JSON key to the parameter of the same name. The fields are final and
 * there are no setters, so an instance never changes after it is read. There is no equals, so two
 * instances are equal only when they are the same object.
 */
package com.obtazo.nemo.model.account;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class AccountCreditDto implements IDataTransferObject {

    /**
     * Kept fixed so that serialized forms stay readable as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    private final String uid;
    private final long followerCount;
    private final long followingCount;
    private final long beLikedCount;
    private final long beReportedScore;

    /**
     * Jackson calls this constructor with the JSON values by the names in the annotations.
     * Renaming a Java parameter leaves the JSON format unchanged, but changing an annotation
     * changes it.
     */
    @JsonCreator
    public AccountCreditDto(
            @JsonProperty("uid") String uid,
            @JsonProperty("followerCount") long followerCount,
            @JsonProperty("followingCount") long followingCount,
            @JsonProperty("beLikedCount") long beLikedCount,
            @JsonProperty("beReportedScore") long beReportedScore) {
        this.uid = uid;
        this.followerCount = followerCount;
        this.followingCount = followingCount;
        this.beLikedCount = beLikedCount;
        this.beReportedScore = beReportedScore;
    }

    public String getUid() {
        return uid;
    }

    public long getFollowerCount() {
        return followerCount;
    }

    public long getFollowingCount() {
        return followingCount;
    }

    public long getBeLikedCount() {
        return beLikedCount;
    }

    public long getBeReportedScore() {
        return beReportedScore;
    }

    @Override
    public String toString() {
        // Lists every field by its Java name, which here matches the JSON key.
        return "AccountCreditDto{" + "uid=" + uid + ", "
                + "followerCount=" + followerCount + ", "
                + "followingCount=" + followingCount + ", "
                + "beLikedCount=" + beLikedCount + ", "
                + "beReportedScore=" + beReportedScore + "}";
    }
}
