package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;

/** Stand-in for net.minecraft.nbt.NbtOps: NBT tags as a codec data format. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    /**
     * Gives an empty compound, whereas the game's NbtOps gives the end tag.
     */
    public Tag empty() { return new CompoundTag(); }
    public Tag createNumeric(Number value) { return new NumericTag(value); }
    public Tag createString(String value) { return new StringTag(value); }

    public Tag createList(List<Tag> values) {
        ListTag l = new ListTag();
        l.addAll(values);
        return l;
    }

    public Tag createMap(Map<String, Tag> values) {
        CompoundTag c = new CompoundTag();
        values.forEach(c::put);
        return c;
    }

    public DataResult<Number> getNumberValue(Tag in) {
        return in instanceof NumericTag n ? DataResult.success(n.value()) : DataResult.error(() -> "Not a number: " + in);
    }

    public DataResult<String> getStringValue(Tag in) {
        return in instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + in);
    }

    public DataResult<List<Tag>> getList(Tag in) {
        return in instanceof ListTag l ? DataResult.success(l) : DataResult.error(() -> "Not a list: " + in);
    }

    public DataResult<Map<String, Tag>> getMap(Tag in) {
        if (!(in instanceof CompoundTag c)) return DataResult.error(() -> "Not a compound: " + in);
        Map<String, Tag> m = new java.util.LinkedHashMap<>();
        c.keySet().forEach(k -> m.put(k, c.get(k)));
        return DataResult.success(m);
    }
}
