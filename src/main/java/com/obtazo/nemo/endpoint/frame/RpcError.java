/*
 * Immutable error frame answering a call identified by id, carrying an error message, an optional
 * numeric code and the server's NemoVersion. The versionIncompatible factory and
 * isVersionIncompatible share the VERSION_INCOMPATIBLE_CODE constant, so an error built by the
 * factory still passes the check after Jackson round-trips the code. Equality and hashing cover
 * all four fields.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.nemo.NemoVersion;
import com.obtazo.util.DesignContract;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class RpcError implements IEpFrame 
{
	
	/**
	 * Boxed so that it can be compared with the nullable code through Integer.equals.
	 */
	public final static Integer VERSION_INCOMPATIBLE_CODE = new Integer(99);
	
	/**
	 * Builds an error with VERSION_INCOMPATIBLE_CODE already set, so isVersionIncompatible returns
	 * true for it.
	 */
	public static RpcError versionIncompatible(String id, String error, NemoVersion serverVersion) {
		return new RpcError(id, error, VERSION_INCOMPATIBLE_CODE, serverVersion);
	}
	
	private static final long serialVersionUID = -8758957608658415682L;

	private final String id;
	private final NemoVersion serverVersion;
	private final String error;
	private final Integer code;

	/**
	 * id and serverVersion are required through DesignContract.preCondition; error and code may be
	 * null.
	 */
	@JsonCreator
	public RpcError(@JsonProperty("id") String id,
					@JsonProperty("error") String error,
					@JsonProperty("code") Integer code,
				   	@JsonProperty("serverVersion") NemoVersion serverVersion) {
		DesignContract.preCondition(id != null, "id must not null");
		DesignContract.preCondition(serverVersion != null, "serverVersion must not null");
		this.id = id;
		this.serverVersion = serverVersion;
		this.error = error;
		this.code = code;
	}

	@Override
	public boolean equals(Object obj) {
		boolean eq;

		if (this == obj)
			return true;

		if (obj == null) {
			eq = false;
		} else if (getClass() != obj.getClass()) {
			eq = false;
		} else {
			RpcError other = (RpcError) obj;
			if (this.code == null) {
				if (other.code != null) {
					return false;
				}
			} else if (!this.code.equals(other.code)) {
				return false;
			}
			if (this.error == null) {
				if (other.error != null) {
					return false;
				}
			} else if (!this.error.equals(other.error)) {
				return false;
			}
			if (this.id == null) {
				if (other.id != null) {
					return false;
				}
			} else if (!this.id.equals(other.id)) {
				return false;
			}
			if (this.serverVersion == null) {
				if (other.serverVersion != null) {
					return false;
				}
			} else if (!this.serverVersion.equals(other.serverVersion)) {
				return false;
			}
			return true;
		}

		return eq;
	}

	public Integer getCode() {
		return this.code;
	}

	public String getError() {
		return this.error;
	}

	public String getId() {
		return this.id;
	}

	public NemoVersion getServerVersion() {
		return this.serverVersion;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.code == null) ? 0 : this.code.hashCode());
		result = prime * result + ((this.error == null) ? 0 : this.error.hashCode());
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		result = prime * result + ((this.serverVersion != null) ? this.serverVersion.hashCode() : 0);
		return result;
	}
	
	@JsonIgnore
	public boolean isVersionIncompatible() {
		return VERSION_INCOMPATIBLE_CODE.equals(this.code);
	}
	
	@Override
	public String toString() {
		return "RpcError [id=" + this.id + ", error=" + this.error + ", code=" + this.code + ", serverVersion="
				+ this.serverVersion + "]";
	}

}
