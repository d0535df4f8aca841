/*
 * Describes one effect word of the rule vocabulary: what a rule does to the bodies its trigger
 * reaches, and how that effect is costed, targeted and shown. A caller runs apply once per tick,
 * passing an age that counts up from the start, and calls release when the effect ends. forget and
 * forgetAllBodies let effects that keep per-body state drop it. Nearly every member has a default,
 * so each effect overrides only what differs and inherits a fixed category of "effect".
 */
package com.fensaro.awakened.content.command.vocab;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The state a rule puts on whoever its trigger reaches.
 */
public interface Effect extends Word {

    @Override
    default String category() {
        return "effect";
    }

    /** Default cost weight of this effect. */
    double defaultWeight();

    /**
     * Runs one tick of the effect on the target; {@code age} counts the ticks since it began.
     */
    boolean apply(ServerPlayer caster, LivingEntity target, int level, int age);

    /**
     * Ends the effect on the target.
     */
    default void release(LivingEntity target) {
    }

    /**
     * Drops whatever this effect remembers for the body with this id.
     */
    default void forget(UUID bodyId) {
    }

    /** Whether this effect can be used with the given kind of target. */
    default boolean supports(TargetKind kind) {
        return true;
    }

    /**
     * Whether this effect only works on players.
     */
    default boolean playersOnly() {
        return false;
    }

    /** Whether the effect touches this body at all. */
    default boolean appliesTo(LivingEntity body) {
        // Derived from playersOnly alone: when that is false every body passes, and when it is
        // true only a Player does, so an effect marked players-only skips a zombie.
        return !playersOnly() || body instanceof Player;
    }

    /**
     * Whether it only bears on a body through the wielder's blows.
     */
    default boolean actsThroughBlows() {
        return false;
    }

    /**
     * Cost multiplier for the given kind of target.
     */
    default double costFactor(TargetKind kind) {
        return 1.0;
    }

    /** Whether it can be spoken {@code at(N)}. */
    default boolean hasLevel() {
        return false;
    }

    /** True for one-shot effects that act, then end. */
    default boolean instant() {
        return false;
    }

    /** For repeating effects: cast again every N ticks instead of every tick. 0 = every tick. */
    default int repeatTicks() {
        return 0;
    }

    /** The translation key of the unit this effect's level is counted in: "awakened.command.unit.level" by default. */
    default String numberUnit() {
        return "awakened.command.unit.level";
    }

    /**
     * The given number written out in this effect's unit.
     */
    default Component numberText(int number) {
        // The number is the single argument of the key from numberUnit, so overriding numberUnit
        // alone changes the wording; BleedsEffect at 2 renders through its health-per-second key.
        return Component.translatable(numberUnit(), number);
    }

    /**
     * How long this lasts, in ticks, against a given target, given the written duration.
     */
    default int durationTicks(LivingEntity target, int written) {
        // The default returns the written ticks unchanged; CannotMoveEffect overrides this to
        // shorten holds on players.
        return written;
    }

    /**
     * Whether damage to the caster is cancelled while this effect holds.
     */
    default boolean nullifiesDamageToCaster() {
        return false;
    }

    /**
     * Whether this does harm rather than helps.
     */
    default boolean hostile() {
        // Because the default is harmful, each helpful effect must override this, as the potion
        // words below do.
        return true;
    }

    /**
     * Whether this effect holds its target in place.
     */
    default boolean holds() {
        return false;
    }

    /**
     * Whether the target shares the damage the caster takes.
     */
    default boolean sharesCasterDamage() {
        return false;
    }

    /** Multiplier on the damage the target takes at the given level. */
    default float incomingDamageMultiplier(int level) {
        return 1.0F;
    }

    /**
     * Drops whatever this effect remembers for every body.
     */
    default void forgetAllBodies() {
    }
}
