package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.power.Ability;

import net.minecraft.server.level.ServerPlayer;

/**
 * Base for the Brawler's techniques. {@link #activate} runs {@link #press} and, when
 * the technique happened and {@link #endsGuard()} allows it, ends the Guard. Subclasses
 * call {@link #whiff} when nothing connected to return part of the stamina.
 */
abstract class BrawlerAbility extends Ability {

    protected BrawlerAbility(String id, float staminaCost, int unlockLevel) {
        super(id, staminaCost, unlockLevel);
    }

    @Override
    public final boolean activate(ServerPlayer player) {
        boolean happened = press(player);
        // A press that did not happen leaves the Guard up, as do techniques whose endsGuard
        // returns false.
        if (happened && endsGuard()) BrawlerGuard.end(player);
        return happened;
    }

    /** Whether a successful press ends the Guard. */
    protected boolean endsGuard() {
        return true;
    }

    /** Performs the technique; returns whether it happened. */
    protected abstract boolean press(ServerPlayer player);

    /** A swing that missed costs only part of its stamina — feedback over punishment. */
    protected final void whiff(ServerPlayer player) {
        // The cost is read at whiff time, not at the moment of payment.
        whiff(player, effectiveCost(player));
    }

    /** Whiff for a technique that paid a given amount: returns 65% of it. */
    protected final void whiff(ServerPlayer player, float paid) {
        BrawlerFx.whiff(player.level(), player);
        // Example: a swing that paid 20 stamina gets 13 back.
        BrawlerStamina.give(player, paid * 0.65F);
    }
}
