package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;

/** Stand-in for net.minecraft.world.level.saveddata.SavedDataType, the host's record of that name: an id, a factory and a codec. */
public record SavedDataType<T extends SavedData>(String id, Supplier<T> constructor, Codec<T> codec) {
}
