package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.AwakenedThreat;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shared brawler targeting policy. */
public final class BrawlerTargets {

    /** Entity types the brawler must never lift. */
    public static final TagKey<EntityType<?>> UNLIFTABLE =
            TagKey.create(Registries.ENTITY_TYPE, AwId.of("brawler_unliftable"));

    private BrawlerTargets() {}

    /**
     * Whether a target counts toward the combo: a living, harmable entity other than the player that is another player,
     * a mob with AI currently targeting the player, or a foe known to {@link Foes}.
     */
    public static boolean countsForCombo(ServerPlayer player, Entity target) {
        if (target == null || target == player || !target.isAlive()) return false;
        if (!Harm.allowed(player, target)) return false;
        if (target instanceof Player) return true;
        if (target instanceof Mob mob) {
            // A no-AI mob never reaches the Foes check, even if Foes would count it.
            if (mob.isNoAi()) return false;             // no-AI mobs never count
            if (mob.getTarget() == player) return true; // currently hunting the player
        }
        return Foes.counts(player, target);
    }

    /**
     * Within {@code reach} (plus half the target's width) and either within a {@code halfDeg} arc of the look direction
     * or hit by the look ray against the slightly inflated hitbox.
     */
    public static boolean inCone(ServerPlayer player, Entity target, double reach, double halfDeg) {
        Vec3 eye = player.getEyePosition();
        // Aims at the target's mid-height, measured from the eye.
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(eye);
        double dist = to.length();
        // The allowance grows with width. For example, reach 4.5 and width 0.6 allow 4.8.
        if (dist > reach + target.getBbWidth() * 0.5) return false;
        // Too close to normalize the direction: treat as in the cone.
        if (dist < 1e-4) return true;
        // Compares against the cosine of the half-angle. For 30 degrees that is about 0.866.
        if (to.scale(1.0 / dist).dot(player.getLookAngle()) >= Math.cos(Math.toRadians(halfDeg))) return true;
        AABB box = target.getBoundingBox().inflate(0.3);
        // Fallback for wide targets whose centre is outside the arc: the look ray, cut at reach,
        // against the hitbox grown by 0.3. An eye inside that box also passes.
        return box.contains(eye) || box.clip(eye, eye.add(player.getLookAngle().scale(reach))).isPresent();
    }

    /**
     * Line of sight that only full collision blocks interrupt: always true within {@code freeDist}, otherwise checks the
     * target's chest and, failing that, its two sides at half its width.
     */
    public static boolean lenientSight(Level level, Vec3 eye, LivingEntity target, double freeDist) {
        Vec3 chest = target.position().add(0, target.getBbHeight() * 0.55, 0);
        // Compared squared, so no square root is needed.
        if (eye.distanceToSqr(chest) <= freeDist * freeDist) return true;
        if (clearOfFullBlocks(level, eye, chest)) return true;

        Vec3 flat = new Vec3(chest.x - eye.x, 0, chest.z - eye.z);
        // Straight above or below there is no horizontal side direction, so only the chest line
        // counted.
        if (flat.lengthSqr() < 1e-6) return false;
        // Horizontal perpendicular to the line of sight, scaled to half the target's width.
        Vec3 side = new Vec3(-flat.z, 0, flat.x).normalize().scale(target.getBbWidth() * 0.5);
        return clearOfFullBlocks(level, eye, chest.add(side)) || clearOfFullBlocks(level, eye, chest.subtract(side));
    }

    /** Steps along the segment in quarter-block increments and fails on the first full collision block. */
    private static boolean clearOfFullBlocks(Level level, Vec3 from, Vec3 to) {
        double length = from.distanceTo(to);
        // Example: a 2.0-block segment gives 8 steps. Samples run from i = 1 to steps - 1, so
        // neither end point's block is tested. A segment under 0.25 blocks tests nothing and
        // passes.
        int steps = Math.max(1, (int) Math.ceil(length / 0.25));
        Vec3 step = to.subtract(from).scale(1.0 / steps);
        BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            BlockPos pos = BlockPos.containing(from.add(step.scale(i)));
            // Consecutive samples in the same block are checked only once.
            if (pos.equals(last)) continue;
            last = pos;
            if (level.getBlockState(pos).isCollisionShapeFullBlock(level, pos)) return false;
        }
        return true;
    }

    /** Boss-class targets, as reported by {@link AwakenedThreat#isBoss}. */
    public static boolean boss(LivingEntity target) {
        return target instanceof AwakenedThreat threat && threat.isBoss();
    }

    /** Bosses, tagged types, and anything taller than 2.5 or wider than 1.5 blocks can't be lifted. */
    public static boolean unliftable(LivingEntity target) {
        if (boss(target)) return true;
        if (target.getType().is(UNLIFTABLE)) return true;
        // Strict limits: exactly 2.5 tall or 1.5 wide can still be lifted.
        return target.getBbHeight() > 2.5f || target.getBbWidth() > 1.5f;
    }
}
