/*
 * Makes hostile mobs near a player attack that player. turn finds living Enemy mobs within a
 * radius, skips those already on the player or failing the eligibility checks, and sets each one's
 * target both through setTarget and through brain memory when the mob has that memory. It returns
 * the list of mobs it turned; pull gives only the count.
 */
package com.fensaro.awakened.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.monster.Enemy;

/**
 * Turns hostile mobs around a player onto that player.
 */
public final class Taunt {

    /** Within this distance a mob is turned even without line of sight to the player. */
    private static final double BLIND_RADIUS = 4.0;

    private Taunt() {
    }

    /**
     * Turns the hostile mobs within {@code radius} onto {@code player}. Returns how many were turned.
     */
    public static int pull(ServerPlayer player, double radius) {
        return turn(player, radius).size();
    }

    /**
     * Turns the hostile mobs within {@code radius} onto {@code player} and returns those that were turned.
     */
    public static List<Mob> turn(ServerPlayer player, double radius) {
        // Nothing is turned for a spectator or a dead player; the empty list is immutable.
        if (!(player.serverLevel() instanceof ServerLevel level)
                || player.isSpectator()
                || !player.isAlive()) {
            return List.of();
        }
        // Squared radius, so the distance test needs no square root.
        double r2 = radius * radius;
        // The inflated box also covers its corners, so the predicate's squared-distance check
        // trims the search to a sphere.
        List<Mob> mobs = level.getEntitiesOfClass(
                Mob.class, player.getBoundingBox().inflate(radius),
                m -> m instanceof Enemy && m.isAlive() && m.distanceToSqr(player) <= r2);

        List<Mob> turned = new ArrayList<>();
        for (Mob mob : mobs) {
            // Mobs already targeting the player are not counted as turned.
            if (mob.getTarget() == player || !eligible(player, mob)) {
                continue;
            }
            mob.setTarget(player);
            // Brain-driven mobs read their target from memory, so set it there too.
            if (mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) {
                mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, player);
            }
            turned.add(mob);
        }
        return turned;
    }

    private static boolean eligible(ServerPlayer player, Mob mob) {
        // The checks run in this order, so the sight test, the most costly, runs only for mobs
        // that pass the rest.
        if (!Harm.allowed(player, mob)) {
            return false;
        }
        if (Foes.fightsFor(player, mob)) {
            return false;
        }
        if (!mob.canAttack(player)) {
            return false;
        }
        // Close mobs are turned at once; farther ones only when they can see the player.
        return mob.distanceToSqr(player) <= 16.0 || mob.hasLineOfSight(player);
    }
}
