/*
 * Converts a result list of friend entries into FriendDto objects, each pairing an account
 * converted by AccountDtoMapper with the friend state and the state before blocking.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.friend.FriendDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public enum FriendDtoListMapper implements ResultMapper<List<FriendDto>> {
    INSTANCE;

    @Override
    public List<FriendDto> map(final Object result) {
        final List<FriendDto> resultList;
        if (result == null) {
            // Null input gives an immutable empty list.
            resultList = Collections.emptyList();
        } else {
            @SuppressWarnings("unchecked")
            final List<Map<String, Object>> list = (List<Map<String, Object>>) result;
            resultList = new ArrayList<FriendDto>();
            for (Map<String, Object> map : list) {
                // The account sits nested under the account key; if it is absent, the FriendDto
                // gets a null account.
                AccountDto accountDto = AccountDtoMapper.INSTANCE.map(map.get("account"));
                resultList.add(new FriendDto(accountDto, (String) map.get("friendState"),
                        (String) map.get("friendStateBeforeBlock")));
            }
        }

        return resultList;
    }

}
