/*
 * Connects Limitless to game events. Damage and projectile-impact listeners pass the defending
 * server player to LimitlessInfinity, which decides whether to cancel. An attack listener blocks
 * swings while the RCT attachment is live. On server stop, the static state in LimitlessInfinity
 * and ShotHold is cleared. The first three listeners run at HIGH priority, ahead of
 * normal-priority listeners for the same event.
 */
package com.fensaro.awakened.content.limitless;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Game events for Limitless: Infinity stopping incoming damage and
 * projectiles, refusing attacks while reverse cursed technique is being cast,
 * and clearing state when the server stops.
 */
@EventBusSubscriber(modid = "awakened")
public final class LimitlessEvents {

    private LimitlessEvents() {
    }

    /** Cancel incoming damage that Infinity stops. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(final LivingIncomingDamageEvent event) {
        // Only server-side player defenders are checked; onIncoming returns true when the damage
        // should be cancelled.
        if (event.getEntity() instanceof ServerPlayer defender && LimitlessInfinity.onIncoming(defender, event.getSource(), event.getAmount())) {
            event.setCanceled(true);
        }
    }

    /** Cancel projectile hits on a player that Infinity stops. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProjectileImpact(final ProjectileImpactEvent event) {
        // Only entity hits on a server player are checked, so hits on blocks and on other entities
        // go through untouched.
        if (event.getRayTraceResult() instanceof EntityHitResult hit
            && hit.getEntity() instanceof ServerPlayer defender
            && LimitlessInfinity.onImpact(defender, event.getProjectile())) {
            event.setCanceled(true);
        }
    }

    /** No attacking while an RCT cast is live. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(final AttackEntityEvent event) {
        // The cancel applies on whichever side posts the event, but the refusal sound plays only
        // when the level is a ServerLevel.
        if (LimitlessCast.of(event.getEntity(), LimitlessCast.RCT).live()) {
            event.setCanceled(true);
            if (event.getEntity().level() instanceof ServerLevel level) LimitlessFx.rctSwingRefused(level, event.getEntity());
        }
    }

    /** State keyed to live server objects and entity ids must not outlive the server. */
    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // Both stores are cleared together so no entries from a stopped server carry over into the
        // next one.
        LimitlessInfinity.forgetAll();
        ShotHold.forgetAll();
    }
}
