/*
 * Builds a ProfileDto from a profile map: the nested account goes through AccountDtoMapper,
 * device, push and social fields are copied, and absent flags or ids get defaults. A null result
 * gives null.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.ProfileDto;

import java.util.Map;

public enum ProfileDtoMapper implements ResultMapper<ProfileDto> {
    INSTANCE;

    @Override
    public ProfileDto map(final Object result) {
        final ProfileDto dto;
        if (result == null) {
            dto = null;
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) result;
            // A missing account entry gives a null AccountDto inside the profile.
            final AccountDto accountDto = AccountDtoMapper.INSTANCE.map(map.get("account"));
            // These three flags are passed as Boolean objects and may be null, unlike
            // publicProfile and useOfflineSequence, which default to false below.
            final Boolean excludeInMutualFriends = (Boolean) map.get("excludeInMutualFriends");
            final Boolean excludeInRecommendFriends = (Boolean) map.get("excludeInRecommendFriends");
            final Boolean disabled = (Boolean) map.get("disabled");
            final Boolean publicProfile = (Boolean) map.get("publicProfile");
            final Boolean useOfflineSequence = (Boolean) map.get("useOfflineSequence");
            // createTime has no null check: longValue is called on it directly, so the map must
            // carry it; Integer or Long both work.
            final Number createTime = (Number) map.get("createTime");
            final Number twitterIdNum = (Number) map.get("twitterId");
            // twitterId defaults to 0L when absent; a present Integer such as 42 becomes 42L
            // through longValue.
            Long twitterId =  Long.valueOf(0L);
            if (twitterIdNum != null) {
                twitterId = twitterIdNum.longValue();
            }
            // Argument order must match the ProfileDto constructor; many arguments are Strings, so
            // swapping two would still compile.
            dto = new ProfileDto(accountDto,
                                      createTime.longValue(),
                                      (String) map.get("c2dmRegistrationId"),
                                      (String) map.get("apnsDeviceToken"),
                                      (String) map.get("apnsSound"),
                                      excludeInMutualFriends,
                                      excludeInRecommendFriends,
                                      disabled,
                                      (String) map.get("fbuid"),
                                      twitterId,
                                      (String) map.get("osType"),
                                      (String) map.get("osVersion"),
                                      (String) map.get("phoneModel"),
                                      (String) map.get("gcmRegistrationId"),
                                      (String) map.get("rpcAccessToken"),
                                      publicProfile != null ? publicProfile.booleanValue() : false,
                                      (String) map.get("email"),
                                      useOfflineSequence != null ? useOfflineSequence.booleanValue() : false
                    );
        }

        return dto;
    }

}
