package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Stand-in for DataFixerUpper's RecordCodecBuilder: one field of a record (its getter and map codec);
 * Instance.group(...).apply(...) joins fields into the record's MapCodec.
 */
@SuppressWarnings("unchecked")
public final class RecordCodecBuilder<O, F> {
    final Function<O, F> getter;
    final MapCodec<F> codec;

    public RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    private <T> void write(O value, DynamicOps<T> ops, Map<String, T> out) {
        codec.encode(getter.apply(value), ops, out);
    }

    private static <X> X at(Object[] values, int i) {
        return (X) values[i];
    }

    /** The fields given to group; apply turns them into the record's builder. */
    public static class Product<O> {
        private final RecordCodecBuilder<O, ?>[] fields;

        Product(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        RecordCodecBuilder<O, O> build(Function<Object[], O> make) {
            return new RecordCodecBuilder<>(o -> o, new MapCodec<O>() {
                public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                    Object[] values = new Object[fields.length];
                    for (int k = 0; k < fields.length; k++) {
                        DataResult<?> r = fields[k].codec.decode(ops, input);
                        // Stops at the first failing field with no partial record; DataFixerUpper
                        // decodes every field and joins the errors of all that fail.
                        if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                        values[k] = r.getOrThrow();
                    }
                    return DataResult.success(make.apply(values));
                }

                public <T> void encode(O value, DynamicOps<T> ops, Map<String, T> out) {
                    // A field that fails to encode throws out of here; DataFixerUpper gathers the
                    // failure into an error result.
                    for (RecordCodecBuilder<O, ?> f : fields) ((RecordCodecBuilder<O, Object>) f).write(value, ops, out);
                }
            });
        }
    }

    public static final class P1<O, T1> extends Product<O> {
        P1(RecordCodecBuilder<O, ?>... fields) { super(fields); }

