/*
 * Casts the raw result to String; null passes through as null.
 */
package com.obtazo.nemo.client.mapper;

public enum StringMapper implements ResultMapper<String> {
    INSTANCE;

    @Override
    public String map(final Object result) {
        return (String) result;
    }

}
