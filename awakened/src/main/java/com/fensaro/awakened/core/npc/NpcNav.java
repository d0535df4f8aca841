package com.fensaro.awakened.core.npc;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Nav queries the steering code shares: stand-able points, flee points, sidesteps, and
 * the line and fluid checks ({@link #clearLine}, {@link #crossesFluid}).
 */
public final class NpcNav {

    private NpcNav() {}

    /** A stand-able spot: solid floor, two clear body blocks, no fire, magma or lava,
     * and no fluid in the floor or body blocks. */
    public static boolean canStand(Level level, BlockPos feet) {
        if (level.isOutsideBuildHeight(feet)) return false;
        BlockPos below = feet.below();
        BlockState floor = level.getBlockState(below);
        // Fluid is checked apart from the collision shape, so a waterlogged but solid floor is
        // still refused.
        if (floor.getCollisionShape(level, below).isEmpty() || NpcNav.hot(floor) || !level.getFluidState(below).isEmpty()) return false;
        // Feet and head blocks give two blocks of clearance for a body up to two blocks tall.
        for (BlockPos body : new BlockPos[]{feet, feet.above()}) {
            BlockState s = level.getBlockState(body);
            if (!s.getCollisionShape(level, body).isEmpty() || NpcNav.hot(s) || !level.getFluidState(body).isEmpty()) return false;
        }
        return true;
    }

    /** The highest stand-able spot in the column, from {@code scanUp} blocks above the
     * point down to {@code scanDown} below it. null = no stand. */
    @Nullable
    public static Vec3 standInColumn(Level level, Vec3 pos, int scanUp, int scanDown) {
        BlockPos column = BlockPos.containing(pos);
        // Scans top down, so the highest stand wins. scanUp 1 and scanDown 2 test four feet
        // positions.
        for (int dy = scanUp; dy >= -scanDown; dy--) {
            BlockPos feet = column.offset(0, dy, 0);
            // The centre of the feet block, at floor level.
            if (canStand(level, feet)) return Vec3.atBottomCenterOf(feet);
        }
        return null;
    }

    /** Whether solid, non-hot ground lies within {@code maxDrop} blocks below
     * {@code pos}, with no fluid on the way down. */
    public static boolean safeBelow(Level level, Vec3 pos, int maxDrop) {
        BlockPos column = BlockPos.containing(pos);
        // Checks maxDrop + 1 blocks, starting with the block that holds pos itself.
        for (int dy = 0; dy <= maxDrop; dy++) {
            BlockPos p = column.below(dy);
            if (level.isOutsideBuildHeight(p)) return false;
            // Fluid on the way down is never safe.
            if (!level.getFluidState(p).isEmpty()) return false;
            BlockState s = level.getBlockState(p);
            // The first solid block decides, so hot solid ground such as magma means unsafe.
            if (!s.getCollisionShape(level, p).isEmpty()) return !hot(s);
            if (hot(s)) return false;
        }
        // No solid ground within maxDrop.
        return false;
    }

    /**
     * The nearest stand-able point, searched ring by ring out to {@code reach} blocks;
     * the first ring with any stand gives the answer. null = none found.
     */
    @Nullable
    public static Vec3 dryLand(PathfinderMob mob, int reach) {
        Level level = mob.level();
        Vec3 here = mob.position();
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        // Rings are square shells, and ring r holds 8r columns, so reach 3 tries up to 48 columns.
        for (int ring = 1; ring <= reach; ring++) {
            for (int ox = -ring; ox <= ring; ox++)
                for (int oz = -ring; oz <= ring; oz++) {
                    // Skips inner columns, which earlier rings already tried.
                    if (Math.max(Math.abs(ox), Math.abs(oz)) != ring) continue;
                    Vec3 column = standInColumn(level, here.add(ox, 0, oz), 2, 2);
                    if (column != null) {
                        // Within a ring the nearest stand wins by true 3D distance, so height
                        // counts too.
                        double d = column.distanceToSqr(here);
                        if (d < bestDist) {
                            bestDist = d;
                            best = column;
                        }
                    }
                }
            // A stand on an inner ring wins even when an outer one is nearer in 3D because of
            // height.
            if (best != null) return best;
        }
        return null;
    }

    /** Whether the entity is in water or its block holds water. */
    public static boolean wet(Entity mob) {
        return mob.isInWater() || mob.level().getFluidState(mob.blockPosition()).is(FluidTags.WATER);
    }

    /**
     * A stand-able point at {@code radius} from the centre, turned {@code angleDeg} from
     * the mob's own bearing about it (0 = the mob's own side), that isn't reached across
     * fluid and has a clear line to {@code keepEye}. Null = none.
     */
    @Nullable
    public static Vec3 around(Entity mob, LivingEntity target, double angleDeg, double radius) {
        return around(mob, target.position(), target.getEyePosition(), angleDeg, radius);
    }

    @Nullable
    public static Vec3 around(Entity mob, Vec3 centre, Vec3 keepEye, double angleDeg, double radius) {
        Level level = mob.level();
        Vec3 dir = new Vec3(mob.getX() - centre.x, 0, mob.getZ() - centre.z);
        // With the mob at the centre, the bearing falls back to +X.
        dir = dir.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : dir.normalize();
        Vec3 spot = centre.add(dir.yRot((float) Math.toRadians(angleDeg)).scale(radius));
        Vec3 column = standInColumn(level, spot, 2, 3);
        // Fluid is sampled half a block up along the way, and sight is taken from 1.5 above the
        // stand.
        if (column != null && !crossesFluid(level, mob.position().add(0, 0.5, 0), column.add(0, 0.5, 0))
                && clearLine(level, mob, column.add(0, 1.5, 0), keepEye)) return column;
        return null;
    }

    /** A stand-able point {@code reach} blocks to one side of the threat line (leaning
     * away from the threat by {@code back}), trying the preferred side first; the way
     * there must be clear at foot and head height and free of fluid. Null = none. */
    @Nullable
    public static Vec3 sidestep(Entity mob, LivingEntity threat, double reach, double back, boolean preferRight) {
        Level level = mob.level();
        Vec3 away = new Vec3(mob.getX() - threat.getX(), 0, mob.getZ() - threat.getZ());
        away = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
        Vec3 side = new Vec3(-away.z, 0, away.x);
        Vec3 from = mob.position().add(0, 0.5, 0);
        for (int i = 0; i < 2; i++) {
            // back tilts the sideways step away from the threat, so back 0.5 leans it about 27
            // degrees.
            Vec3 dir = side.scale(preferRight == (i == 0) ? 1 : -1).add(away.scale(back)).normalize();
            Vec3 column = standInColumn(level, mob.position().add(dir.scale(reach)), 1, 3);
            // Tests the way from the mob to the stand at foot height (0.5) and at head height
            // (1.7).
            if (column != null && clearLine(level, mob, from, column.add(0, 0.5, 0))
                    && clearLine(level, mob, from.add(0, 1.2, 0), column.add(0, 1.7, 0))
                    && !crossesFluid(level, from, column.add(0, 0.5, 0))) return column;
        }
        return null;
    }

    /** Horizontal distance between two points. */
    public static double flat(Vec3 a, Vec3 b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Whether any fluid lies along the straight segment, sampled about once per block. */
    public static boolean crossesFluid(Level level, Vec3 from, Vec3 to) {
        double length = from.distanceTo(to);
        // There is always at least one step, with both ends sampled: 3.2 blocks gives 4 steps and
        // 5 samples.
        int steps = Math.max(1, Mth.ceil(length));
        for (int i = 0; i <= steps; i++)
            if (!level.getFluidState(BlockPos.containing(from.lerp(to, i / (double) steps))).isEmpty())
                return true;
        return false;
    }

    private static boolean hot(BlockState state) {
        return state.is(BlockTags.FIRE) || state.is(BlockTags.CAMPFIRES)
                || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.LAVA);
    }

    /** Whether a block-collider ray between the two points hits nothing. */
    public static boolean clearLine(Level level, Entity self, Vec3 eye, Vec3 point) {
        // Fluids never block the ray, only block collision shapes do.
        return level.clip(new ClipContext(eye, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self))
                .getType() == HitResult.Type.MISS;
    }

    // ---- flee points: random land points away from the threat, the first one out of
    // its sight wins; otherwise the first stand-able one found ----

    private static final int FLEE_REACH = 20;
    private static final int FLEE_VERTICAL = 7;
    private static final double FLEE_MIN_DISTANCE = 12.0;
    private static final int FLEE_TRIES = 8;
    private static final double EYE = 1.5;

    /** Where the mob should flee to, or null when no candidate was found. */
    @Nullable
    public static Vec3 fleePoint(PathfinderMob mob, LivingEntity threat) {
        return fleePoint(mob, threat, false);
    }

    /** With {@code demandHidden}, only a point out of the threat's sight is accepted. */
    @Nullable
    public static Vec3 fleePoint(PathfinderMob mob, LivingEntity threat, boolean demandHidden) {
        Level level = mob.level();
        Vec3 eye = threat.getEyePosition();
        Vec3 fallback = null;
        for (int i = 0; i < FLEE_TRIES; i++) {
            // May return null. Each try is a separate random pick within 20 blocks across and 7 up
            // or down.
            Vec3 flung = LandRandomPos.getPosAway(mob, FLEE_REACH, FLEE_VERTICAL, threat.position());
            if (flung == null || flung.distanceTo(threat.position()) < FLEE_MIN_DISTANCE) continue;
            Vec3 column = standInColumn(level, flung, 1, 2);
            if (column == null) continue;
            // Blocked sight from about eye height at the stand to the threat's eyes counts as
            // hidden and wins at once.
            if (!clearLine(level, mob, column.add(0, EYE, 0), eye)) return column;
            // Only the first visible stand is kept as the fallback.
            if (fallback == null) fallback = column;
        }
        // If every try fails, the result is null either way.
        return demandHidden ? null : fallback;
    }
}
