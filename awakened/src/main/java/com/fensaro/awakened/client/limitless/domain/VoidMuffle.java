/*
 * A SoundDuck source for the domain. tick samples whether the intro runs and whether VoidView
 * hides the world, stores both flags and returns true only when one changes. gain then sets each
 * sound's volume from the stored flags, with the intro taking priority, and holdsMusic is true in
 * either state.
 */
package com.fensaro.awakened.client.limitless.domain;

import com.fensaro.awakened.client.SoundDuck;
import com.fensaro.awakened.client.voidview.VoidView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * What the world sounds like once you are in a domain.
 *
 * <p>During the intro every sound is quieted; inside the void, world sounds from outside it are muffled.
 */
public final class VoidMuffle implements SoundDuck.Source {
    /** Gain for every sound during the intro. */
    private static final float INTRO_GAIN = 0.05f;
    /** Gain for world sounds outside the void while inside it. */
    private static final float OUTSIDE_GAIN = 0.15f;

    /** State seen at the last tick; {@code tick} reports only changes. */
    private boolean intro;

    private boolean inside;

    private VoidMuffle() {}

    static void register() {
        SoundDuck.add(new VoidMuffle());
    }

    @Override
    public boolean tick(Minecraft mc) {
        // Both flags read false while there is no player.
        boolean nowIntro = mc.player != null && VoidIntro.current(0f) != null;
        boolean nowInside = mc.player != null && VoidView.hidesWorld();
        if (nowIntro == intro && nowInside == inside) return false;
        intro = nowIntro;
        inside = nowInside;
        return true;
    }

    @Override
    public float gain(SoundInstance sound) {
        if (intro) return INTRO_GAIN;
        // Relative sounds, such as VoidTone's, are left at full gain; world sounds count as inside
        // only when VoidView.contains accepts their position.
        if (inside && !sound.isRelative()) {
            return VoidView.contains(sound.getX(), sound.getY(), sound.getZ()) ? 1f : OUTSIDE_GAIN;
        }
        return 1f;
    }

    @Override
    public boolean holdsMusic() {
        return intro || inside;
    }
}
