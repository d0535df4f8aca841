package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

/** Stand-in for net.minecraft.world.level.storage.TagValueOutput, the host's class of that name: writes into a compound tag. */
public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag = new CompoundTag();

    /**
     * The reporter and registries are ignored: values encode with plain NbtOps, and a failed
     * encode is dropped unreported, unlike the game.
     */
    public static TagValueOutput createWithContext(ProblemReporter problems, HolderLookup.Provider registries) { return new TagValueOutput(); }

    public CompoundTag buildResult() { return tag; }

    @Override public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(t -> tag.put(key, t));
    }

    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putFloat(String key, float value) { tag.putFloat(key, value); }
    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
    @Override public void putString(String key, String value) { tag.putString(key, value); }
}
