/*
 * Builds an AwsSessionCredentialsDto from the access key id, secret key, session token and
 * expiration entries of a result map, returning null for a null result.
 */
package com.obtazo.nemo.client.mapper;

import com.obtazo.aws.AwsSessionCredentialsDto;

import java.util.Map;

public enum AwsSessionCredentialsDtoMapper implements ResultMapper<AwsSessionCredentialsDto> {
    INSTANCE;

    @Override
    public AwsSessionCredentialsDto map(final Object result) {
        final AwsSessionCredentialsDto dto;
        if (result == null) {
            dto = null;
        } else {
            @SuppressWarnings("unchecked")
            final Map<String, Object> map = (Map<String, Object>) result;
            // Expiration is cast straight to Long, so the decoded value must already be a Long;
            // missing entries pass through as null.
            dto  = new AwsSessionCredentialsDto((String) map.get("accessKeyId"),
                                            (String) map.get("secretAccessKey"),
                                            (String) map.get("sessionToken"),
                                            (Long) map.get("expiration"));

        }
        return dto;
    }

}
