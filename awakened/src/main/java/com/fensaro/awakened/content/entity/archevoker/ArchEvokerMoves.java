package com.fensaro.awakened.content.entity.archevoker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.phys.Vec3;

/** The Arch-Evoker's spell shapes, shared by the boss, its clones, its beasts and the staff. */
public final class ArchEvokerMoves {
    /** How far above and below the line a fang looks for ground. */
    private static final int FLOOR_SEARCH = 4;

    private ArchEvokerMoves() {
    }

    /**
     * A line of {@code count} fangs from {@code from} toward {@code toward}: the first
     * {@code startOffset} blocks out, then every {@code spacing} blocks, each one rising
     * {@code delayStep} ticks after the one before, so the line ripples outward.
     * Fangs with no ground under them are skipped.
     */
    public static void fangLineToward(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 toward,
            int count, double spacing, double startOffset, int delayStep) {
        Vec3 flat = new Vec3(toward.x - from.x, 0, toward.z - from.z);
        // Straight above or below: follow the caster's facing instead.
        Vec3 dir = flat.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, owner.getYRot()) : flat.normalize();
        float yRot = (float) Mth.atan2(dir.z, dir.x);
        double minY = Math.min(from.y, toward.y) - FLOOR_SEARCH;
        double maxY = Math.max(from.y, toward.y) + 1;
        for (int i = 0; i < count; i++) {
            double d = startOffset + i * spacing;
            fangAt(level, owner, from.x + dir.x * d, from.z + dir.z * d, minY, maxY, yRot, i * delayStep);
        }
    }

    /** A ring of {@code count} fangs at {@code radius} around {@code center}, all rising after {@code delay}. */
    public static void fangRing(ServerLevel level, LivingEntity owner, Vec3 center, int count, double radius, int delay) {
        for (int i = 0; i < count; i++) {
            float a = (float) (Math.PI * 2 * i / count);
            fangAt(level, owner, center.x + Mth.cos(a) * radius, center.z + Mth.sin(a) * radius,
                    center.y - FLOOR_SEARCH, center.y + 1, a, delay);
        }
    }

    /** One fang on the first floor found scanning down from {@code maxY} to {@code minY}. */
    private static void fangAt(ServerLevel level, LivingEntity owner, double x, double z, double minY, double maxY,
            float yRot, int delay) {
        BlockPos pos = BlockPos.containing(x, maxY, z);
        while (pos.getY() >= Mth.floor(minY)) {
            BlockPos below = pos.below();
            if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                    && !level.getBlockState(pos).isCollisionShapeFullBlock(level, pos)) {
                level.addFreshEntity(new EvokerFangs(level, x, pos.getY(), z, yRot, delay, owner));
                return;
            }
            pos = below;
        }
    }
}
