package com.fensaro.awakened.core.power;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * A power's held-melee behaviour: reach, cone, cadence and damage.
 * See {@link Power#meleeProfile}.
 *
 * <p>Every tuning method takes the player, so an implementation can vary by holder. An implementation
 * with nothing to vary simply ignores the argument.
 */
public interface MeleeProfile {

    /** The aim numbers the client uses to mirror this melee. */
    record ClientAim(double reach, double coneHalfDegrees, int cadenceTicks) {}

    /** The numbers the client mirrors to predict this melee. */
    ClientAim clientAim();

    /** Maximum reach in blocks for a hit. */
    double reach(ServerPlayer player);

    /** Half-angle in degrees of the strike cone. */
    double coneHalfDegrees(ServerPlayer player);

    /** Minimum ticks between strikes. */
    int cadenceTicks(ServerPlayer player);

    /** Damage for this strike against {@code target}. */
    float damage(ServerPlayer player, LivingEntity target);

    /** Whether this profile will strike {@code target}. */
    default boolean accepts(ServerPlayer player, LivingEntity target) {
        // By default every target is accepted. Override this to exclude some, for example to skip
        // allies.
        return true;
    }

    /** Whether a hand must be EMPTY for this profile to apply. */
    default boolean requiresEmptyHand() {
        // Defaults to needing an empty hand. A profile meant to work while an item is held must
        // override this. Unlike the tuning methods, clientAim takes no player, so the mirrored
        // numbers cannot vary by holder.
        return true;
    }

    /** Knockback strength applied to {@code target} for a hit (0 = none). */
    default double knockback(ServerPlayer player, LivingEntity target) { return 0; }

    /** Horizontal separation in blocks to enforce after a hit (0 = none). */
    default double separation(ServerPlayer player, LivingEntity target) { return 0; }

    /** Ticks a strike stays open after it resolves (0 = none). */
    default int reopenTicks(ServerPlayer player) { return 0; }

    /** Called when a strike resolves against {@code target}. Implementations apply power-specific effects. */
    void onHit(ServerPlayer player, LivingEntity target, boolean hit);

    /** Called when a strike finds no target. */
    default void onMiss(ServerPlayer player) {}
}
