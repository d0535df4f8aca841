package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Stand-in for net.minecraft.nbt.CompoundTag: named tags; typed getters read back what the putters stored. */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putString(String key, String v) { put(key, new StringTag(v)); }
    public void putInt(String key, int v) { put(key, new NumericTag(v)); }
    public void putLong(String key, long v) { put(key, new NumericTag(v)); }
    public void putFloat(String key, float v) { put(key, new NumericTag(v)); }
    public void putDouble(String key, double v) { put(key, new NumericTag(v)); }
    public void putByte(String key, byte v) { put(key, new NumericTag(v)); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag remove(String key) { return tags.remove(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    private Optional<Number> num(String key) { return tags.get(key) instanceof NumericTag n ? Optional.of(n.value()) : Optional.empty(); }

    /**
     * Float and double values are cut toward zero here, so -1.5 gives -1, whereas the game's float
     * and double tags floor it to -2.
     */
    public Optional<Integer> getInt(String key) { return num(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return num(key).map(Number::longValue); }
    public Optional<Float> getFloat(String key) { return num(key).map(Number::floatValue); }
    public Optional<Double> getDouble(String key) { return num(key).map(Number::doubleValue); }
    public Optional<Boolean> getBoolean(String key) { return num(key).map(n -> n.byteValue() != 0); }
    public Optional<String> getString(String key) { return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty(); }
    public Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public Optional<ListTag> getList(String key) { return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty(); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    public int getIntOr(String key, int d) { return getInt(key).orElse(d); }
    public long getLongOr(String key, long d) { return getLong(key).orElse(d); }
    public float getFloatOr(String key, float d) { return getFloat(key).orElse(d); }
    public double getDoubleOr(String key, double d) { return getDouble(key).orElse(d); }
    public boolean getBooleanOr(String key, boolean d) { return getBoolean(key).orElse(d); }
    public String getStringOr(String key, String d) { return getString(key).orElse(d); }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.put(k, v.copy()));
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Gives Java map text such as {a=NumericTag[value=1]}, not the SNBT text that the game's
     * toString gives.
     */
    @Override public String toString() { return tags.toString(); }
}
