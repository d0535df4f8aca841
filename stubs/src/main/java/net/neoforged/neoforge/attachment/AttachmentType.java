package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Stand-in for NeoForge's AttachmentType: a kind of data attached to entities, levels or chunks, with its
 * default, and whether it is saved (serializer), synced (stream codec) and kept on death.
 */
public final class AttachmentType<T> {
    private static final Map<Object, Map<AttachmentType<?>, Object>> STORE = Collections.synchronizedMap(new WeakHashMap<>());

    private final Supplier<T> defaultValue;
    private final Codec<T> serializer;
    private final Predicate<? super T> shouldSerialize;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> b) {
        this.defaultValue = b.defaultValue;
        this.serializer = b.serializer;
        this.shouldSerialize = b.shouldSerialize;
        this.streamCodec = b.streamCodec;
        this.copyOnDeath = b.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** The attachments of one holder, kept while the holder lives. */
    static Map<AttachmentType<?>, Object> storeOf(Object holder) {
        return STORE.computeIfAbsent(holder, h -> Collections.synchronizedMap(new HashMap<>()));
    }

    public T createDefault() { return defaultValue.get(); }
    public Codec<T> serializer() { return serializer; }
    public boolean shouldSerialize(T value) { return serializer != null && shouldSerialize.test(value); }
    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }
    public boolean copyOnDeath() { return copyOnDeath; }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private Codec<T> serializer;
        private Predicate<? super T> shouldSerialize = v -> true;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(MapCodec<T> codec) {
            return serialize(codec.codec(), v -> true);
        }

        public Builder<T> serialize(MapCodec<T> codec, Predicate<? super T> shouldSerialize) {
            return serialize(codec.codec(), shouldSerialize);
        }

        public Builder<T> serialize(Codec<T> codec) {
            return serialize(codec, v -> true);
        }

        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) {
            this.serializer = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
