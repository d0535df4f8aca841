package com.fensaro.awakened.client;

import com.fensaro.awakened.client.render.VelocityScreenFx;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Slowed time sags the pitch of world sounds: while the local player holds Timeless (eased, down to
 * {@link #TIMELESS_PITCH}), and for a sound played inside a timeless field, by the field's tick divisor. The
 * deeper of the two sags wins. Tickable sounds keep their own pitch (their owners track the instance itself).
 */
public final class VelocitySoundSag {

    /** Pitch multiplier at full Timeless. */
    private static final float TIMELESS_PITCH = 0.6f;
    /** The engine's lowest pitch. */
    private static final float MIN_PITCH = 0.5f;

    private VelocitySoundSag() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(VelocitySoundSag::onPlaySound);
    }

    /** The pitch multiplier for a world sound at this point. */
    static float sag(double x, double y, double z) {
        float own = Mth.lerp(VelocityScreenFx.timeless(), 1f, TIMELESS_PITCH);
        float field = 1f / TimelessFieldClient.divisorAt(x, y, z);
        return Math.max(MIN_PITCH, Math.min(own, field));
    }

    private static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null || sound instanceof TickableSoundInstance || sound.isRelative()
                || sound.getSource() == SoundSource.MUSIC || sound.getSource() == SoundSource.MASTER) return;
        float sag = sag(sound.getX(), sound.getY(), sound.getZ());
        if (sag < 0.999f) event.setSound(new Sagged(sound, sound.getPitch() * sag));
    }

    private record Sagged(SoundInstance inner, float pitch) implements SoundInstance {
        @Override public float getPitch() { return pitch; }
        @Override public Identifier getLocation() { return inner.getLocation(); }
        @Override public WeighedSoundEvents resolve(SoundManager manager) { return inner.resolve(manager); }
        @Override public Sound getSound() { return inner.getSound(); }
        @Override public int getDelay() { return inner.getDelay(); }
        @Override public SoundSource getSource() { return inner.getSource(); }
        @Override public boolean isLooping() { return inner.isLooping(); }
        @Override public boolean isRelative() { return inner.isRelative(); }
        @Override public float getVolume() { return inner.getVolume(); }
        @Override public double getX() { return inner.getX(); }
        @Override public double getY() { return inner.getY(); }
        @Override public double getZ() { return inner.getZ(); }
        @Override public Attenuation getAttenuation() { return inner.getAttenuation(); }
    }
}
