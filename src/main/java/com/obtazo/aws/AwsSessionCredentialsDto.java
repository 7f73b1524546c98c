/*
 * Immutable carrier for a temporary access key id, secret key, session token and expiration. It
 * implements IDataTransferObject, and equality and hashing are defined over all four fields.
 */
package com.obtazo.aws;

import com.obtazo.nemo.rpc.IDataTransferObject;

public class AwsSessionCredentialsDto implements IDataTransferObject {
	private static final long serialVersionUID = -6174224536490322569L;
	private final String accessKeyId;
	private final String secretAccessKey;
	private final String sessionToken;
	private final long expiration;

	public AwsSessionCredentialsDto(String accessKeyId, String secretAccessKey, String sessionToken, long expiration) {
		this.accessKeyId = accessKeyId;
		this.secretAccessKey = secretAccessKey;
		this.sessionToken = sessionToken;
		this.expiration = expiration;
	}

	@Override
	public boolean equals(Object obj) {
		// Two instances are equal when all four fields match. A null field matches only a null
		// field, and the same instance is always equal to itself.
		boolean result = true;
		if (this != obj) {
			if (obj == null) {
				result = false;
			} else if (!(obj instanceof AwsSessionCredentialsDto)) {
				result = false;
			} else {
				AwsSessionCredentialsDto other = (AwsSessionCredentialsDto) obj;
				// Each string field follows the same rule: null on one side and non-null on the
				// other means not equal, and otherwise String.equals decides.
				if (this.accessKeyId == null) {
					if (other.accessKeyId != null) {
						return false;
					}
				} else if (!this.accessKeyId.equals(other.accessKeyId)) {
					return false;
				}
				// The long expiration is compared directly before the secret and token are looked
				// at.
				if (this.expiration != other.expiration) {
					result = false;
				} else {
					if (this.secretAccessKey == null) {
						if (other.secretAccessKey != null) {
							return false;
						}
					} else if (!this.secretAccessKey.equals(other.secretAccessKey)) {
						return false;
					}
					if (this.sessionToken == null) {
						if (other.sessionToken != null) {
							result = false;
						}
					} else if (!this.sessionToken.equals(other.sessionToken)) {
						result = false;
					}
				}
			}
		}
		return result;
	}

	public String getAccessKeyId() {
		return this.accessKeyId;
	}

	public long getExpiration() {
		return this.expiration;
	}

	public String getSecretAccessKey() {
		return this.secretAccessKey;
	}

	public String getSessionToken() {
		return this.sessionToken;
	}

	@Override
	public int hashCode() {
		// Folds each field into the hash with a factor of 31, null strings counting as 0, and
		// mixes the 64-bit expiration into an int with value ^ (value >>> 32). For example, all
		// fields null and expiration 0 give ((31 * 31) * 31) * 31 = 923521.
		return (((((this.accessKeyId == null ? 0 : this.accessKeyId.hashCode()) + 31) * 31 + (int) (this.expiration ^ this.expiration >>> 32)) * 31 + (this.secretAccessKey == null ? 0
				: this.secretAccessKey.hashCode())) * 31) + (this.sessionToken != null ? this.sessionToken.hashCode() : 0);
	}

	@Override
	public String toString() {
		return "AwsSessionCredentialDto [accessKeyId=" + this.accessKeyId + ", secretAccessKey=" + this.secretAccessKey
				+ ", sessionToken=" + this.sessionToken + ", expiration=" + this.expiration + "]";
	}
}
