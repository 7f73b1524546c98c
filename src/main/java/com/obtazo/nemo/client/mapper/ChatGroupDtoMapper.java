/*
 * Builds a ChatGroupDto from a group map's topic, name, creator, owner, member uid list, multi
 * flag and creation time, returning null for a null result.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.group.ChatGroupDto;

import java.util.List;
import java.util.Map;

public enum ChatGroupDtoMapper implements ResultMapper<ChatGroupDto> {
    INSTANCE;

    @Override
    public ChatGroupDto map(final Object result) {
        final ChatGroupDto dto;
        if (result == null) {
            dto = null;
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) result;
            // The member list object read from the map is passed on as is; its elements are not
            // checked to be strings.
            final List<String> members = (List<String>) map.get("memberUids");
            // createTime must be a Long or absent: a missing value becomes 0L, but an Integer
            // would fail the cast.
            final Long rawCreateTime = (Long) map.get("createTime");
            dto = new ChatGroupDto((String) map.get("topic"),
                                   (String) map.get("name"),
                                   (String) map.get("creatorUid"),
                                   (String) map.get("ownerUid"),
                                   members,
                                   (Boolean) map.get("multi"),
                                   rawCreateTime == null ? 0L : rawCreateTime.longValue());
        }

        return dto;
    }

}
