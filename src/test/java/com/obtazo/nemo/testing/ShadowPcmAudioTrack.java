package com.obtazo.nemo.testing;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack takes PCM written as bytes only; the call player writes 16-bit samples
 * as shorts, which it would drop. This hands them on as bytes. Use with
 * {@code @Config(shadows = ShadowPcmAudioTrack.class)}.
 */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {

  @Implementation
  protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
    ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.nativeOrder());
    bytes.asShortBuffer().put(data, offset, size);
    return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
  }
}
