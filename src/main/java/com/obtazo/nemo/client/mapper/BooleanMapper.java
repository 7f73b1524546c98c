/*
 * Casts the raw result to Boolean; null passes through as null.
 */
package com.obtazo.nemo.client.mapper;

public enum BooleanMapper implements ResultMapper<Boolean> {
    INSTANCE;

    @Override
    public Boolean map(final Object result) {
        return (Boolean) result;
    }

}
