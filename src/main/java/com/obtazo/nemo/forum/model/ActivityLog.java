/*
 * Holds one user forum action (a post, like or comment), the object it concerns and its timestamp.
 * No shown method changes a field after construction. equals and hashCode cover all three fields,
 * so two logs match only when type, object and timestamp all agree.
 */
package com.obtazo.nemo.forum.model;

public class ActivityLog {
    private Type type;
    private String object;
    private long timestamp;

    public ActivityLog(Type type, String object, long timestamp) {
        this.type = type;
        this.object = object;
        this.timestamp = timestamp;
    }

    public Type getType() {
        return type;
    }

    public String getObject() {
        return object;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ActivityLog)) return false;

        ActivityLog that = (ActivityLog) o;

        if (timestamp != that.timestamp) return false;
        // Null-safe comparison: two null objects count as equal, and a single null never equals a
        // non-null object.
        if (object != null ? !object.equals(that.object) : that.object != null) return false;
        return type == that.type;

    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (object != null ? object.hashCode() : 0);
        // Folds the 64-bit timestamp into an int by XORing its high and low halves, the same
        // result as Long.hashCode.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The object field is printed under the label objId.
        return "ActivityLog{" +
                "type=" + type +
                ", objId='" + object + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    public enum Type {
        FORUM_POST, FORUM_LIKE, FORUM_COMMENT;
    }
}
