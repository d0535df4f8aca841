package com.fensaro.awakened.content.pocket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Stealth side of <em>Open Domain</em>. While a player has a dome up, mobs
 * beyond {@link #SIGHT} blocks cannot perceive them:
 * <ul>
 *   <li>a mob may only lock onto the player within sight range, or after the
 *       player has struck it;</li>
 *   <li>mobs beyond sight range that were targeting the player drop the
 *       target when the dome opens.</li>
 * </ul>
 * Only targeting is affected. Mobs that already aggroed and walked close still
 * attack.
 */
public final class DomainSight {

    private DomainSight() {}

    /** Range within which a mob can still perceive the caster. */
    static final double SIGHT = 7.0;
    /** Radius scanned for mobs to make drop their target. */
    private static final double SCAN = 64.0;

    public static void register(IEventBus gameBus) {
        gameBus.addListener(DomainSight::onChangeTarget);
        gameBus.addListener(DomainSight::onDamaged);
    }

    /**
     * Shared static flag, set only while ambient() runs its hits, so damage from any other code is
     * never exempted.
     */
    private static boolean ambient;

    /**
     * Runs hits that must not reveal the caster to the mobs they strike: the
     * damage hook ignores anything dealt inside {@code hits}.
     */
    static void ambient(Runnable hits) {
        // Restore the previous value, not false, so a nested ambient() call cannot end the outer
        // exemption early. The finally keeps an exception in hits from leaving the flag stuck on.
        boolean outer = ambient;
        ambient = true;
        try {
            hits.run();
        } finally {
            ambient = outer;
        }
    }

    /** Cancel targeting of a caster the mob cannot perceive. */
    private static void onChangeTarget(LivingChangeTargetEvent event) {
        // A null new target fails the instanceof in hidden(), so a mob clearing its target is
        // never blocked.
        if (event.getEntity() instanceof Mob mob
                && hidden(mob, event.getNewAboutToBeSetTarget())) {
            event.setCanceled(true);
        }
    }

    /** A mob struck by a player is revealed to that player's dome. */
    private static void onDamaged(LivingDamageEvent.Post event) {
        // Any player's hit reveals the mob, dome or not. A revealed mob may then target that
        // caster at any range.
        if (!ambient && event.getEntity() instanceof Mob mob
                && event.getSource().getEntity() instanceof ServerPlayer caster) {
            DomainManager.reveal(caster.getUUID(), mob.getUUID());
        }
    }

    /**
     * Activation hook: mobs nearby that cannot perceive the caster stop
     * targeting them, both through the goal target and the brain's attack
     * target memory.
     */
    static void dropFar(ServerPlayer caster, ServerLevel level) {
        for (Mob mob : level.getEntitiesOfClass(Mob.class,
                caster.getBoundingBox().inflate(SCAN), m -> m.isAlive() && hidden(m, caster))) {
            // Only a target pointing at this caster is cleared. A mob chasing someone else keeps
            // its target.
            if (mob.getTarget() == caster) {
                mob.setTarget(null);
            }
            // Checked before getMemory so mobs whose brain holds no attack target are skipped.
            if (mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    && mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == caster) {
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
        }
    }

    /** True when {@code target} is a player this mob cannot currently perceive. */
    private static boolean hidden(Mob mob, LivingEntity target) {
        // Non-players, null targets and players without a dome are never hidden, so all other
        // targeting passes through unchanged.
        if (!(target instanceof ServerPlayer caster)
                || !DomainManager.hasDome(caster)) {
            return false;
        }
        // Squared distance against 7² = 49 avoids a square root. A mob exactly 7 blocks away still
        // perceives the caster.
        double d2 = mob.distanceToSqr(caster);
        return d2 > SIGHT * SIGHT && !DomainManager.revealed(caster.getUUID(), mob.getUUID());
    }
}
