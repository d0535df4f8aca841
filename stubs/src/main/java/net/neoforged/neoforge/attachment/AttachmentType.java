package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JavaOps;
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
 * default, and what its builder was told: how it is saved (its codec, a map codec's as a codec, and when), how it is synced,
 * and whether a player keeps it on death.
 */
public final class AttachmentType<T> {
    private static final Map<Object, Map<AttachmentType<?>, Object>> STORE = Collections.synchronizedMap(new WeakHashMap<>());

    private final Supplier<T> defaultValue;
    final Codec<T> codec;
    final Predicate<? super T> shouldSerialize;
    final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
    final boolean copyOnDeath;

    private AttachmentType(Builder<T> b) {
        defaultValue = b.defaultValue;
        codec = b.codec;
        shouldSerialize = b.shouldSerialize;
        syncCodec = b.syncCodec;
        copyOnDeath = b.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** The attachments of one holder, kept while the holder lives. */
    static Map<AttachmentType<?>, Object> storeOf(Object holder) {
        return STORE.computeIfAbsent(holder, h -> Collections.synchronizedMap(new HashMap<>()));
    }

    public T createDefault() { return defaultValue.get(); }

    /**
     * A player made anew after death gets each attachment of the old one whose type keeps it on death, copied through
     * its codec when it has one (as it would be saved and read back), else the same value.
     */
    public static void copyOnDeath(IAttachmentHolder from, IAttachmentHolder to) {
        Map<AttachmentType<?>, Object> old;
        synchronized (from.attachmentMap()) { old = new HashMap<>(from.attachmentMap()); }
        old.forEach((type, value) -> { if (type.copyOnDeath) to.attachmentMap().put(type, type.copy(value)); });
    }

    @SuppressWarnings("unchecked")
    private Object copy(Object value) {
        T v = (T) value;
        return codec == null ? value : codec.parse(JavaOps.INSTANCE, codec.encodeStart(JavaOps.INSTANCE, v).getOrThrow()).getOrThrow();
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private Codec<T> codec;
        private Predicate<? super T> shouldSerialize = v -> true;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(MapCodec<T> codec) { return serialize(codec, v -> true); }
        public Builder<T> serialize(MapCodec<T> codec, Predicate<? super T> shouldSerialize) { return serialize(codec.codec(), shouldSerialize); }
        public Builder<T> serialize(Codec<T> codec) { return serialize(codec, v -> true); }
        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) { this.codec = codec; this.shouldSerialize = shouldSerialize; return this; }
        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) { syncCodec = streamCodec; return this; }
        public Builder<T> copyOnDeath() { copyOnDeath = true; return this; }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
