package com.fensaro.awakened.core.relic;

import net.minecraft.world.entity.player.Player;

/** The live state a relic's conditions are judged against: the wearer. */
public record RelicContext(Player player) {

    /** Current health over max health, 0..1. */
    public float healthFraction() {
        float max = player.getMaxHealth();
        return max <= 0f ? 0f : Math.min(1f, player.getHealth() / max);
    }
}
