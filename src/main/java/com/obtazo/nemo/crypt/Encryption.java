package com.obtazo.nemo.crypt;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * Symmetric encryption in CBC mode with PKCS5 padding. Every output starts with the random IV
 * (one cipher block) followed by the cipher text; strings are UTF-8 in and Base64 (no wrap) out.
 * The AES key is shared by all installs (secret messages are read on the receiver's device); the
 * DES keys protect values stored on this device.
 */
public final class Encryption {

  private static final Charset UTF8 = Charset.forName("UTF-8");
  private static final byte[] AES_KEY = "nemo.secret.msg1".getBytes(UTF8);
  private static final byte[] DES_KEY = "nemo.db1".getBytes(UTF8);

  private final String algorithm;
  private final SecretKeySpec key;
  private final int blockSize;
  private final SecureRandom random = new SecureRandom();

  private Encryption(String algorithm, byte[] key, int blockSize) {
    this.algorithm = algorithm;
    this.key = new SecretKeySpec(key, algorithm);
    this.blockSize = blockSize;
  }

  public static Encryption createAESEncryption() {
    return new Encryption("AES", AES_KEY, 16);
  }

  public static Encryption createDESEncryption() {
    return new Encryption("DES", DES_KEY, 8);
  }

  /**
   * DES keyed by the first 8 bytes of SHA-1 of the given key text.
   */
  public static Encryption createDESEncryptionV2(String key) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF8));
      return new Encryption("DES", Arrays.copyOf(digest, 8), 8);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
    cipher.init(mode, key, new IvParameterSpec(iv));
    return cipher;
  }

  public byte[] encrypt(byte[] data) throws GeneralSecurityException {
    byte[] iv = new byte[blockSize];
    random.nextBytes(iv);
    byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
    byte[] out = Arrays.copyOf(iv, blockSize + body.length);
    System.arraycopy(body, 0, out, blockSize, body.length);
    return out;
  }

  public byte[] decrypt(byte[] data) throws GeneralSecurityException {
    if (data == null || data.length < blockSize) {
      throw new GeneralSecurityException("cipher text too short");
    }
    return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, blockSize))
        .doFinal(data, blockSize, data.length - blockSize);
  }

  public String encrypt(String text) throws GeneralSecurityException {
    return Base64.encodeToString(encrypt(text.getBytes(UTF8)), Base64.NO_WRAP);
  }

  public String decrypt(String text) throws GeneralSecurityException {
    try {
      return new String(decrypt(Base64.decode(text, Base64.NO_WRAP)), UTF8);
    } catch (IllegalArgumentException e) {
      throw new GeneralSecurityException(e);
    }
  }

  /**
   * Encrypts the whole input into the output; both streams are closed.
   */
  public void encrypt(FileInputStream in, FileOutputStream out) throws IOException {
    try {
      byte[] iv = new byte[blockSize];
      random.nextBytes(iv);
      out.write(iv);
      IOUtils.copy(new CipherInputStream(in, cipher(Cipher.ENCRYPT_MODE, iv)), out);
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
  }

  /**
   * Decrypts the whole input into the output; both streams are closed.
   */
  public void decrypt(FileInputStream in, FileOutputStream out) throws IOException {
    try {
      byte[] iv = new byte[blockSize];
      IOUtils.readFully(in, iv);
      IOUtils.copy(new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv)), out);
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
  }
}
