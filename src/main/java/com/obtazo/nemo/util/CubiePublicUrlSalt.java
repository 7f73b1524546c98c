/*
 * Holds a package-private byte array, BYTES, for other classes in this package.
 */
package com.obtazo.nemo.util;

class CubiePublicUrlSalt {
	
	static final byte[] BYTES = new byte[] { /* SALT_PLACEHOLDER */ };
}
