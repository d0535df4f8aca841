package com.fensaro.awakened.content.summoning;

import net.minecraft.util.Unit;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.warden.AngerLevel;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.Vec3;

/**
 * Drives a <b>summoned Warden</b> from the same orders every minion follows. The Warden's attacks, roar and anger
 * live in brain {@link MemoryModuleType} memories, so this goal writes them: with a foe it raises anger at the foe
 * and sets the attack target; without one it clears its targets and grudges and walks to its hold spot or its owner.
 */
public final class WardenMinionGoal extends Goal {

    private final Warden warden;
    private final float speed;

    /** Anger applied when locking onto a foe: the ANGRY threshold plus a margin of 40. */
    private static final int ANGER_LOCK =
            AngerLevel.ANGRY.getMinimumAnger() + 40;

    /** Teleport to the owner when at least this far away. */
    private static final double TELEPORT_DIST = 26.0D;

    /** Close-enough distance when following the owner. */
    private static final int FOLLOW_CLOSE = 4;

    /** Close-enough distance at a hold spot. */
    private static final int HOLD_CLOSE = 1;

    public WardenMinionGoal(Warden warden, double speed) {
        this.warden = warden;
        this.speed = (float) speed;
    }

    @Override
    public boolean canUse() {
        // The goal runs as long as the minion has an owner, and canContinueToUse mirrors this.
        return MinionSupport.owner(warden) != null;
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // tick runs every game tick, so the brain memories are rewritten each tick.
        return true;
    }

    @Override
    public void tick() {
        LivingEntity owner = MinionSupport.owner(warden);
        if (owner == null) return;
        // An ordered or assist target gets the anger lock; otherwise stand down and hold or follow.
        LivingEntity foe = MinionSupport.commandedOrAssistTarget(warden, owner);
        if (foe != null) attack(foe);
        else standDown(owner);
    }

    private void attack(LivingEntity foe) {
        Brain<?> brain = warden.getBrain();

        // increaseAngerAt adds anger. Re-applying only on a change of target or lost anger stops
        // it stacking every tick.
        if (warden.getEntityAngryAt().orElse(null) != foe || !warden.getAngerLevel().isAngry()) {
            warden.increaseAngerAt(foe, ANGER_LOCK, false); // no listening sound
        }

        // Drop any pending roar so the ordered foe stays the attack target.
        brain.eraseMemory(MemoryModuleType.ROAR_TARGET);

        // Only set the attack target when it changes.
        if (brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) != foe) {
            brain.setMemory(MemoryModuleType.ATTACK_TARGET, foe);
        }
    }

    /**
     * Disengage: clear the attack, roar and disturbance memories, put sniffing on cooldown, clear up to four grudges,
     * then walk to the hold spot if there is one, or else follow the owner (teleporting if too far).
     */
    private void standDown(LivingEntity owner) {
        Brain<?> brain = warden.getBrain();

        brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
        brain.eraseMemory(MemoryModuleType.ROAR_TARGET);
        brain.eraseMemory(MemoryModuleType.DISTURBANCE_LOCATION);
        // The 40-tick (2 s) sniff cooldown is refreshed each stand-down tick, so it never lapses
        // while the Warden is idle.
        brain.setMemoryWithExpiry(MemoryModuleType.SNIFF_COOLDOWN, Unit.INSTANCE, 40L);

        // At most four grudges are cleared per tick; any left are cleared on later ticks.
        for (int i = 0; i < 4; i++) {
            LivingEntity angry = warden.getEntityAngryAt().orElse(null);
            if (angry == null) break;
            warden.clearAnger(angry);
        }

        Vec3 hold = MinionSupport.holdSpot(warden);
        // A hold spot wins over following, and the Warden never teleports while holding.
        if (hold != null) {
            brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(hold, speed, HOLD_CLOSE));
            return;
        }

        // Squared distance is compared against 26*26 = 676 to avoid a square root.
        if (warden.distanceToSqr(owner) >= TELEPORT_DIST * TELEPORT_DIST) {
            warden.teleportTo(owner.getX(), owner.getY(), owner.getZ());
        }
        brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(owner, speed, FOLLOW_CLOSE));
    }
}
