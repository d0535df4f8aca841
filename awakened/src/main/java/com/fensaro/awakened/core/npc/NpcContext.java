package com.fensaro.awakened.core.npc;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Everything one brain tick may see, gathered once, so every tactic reads the same input.
 */
public record NpcContext(
        PoweredNpc npc,
        NpcCaster caster,
        @Nullable LivingEntity target,
        double distance,
        boolean lineOfSight,
        Vec3 targetVelocity,
        @Nullable Vec3 lastSeenPos,
        int lastSeenTick,
        boolean fleeing,
        boolean hugging,
        float strain,
        float stamina,
        NpcSkill skill,
        NpcRead read
) {
    /** Ticks a target still counts as tracked after line of sight is lost. */
    public static final int SIGHT_GRACE = 10;

    /** Whether the brain reports the move ready. */
    public boolean ready(String moveId) {
        // Each query passes this context, so every tactic is judged on the same snapshot.
        return npc.npcBrain().ready(moveId, this);
    }

    /** Whether the brain reports the move usable. */
    public boolean usable(String moveId) {
        return npc.npcBrain().usable(moveId, this);
    }

    /** The move's worth, as the brain scores it. */
    public float moveScore(String moveId) {
        return npc.npcBrain().moveScore(moveId, this);
    }

    /** Nothing running in the brain right now. */
    public boolean idleHands() {
        return npc.npcBrain().running() == null;
    }

    /** Center of the target's body, or null with no target. */
    public @Nullable Vec3 targetCenter() {
        return target == null ? null : target.position().add(0D, target.getBbHeight() * 0.5D, 0D);
    }

    public float healthFraction() {
        // The floor of 1 avoids dividing by zero; 10 of 20 health gives 0.5.
        return npc.getHealth() / Math.max(1F, npc.getMaxHealth());
    }

    public int unseenTicks() {
        return npc.tickCount - lastSeenTick;
    }

    /**
     * The target is known well enough to hunt: seen now, or lost for no more than
     * {@link #SIGHT_GRACE} ticks.
     */
    public boolean tracking() {
        // Line of sight overrides the grace. Lost for 10 ticks still tracks; lost for 11 does not.
        return target != null && (lineOfSight || unseenTicks() <= SIGHT_GRACE);
    }

    /** How many hostile entities are within {@code radius} of {@code center}. */
    public int hostilesNear(Vec3 center, double radius) {
        double r2 = radius * radius;
        // The box is a cube of side 2 * radius; the distance filter trims it to a sphere.
        return npc.level().getEntitiesOfClass(LivingEntity.class, AABB.ofSize(center, radius * 2D, radius * 2D, radius * 2D),
                e -> e.distanceToSqr(center) <= r2 && isHostile(e)).size();
    }

    private boolean isHostile(LivingEntity e) {
        if (e == npc || !e.isAlive() || !caster.canHarm(e)) return false;
        // Counts as hostile if it's the target, a player not in creative or spectator, or a mob
        // targeting this NPC. All must also be harmable.
        return e == target
                || (e instanceof Player p && !p.isCreative() && !p.isSpectator())
                || (e instanceof Mob m && m.getTarget() == npc);
    }

    /** Horizontal speed per tick. */
    public double targetSpeed() {
        return Math.sqrt(targetVelocity.x * targetVelocity.x + targetVelocity.z * targetVelocity.z);
    }

    /**
     * Where a projectile thrown now would meet the target, {@code extraTicks} of delay included.
     * Flight time is taken along the straight line. Returns null with no target.
     */
    public @Nullable Vec3 leadPoint(Vec3 mouth, double speed, double gravity, int extraTicks) {
        Vec3 to = targetCenter();
        if (to == null) return null;
        // Speed is floored at 0.1 so flight time stays finite. Example: 20 blocks at speed 2 is 10
        // ticks, and gravity 0.05 then raises the aim by 0.5 * 0.05 * 100 = 2.5 blocks.
        double flight = to.distanceTo(mouth) / Math.max(0.1D, speed);
        // Lead is horizontal only and scaled by the skill's accuracy; 1 leads the full distance.
        double lead = (flight + extraTicks) * skill.leadAccuracy();
        Vec3 aim = to.add(targetVelocity.x * lead, 0D, targetVelocity.z * lead);
        // Raise the aim point by the drop over the flight time to make up for gravity.
        return aim.add(0D, 0.5D * gravity * flight * flight, 0D);
    }
}
