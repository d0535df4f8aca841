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
 * default. The builder takes whether it is saved, synced and kept on death; the host does none of these.
 */
public final class AttachmentType<T> {
    private static final Map<Object, Map<AttachmentType<?>, Object>> STORE = Collections.synchronizedMap(new WeakHashMap<>());

    private final Supplier<T> defaultValue;

    private AttachmentType(Supplier<T> defaultValue) {
        this.defaultValue = defaultValue;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** The attachments of one holder, kept while the holder lives. */
    static Map<AttachmentType<?>, Object> storeOf(Object holder) {
        return STORE.computeIfAbsent(holder, h -> Collections.synchronizedMap(new HashMap<>()));
    }

    public T createDefault() { return defaultValue.get(); }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(MapCodec<T> codec) { return this; }
        public Builder<T> serialize(MapCodec<T> codec, Predicate<? super T> shouldSerialize) { return this; }
        public Builder<T> serialize(Codec<T> codec) { return this; }
        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) { return this; }
        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) { return this; }
        public Builder<T> copyOnDeath() { return this; }

        public AttachmentType<T> build() {
            return new AttachmentType<>(defaultValue);
        }
    }
}
