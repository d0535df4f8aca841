/*
 * Helpers that move players and other entities to positions where their bounding box has no block
 * collision, steering clear of lava, fire and magma. The search methods each test candidate feet
 * positions with fits, optionally sink them onto ground with dropToGround, reject hazards with
 * standingHazard, and for players ask TeleportGuard.crosses to veto the route. Searches run along
 * a ray from far to near, or through block cells sorted by distance, or down a single column. The
 * result is either returned as a position for the caller to use or applied at once with
 * teleportTo.
 */
package com.fensaro.awakened.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Placement and safety helpers for teleport-style powers.
 */
public final class TeleportUtil {

    /** How high out of a wall an entity may be ejected. */
    private static final double EJECT_MAX_UP = 6.0;
    /**
     * Steps of 0.5 up to EJECT_MAX_UP give exactly twelve candidates (0.5, 1.0, … 6.0), because
     * 0.5 adds up without floating-point error.
     */
    private static final double EJECT_STEP = 0.5;
    /** Radius searched for a safe spot after an entity is left in a wall. */
    private static final double UNWEDGE_RADIUS = 5.0;
    /**
     * Greatest number of blocks below a candidate that unwedge searches for footing.
     */
    private static final int UNWEDGE_DROP = 6;
    /** Top of the column scan in the Nether, which has a roof instead of a usable heightmap. */
    private static final int CEILING_DIMENSION_TOP = 120;

    /**
     * Static helpers only; never instantiated.
     */
    private TeleportUtil() {
    }

    /**
     * Teleports the player to an exact position, turning them to look the same way. Use a known-safe spot (a body's
     * current position) — spots found by search go through {@link #findLanding}/{@link #safeToStand} checks instead.
     */
    public static void place(ServerPlayer p, ServerLevel level, Vec3 pos, float yRot, float xRot) {
        p.teleportTo(level, pos.x, pos.y, pos.z, yRot, xRot);
        // The head yaw is set on its own so the head faces the same way as the new body yaw.
        p.setYHeadRot(yRot);
    }

    /** Whether an entity standing with its feet at {@code feet} would fit (no block collision). */
    public static boolean fits(Entity e, Vec3 feet) {
        // Shifts the current box by the offset from the entity's position to feet, keeping its
        // size: an entity at (0,64,0) tested at (2,65,0) has its box moved by (2,1,0).
        AABB box = e.getBoundingBox().move(feet.subtract(e.position()));
        return e.level().noCollision(e, box);
    }

    /** {@link #fits} plus no lava, fire or magma block at the feet or the block above them. */
    public static boolean safeToStand(Entity e, Vec3 feet) {
        // The hazard lookup only runs when the box fits.
        return fits(e, feet) && !standingHazard(e.level(), feet);
    }

    /**
     * Ejects an entity out of a wall by nudging it straight up in small steps until it fits. Does nothing to a player
     * who already fits.
     */
    public static void ejectFromWall(ServerPlayer p) {
        if (fits(p, p.position())) {
            return;
        }

        // If none of the twelve heights fits, the player is left where they are.
        for (double up = EJECT_STEP; up <= EJECT_MAX_UP; up += EJECT_STEP) {
            Vec3 candidate = p.position().add(0, up, 0);
            if (fits(p, candidate)) {
                // Same-dimension teleport; fall distance is reset so nothing built up before the
                // move is carried into the new spot.
                p.teleportTo(candidate.x, candidate.y, candidate.z);
                p.resetFallDistance();
                return;
            }
        }
    }

    /**
     * Gets a player who is standing inside a wall back to safe ground: scans {@link #UNWEDGE_RADIUS} for the nearest
     * spot they fit and stand at and teleports them there, or just up out of the wall if no good spot is near.
     */
    public static void unwedge(ServerPlayer p) {
        if (fits(p, p.position())) {
            return;
        }

        // nearestSafeSpot tries the current position first, but that already failed fits, so in
        // practice the nearest block cell wins.
        Vec3 spot = nearestSafeSpot(p, p.position(), UNWEDGE_RADIUS, UNWEDGE_DROP);
        if (spot == null) {
            ejectFromWall(p);
        } else {
            // The result is footing already checked for fit, hazards and, for players, the route
            // from the old position.
            p.teleportTo(spot.x, spot.y, spot.z);
            p.resetFallDistance();
        }
    }

    /** Moves any entity — and the player riding it if it is a mount or vessel — to {@code feet}. */
    public static void moveBody(Entity body, Vec3 feet) {
        body.teleportTo(feet.x, feet.y, feet.z);
        body.resetFallDistance();

        // Tell the driving client where its vehicle now is.
        if (body.getControllingPassenger() instanceof ServerPlayer driver) {
            // Without this packet the client steering the vehicle would keep its own idea of the
            // vehicle's position.
            driver.connection.send(new ClientboundMoveVehiclePacket(body));
        }
    }

