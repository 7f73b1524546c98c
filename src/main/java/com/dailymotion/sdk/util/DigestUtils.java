package com.dailymotion.sdk.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    /**
     * Returns the MD5 digest of the given text as hexadecimal characters.
     * @param text Text to hash.
     * @return MD5 digest.
     */
    public static String getMd5Hash(String text, boolean upperCase){
        // Stays empty if MD5 is unavailable, so callers get "" rather than an exception.
        String hash = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes());
            // Signum 1 makes the digest read as positive, so no minus sign appears in the hex
            // text.
            BigInteger bigInt = new BigInteger(1, digest);
            hash = bigInt.toString(16);

            // Pad with leading zeros to the full digest length
            while(hash.length() < digest.length * 2) {
                hash = "0" + hash;
            }

            if(upperCase) {
                hash = hash.toUpperCase();
            }
        } catch (NoSuchAlgorithmException e) {
            // The MD5 algorithm should exist, we should never reach this point
            e.printStackTrace();
        }

        return hash;
    }

    public static String getMd5Hash(String text) {
        return getMd5Hash(text, false);
    }

    /**
     * Returns the MD5 digest of the given data as byte array
     * @param data Data to hash
     * @return MD5 digest
     */
    public static byte[] getMd5Hash(byte[] data) {
        // Stays null if MD5 is unavailable.
        byte[] digest = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(data);
        } catch (NoSuchAlgorithmException e) {
            // The MD5 algorithm should exist, we should never reach this point
            e.printStackTrace();
        }

        return digest;
    }
}
