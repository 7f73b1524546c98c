/*
 * Immutable notification body that carries one integer count. Jackson tags it by type name and
 * rebuilds it through the annotated constructor, and equality depends on the count alone.
 */
package com.obtazo.nemo.model.tongzhi;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class MedalRetroactiveTongZhiBody implements ITongZhiBody {
	private static final long serialVersionUID = 34814191348394L;


	private final int count;

	@JsonCreator
	public MedalRetroactiveTongZhiBody(@JsonProperty("count") int count) {
		this.count = count;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		MedalRetroactiveTongZhiBody that = (MedalRetroactiveTongZhiBody) o;

		return count == that.count;

	}

	public int getCount() {
		return count;
	}

	@Override
	public int hashCode() {
		// The count itself serves as the hash, which is consistent with equals comparing only that
		// field.
		return count;
	}

	@Override
	public String toString() {
		return "MedalRetroactiveTongZhiBody{" + "count=" + count + '}';
	}
}
