/*
 * Converts a result list of maps into SubAccountDto objects of parent uid and sub id, in input
 * order.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.SubAccountDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public enum SubAccountDtoListMapper implements ResultMapper<List<SubAccountDto>> {
    INSTANCE;

    @Override
    public List<SubAccountDto> map(final Object result) {
        final List<SubAccountDto> resultList;
        if (result == null) {
            // Null input gives an immutable empty list; otherwise a mutable ArrayList is returned.
            resultList = Collections.emptyList();
        } else {
            @SuppressWarnings("unchecked")
            final List<Map<String, Object>> list = (List<Map<String, Object>>) result;
            resultList = new ArrayList<SubAccountDto>();
            for (Map<String, Object> map : list) {
                // Fields are read inline here, with the same keys SubAccountDtoMapper uses.
                resultList.add(new SubAccountDto((String) map.get("parentUid"),(String) map.get("subId")));
            }
        }

        return resultList;
    }

}
