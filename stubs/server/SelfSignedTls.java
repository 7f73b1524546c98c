/*
 * Stand-in for the app's own servers: the TLS identity of the endpoint socket, a self-signed RSA
 * certificate for "localhost" made at start (DER written by hand; the LOCAL server type trusts any
 * certificate).
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class SelfSignedTls {
  private static final byte[] SHA256_WITH_RSA = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
      (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00 };
  private static final byte[] COMMON_NAME = { 0x06, 0x03, 0x55, 0x04, 0x03 };

  private SelfSignedTls() {
  }

  static SSLContext create() throws GeneralSecurityException, IOException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    byte[] name = tlv(0x30, tlv(0x31, tlv(0x30, COMMON_NAME, tlv(0x0c, "localhost".getBytes(StandardCharsets.UTF_8)))));
    long now = System.currentTimeMillis();
    byte[] validity = tlv(0x30, tlv(0x17, utc(now - 86400000L)), tlv(0x17, utc(now + 3650L * 86400000L)));
    byte[] serial = new byte[9];
    new SecureRandom().nextBytes(serial);
    serial[0] = (byte) (serial[0] & 0x7f | 0x01);
    byte[] tbs = tlv(0x30, tlv(0x02, serial), SHA256_WITH_RSA, name, validity, name, keys.getPublic().getEncoded());
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(keys.getPrivate());
    signature.update(tbs);
    byte[] der = tlv(0x30, tbs, SHA256_WITH_RSA, tlv(0x03, new byte[] { 0 }, signature.sign()));
    Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    char[] password = "nemo".toCharArray();
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    store.load(null, null);
    store.setKeyEntry("nemo", keys.getPrivate(), password, new Certificate[] { certificate });
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(store, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    return context;
  }

  private static byte[] utc(long time) {
    SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(time)).getBytes(StandardCharsets.US_ASCII);
  }

  /** One DER element: tag, definite length, the parts joined. */
  private static byte[] tlv(int tag, byte[]... parts) {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      content.write(part, 0, part.length);
    }
    int length = content.size();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    if (length < 0x80) {
      out.write(length);
    } else {
      int bytes = length < 0x100 ? 1 : length < 0x10000 ? 2 : 3;
      out.write(0x80 | bytes);
      for (int i = bytes - 1; i >= 0; i--) {
        out.write(length >> (8 * i));
      }
    }
    out.write(content.toByteArray(), 0, length);
    return out.toByteArray();
  }
}