    /**
     * Walks from {@code maxRange} in toward {@code minDist} and returns the FIRST spot the player fits at whose route
     * is not rejected by {@link TeleportGuard#crosses}.
     */
    public static Vec3 findLanding(ServerPlayer p, Vec3 chest, Vec3 dir, double maxRange, double step, double minDist) {
        // Farthest first, so the longest valid jump wins: maxRange 10, step 2, minDist 3 tries 10,
        // 8, 6, 4 and stops before 2. Returns null when every distance fails.
        for (double d = maxRange; d >= minDist; d -= step) {
            Vec3 candidate = chest.add(dir.scale(d));
            // crosses is only asked about spots that already fit.
            if (fits(p, candidate) && !TeleportGuard.crosses(p, chest, candidate)) {
                return candidate;
            }
        }

        return null;
    }

    /** {@link #findLanding}, but the spot is dropped to safe solid ground within {@code maxDrop} below it. */
    public static Vec3 findSafeLanding(ServerPlayer p, Vec3 chest, Vec3 dir, double maxRange, double step,
            double minDist, int maxDrop) {
        ServerLevel level = p.serverLevel();
        for (double d = maxRange; d >= minDist; d -= step) {
            Vec3 candidate = chest.add(dir.scale(d));
            // The spot in the air must fit before any ground is looked for below it.
            if (!fits(p, candidate)) {
                continue;
            }

            // A null here (no ground within maxDrop, or hazardous ground) skips this distance
            // entirely instead of landing in mid-air.
            Vec3 footing = dropToGround(level, candidate, maxDrop);
            if (footing != null && fits(p, footing) && !standingHazard(level, footing)
                    && !TeleportGuard.crosses(p, chest, footing)) {
                return footing;
            }
        }

        return null;
    }

    /**
     * Walks back from the aim point along the eye-to-target ray and lands at the first clear spot, sunk down to safe
     * ground under it when there is some, that is at least {@code minDist} from the player. Returns null if none is
     * found.
     */
    public static Vec3 findLandingToward(ServerPlayer p, Vec3 eye, Vec3 target, double minDist, double step,
            int maxDrop) {
        ServerLevel level = p.serverLevel();
        // minDist and the route check are measured from the feet, while the ray starts at the eye.
        Vec3 from = p.position();
        Vec3 toTarget = target.subtract(eye);
        double targetDistance = toTarget.length();
        // A target on top of the eye has no direction to normalise.
        if (targetDistance < 0.0001) {
            return null;
        }

        Vec3 dir = toTarget.scale(1.0 / targetDistance);
        // d reaches 0, so the eye point itself is the last candidate.
        for (double d = targetDistance; d >= 0; d -= step) {
            Vec3 candidate = eye.add(dir.scale(d));
            if (!fits(p, candidate) || standingHazard(level, candidate)) {
                continue;
            }

            Vec3 footing = dropToGround(level, candidate, maxDrop);
            // Unlike findSafeLanding, a candidate without safe ground under it is kept as a
            // mid-air landing.
            Vec3 landed = footing != null && fits(p, footing) && !standingHazard(level, footing)
                    ? footing : candidate;
            if (landed.distanceTo(from) >= minDist && !TeleportGuard.crosses(p, from, landed)) {
                return landed;
            }
        }

        return null;
    }

    /**
     * Nearest spot to {@code near} that an entity fits on and that drops to safe footing within {@code maxDrop} —
     * solid ground, not lava/fire/magma. Returns the footing position; null when nothing within range qualifies.
     */
    public static Vec3 nearestSafeSpot(Entity e, Vec3 near, double radius, int maxDrop) {
        Level level = e.level();
        // The lambda returns the footing under a cell, not the cell, so the spot returned can sit
        // below the one tested.
        return nearest(near, radius, c -> {
            if (!fits(e, c)) {
                return null;
            }

            Vec3 footing = dropToGround(level, c, maxDrop);
            if (footing == null || !fits(e, footing) || standingHazard(level, footing)) {
                return null;
            }

            // Only players are route-checked; for other entities any safe footing is accepted. The
            // route runs from near to the footing.
            Vec3 claimed = e instanceof ServerPlayer p && TeleportGuard.crosses(p, near, footing) ? null : footing;
            return claimed;
        });
    }

    /** Nearest spot to {@code near} that the entity fits on (no ground/footing check), or null when nothing fits. */
    public static Vec3 nearestFittingSpot(Entity e, Vec3 near, double radius) {
        return nearest(near, radius, c -> fits(e, c) ? c : null);
    }

