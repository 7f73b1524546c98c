/*
 * Checks that frames encoded by JacksonEpFrameMapper decode to frames with the same fields. It
 * also checks how decoding treats an unrecognised @type and a missing one.
 */
package com.obtazo.nemo.endpoint.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtazo.nemo.NemoVersion;

import org.junit.Test;

public class JacksonEpFrameMapperTest {

  private final JacksonEpFrameMapper mapper = new JacksonEpFrameMapper();

  @Test
  public void framesSurviveEncodeAndDecode() throws Exception {
    SendText sent = (SendText) mapper.decode(mapper.encode(new SendText("m1", new Destination("topic-1"), "{\"text\":\"hi\"}", true)));
    assertEquals("m1", sent.getMessageId());
    assertEquals("topic-1", sent.getDestination().getTopic());
    assertEquals("{\"text\":\"hi\"}", sent.getData());

    LoginResponse response = (LoginResponse) mapper.decode(mapper.encode(new LoginResponse(NemoVersion.fromString("1.2.30"), 7L, "127.0.0.1")));
    assertEquals(NemoVersion.fromString("1.2.30"), response.getServerVersion());
    // The version compare works part by part on numbers, so 30 in the third place is newer than 4.
    // A plain string compare would give the opposite result.
    assertTrue(response.getServerVersion().isNewer(NemoVersion.fromString("1.2.4")));
    assertEquals(Long.valueOf(7), response.getSequenceId());
  }

  @Test
  public void unknownTypeBecomesUnknownFrameAndMissingTypeFails() throws Exception {
    assertTrue(mapper.decode("{\"@type\":\"NoSuchFrame\",\"x\":1}") instanceof UnknownTypeFrame);
    // A frame without @type must throw FrameMappingException. The AssertionError fires only if
    // decode returns normally.
    try {
      mapper.decode("{\"messageId\":\"m1\"}");
      throw new AssertionError("decoded a frame without @type");
    } catch (FrameMappingException expected) {
    }
  }
}
