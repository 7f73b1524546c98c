/*
 * Builds one AccountDto from a string-keyed map, filling defaults for missing flags and times and
 * building an optional ThumbnailUrl; the list and map mappers in this package delegate to it for
 * each element.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;

import java.util.Map;

public enum AccountDtoMapper implements ResultMapper<AccountDto> {
    INSTANCE;

    @Override
    public AccountDto map(Object result) {
        final AccountDto dto;
        if (result == null) {
            dto = null;
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) result;
            // Missing flags are read as null here and become false in the constructor call below.
            final Boolean iconExists = (Boolean) map.get("iconExists");
            final Boolean isBroadcaster = (Boolean) map.get("isBroadcaster");
            // Read as Number so either an Integer or a Long decoded value works; for example
            // Integer 5 becomes 5L below, and a missing key becomes 0L.
            final Number lastUpdateTime = (Number) map.get("lastUpdateTime");
            final ThumbnailUrl thumbnailUrl;
            // containsKey tests presence only, so when the key exists its value must be a map of
            // strings.
            if (map.containsKey("thumbnailUrl")) {
                @SuppressWarnings("unchecked")
                final Map<String, String> data = (Map<String, String>) map.get("thumbnailUrl");
                thumbnailUrl = new ThumbnailUrl(data.get("original"), data.get("small"), data.get("small2"), data.get("medium"));
            } else {
                thumbnailUrl = null;
            }

            dto = new AccountDto((String) map.get("uid"), (String) map.get("phone"), (String) map.get("email"), (String) map.get("nickname"),
                    (String) map.get("username"), iconExists == null ? false : iconExists.booleanValue(),
                    lastUpdateTime == null ? 0L : lastUpdateTime.longValue(), isBroadcaster == null ? false : isBroadcaster.booleanValue(),
                    (String) map.get("palPlusId"), thumbnailUrl);
        }

        return dto;
    }

}
