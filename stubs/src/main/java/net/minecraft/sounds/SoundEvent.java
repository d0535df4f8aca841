package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.sounds.SoundEvent: a sound id with an optional fixed hearing range. */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    /** Sends the id and range; decodes to the registered sound of that id, else a direct one. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Holder<SoundEvent>> STREAM_CODEC = StreamCodec.of((buf, h) -> {
        buf.writeUtf(h.value().location().toString());
        buf.writeBoolean(h.value().fixedRange().isPresent());
        h.value().fixedRange().ifPresent(buf::writeFloat);
    }, buf -> {
        Identifier id = Identifier.parse(buf.readUtf());
        SoundEvent e = new SoundEvent(id, buf.readBoolean() ? Optional.of(buf.readFloat()) : Optional.empty());
        SoundEvent known = BuiltInRegistries.SOUND_EVENT.getValue(id);
        return known != null ? BuiltInRegistries.SOUND_EVENT.wrapAsHolder(known) : Holder.direct(e);
    });

    public float getRange(float volume) { return fixedRange.orElse(volume > 1 ? 16 * volume : 16); }

    public static SoundEvent createVariableRangeEvent(Identifier id) { return new SoundEvent(id, Optional.empty()); }
    public static SoundEvent createFixedRangeEvent(Identifier id, float range) { return new SoundEvent(id, Optional.of(range)); }
}
