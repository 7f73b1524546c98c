/*
 * Maps a result map keyed by twitterId strings to AccountDto values keyed by Long, converting each
 * nested account map with AccountDtoMapper.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.AccountDto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum TwitterIdAccountDtoMapMapper implements ResultMapper<Map<Long, AccountDto>> {
    INSTANCE;

    @Override
    public Map<Long, AccountDto> map(final Object result) {
        final Map<Long, AccountDto> results;
        if (result == null) {
            // Null input gives an immutable empty map.
            results = Collections.emptyMap();
        } else {
            @SuppressWarnings("unchecked")
            final Map<String, Object> list = (Map<String, Object>) result;
            results = new HashMap<Long, AccountDto>();
            for (String twitterId : list.keySet()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> accountMap = (Map<String, Object>) list.get(twitterId);
                AccountDto accountDto = AccountDtoMapper.INSTANCE.map(accountMap);
                // Each key must parse as a long: "12345" becomes 12345L, while a non-numeric key
                // throws NumberFormatException.
                results.put(Long.valueOf(twitterId), accountDto);
            }
        }

        return results;
    }

}
