/*
 * Describes one medal from a user's side: whether it is owned, whether it is accepted, when it was
 * achieved, and the medal itself. Jackson builds it through the annotated four-argument
 * constructor, and the three-argument one lets code create an achievement directly.
 */
package com.obtazo.nemo.model.achievement;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class AchievementDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final boolean owned;
    private final boolean accepted;
    /**
     * Boxed, so a missing or null achieveTime in the JSON stays null instead of becoming zero.
     */
    private final Long achieveTime;
    private final MedalDto medal;

    @JsonCreator
    public AchievementDto(
            @JsonProperty("owned") boolean owned,
            @JsonProperty("accepted") boolean accepted,
            @JsonProperty("achieveTime") Long achieveTime,
            @JsonProperty("medal") MedalDto medal) {
        this.owned = owned;
        this.accepted = accepted;
        this.achieveTime = achieveTime;
        this.medal = medal;
    }

    public boolean isOwned() {
        return owned;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public Long getAchieveTime() {
        return achieveTime;
    }

    public MedalDto getMedal() {
        return medal;
    }

    /**
     * Always sets accepted to false and autoboxes achieveTime, so an achievement built this way
     * never has a null time.
     */
    public AchievementDto(boolean owned, long achieveTime, MedalDto medal) {
        this(owned, false, achieveTime, medal);
    }

    @Override
    public String toString() {
        return "AchievementDto{" + "owned=" + owned + ", "
                + "accepted=" + accepted + ", "
                + "achieveTime=" + achieveTime + ", "
                + "medal=" + medal + "}";
    }
}
