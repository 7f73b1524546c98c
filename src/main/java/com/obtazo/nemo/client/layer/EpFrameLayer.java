package com.obtazo.nemo.client.layer;

import com.obtazo.nemo.endpoint.frame.IEpFrame;
import com.obtazo.nemo.endpoint.frame.JacksonEpFrameMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import javax.net.SocketFactory;

/**
 * Wire framing of the end point socket. Every frame, in both directions, is
 * <pre>
 *   int32 length (big-endian, 0 &lt; length &lt;= 16 MiB)
 *   length bytes of payload
 * </pre>
 * where the payload is one JSON document as written by {@link JacksonEpFrameMapper} (UTF-8, with
 * "@type" naming a class of com.obtazo.nemo.endpoint.frame), possibly transformed by the layer
 * (see {@link EpFrameLayerSelector} for the two layers). The stream carries nothing else.
 */
public abstract class EpFrameLayer {

  public interface ReadEpFrameListener {
    void onRead(IEpFrame frame);
  }

  static final Charset UTF8 = Charset.forName("UTF-8");
  static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

  private final JacksonEpFrameMapper mapper;

  EpFrameLayer(JacksonEpFrameMapper mapper) {
    this.mapper = mapper;
  }

  public abstract SocketFactory createSocketFactory();

  /**
   * Runs once on a freshly connected socket, before any frame is written or read.
   */
  public abstract void begin(Socket socket) throws IOException;

  public abstract String toShortDescription();

  byte[] encodePayload(byte[] json) throws IOException {
    return json;
  }

  byte[] decodePayload(byte[] payload) throws IOException {
    return payload;
  }

  /**
   * Writes one frame and flushes. Called from one writer thread only.
   */
  public void writeFrame(IEpFrame frame, OutputStream out) throws IOException {
    writeRaw(encodePayload(mapper.encode(frame).getBytes(UTF8)), out);
  }

  static void writeRaw(byte[] payload, OutputStream out) throws IOException {
    DataOutputStream data = new DataOutputStream(out);
    data.writeInt(payload.length);
    data.write(payload);
    data.flush();
  }

  /**
   * Reads frames until the stream ends; blocks the calling thread. A read or decode failure is
   * thrown and ends the connection.
   */
  public void startReadingFrames(InputStream in, ReadEpFrameListener listener) throws IOException {
    DataInputStream data = new DataInputStream(in);
    while (true) {
      int length;
      try {
        length = data.readInt();
      } catch (EOFException e) {
        return;
      }
      if (length <= 0 || length > MAX_FRAME_LENGTH) {
        throw new IOException("bad frame length " + length);
      }
      byte[] payload = new byte[length];
      data.readFully(payload);
      listener.onRead(mapper.decode(new String(decodePayload(payload), UTF8)));
    }
  }

  @Override
  public String toString() {
    return "EpFrameLayer[" + toShortDescription() + "]";
  }
}
