package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Stand-in for net.minecraft.world.level.storage.ValueOutput, the host's interface of that name: typed writes. */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);
    void putBoolean(String key, boolean value);
    void putInt(String key, int value);
    void putLong(String key, long value);
    void putFloat(String key, float value);
    void putDouble(String key, double value);
    void putString(String key, String value);
}
