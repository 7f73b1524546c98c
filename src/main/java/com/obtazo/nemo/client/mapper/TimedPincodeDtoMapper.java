/*
 * Builds a TimedPincodeDto from a pincode and its total and remaining seconds, or returns null for
 * a null result.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.TimedPincodeDto;

import java.util.Map;

public enum TimedPincodeDtoMapper implements ResultMapper<TimedPincodeDto> {
    INSTANCE;

    @Override
    public TimedPincodeDto map(final Object result) {
        final TimedPincodeDto dto;
        if (result == null) {
            dto = null;
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) result;
            // Both counts are unboxed to int, so they must be present Integers; a missing one or a
            // Long would throw.
            final int remain = (Integer) map.get("remainSeconds");
            final int total = (Integer) map.get("totalSeconds");
            dto = new TimedPincodeDto((String) map.get("pincode"), total, remain);
        }

        return dto;
    }

}
