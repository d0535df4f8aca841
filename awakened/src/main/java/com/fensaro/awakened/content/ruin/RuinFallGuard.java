package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Cancels fall damage inside a caster's guarded area while the guard lasts, for bodies
 * fighting on the caster's side or bodies the caster may not harm.
 */
final class RuinFallGuard {
    private RuinFallGuard() {
    }

    /** One caster's guard: the area it covers and when it lapses. */
    private record Guard(ServerLevel level, AABB area, long until) {
    }

    /**
     * One guard per caster UUID. The concurrent map lets onIncomingDamage remove lapsed entries
     * while iterating.
     */
    private static final Map<UUID, Guard> GUARDS = new ConcurrentHashMap<>();

    static void register(IEventBus gameBus) {
        gameBus.addListener(RuinFallGuard::onIncomingDamage);
        gameBus.addListener((ServerStoppedEvent event) -> GUARDS.clear());
    }

    /** Cover fall damage for {@code caster} inside {@code area} until {@code until}. */
    static void hold(ServerPlayer caster, ServerLevel level, AABB area, long until) {
        // Replaces any guard the caster already held.
        GUARDS.put(caster.getUUID(), new Guard(level, area, until));
    }

    /** Push a held guard's end later; never earlier. */
    static void extend(ServerPlayer caster, long until) {
        // Does nothing when the caster holds no guard.
        GUARDS.computeIfPresent(caster.getUUID(),
                (id, g) -> until > g.until() ? new Guard(g.level(), g.area(), until) : g);
    }

    /** End the caster's guard now. */
    static void drop(ServerPlayer caster) {
        GUARDS.remove(caster.getUUID());
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Cheap checks first. Non-fall damage and client levels leave the event alone.
        if (GUARDS.isEmpty() || !event.getSource().is(DamageTypes.FALL)
                || !(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity body = event.getEntity();
        long now = level.getGameTime();
        for (Map.Entry<UUID, Guard> entry : GUARDS.entrySet()) {
            Guard guard = entry.getValue();
            // Inclusive: a guard still covers the tick equal to until. Lapsed guards are pruned
            // only when fall damage comes in.
            if (now > guard.until()) {
                // Two-argument remove, so a guard replaced by hold or extend in the meantime is
                // kept.
                GUARDS.remove(entry.getKey(), guard);
                continue;
            }
            // Tested against the body's feet position.
            if (guard.level() == level && guard.area().contains(body.position())) {
                // An offline caster's guard covers nothing but is not removed until it lapses.
                ServerPlayer caster = level.getServer().getPlayerList().getPlayer(entry.getKey());
                if (caster != null && (Foes.fightsFor(caster, body) || !Harm.allowed(caster, body))) {
                    event.setCanceled(true);   // the caster's side and protected bodies take no fall damage here
                    return;
                }
            }
        }
    }
}
