/*
 * Converts a decoded result list, each element a string-keyed map, into AccountDto objects by
 * handing every element to AccountDtoMapper, keeping the input order.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.AccountDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public enum AccountDtoListMapper implements ResultMapper<List<AccountDto>> {
    INSTANCE;

    @Override
    public List<AccountDto> map(final Object result) {
        final List<AccountDto> resultList;
        // A null result yields an immutable empty list rather than null, so callers can iterate
        // without a check.
        if (result == null) {
            resultList = Collections.emptyList();
        } else {
            @SuppressWarnings("unchecked")
            final List<Map<String, Object>> list = (List<Map<String, Object>>) result;
            resultList = new ArrayList<AccountDto>();
            for (Map<String, Object> map : list) {
                resultList.add(AccountDtoMapper.INSTANCE.map(map));
            }
        }

        return resultList;
    }

}
