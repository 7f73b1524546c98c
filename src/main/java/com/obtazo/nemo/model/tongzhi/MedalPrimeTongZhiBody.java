/*
 * Immutable notification body that names a user by uid and nickname together with a medal code.
 * Jackson tags it with its type name and rebuilds it through the annotated constructor. Equality,
 * hashing and toString all cover the same three fields.
 */
package com.obtazo.nemo.model.tongzhi;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class MedalPrimeTongZhiBody implements ITongZhiBody {

	private static final long serialVersionUID = -1114191348394L;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass())
			return false;

		MedalPrimeTongZhiBody that = (MedalPrimeTongZhiBody) o;

		// The comparison is null-safe for each field: two nulls match, while null against a value
		// does not. Equality also requires the exact same class, so a subclass never matches.
		return !(uid != null ? !uid.equals(that.uid) : that.uid != null) && !(nickname != null ? !nickname.equals(that.nickname) : that.nickname != null)
				&& !(medalCode != null ? !medalCode.equals(that.medalCode) : that.medalCode != null);

	}

	@Override
	public int hashCode() {
		int result;
		// Combines the three fields with the 31 multiplier in the order equals checks them, and
		// counts null as 0.
		result = uid != null ? uid.hashCode() : 0;
		result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
		result = 31 * result + (medalCode != null ? medalCode.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "MedalPrimeTongZhiBody{" +
				"uid='" + uid + '\'' +
				", nickname='" + nickname + '\'' +
				", medalCode='" + medalCode + '\'' +
				'}';
	}

	public String getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getMedalCode() {
		return medalCode;
	}

	private final String uid;
	private final String nickname;
	private final String medalCode;

	/**
	 * The JSON keys uid, nickname and medalCode map to the arguments in that order. The
	 * constructor stores them without any checks, so each field may be null.
	 */
	@JsonCreator
	public MedalPrimeTongZhiBody(@JsonProperty("uid") String uid, @JsonProperty("nickname") String nickname,
				@JsonProperty("medalCode") String medalCode) {
		this.uid = uid;
		this.nickname = nickname;
		this.medalCode = medalCode;
	}
}
