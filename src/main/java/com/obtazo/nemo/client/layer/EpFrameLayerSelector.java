/*
 * A singleton holds a select rule that any thread may change, and each select call builds a fresh
 * layer from it. Only ALWAYS_LITE_SECURE gives the lite layer, and DEFAULT and ALWAYS_SSL both
 * give the TLS layer. The lite layer derives its AES key from the device id when built, then
 * encrypts each outgoing payload and decrypts each incoming one through the EpFrameLayer hooks.
 */
package com.obtazo.nemo.client.layer;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.endpoint.frame.JacksonEpFrameMapper;
import com.obtazo.nemo.util.Pref;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * Picks the end point layer. Both use the framing of {@link EpFrameLayer}:
 * <ul>
 * <li>"SSL": TLS socket from {@code Constants.SERVER_TYPE.createSocketFactory()}; payload is the
 * plain UTF-8 JSON. Used by DEFAULT and ALWAYS_SSL.</li>
 * <li>"LITE_SECURE": plain TCP. begin() first writes one frame whose payload is the UTF-8
 * unique device id. Every later payload (both directions) is 16 random IV bytes followed by
 * AES/CBC/PKCS5Padding cipher text of the JSON, keyed by the first 16 bytes of
 * SHA-256(UTF-8 unique device id). Used by ALWAYS_LITE_SECURE.</li>
 * </ul>
 */
public enum EpFrameLayerSelector {
  INSTANCE;

  public enum SelectRule {
    DEFAULT, ALWAYS_SSL, ALWAYS_LITE_SECURE
  }

  /**
   * Volatile so a rule set on one thread is seen by select on another.
   */
  private volatile SelectRule selectRule = SelectRule.DEFAULT;

  public void setSelectRule(SelectRule selectRule) {
    this.selectRule = selectRule;
  }

  public EpFrameLayer select(Pref pref, String uniqueDeviceId, JacksonEpFrameMapper mapper) {
    if (selectRule == SelectRule.ALWAYS_LITE_SECURE) {
      return new LiteSecureLayer(mapper, uniqueDeviceId);
    }
    return new SslLayer(mapper);
  }

  private static final class SslLayer extends EpFrameLayer {

    SslLayer(JacksonEpFrameMapper mapper) {
      super(mapper);
    }

    @Override
    public SocketFactory createSocketFactory() {
      return Constants.SERVER_TYPE.createSocketFactory();
    }

    @Override
    public void begin(Socket socket) throws IOException {
      // The handshake runs only on an SSLSocket, so TLS failures surface here before the first
      // frame; other sockets pass untouched.
      if (socket instanceof SSLSocket) {
        ((SSLSocket) socket).startHandshake();
      }
    }

    @Override
    public String toShortDescription() {
      return "SSL";
    }
  }

  private static final class LiteSecureLayer extends EpFrameLayer {
    private final String uniqueDeviceId;
    private final SecretKeySpec key;
    /**
     * One generator per layer supplies a new IV for every frame.
     */
    private final SecureRandom random = new SecureRandom();

    LiteSecureLayer(JacksonEpFrameMapper mapper, String uniqueDeviceId) {
      super(mapper);
      this.uniqueDeviceId = uniqueDeviceId;
      try {
        // AES-128 key: the first 16 of the 32 SHA-256 bytes.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(uniqueDeviceId.getBytes(UTF8));
        this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
      } catch (GeneralSecurityException e) {
        // Turns a checked failure to find SHA-256 into an unchecked one thrown from the
        // constructor.
        throw new IllegalStateException(e);
      }
    }

    @Override
    public SocketFactory createSocketFactory() {
      return SocketFactory.getDefault();
    }

    @Override
    public void begin(Socket socket) throws IOException {
      // Uses writeRaw, not writeFrame, so the id goes through without encodePayload as the whole
      // payload of this first frame; it must precede any writeFrame.
      writeRaw(uniqueDeviceId.getBytes(UTF8), socket.getOutputStream());
    }

    @Override
    byte[] encodePayload(byte[] json) throws IOException {
      // Each frame gets a fresh IV, sent in clear ahead of the cipher text. Example: 20 bytes of
      // JSON pad to 32, giving a 48-byte payload.
      byte[] iv = new byte[16];
      random.nextBytes(iv);
      byte[] body = doFinal(cipher(Cipher.ENCRYPT_MODE, iv), json);
      byte[] out = Arrays.copyOf(iv, 16 + body.length);
      System.arraycopy(body, 0, out, 16, body.length);
      return out;
    }

    @Override
    byte[] decodePayload(byte[] payload) throws IOException {
      // 32 is the 16-byte IV plus at least one 16-byte block, since CBC with PKCS5 padding never
      // yields empty cipher text.
      if (payload.length < 32) {
        throw new IOException("lite secure payload too short");
      }
      // Wrong key or corrupt data fails in doFinal as an IOException, which ends the read loop.
      return doFinal(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(payload, 16)),
          Arrays.copyOfRange(payload, 16, payload.length));
    }

    private Cipher cipher(int mode, byte[] iv) throws IOException {
      try {
        // A new Cipher per call, so reader and writer threads never share one.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher;
      } catch (GeneralSecurityException e) {
        // Wrapping keeps the IOException contract of the frame methods.
        throw new IOException(e);
      }
    }

    private static byte[] doFinal(Cipher cipher, byte[] data) throws IOException {
      try {
        return cipher.doFinal(data);
      } catch (GeneralSecurityException e) {
        throw new IOException(e);
      }
    }

    @Override
    public String toShortDescription() {
      return "LITE_SECURE";
    }
  }
}
