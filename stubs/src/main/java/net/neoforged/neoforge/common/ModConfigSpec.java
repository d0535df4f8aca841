/*
 * Builds typed values that read their defaults until load syncs them with a TOML file; unlike
 * NeoForge, where reading a value before its config is loaded throws, get here falls back to the
 * default.
 */
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

/**
 * Stand-in for NeoForge's ModConfigSpec: typed config values with defaults, ranges and validators,
 * loaded from and saved to a TOML file through night-config. Values read their defaults until loaded.
 */
public class ModConfigSpec implements IConfigSpec {
    private final Config values;
    private final List<ConfigValue<?>> all;
    private CommentedFileConfig file;

    private ModConfigSpec(Config values, List<ConfigValue<?>> all) {
        this.values = values;
        this.all = all;
    }

    public boolean isLoaded() {
        return file != null;
    }

    public UnmodifiableConfig getValues() {
        return values;
    }

    public ILoadedConfig load(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig cfg = CommentedFileConfig.builder(path, TomlFormat.instance()).preserveInsertionOrder().sync().build();
        if (Files.exists(path)) cfg.load();
        for (ConfigValue<?> v : all) {
            Object raw = cfg.get(v.path);
            // A missing entry, or one that fails its check, is reset to the default here, while
            // NeoForge clamps an out-of-range number to the nearer bound, so 150 in a 0 to 100
            // range becomes 100 there but the default here.
            if (raw == null || !v.spec.test(v.convert(raw))) cfg.set(v.path, v.raw(v.getDefault()));
            String comment = v.spec.fileComment();
            if (comment != null) cfg.setComment(v.path, comment);
        }
        cfg.save();
        file = cfg;
        return new ILoadedConfig() {
            public CommentedConfig config() { return cfg; }
            public void save() { cfg.save(); }
        };
    }

    public void save() {
        if (file != null) file.save();
    }

    public static class Builder {
        private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final List<ConfigValue<?>> all = new ArrayList<>();
        private final List<String> prefix = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            prefix.addAll(List.of(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            prefix.remove(prefix.size() - 1);
            return this;
        }

        private <T, V extends ConfigValue<T>> V add(String path, T def, Class<?> clazz, Range<?> range, Predicate<Object> check, Function<List<String>, V> make) {
            List<String> full = new ArrayList<>(prefix);
            full.addAll(List.of(path.split("\\.")));
            V v = make.apply(full);
            v.spec = new ValueSpec(comment, clazz, range, check, def);
            comment = null;
            values.set(full, v);
            all.add(v);
            return v;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> true);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(path, defaultValue, defaultValue.getClass(), null, validator, ConfigValue::new);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, defaultValue, Boolean.class, null, null, BooleanValue::new);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, defaultValue, Integer.class, new Range<>(min, max), null, IntValue::new);
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(path, defaultValue, Long.class, new Range<>(min, max), null, LongValue::new);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, defaultValue, Double.class, new Range<>(min, max), null, DoubleValue::new);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            return add(path, defaultValue, defaultValue.getDeclaringClass(), null, null, p -> new EnumValue<>(p, defaultValue.getDeclaringClass()));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Supplier<T> newElement, Predicate<Object> elementValidator) {
            // NeoForge corrects a list by dropping only the elements that fail the validator; here
            // one bad element fails the whole check, so load restores the entire default list.
            Predicate<Object> check = o -> o instanceof List<?> l && l.stream().allMatch(elementValidator);
            return add(path, defaultValue, List.class, null, check, ConfigValue::new);
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values, List.copyOf(all));
            all.forEach(v -> v.owner = spec);
            return spec;
        }
    }

    public static class Range<V extends Comparable<? super V>> implements Predicate<Object> {
        private final V min;
        private final V max;

        Range(V min, V max) {
            this.min = min;
            this.max = max;
        }

        public V getMin() { return min; }
        public V getMax() { return max; }

        @SuppressWarnings("unchecked")
        public boolean test(Object o) {
            return min.getClass().isInstance(o) && min.compareTo((V) o) <= 0 && max.compareTo((V) o) >= 0;
        }
    }

    public static class ValueSpec {
        private final String comment;
        private final Class<?> clazz;
        private final Range<?> range;
        private final Predicate<Object> validator;
        private final Object defaultValue;

        ValueSpec(String comment, Class<?> clazz, Range<?> range, Predicate<Object> validator, Object defaultValue) {
            this.comment = comment;
            this.clazz = clazz;
            this.range = range;
            this.validator = validator;
            this.defaultValue = defaultValue;
        }

        public String getComment() { return comment; }

        /** The comment written to the file: the given one, then the range or the allowed values. */
        String fileComment() {
            StringBuilder out = new StringBuilder(comment == null ? "" : " " + comment.replace("\n", "\n ") + "\n");
            if (range != null) out.append(" Range: ").append(range.getMin()).append(" ~ ").append(range.getMax());
            else if (clazz.isEnum()) out.append(" Allowed Values: ").append(String.join(", ", java.util.Arrays.stream(clazz.getEnumConstants()).map(String::valueOf).toList()));
            return out.isEmpty() ? null : out.toString().stripTrailing();
        }
        public Class<?> getClazz() { return clazz; }
        public Object getDefault() { return defaultValue; }

        public Range<?> getRange() {
            return range;
        }

        public boolean test(Object value) {
            return value != null && clazz.isInstance(value) && (range == null || range.test(value)) && (validator == null || validator.test(value));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        ValueSpec spec;
        ModConfigSpec owner;

        ConfigValue(List<String> path) {
            this.path = path;
        }

        public List<String> getPath() {
            return path;
        }

        public ValueSpec getSpec() {
            return spec;
        }

        @SuppressWarnings("unchecked")
        public T getDefault() {
            return (T) spec.defaultValue;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            if (owner == null || owner.file == null) return getDefault();
            Object v = convert(owner.file.get(path));
            return v == null ? getDefault() : (T) v;
        }

        public void set(T value) {
            if (owner == null || owner.file == null) throw new IllegalStateException("Config " + String.join(".", path) + " is not loaded");
            owner.file.set(path, raw(value));
        }

        public void save() {
            if (owner != null) owner.save();
        }

        /** The value as read from the file, turned into this value's type. */
        Object convert(Object raw) {
            return raw;
        }

        /** The value as written to the file. */
        Object raw(Object value) {
            return value instanceof List<?> l ? new ArrayList<>(l) : value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path) { super(path); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path) { super(path); }

        Object convert(Object raw) { return raw instanceof Number n ? (Object) n.intValue() : raw; }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path) { super(path); }

        Object convert(Object raw) { return raw instanceof Number n ? (Object) n.longValue() : raw; }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path) { super(path); }

        Object convert(Object raw) { return raw instanceof Number n ? (Object) n.doubleValue() : raw; }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(List<String> path, Class<E> type) {
            super(path);
            this.type = type;
        }

        Object convert(Object raw) {
            if (!(raw instanceof String s)) return raw;
            for (E e : type.getEnumConstants()) if (e.name().equalsIgnoreCase(s)) return e;
            return null;
        }

        Object raw(Object value) { return ((Enum<?>) value).name(); }
    }
}
