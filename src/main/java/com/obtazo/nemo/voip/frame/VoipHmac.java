/*
 * Computes an HMAC-SHA1 tag over given bytes with a key fixed at construction; each digest call
 * gets its own Mac, so calls share no Mac state.
 */
package com.obtazo.nemo.voip.frame;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 of VoIP command bytes under a secret key.
 */
public final class VoipHmac {

	private final SecretKeySpec key;

	public VoipHmac(byte[] secretKey) {
		this.key = new SecretKeySpec(secretKey, "HmacSHA1");
	}

	public byte[] digest(byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			// A missing HmacSHA1 algorithm or a rejected key becomes an unchecked exception.
			throw new IllegalStateException(e);
		}
	}
}
