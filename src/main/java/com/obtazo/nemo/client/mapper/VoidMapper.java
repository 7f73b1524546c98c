/*
 * Ignores the result entirely and always returns null, the only value Void allows.
 */
package com.obtazo.nemo.client.mapper;

public enum VoidMapper implements ResultMapper<Void> {
    INSTANCE;

    @Override
    public Void map(final Object result) {
        return null;
    }

}
