package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.Dmg;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Bus wiring for Ruin. This class owns registration and nothing else — every event is
 * a one-line delegation to the class that owns the behaviour, so a reader hunting "what
 * happens when X dies" lands here, reads one line, and is already in the right file.
 */
public final class RuinEvents {
    private RuinEvents() {
    }

    /** Registers Ruin's listeners on the game bus. */
    public static void register(IEventBus gameBus) {
        // The Post event carries damage after all reductions.
        gameBus.addListener(RuinEvents::onDamageLanded);
        // Lowest, so death bookkeeping runs after anything that may cancel the death.
        gameBus.addListener(EventPriority.LOWEST, RuinEvents::onDeath);
        gameBus.addListener(RuinEvents::onServerTick);
        gameBus.addListener(RuinEvents::onServerStopped);
        RuinFallGuard.register(gameBus);
    }

    // ---------------------------------------------------------- the stacks

    /**
     * RUIN stacks count only a <b>melee</b> hit — damage whose source is the player attacking
     * in person. Ability hits and damage from any other source never stack.
     * <p>
     * Read after damage was applied, so it counts what actually <b>landed</b>. A fully
     * soaked swing is not a stack.
     */
    private static void onDamageLanded(LivingDamageEvent.Post event) {
        // Zero new damage means the swing was fully absorbed.
        if (event.getNewDamage() <= 0.0F || Dmg.inAbilityHit()) {
            return;   // a soaked swing, or an ability's own hit
        }
        ServerPlayer player = melee(event.getSource());
        LivingEntity victim = event.getEntity();
        // Self-damage never stacks, and only a Ruin player's hits count.
        if (player != null && victim != player && RuinStacks.isRuin(player)) {
            Vec3 at = RuinStacks.touchPoint(player, victim);
            // The cue plays only when RuinStacks.add reports the stack was taken.
            if (RuinStacks.add(victim, 1, player, at)) {
                RuinCues.stackLanded(player.level(), victim, at);
            }
        }
    }

    /** The attacking player's own hand, or {@code null}. */
    private static ServerPlayer melee(DamageSource source) {
        // The damage type alone is not enough: the direct and the causing entity must be the same
        // ServerPlayer.
        if (!source.is(DamageTypes.PLAYER_ATTACK)) {
            return null;
        }
        return source.getDirectEntity() instanceof ServerPlayer p && source.getEntity() == p ? p : null;
    }

    private static void onDeath(LivingDeathEvent event) {
        if (!event.isCanceled()) {   // a death that was undone is no kill
            RuinFeats.died(event.getEntity(), event.getSource());
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Runs once per server tick, after the tick's own work.
        RuinStacks.tickAll(event.getServer());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        RuinStacks.clearAll();   // no trackers carry over to the next server start
    }
}
