/*
 * Passes results through unchanged as T, caching one mapper per Class key in a static
 * ConcurrentHashMap so repeated getInstance calls reuse it.
 */
package com.obtazo.nemo.client.mapper;

import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.type.TypeReference;

public class GenericDtoMapper<T> implements ResultMapper<T> {
    private static ConcurrentHashMap<Class<?>, GenericDtoMapper<?>> instances = new ConcurrentHashMap<Class<?>, GenericDtoMapper<?>>();

    @SuppressWarnings("unchecked")
    public static <T> GenericDtoMapper<T> getInstance(final Class<T> ref) {
        GenericDtoMapper<T> mapper = (GenericDtoMapper<T>) instances.get(ref);
        if (mapper == null) {
            mapper = new GenericDtoMapper<T>();
            instances.put(ref, mapper);
        }

        return mapper;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> GenericDtoMapper<T> getInstance(final TypeReference<T> ref) {
        return getInstance((Class) ref.getType().getClass());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T map(final Object result) {
        // Generics are erased, so this cast checks nothing at runtime; a wrong type surfaces only
        // where the caller uses the value.
        return result == null ? null : (T) result;
    }

}
