/*
 * Supplies SixEyesAura with the bodies to reveal, a 0-1 reveal amount per body, an optional head
 * for the eye mark, and a seed.
 */
package com.fensaro.awakened.client.render.limitless.sixeyes;

import com.fensaro.awakened.client.render.HeadAnchor;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * What the Six Eyes show: which bodies are currently revealed, how fully
 * each one is, the carrier head for the eye mark, and a seed.
 */
public interface SixEyesCue {

    List<LivingEntity> seen();

    /** 0-1 per body: how fully revealed it is. */
    default float presence(LivingEntity body) {
        // With this default, every seen body draws at full strength.
        return 1.0f;
    }

    /** The eyes to mark, or null when there are none. */
    @Nullable
    HeadAnchor.Head head();

    long seed();
}
