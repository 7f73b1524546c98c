/*
 * Round-trips a short string through the AES helper and a 100000-byte file through the DES helper,
 * and compares each result with its input.
 */
package com.obtazo.nemo.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptionTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void secretTextAndBackupFileComeBackAsTheyWere() throws Exception {
    Encryption aes = Encryption.createAESEncryption();
    String cipherText = aes.encrypt("meet at noon");
    assertNotEquals("meet at noon", cipherText);
    // The same text encrypts to a different cipher text each time. A separately created AES
    // instance still decrypts it, so decryption does not need the instance that encrypted.
    assertNotEquals(cipherText, aes.encrypt("meet at noon"));
    assertEquals("meet at noon", Encryption.createAESEncryption().decrypt(cipherText));

    byte[] data = new byte[100000];
    // The fixed seed makes the random content the same on every run.
    new Random(1).nextBytes(data);
    File plain = folder.newFile();
    File encrypted = folder.newFile();
    File decrypted = folder.newFile();
    Files.write(plain.toPath(), data);
    Encryption des = Encryption.createDESEncryption();
    des.encrypt(new FileInputStream(plain), new FileOutputStream(encrypted));
    des.decrypt(new FileInputStream(encrypted), new FileOutputStream(decrypted));
    assertArrayEquals(data, Files.readAllBytes(decrypted.toPath()));
  }
}
