/*
 * Checks two JSON mappings. A raw server map is turned into a ProfileDto, and a notification body
 * is written and read back through its interface type.
 */
package com.obtazo.nemo.client.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.model.tongzhi.FollowedTongZhiBody;
import com.obtazo.nemo.model.tongzhi.ITongZhiBody;

import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

public class DtoMappingTest {

  @Test
  public void profileFromTheServerFillsWhatIsMissing() throws Exception {
    Map<String, Object> raw = SimpleJsonMapper.getInstance().decode(
        "{\"createTime\":5,\"fbuid\":\"fb1\",\"account\":{\"uid\":\"u1\",\"nickname\":\"Amy\",\"lastUpdateTime\":9}}",
        new TypeReference<Map<String, Object>>() { });
    ProfileDto profile = ProfileDtoMapper.INSTANCE.map(raw);
    assertEquals("u1", profile.getAccount().getUid());
    assertEquals("Amy", profile.getAccount().getNickname());
    assertEquals(5L, profile.getCreateTime());
    // Fields absent from the JSON come back as defaults: the twitter id as 0 rather than null, and
    // the public flag as false. Mapping a null map gives null.
    assertEquals(Long.valueOf(0), profile.getTwitterId());
    assertFalse(profile.isPublicProfile());
    assertNull(ProfileDtoMapper.INSTANCE.map(null));
  }

  @Test
  public void notificationBodyKeepsItsKindBothWays() throws Exception {
    String json = SimpleJsonMapper.getInstance().encode(new FollowedTongZhiBody("u2", "Bob"));
    // Decoding against ITongZhiBody yields an equal FollowedTongZhiBody only if the encoded text
    // records which concrete kind it was.
    ITongZhiBody body = SimpleJsonMapper.getInstance().decode(json, ITongZhiBody.class);
    assertEquals(new FollowedTongZhiBody("u2", "Bob"), body);
  }
}
