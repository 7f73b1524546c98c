/*
 * Converts a result list of group maps into ChatGroupDto objects, in input order, by passing each
 * element to ChatGroupDtoMapper.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.group.ChatGroupDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public enum ChatGroupDtoListMapper implements ResultMapper<List<ChatGroupDto>> {
    INSTANCE;

    @Override
    public List<ChatGroupDto> map(final Object result) {
        final List<ChatGroupDto> resultList;
        // A null result yields an immutable empty list; otherwise the new ArrayList is mutable and
        // holds a null for each null element.
        if (result == null) {
            resultList = Collections.emptyList();
        } else {
            @SuppressWarnings("unchecked")
            final List<Map<String, Object>> list = (List<Map<String, Object>>) result;
            resultList = new ArrayList<ChatGroupDto>();
            for (Map<String, Object> map : list) {
                resultList.add(ChatGroupDtoMapper.INSTANCE.map(map));
            }
        }

        return resultList;
    }

}
