/*
 * Immutable record of one account deletion log entry: a log id, user id, creation time, reason and
 * meta text. Jackson builds it through the annotated constructor, whose property names must match
 * the JSON keys. Equality, hashing and toString all cover the same five fields, so two entries
 * match only when every field does.
 */
package com.obtazo.nemo.model.account;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class AccountDeleteLogDto implements IDataTransferObject {

    private final String logId;
    private final String uid;
    private final long createTime;
    private final String reason;
    private final String meta;

    public String getLogId() {
        return logId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AccountDeleteLogDto that = (AccountDeleteLogDto) o;

        // Each string comparison is null-safe: two nulls count as equal, while null against a
        // non-null value does not. The cheap createTime check runs first and short-circuits the
        // rest.
        return createTime == that.createTime && !(logId != null ? !logId.equals(that.logId) : that.logId != null)
                && !(uid != null ? !uid.equals(that.uid) : that.uid != null)
                && !(reason != null ? !reason.equals(that.reason) : that.reason != null)
                && !(meta != null ? !meta.equals(that.meta) : that.meta != null);

    }

    @Override
    public int hashCode() {
        int result;
        // Standard 31-multiplier hash over the same fields equals compares, with null contributing
        // 0, so equal objects always hash alike.
        result = logId != null ? logId.hashCode() : 0;
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        // Folds the 64-bit time into an int by xoring its high and low halves. For example,
        // createTime 4294967297 (high half 1, low half 1) gives 1 xor 1, so this term adds 0.
        result = 31 * result + (int) (createTime ^ (createTime >>> 32));
        result = 31 * result + (reason != null ? reason.hashCode() : 0);
        result = 31 * result + (meta != null ? meta.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AccountDeleteLogDto{" + "logId='" + logId + '\'' + ", uid='" + uid + '\'' + ", createTime="
                + createTime + ", reason='" + reason + '\'' + ", meta='" + meta + '\'' + '}';
    }

    @JsonCreator
    public AccountDeleteLogDto(@JsonProperty("logId") String logId,
            @JsonProperty("uid") String uid, @JsonProperty("createTime") long createTime,
            @JsonProperty("reason") String reason, @JsonProperty("meta") String meta) {
        this.logId = logId;
        this.uid = uid;
        this.createTime = createTime;
        this.reason = reason;
        this.meta = meta;
    }

    public String getUid() {
        return uid;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getReason() {
        return reason;
    }

    public String getMeta() {
        return meta;
    }

}
