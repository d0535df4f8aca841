/*
 * Decides on the server whether a caster's powers are usable and whether a player's press is
 * refused. Registration appends predicates to two static lists. isSealed asks PowerSuppression
 * first, then each suppressor in registration order, and stops at the first true. refusesPress
 * runs isSealed before the press locks, so a lock can add refusals but can never lift a seal.
 */
package com.fensaro.awakened.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Server-side verdict on whether a caster's powers are usable. Two layers:
 *
 * <ul>
 *   <li><b>Suppression</b> ({@link #register(Predicate)}, {@link #registerAny(Predicate)}): seals
 *       the caster, checked by {@link #isSealed}.</li>
 *   <li><b>Press lock</b> ({@link #registerPressLock}): refuses a player's press on top of the
 *       suppressors, checked by {@link #refusesPress}.</li>
 * </ul>
 */
public final class AbilityGate {

    /**
     * Copy-on-write, so a check that is iterating is unaffected by a registration made at the same
     * time; it sees the list as it was when its loop began. Both register methods feed this one
     * list.
     */
    private static final List<Predicate<LivingEntity>> SUPPRESSORS = new CopyOnWriteArrayList<>();
    private static final List<Predicate<ServerPlayer>> PRESS_LOCKS = new CopyOnWriteArrayList<>();

    private AbilityGate() {}

    /** Registers a suppressor that sees only players; non-player casters are never sealed by it. */
    public static void register(Predicate<ServerPlayer> suppressor) {
        // Wrapped so the shared list can hold it: the pattern match turns any non-player caster
        // into false before the player predicate runs.
        SUPPRESSORS.add(caster -> caster instanceof ServerPlayer player && suppressor.test(player));
    }

    /** Registers a suppressor that sees any caster. */
    public static void registerAny(Predicate<LivingEntity> suppressor) {
        SUPPRESSORS.add(suppressor);
    }

    /** Registers a lock that refuses the player's press without sealing the caster. */
    public static void registerPressLock(Predicate<ServerPlayer> lock) {
        PRESS_LOCKS.add(lock);
    }

    /** The server press gate: true if the player is sealed or any press lock applies. */
    public static boolean refusesPress(ServerPlayer player) {
        // Seals come first, so a press lock is consulted only for a player who is not already
        // sealed.
        if (isSealed(player)) return true;
        for (Predicate<ServerPlayer> lock : PRESS_LOCKS) if (lock.test(player)) return true;
        return false;
    }

    /** True if {@link PowerSuppression} or any registered suppressor blocks this caster. */
    public static boolean isSealed(LivingEntity caster) {
        if (PowerSuppression.test(caster)) return true;
        for (Predicate<LivingEntity> suppressor : SUPPRESSORS) if (suppressor.test(caster)) return true;
        return false;
    }
}
