/*
 * Describes a forum app by id, name, Android package names, iOS Apple ids and iOS process names,
 * and is built by Jackson from JSON through the annotated constructor. JsonTypeInfo with Id.CLASS
 * records the concrete class name in the JSON. The lists are stored as passed. equals and hashCode
 * both cover all five fields and treat two nulls as equal, so they stay consistent when these
 * objects serve as set members or map keys.
 */
package com.obtazo.nemo.model.forum;

import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class ForumAppDto implements IDataTransferObject {

	private static final long serialVersionUID = -5692595520834881875L;

	private final List<String> androidPackageNames;

	private final String appName;

	private final String id;

	private final List<String> iosAppleIds;

	private final List<String> iosProcessNames;

	/**
	 * Jackson matches the JSON names to these parameters. Direct callers must follow the parameter
	 * order (id, androidPackageNames, iosAppleIds, appName, iosProcessNames), which differs from
	 * the field order.
	 */
	@JsonCreator
	public ForumAppDto(@JsonProperty("id") String id, @JsonProperty("androidPackageNames") List<String> androidPackageNames,
			@JsonProperty("iosAppleIds") List<String> iosAppleIds, @JsonProperty("appName") String appName,
			@JsonProperty("iosProcessNames") List<String> iosProcessNames) {
		this.id = id;
		this.androidPackageNames = androidPackageNames;
		this.iosAppleIds = iosAppleIds;
		this.appName = appName;
		this.iosProcessNames = iosProcessNames;
	}

	@Override
	public boolean equals(Object obj) {
		// The classes must match exactly, so a subclass instance never equals a ForumAppDto. List
		// fields compare element by element in order.
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (getClass() != obj.getClass()) {
			result = false;
		} else {
			ForumAppDto other = (ForumAppDto) obj;
			if (androidPackageNames == null) {
				if (other.androidPackageNames != null) {
					return false;
				}
			} else if (!androidPackageNames.equals(other.androidPackageNames)) {
				return false;
			}
			if (appName == null) {
				if (other.appName != null) {
					return false;
				}
			} else if (!appName.equals(other.appName)) {
				return false;
			}
			if (id == null) {
				if (other.id != null) {
					return false;
				}
			} else if (!id.equals(other.id)) {
				return false;
			}
			if (iosAppleIds == null) {
				if (other.iosAppleIds != null) {
					return false;
				}
			} else if (!iosAppleIds.equals(other.iosAppleIds)) {
				return false;
			}
			if (iosProcessNames == null) {
				if (other.iosProcessNames != null) {
					return false;
				}
			} else if (!iosProcessNames.equals(other.iosProcessNames)) {
				return false;
			}
			result = true;
		}
		return result;
	}

	public List<String> getAndroidPackageNames() {
		return androidPackageNames;
	}

	public String getAppName() {
		return appName;
	}

	public String getId() {
		return id;
	}

	public List<String> getIosAppleIds() {
		return iosAppleIds;
	}

	public List<String> getIosProcessNames() {
		return iosProcessNames;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each step multiplies by 31 and adds the field's hash, or 0 for null. With all fields
		// null the result is 31^5 = 28629151.
		result = prime * result + ((androidPackageNames == null) ? 0 : androidPackageNames.hashCode());
		result = prime * result + ((appName == null) ? 0 : appName.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((iosAppleIds == null) ? 0 : iosAppleIds.hashCode());
		result = prime * result + ((iosProcessNames == null) ? 0 : iosProcessNames.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "ForumAppDto [id=" + id + ", androidPackageNames=" + androidPackageNames + ", iosAppleIds=" + iosAppleIds + ", appName=" + appName
				+ ", iosProcessNames=" + iosProcessNames + "]";
	}
}
