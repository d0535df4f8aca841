/*
 * Builds codecs that log and drop saved entries that fail to parse. list builds on optional: it
 * filters out the empty results when decoding, and wraps every element as present when encoding.
 */
package com.fensaro.awakened.core.terrain;

import com.fensaro.awakened.Awakened;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * Lenient decoding for saved data: an entry that will not parse is logged and left out
 * instead of failing the whole load.
 */
final class Lenient {
    private Lenient() {}

    /**
     * resultOrPartial still passes on a partial result when the codec gives one. Encoding an empty
     * Optional throws, but list never hands one over.
     */
    static <T> Codec<Optional<T>> optional(Codec<T> codec, String what) {
        return Codec.PASSTHROUGH.xmap(
            dynamic -> codec.parse(dynamic).resultOrPartial(
                error -> Awakened.LOGGER.warn("Awakened: skipping an unreadable saved {}: {}", what, error)
            ),
            value -> encode(codec, value.orElseThrow())
        );
    }

    static <T> Codec<List<T>> list(Codec<T> codec, String what) {
        return optional(codec, what).listOf().xmap(
            read -> {
                List<T> out = new ArrayList<>(read.size());
                read.forEach(value -> value.ifPresent(out::add));
                return out;
            },
            list -> list.stream().map(Optional::of).toList()
        );
    }

    /**
     * Encodes the value to NBT and wraps the tag as a Dynamic over NbtOps; getOrThrow throws when
     * encoding fails.
     */
    private static <T> Dynamic<?> encode(Codec<T> codec, T value) {
        return new Dynamic<>(
            NbtOps.INSTANCE,
            (Tag) codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow()
        );
    }
}
