/*
 * Exposes the combat clip something is playing, a clip sequence number, and the clip's age at a
 * partial tick.
 */
package com.fensaro.awakened.core.npc;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Anything that can be playing a combat clip.
 */
public interface ClipBearer {
    @Nullable
    ResourceLocation activeClip();

    int clipSequence();

    float clipAge(float partialTick);
}
