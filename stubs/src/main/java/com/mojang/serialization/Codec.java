package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/** Stand-in for DataFixerUpper's Codec: encodes a value into any DynamicOps format and decodes it back. */
public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) { return DataResult.success(ops.createString(value)); }
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    };
    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) { return DataResult.success(ops.createBoolean(value)); }
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
    };
    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Float> FLOAT = number(Number::floatValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);
    Codec<IntStream> INT_STREAM = INT.listOf().xmap(l -> l.stream().mapToInt(Integer::intValue), s -> s.boxed().toList());
    Codec<LongStream> LONG_STREAM = LONG.listOf().xmap(l -> l.stream().mapToLong(Long::longValue), s -> s.boxed().toList());
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Dynamic<?> value) { return DataResult.success(value.convert(ops).getValue()); }
        public <T> DataResult<Dynamic<?>> parse(DynamicOps<T> ops, T input) { return DataResult.success(new Dynamic<>(ops, input)); }
    };

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N value) { return DataResult.success(ops.createNumeric(value)); }
            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(convert); }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) { return self.encodeStart(ops, from.apply(value)); }
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).map(to); }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>();
                for (A a : value) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    // Stops at the first element that fails to encode and keeps no partial list;
                    // DataFixerUpper encodes the rest and joins the errors.
                    if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }

            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(l -> {
                    List<A> out = new ArrayList<>();
                    for (T t : l) {
                        DataResult<A> r = self.parse(ops, t);
                        // Stops at the first bad element, with only the earlier elements as the
                        // partial; DataFixerUpper skips bad elements, decodes the rest and joins
                        // the errors.
                        if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""), out);
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> value) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : value.entrySet()) {
                    // Keys must encode to strings here; DataFixerUpper keeps them as values of the
                    // format.
                    DataResult<String> k = keys.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> v = values.encodeStart(ops, e.getValue());
                    if (k.isError() || v.isError()) return DataResult.error(() -> "Cannot encode map entry " + e);
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : m.entrySet()) {
                        DataResult<K> k = keys.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> v = values.parse(ops, e.getValue());
                        if (k.isError() || v.isError()) return DataResult.error(() -> "Cannot decode map entry " + e.getKey(), out);
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T v = input.get(name);
                // DataFixerUpper's message also names the map the key was missing from.
                return v == null ? DataResult.error(() -> "No key " + name) : self.parse(ops, v);
            }

            public <T> void encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                // A value that fails to encode throws here; DataFixerUpper carries the error in
                // the result instead.
                out.put(name, self.encodeStart(ops, value).getOrThrow());
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T v = input.get(name);
                return v == null ? DataResult.success(Optional.empty()) : self.parse(ops, v).map(Optional::of);
            }

            public <T> void encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> out) {
                value.ifPresent(a -> out.put(name, self.encodeStart(ops, a).getOrThrow()));
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        // Writes the field even when it equals the default; DataFixerUpper leaves such a field
        // out.
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> Optional.ofNullable(a));
    }
}
