package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Stand-in for net.minecraft.core.component.DataComponentType: a typed item-stack component, with its codecs. */
public class DataComponentType<T> {
    private final Codec<T> codec;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

    private DataComponentType(Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public static <T> Builder<T> builder() { return new Builder<>(); }

    public Codec<T> codec() { return codec; }
    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }

    /** Collects a component type's codecs. */
    public static class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> c) {
            codec = c;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> c) {
            streamCodec = c;
            return this;
        }

        /**
         * Leaves any codec that was not given as null, whereas the game's builder derives a
         * missing network codec from the persistent one and fails when neither is set.
         */
        public DataComponentType<T> build() { return new DataComponentType<>(codec, streamCodec); }
    }
}
