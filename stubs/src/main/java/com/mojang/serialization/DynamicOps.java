// Stand-in for Mojang's DataFixerUpper (not served by Maven Central): written from this project's callers.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A serialized format: how to build and read values of type {@code T}. Map keys are strings
 * (every format the host writes is JSON-like).
 */
public interface DynamicOps<T> {
    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    /**
     * This stub keys maps by String, unlike DataFixerUpper's createMap, which takes Map<T, T>.
     */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map value, in order; null entries are left out. */
    DataResult<Map<String, T>> getMap(T input);

    default DataResult<List<T>> getList(T input) {
        return getStream(input).map(Stream::toList);
    }
}
