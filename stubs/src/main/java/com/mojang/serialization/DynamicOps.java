package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Stand-in for DataFixerUpper's DynamicOps: a data format (maps, lists, strings, numbers) codecs write to and read from. */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createList(List<T> values);

    /**
     * DataFixerUpper keys maps by format values; here keys are plain strings.
     */
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    default T createBoolean(boolean value) {
        return createNumeric((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        // DataFixerUpper tests byteValue, so 256 reads as false there but as true here.
        return getNumberValue(input).map(n -> n.intValue() != 0);
    }

    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> out, T input) {
        if (out == this) return (U) input;
        Optional<Map<String, T>> map = getMap(input).result();
        if (map.isPresent()) {
            Map<String, U> m = new LinkedHashMap<>();
            map.get().forEach((k, v) -> m.put(k, convertTo(out, v)));
            return out.createMap(m);
        }
        Optional<List<T>> list = getList(input).result();
        if (list.isPresent()) return out.createList(list.get().stream().map(v -> convertTo(out, v)).toList());
        Optional<String> s = getStringValue(input).result();
        if (s.isPresent()) return out.createString(s.get());
        return getNumberValue(input).result().map(out::createNumeric).orElseGet(out::empty);
    }
}
