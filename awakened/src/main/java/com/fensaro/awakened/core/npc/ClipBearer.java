package com.fensaro.awakened.core.npc;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;

/**
 * Anything whose cast visual plays a clip.
 */
public interface ClipBearer {

    /** The clip under way, or null when none is playing. */
    @Nullable Identifier activeClip();

    /** Counter that changes per clip, so a repeat of the same clip still reads as new. */
    int clipSequence();

    /** How long the current clip has been playing. */
    float clipAge(float partialTick);
}
