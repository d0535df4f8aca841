package com.fensaro.awakened.content.brawler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * FLOW — the Brawler's defensive window: while active, melee damage is reduced and knockback is
 * held off.
 *
 * <p>Active at combo tier ≥ 3, or during a timed window granted by {@link #hold}.
 * Server thread; per-player state is cleared on logout and server stop.
 */
final class BrawlerFlow {

    /**
     * Multiplier, not a reduction, so 10 melee damage becomes 7.
     */
    private static final float TENACITY_DR = 0.7F;          // melee damage multiplier while Flow is active

    private static final Map<UUID, Long> HELD = new ConcurrentHashMap<>();   // player → held until game tick

    private BrawlerFlow() {}

    /** True while Flow is up: combo tier ≥ 3 or a timed hold window. */
    static boolean active(ServerPlayer p) {
        Long until = HELD.get(p.getUUID());
        if (until != null) {
            // An expired hold is removed lazily here, then Flow falls back to the combo tier.
            if (p.level().getGameTime() < until) return true;
            HELD.remove(p.getUUID());
        }
        return BrawlerCombo.tier(p) >= 3;
    }

    /** Grant a Flow window of {@code ticks}, keeping a longer one already running. */
    static void hold(ServerPlayer p, int ticks) {
        if (ticks <= 0) return;
        // Keeps the later expiry. With a hold running to tick 500, hold(p, 50) at tick 400 gives
        // 450, so 500 stays.
        HELD.merge(p.getUUID(), p.level().getGameTime() + ticks, Math::max);
    }

    /** Melee damage reduction while Flow is up. */
    static float onIncomingDamage(ServerPlayer p, DamageSource s, float amount) {
        return amount > 0 && melee(s) && active(p) ? amount * TENACITY_DR : amount;
    }

    /** Knockback cancel while Flow is up. */
    static boolean holdsGround(ServerPlayer p) { return active(p); }

    private static boolean melee(DamageSource s) {
        Entity direct = s.getDirectEntity();
        // Projectiles fail this check because their direct entity isn't the attacker.
        return direct instanceof LivingEntity && direct == s.getEntity();
    }

    static void clearPlayer(ServerPlayer p) { HELD.remove(p.getUUID()); }
    static void clearAll() { HELD.clear(); }
}
