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
 * The taunt, as a primitive: every eligible enemy mob near one player turns to
 * target that player. Spectators and dead players turn nothing.
 */
public final class Taunt {

    /** Within this distance a mob turns even without line of sight. */
    private static final double BLIND_RADIUS = 4.0;

    private Taunt() {
    }

    /** Turn near-enough enemy mobs to target {@code player}; return how many. */
    public static int pull(ServerPlayer player, double radius) {
        return turn(player, radius).size();
    }

    /** As {@link #pull}, returning the mobs that were turned. */
    public static List<Mob> turn(ServerPlayer player, double radius) {
        // A non-server level, a spectator or a dead player turns nothing and returns an empty
        // list.
        if (!(player.level() instanceof ServerLevel level) || player.isSpectator() || !player.isAlive()) {
            return List.of();
        }
        double r2 = radius * radius;
        // The inflated box is only a coarse pre-filter. The predicate trims it to a sphere of the
        // given radius around the player's position.
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(radius),
                m -> m instanceof Enemy && m.isAlive() && m.distanceToSqr(player) <= r2);
        List<Mob> turned = new ArrayList<>();
        for (Mob mob : mobs) {
            // Mobs already targeting the player are skipped, so they are not counted in the
            // result.
            if (mob.getTarget() == player || !eligible(player, mob)) {
                continue;
            }
            mob.setTarget(player);
            // A mob whose brain has an ATTACK_TARGET slot gets the memory set too, so brain-driven
            // AI follows the same target as setTarget.
            if (mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) {
                mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, player);
            }
            turned.add(mob);
        }
        return turned;
    }

    /**
     * The player must be allowed to harm the mob, the mob must not fight for
     * the player, and it must be able to attack them; it also has to be close
     * or see the player.
     */
    private static boolean eligible(ServerPlayer player, Mob mob) {
        if (!Harm.allowed(player, mob) || Foes.fightsFor(player, mob) || !mob.canAttack(player)) {
            return false;
        }
        // Within 4 blocks (16 squared) a mob turns without line of sight. Beyond that it must see
        // the player.
        return mob.distanceToSqr(player) <= BLIND_RADIUS * BLIND_RADIUS || mob.hasLineOfSight(player);
    }
}
