/*
 * Describes an application linked to a set of forum boards: its platform, bundle package, country,
 * name, board IDs, collection ID, iOS process name and creation time. Jackson builds it through
 * the annotated constructor, and the class annotation makes the JSON carry the concrete class
 * name. equals and hashCode both cover all eight fields, so any difference, including in the board
 * set, makes two instances unequal.
 */
package com.obtazo.nemo.model.forum;

import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.CLASS)
public class ForumApplicationDto implements IDataTransferObject {

    private static final long serialVersionUID = -5692595520834881875L;

    private final String platform;
    private final String bundlePackage;
    private final String country;
    private final String name;
    /**
     * The constructor stores the set reference it is given, and the getter returns that same
     * reference. If the set is mutable, a caller who changes it changes this object's contents and
     * hash.
     */
    private final Set<String> boardIds;
    private final String appCollectionId;
    private final String iosProcessName;
    private final long createTime;

    @JsonCreator
    public ForumApplicationDto(
            @JsonProperty("platform") String platform,
            @JsonProperty("bundlePackage") String bundlePackage,
            @JsonProperty("country") String country,
            @JsonProperty("name") String name,
            @JsonProperty("boardIds") Set<String> boardIds,
            @JsonProperty("appCollectionId") String appCollectionId,
            @JsonProperty("iosProcessName") String iosProcessName,
            @JsonProperty("createTime") long createTime) {
        this.platform = platform;
        this.bundlePackage = bundlePackage;
        this.country = country;
        this.name = name;
        this.boardIds = boardIds;
        this.appCollectionId = appCollectionId;
        this.iosProcessName = iosProcessName;
        this.createTime = createTime;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;

        if (this == o) {
            equal = true;
        } else if (o == null || getClass() != o.getClass()) {
            equal = false;
        } else {

        ForumApplicationDto that = (ForumApplicationDto) o;

        // The cheap primitive comparison runs first. Each later field is checked only if all
        // earlier ones matched, and the first mismatch clears the flag and skips the rest.
        if (createTime != that.createTime) {
            equal = false;
        } else {

            if (appCollectionId != null ? !appCollectionId.equals(that.appCollectionId) : that.appCollectionId != null) {
                equal = false;
            } else {

                // Set.equals compares membership, so the same board IDs given in a different order
                // still match.
                if (boardIds != null ? !boardIds.equals(that.boardIds) : that.boardIds != null) {
                    equal = false;
                } else {

                    if (bundlePackage != null ? !bundlePackage.equals(that.bundlePackage) : that.bundlePackage != null) {
                        equal = false;
                    } else {

                        if (country != null ? !country.equals(that.country) : that.country != null) {
                            equal = false;
                        } else {

                            if (iosProcessName != null ? !iosProcessName.equals(that.iosProcessName) : that.iosProcessName != null) {
                                equal = false;
                            } else {

                                if (name != null ? !name.equals(that.name) : that.name != null) {
                                    equal = false;
                                } else {
                                    if (platform != null ? !platform.equals(that.platform) : that.platform != null) {
                                        equal = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        }

        return equal;
    }

    @Override
    public String toString() {
        return "ForumApplicationDto{" +
                "platform='" + platform + '\'' +
                ", bundlePackage='" + bundlePackage + '\'' +
                ", country='" + country + '\'' +
                ", name='" + name + '\'' +
                ", boardIds=" + boardIds +
                ", appCollectionId='" + appCollectionId + '\'' +
                ", iosProcessName='" + iosProcessName + '\'' +
                ", createTime=" + createTime +
                '}';
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31, counting nulls as 0, over the
        // same eight fields that equals compares.
        int result = platform != null ? platform.hashCode() : 0;
        result = 31 * result + (bundlePackage != null ? bundlePackage.hashCode() : 0);
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (boardIds != null ? boardIds.hashCode() : 0);
        result = 31 * result + (appCollectionId != null ? appCollectionId.hashCode() : 0);
        result = 31 * result + (iosProcessName != null ? iosProcessName.hashCode() : 0);
        // The long is folded into an int by XOR of its high and low halves. For example,
        // createTime 4294967296 (2^32) has high half 1 and low half 0, giving 1.
        result = 31 * result + (int) (createTime ^ (createTime >>> 32));
        return result;
    }

    public String getPlatform() {
        return platform;
    }

    public String getBundlePackage() {
        return bundlePackage;
    }

    public String getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    public Set<String> getBoardIds() {
        return boardIds;
    }

    public String getAppCollectionId() {
        return appCollectionId;
    }

    public String getIosProcessName() {
        return iosProcessName;
    }

    public long getCreateTime() {
        return createTime;
    }
}
