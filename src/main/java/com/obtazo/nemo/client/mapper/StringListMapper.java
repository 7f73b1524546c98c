/*
 * Casts the raw result to List<String> without checking elements; null stays null.
 */
package com.obtazo.nemo.client.mapper;

import java.util.List;

public enum StringListMapper implements ResultMapper<List<String>> {
    INSTANCE;

    @SuppressWarnings("unchecked")
    @Override
    public List<String> map(final Object result) {
        return (List<String>) result;
    }

}
