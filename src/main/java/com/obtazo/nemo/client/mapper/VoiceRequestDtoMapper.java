/*
 * Builds a VoiceRequestDto from the formatted phone number and pincode entries of a result map,
 * returning null for a null result; missing entries become null fields.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.nemo.model.account.VoiceRequestDto;

import java.util.Map;

public enum VoiceRequestDtoMapper implements ResultMapper<VoiceRequestDto> {
    INSTANCE;

    @Override
    public VoiceRequestDto map(final Object result) {
        final VoiceRequestDto dto;
        if (result == null) {
            dto = null;
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) result;
            dto = new VoiceRequestDto((String) map.get("formattedPhoneNumber"), (String) map.get("pincode"));
        }

        return dto;
    }

}