    /**
     * Collects the block centres within {@code radius} of {@code near}, closest first, and returns the first result
     * {@code accept} gives. Checks {@code near} itself first.
     */
    private static Vec3 nearest(Vec3 near, double radius, UnaryOperator<Vec3> accept) {
        // near is tried as given, before being snapped to the grid.
        Vec3 first = accept.apply(near);
        if (first != null) {
            return first;
        }

        // The cube of offsets spans ±ceil(radius); radius 5 gives 11×11×11 = 1331 offsets before
        // the sphere filter.
        int r = (int) Math.ceil(radius);
        double maxSqDist = radius * radius;
        // x and z are snapped to block centres and y to the block floor, so every cell is a feet
        // position standing on a block boundary.
        double baseX = Math.floor(near.x) + 0.5;
        double baseY = Math.floor(near.y);
        double baseZ = Math.floor(near.z) + 0.5;

        List<Vec3> cells = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    // The sphere is measured on whole-block offsets: with radius 5, offset (3,4,0)
                    // has 25 and is kept, (4,4,0) has 32 and is dropped.
                    if (dx * dx + dy * dy + dz * dz > maxSqDist) {
                        continue;
                    }
                    cells.add(new Vec3(baseX + dx, baseY + dy, baseZ + dz));
                }
            }
        }

        // Re-sorted by true distance to the unsnapped near. List.sort is stable, so ties keep the
        // dx/dy/dz loop order.
        cells.sort(Comparator.comparingDouble(c -> c.distanceToSqr(near)));
        for (Vec3 c : cells) {
            Vec3 v = accept.apply(c);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * The highest spot in the column at {@code x}/{@code z} where the entity fits, is not in a hazard and stands on
     * the block directly below. Scans down from the heightmap (or a fixed ceiling in the Nether). Spots in fluid are
     * only the last resort; null when the column has no such spot.
     */
    public static Vec3 surfaceSpot(Entity e, double x, double z) {
        Level level = e.level();
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // The Nether scan starts at the fixed ceiling because the heightmap there would report the
        // roof.
        int top = level.dimension() == Level.NETHER
                ? CEILING_DIMENSION_TOP
                : level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // One above the build floor, so there is always a block below to stand on.
        int bottom = minY(level) + 1;

        Vec3 wetTop = null;
        for (int y = top; y >= bottom; y--) {
            Vec3 feet = new Vec3(bx + 0.5, y, bz + 0.5);
            // A drop of 1 means the block directly under the feet must have collision and not be a
            // hazard.
            if (!fits(e, feet) || standingHazard(level, feet) || dropToGround(level, feet, 1) == null) {
                continue;
            }
            BlockPos block = new BlockPos(bx, y, bz);
            // Fluid at the feet or the head block makes the spot only a fallback. The first such
            // spot found is the highest, so only it is remembered while the scan keeps looking for
            // a dry one lower down.
            if (!level.getFluidState(block).isEmpty() || !level.getFluidState(block.above()).isEmpty()) {
                if (wetTop == null) {
                    wetTop = feet;
                }
                continue;
            }
            return feet;
        }
        return wetTop;
    }

    /** Loads the 3x3 chunks around a destination. */
    public static void streamIn(ServerLevel level, Vec3 at) {
        BlockPos bp = BlockPos.containing(at);
        // Shifting by 4 is floor division by 16, so negative coordinates land in the right chunk:
        // x = -1 gives chunk -1.
        int cx = bp.getX() >> 4;
        int cz = bp.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Returns each chunk in full, so the 3×3 area is in place before anything is
                // placed there.
                level.getChunk(cx + dx, cz + dz);
            }
        }
    }

    /** The lowest block a column can hold in this world. */
    public static int minY(Level level) {
        return level.getMinBuildHeight();
    }

    /** First block position above the dimension's build height. */
    public static int maxY(Level level) {
        // A world with minimum -64 and height 384 gives 320.
        return level.getMinBuildHeight() + level.getHeight();
    }

    // -- Internals -------------------------------------------------------------------------------------------------

    /**
     * Drops a feet position down onto the first block with collision within {@code maxDrop} blocks. Returns null when
     * no such block is that close, or when that block is lava, fire or magma.
     */
    private static Vec3 dropToGround(Level level, Vec3 feet, int maxDrop) {
        int bx = (int) Math.floor(feet.x);
        int bz = (int) Math.floor(feet.z);
        // The scan starts one block below floor(feet.y): for feet at y 70.3 it checks 69, 68, …
        // and places the feet at 70.0.
        int start = (int) Math.floor(feet.y);
        for (int i = 1; i <= maxDrop; i++) {
            BlockPos below = new BlockPos(bx, start - i, bz);
            BlockState state = level.getBlockState(below);
            if (!state.getCollisionShape(level, below).isEmpty()) {
                // Hazardous ground fails the whole drop rather than letting the search carry on
                // below it.
                if (isHazardBlock(state)) {
                    return null;
                }
                return new Vec3(feet.x, below.getY() + 1, feet.z);
            }
        }
        return null;
    }

    /** A spot is unsafe to stand at if the block at the feet OR the one above it is lava/fire/magma. */
    private static boolean standingHazard(Level level, Vec3 feet) {
        // Both the block holding the feet and the one above it (the head block of a two-tall body)
        // are checked.
        BlockPos body = BlockPos.containing(feet.x, feet.y, feet.z);
        return isHazardBlock(level.getBlockState(body))
                || isHazardBlock(level.getBlockState(body.above()));
    }

    private static boolean isHazardBlock(BlockState state) {
        // Lava is detected through the block's fluid state. BlockTags.FIRE covers every block
        // tagged as fire.
        return state.getFluidState().is(FluidTags.LAVA)
                || state.is(BlockTags.FIRE)
                || state.is(Blocks.MAGMA_BLOCK);
    }
}
