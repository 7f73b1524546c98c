/*
 * Describes a chat group: its topic, name, creator and owner uids, member uid list, a multi flag
 * and its creation time. Jackson builds it through the annotated constructor. isMulti turns the
 * boxed flag into a plain boolean, and the member list is handed out as stored.
 */
package com.obtazo.nemo.model.group;

import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ChatGroupDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String topic;
    private final String name;
    private final String creatorUid;
    private final String ownerUid;
    private final List<String> memberUids;
    /**
     * Boxed, so a missing multi key is kept as null; only isMulti turns that null into false.
     */
    private final Boolean multi;
    private final long createTime;

    @JsonCreator
    public ChatGroupDto(
            @JsonProperty("topic") String topic,
            @JsonProperty("name") String name,
            @JsonProperty("creatorUid") String creatorUid,
            @JsonProperty("ownerUid") String ownerUid,
            @JsonProperty("memberUids") List<String> memberUids,
            @JsonProperty("multi") Boolean multi,
            @JsonProperty("createTime") long createTime) {
        this.topic = topic;
        this.name = name;
        this.creatorUid = creatorUid;
        this.ownerUid = ownerUid;
        this.memberUids = memberUids;
        this.multi = multi;
        this.createTime = createTime;
    }

    public String getTopic() {
        return topic;
    }

    public String getName() {
        return name;
    }

    public String getCreatorUid() {
        return creatorUid;
    }

    public String getOwnerUid() {
        return ownerUid;
    }

    public List<String> getMemberUids() {
        return memberUids;
    }

    /**
     * The explicit property name keeps the serialized key as multi, matching the constructor
     * parameter. Null and false both read as false, so a group sent without multi reports
     * isMulti() as false.
     */
    @JsonProperty("multi")
    public boolean isMulti() {
        return multi != null && multi;
    }

    public long getCreateTime() {
        return createTime;
    }

    @Override
    public String toString() {
        // Shows the raw multi value, so null appears here even though isMulti returns false.
        return "ChatGroupDto{" + "topic=" + topic + ", "
                + "name=" + name + ", "
                + "creatorUid=" + creatorUid + ", "
                + "ownerUid=" + ownerUid + ", "
                + "memberUids=" + memberUids + ", "
                + "multi=" + multi + ", "
                + "createTime=" + createTime + "}";
    }
}