        /**
         * The Instance argument is ignored here; in DataFixerUpper, apply combines the fields
         * through it.
         */
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function<T1, O> f) { return build(a -> f.apply(at(a, 0))); }
    }

    public static final class P2<O, T1, T2> extends Product<O> {
        P2(RecordCodecBuilder<O, ?>... fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(Instance<O> i, BiFunction<T1, T2, O> f) { return build(a -> f.apply(at(a, 0), at(a, 1))); }
    }

    public static final class P3<O, T1, T2, T3> extends Product<O> {
        P3(RecordCodecBuilder<O, ?>... fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(Instance<O> i, F3<T1, T2, T3, O> f) { return build(a -> f.apply(at(a, 0), at(a, 1), at(a, 2))); }
    }

    public interface F3<T1, T2, T3, R> { R apply(T1 t1, T2 t2, T3 t3); }

    public static final class P4<O, T1, T2, T3, T4> extends Product<O> {
        P4(RecordCodecBuilder<O, ?>... fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(Instance<O> i, F4<T1, T2, T3, T4, O> f) { return build(a -> f.apply(at(a, 0), at(a, 1), at(a, 2), at(a, 3))); }
    }

    public interface F4<T1, T2, T3, T4, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4); }

    public static final class P5<O, T1, T2, T3, T4, T5> extends Product<O> {
        P5(RecordCodecBuilder<O, ?>... fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(Instance<O> i, F5<T1, T2, T3, T4, T5, O> f) { return build(a -> f.apply(at(a, 0), at(a, 1), at(a, 2), at(a, 3), at(a, 4))); }
    }

    public interface F5<T1, T2, T3, T4, T5, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5); }

    public static final class P6<O, T1, T2, T3, T4, T5, T6> extends Product<O> {
        P6(RecordCodecBuilder<O, ?>... fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(Instance<O> i, F6<T1, T2, T3, T4, T5, T6, O> f) { return build(a -> f.apply(at(a, 0), at(a, 1), at(a, 2), at(a, 3), at(a, 4), at(a, 5))); }
    }

    public interface F6<T1, T2, T3, T4, T5, T6, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6); }

    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> extends Product<O> {
        P7(RecordCodecBuilder<O, ?>... fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(Instance<O> i, F7<T1, T2, T3, T4, T5, T6, T7, O> f) { return build(a -> f.apply(at(a, 0), at(a, 1), at(a, 2), at(a, 3), at(a, 4), at(a, 5), at(a, 6))); }
    }

    public interface F7<T1, T2, T3, T4, T5, T6, T7, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7); }

    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> extends Product<O> {
        P8(RecordCodecBuilder<O, ?>... fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(Instance<O> i, F8<T1, T2, T3, T4, T5, T6, T7, T8, O> f) { return build(a -> f.apply(at(a, 0), at(a, 1), at(a, 2), at(a, 3), at(a, 4), at(a, 5), at(a, 6), at(a, 7))); }
    }

    public interface F8<T1, T2, T3, T4, T5, T6, T7, T8, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8); }

    public static final class P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> extends Product<O> {
        P11(RecordCodecBuilder<O, ?>... fields) { super(fields); }

        public RecordCodecBuilder<O, O> apply(Instance<O> i, F11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, O> f) { return build(a -> f.apply(at(a, 0), at(a, 1), at(a, 2), at(a, 3), at(a, 4), at(a, 5), at(a, 6), at(a, 7), at(a, 8), at(a, 9), at(a, 10))); }
    }

    public interface F11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11); }

    public static final class Instance<O> {
        public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> b1) { return new P1<>(b1); }
        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> b1, RecordCodecBuilder<O, T2> b2) { return new P2<>(b1, b2); }
        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> b1, RecordCodecBuilder<O, T2> b2, RecordCodecBuilder<O, T3> b3) { return new P3<>(b1, b2, b3); }
        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> b1, RecordCodecBuilder<O, T2> b2, RecordCodecBuilder<O, T3> b3, RecordCodecBuilder<O, T4> b4) { return new P4<>(b1, b2, b3, b4); }
        public <T1, T2, T3, T4, T5> P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> b1, RecordCodecBuilder<O, T2> b2, RecordCodecBuilder<O, T3> b3, RecordCodecBuilder<O, T4> b4, RecordCodecBuilder<O, T5> b5) { return new P5<>(b1, b2, b3, b4, b5); }
        public <T1, T2, T3, T4, T5, T6> P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> b1, RecordCodecBuilder<O, T2> b2, RecordCodecBuilder<O, T3> b3, RecordCodecBuilder<O, T4> b4, RecordCodecBuilder<O, T5> b5, RecordCodecBuilder<O, T6> b6) { return new P6<>(b1, b2, b3, b4, b5, b6); }
        public <T1, T2, T3, T4, T5, T6, T7> P7<O, T1, T2, T3, T4, T5, T6, T7> group(RecordCodecBuilder<O, T1> b1, RecordCodecBuilder<O, T2> b2, RecordCodecBuilder<O, T3> b3, RecordCodecBuilder<O, T4> b4, RecordCodecBuilder<O, T5> b5, RecordCodecBuilder<O, T6> b6, RecordCodecBuilder<O, T7> b7) { return new P7<>(b1, b2, b3, b4, b5, b6, b7); }
        public <T1, T2, T3, T4, T5, T6, T7, T8> P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(RecordCodecBuilder<O, T1> b1, RecordCodecBuilder<O, T2> b2, RecordCodecBuilder<O, T3> b3, RecordCodecBuilder<O, T4> b4, RecordCodecBuilder<O, T5> b5, RecordCodecBuilder<O, T6> b6, RecordCodecBuilder<O, T7> b7, RecordCodecBuilder<O, T8> b8) { return new P8<>(b1, b2, b3, b4, b5, b6, b7, b8); }
        /**
         * Only one to eight fields and eleven fields are supported here; DataFixerUpper's group
         * accepts any count from one to sixteen.
         */
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> group(RecordCodecBuilder<O, T1> b1, RecordCodecBuilder<O, T2> b2, RecordCodecBuilder<O, T3> b3, RecordCodecBuilder<O, T4> b4, RecordCodecBuilder<O, T5> b5, RecordCodecBuilder<O, T6> b6, RecordCodecBuilder<O, T7> b7, RecordCodecBuilder<O, T8> b8, RecordCodecBuilder<O, T9> b9, RecordCodecBuilder<O, T10> b10, RecordCodecBuilder<O, T11> b11) { return new P11<>(b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11); }
    }
}
