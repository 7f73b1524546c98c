/*
 * Builds one SubAccountDto from the parentUid and subId entries of a result map, or returns null
 * for a null result; missing entries become null fields.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.SubAccountDto;

import java.util.Map;

public enum SubAccountDtoMapper implements ResultMapper<SubAccountDto> {
    INSTANCE;

    @Override
    public SubAccountDto map(final Object result) {
        final SubAccountDto dto;
        if (result == null) {
            dto = null;
        } else {
            @SuppressWarnings("unchecked")
            final Map<String, Object> map = (Map<String, Object>) result;
            dto = new SubAccountDto((String) map.get("parentUid"), (String) map.get("subId"));
        }

        return dto;
    }

}
