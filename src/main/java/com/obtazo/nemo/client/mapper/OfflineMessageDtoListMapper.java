/*
 * Converts a result list of offline message maps into OfflineMessageDto objects in input order,
 * reading ids, sender and receiver uids, topic, payload, push flag, send time and sequence id from
 * each.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.message.OfflineMessageDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public enum OfflineMessageDtoListMapper implements ResultMapper<List<OfflineMessageDto>> {
    INSTANCE;

    @Override
    public List<OfflineMessageDto> map(final Object result) {
        final List<OfflineMessageDto> resultList;
        if (result == null) {
            // Null input gives an immutable empty list.
            resultList = Collections.emptyList();
        } else {
            @SuppressWarnings("unchecked")
            final List<Map<String, Object>> list = (List<Map<String, Object>>) result;
            resultList = new ArrayList<OfflineMessageDto>();
            for (Map<String, Object> map : list) {
                // sendTime is read as Number, so Integer or Long both work, but it must be present
                // because longValue is called on it directly; requirePush may stay null.
                resultList.add(new OfflineMessageDto((String) map.get("messageId"),
                                                       (String) map.get("senderUid"),
                                                       (String) map.get("receiverUid"),
                                                       (String) map.get("topic"),
                                                       (String) map.get("data"),
                                                       (Boolean) map.get("requirePush"),
                                                       ((Number) map.get("sendTime")).longValue(),
                                                       (String) map.get("sequenceId")));
            }
        }

        return resultList;
    }

}
