/*
 * Maps a result map keyed by fbuid to AccountDto values, converting each nested account map with
 * AccountDtoMapper and keeping the fbuid keys.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.AccountDto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum FbuidAccountDtoMapMapper implements ResultMapper<Map<String, AccountDto>> {
    INSTANCE;

    @Override
    public Map<String, AccountDto> map(final Object result) {
        final Map<String, AccountDto> results;
        if (result == null) {
            // Null input gives an immutable empty map.
            results = Collections.emptyMap();
        } else {
            @SuppressWarnings("unchecked")
            final Map<String, Object> list = (Map<String, Object>) result;
            results = new HashMap<String, AccountDto>();
            for (String fbuid : list.keySet()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> accountMap = (Map<String, Object>) list.get(fbuid);
                AccountDto accountDto = AccountDtoMapper.INSTANCE.map(accountMap);
                results.put(fbuid, accountDto);
            }
        }

        return results;
    }

}
