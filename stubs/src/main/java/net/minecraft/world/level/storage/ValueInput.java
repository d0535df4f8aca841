package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

/** Stand-in for net.minecraft.world.level.storage.ValueInput, the host's interface of that name: typed reads with fallbacks. */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);
    boolean getBooleanOr(String key, boolean fallback);
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    float getFloatOr(String key, float fallback);
    double getDoubleOr(String key, double fallback);
    String getStringOr(String key, String fallback);
}
