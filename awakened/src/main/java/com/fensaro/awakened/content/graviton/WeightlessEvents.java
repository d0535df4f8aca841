package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Fx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Event glue for the gravity fields: an entity floating in a weightless field can neither
 * deal damage nor land an attack, and all field state is dropped when the server stops.
 */
@EventBusSubscriber(modid = "awakened")
public final class WeightlessEvents {

    private WeightlessEvents() {
    }

    /** Cancels any damage whose source entity is floating in a weightless field. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // getEntity is the causing entity rather than the direct one, so a projectile from a
        // floating shooter is cancelled too. HIGH priority cancels it before normal-priority
        // listeners see it.
        if (WeightlessField.isFloating(event.getSource().getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Cancels an attack by a floating player, playing the no-damage swing sound. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (WeightlessField.isFloating(event.getEntity())) {
            event.setCanceled(true);
            // The attack event can fire on the client as well. The sound is only played from the
            // server.
            if (event.getEntity().level() instanceof ServerLevel level) {
                Fx.sound(level, event.getEntity().position(), SoundEvents.PLAYER_ATTACK_NODAMAGE,
                        SoundSource.PLAYERS, 0.8f, 1.0f);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static field state outlives one server within the same process. Clearing it on stop
        // keeps a later world from inheriting it.
        WeightlessField.forgetAll();
        HeavyHandBodies.forgetAll();
    }
}
