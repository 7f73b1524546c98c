/*
 * Turns a result map whose values are account maps into a map of AccountDto keyed by the same
 * strings, converting each value through AccountDtoMapper.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.AccountDto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public enum AccountDtoMapMapper implements ResultMapper<Map<String, AccountDto>> {
    INSTANCE;

    @Override
    public Map<String, AccountDto> map(final Object result) {
        final Map<String, AccountDto> results;
        // Null input gives an immutable empty map; otherwise a new mutable HashMap is filled and
        // returned.
        if (result == null) {
            results = Collections.emptyMap();
        } else {
            @SuppressWarnings("unchecked")
            final Map<String, Map<String, Object>> list = (Map<String, Map<String, Object>>) result;
            results = new HashMap<String, AccountDto>();
            Set<Entry<String, Map<String, Object>>> entrySet = list.entrySet();
            for (Entry<String, Map<String, Object>> entry : entrySet) {
                Map<String, Object> value = entry.getValue();
                // A null value yields a null AccountDto, which is still stored under its key.
                AccountDto accountDto = AccountDtoMapper.INSTANCE.map(value);
                results.put(entry.getKey(), accountDto);
            }
        }

        return results;
    }

}
