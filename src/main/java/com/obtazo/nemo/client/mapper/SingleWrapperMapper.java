/*
 * Unwraps one field of a result map, named by the constructor and defaulting to data.
 */
package com.obtazo.nemo.client.mapper;

import java.util.Map;

public class SingleWrapperMapper<T> implements ResultMapper<T> {
    private final String fieldName;

    public SingleWrapperMapper() {
        this("data");
    }

    public SingleWrapperMapper(final String fieldName) {
        this.fieldName = fieldName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T map(Object result) {
        // No null check here: the result must be a map.
        Map<String, T> map = (Map<String, T>) result;
        return map.get(fieldName);
    }
}
