package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.progression.AbilityScaling;

import net.minecraft.server.level.ServerPlayer;

/**
 * Full Counter. On press this raises the brawler guard through {@link BrawlerGuard#begin}; the ability
 * counts as active for as long as {@link BrawlerGuard#up} reports the guard held. {@code press} returns
 * true, so the use-cooldown still runs.
 */
public final class FullCounterAbility extends BrawlerAbility {

    public FullCounterAbility() {
        super("brawler_full_counter", 16.0F, 10);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.NONE;
    }

    @Override
    protected boolean endsGuard() {
        return false; // would immediately drop the guard it is raising
    }

    @Override
    protected boolean press(ServerPlayer player) {
        // Raising the guard is this ability's whole effect; it stays active only while
        // BrawlerGuard.up reports the guard held.
        BrawlerGuard.begin(player);
        return true;
    }

    // No activation clip.
    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    @Override
    public boolean isActive(ServerPlayer player) {
        return BrawlerGuard.up(player);
    }

    /** Polls the guard state each tick. */
    @Override
    public void serverTick(ServerPlayer player) {
        BrawlerGuard.up(player);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Clears the guard this ability raises along with the base ability's per-player state.
        BrawlerGuard.clearPlayer(player);
        super.clearPlayer(player);
    }
}
