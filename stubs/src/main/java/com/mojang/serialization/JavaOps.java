package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for DataFixerUpper's JavaOps: plain Java maps, lists, strings, numbers and booleans as the data format. */
@SuppressWarnings("unchecked")
public final class JavaOps implements DynamicOps<Object> {
    public static final JavaOps INSTANCE = new JavaOps();

    private JavaOps() {}

    /**
     * DataFixerUpper's JavaOps gives null as its empty value; this stub gives an empty map.
     */
    public Object empty() { return Map.of(); }
    public Object createNumeric(Number value) { return value; }
    public Object createString(String value) { return value; }
    public Object createBoolean(boolean value) { return value; }
    public Object createList(List<Object> values) { return new ArrayList<>(values); }
    public Object createMap(Map<String, Object> values) { return new LinkedHashMap<>(values); }

    public DataResult<Number> getNumberValue(Object in) {
        return in instanceof Number n ? DataResult.success(n) : in instanceof Boolean b ? DataResult.success(b ? 1 : 0) : DataResult.error(() -> "Not a number: " + in);
    }

    public DataResult<String> getStringValue(Object in) {
        return in instanceof String s ? DataResult.success(s) : DataResult.error(() -> "Not a string: " + in);
    }

    public DataResult<List<Object>> getList(Object in) {
        return in instanceof List<?> l ? DataResult.success((List<Object>) l) : DataResult.error(() -> "Not a list: " + in);
    }

    public DataResult<Map<String, Object>> getMap(Object in) {
        return in instanceof Map<?, ?> m ? DataResult.success((Map<String, Object>) m) : DataResult.error(() -> "Not a map: " + in);
    }
}
