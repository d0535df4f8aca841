package com.fensaro.awakened.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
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
 * Places a player or entity safely. {@code teleportTo} will happily set them
 * inside a wall or over a void; these helpers pick a safe resting spot.
 */
public final class TeleportUtil {

    /** Highest the wall-eject probe will climb looking for open air. */
    private static final double EJECT_MAX_UP = 6.0;

    /**
     * Probes climb 0.5, 1.0 … 6.0, which is twelve tries. 0.5 is exact in binary, so 6.0 is
     * reached exactly.
     */
    private static final double EJECT_STEP = 0.5;

    /** Radius {@link #unwedge} searches for a safe spot. */
    private static final double UNWEDGE_RADIUS = 5.0;

    /** How far below a candidate {@link #unwedge} looks for ground. */
    private static final int UNWEDGE_DROP = 6;

    /** Highest scan start in the Nether, below its bedrock ceiling. */
    private static final int CEILING_DIMENSION_TOP = 120;

    private TeleportUtil() {
    }

    /** Place {@code player} at {@code pos} in {@code level} with the given rotation. */
    public static void place(ServerPlayer player, ServerLevel level, Vec3 pos, float yaw, float pitch) {
        // An empty relative set makes the coordinates and rotation absolute.
        player.teleportTo(level, pos.x, pos.y, pos.z, Set.of(), yaw, pitch, true);
    }

    /**
     * The one fit predicate every relocation agrees on: would {@code entity}'s
     * hitbox, with its feet at {@code feet}, be free of collisions? Hazards such
     * as lava or magma are checked separately by {@link #safeToStand}.
     */
    public static boolean fits(Entity entity, Vec3 feet) {
        // The current box is shifted by the offset, so its size and pose-dependent shape are kept.
        AABB box = entity.getBoundingBox().move(feet.subtract(entity.position()));
        return entity.level().noCollision(entity, box);
    }

    /** The strict landing test: {@link #fits}, and no lava, fire or magma at the feet or above them. */
    public static boolean safeToStand(Entity entity, Vec3 feet) {
        return fits(entity, feet) && !standingHazard(entity.level(), feet);
    }

    /**
     * If the player's hitbox is inside solid blocks, push them straight up to
     * the first open spot, resetting fall distance. Does nothing if no spot
     * within {@link #EJECT_MAX_UP} fits.
     */
    public static void ejectFromWall(ServerPlayer player) {
        if (fits(player, player.position())) {
            return;
        }
        // Only straight up. No sideways or downward spot is tried.
        for (double up = EJECT_STEP; up <= EJECT_MAX_UP; up += EJECT_STEP) {
            Vec3 candidate = player.position().add(0, up, 0);
            if (fits(player, candidate)) {
                player.teleportTo(candidate.x, candidate.y, candidate.z);
                player.resetFallDistance();
                return;
            }
        }
    }

    /**
     * If the player's hitbox is inside solid blocks, move them to the nearest
     * safe spot within {@link #UNWEDGE_RADIUS}, else fall back to
     * {@link #ejectFromWall}'s climb-out. Fall distance resets at the target.
     */
    public static void unwedge(ServerPlayer player) {
        if (fits(player, player.position())) {
            return;
        }
        // Looks within 5 blocks for ground no more than 6 blocks down.
        Vec3 spot = nearestSafeSpot(player, player.position(), UNWEDGE_RADIUS, UNWEDGE_DROP);
        if (spot == null) {
            ejectFromWall(player);
            return;
        }
        player.teleportTo(spot.x, spot.y, spot.z);
        player.resetFallDistance();
    }

    /**
     * Move {@code body} to {@code feet} and reset its fall distance. If a
     * player controls it, the move-vehicle packet is sent to them so their
     * client follows the vehicle at once.
     */
    public static void moveBody(Entity body, Vec3 feet) {
        body.teleportTo(feet.x, feet.y, feet.z);
        body.resetFallDistance();
        if (body.getControllingPassenger() instanceof ServerPlayer driver) {
            driver.connection.send(ClientboundMoveVehiclePacket.fromEntity(body));
        }
    }

    /**
     * The farthest fitting point along {@code dir} from {@code origin}, from
     * {@code maxRange} back to {@code minDist} in {@code step}s, that crosses no
     * {@link TeleportGuard} boundary. Null when nothing fits.
     */
    public static Vec3 findLanding(ServerPlayer player, Vec3 origin, Vec3 dir,
                                   double maxRange, double step, double minDist) {
        // Farthest first. step must be positive. If minDist exceeds maxRange, nothing is tried and
        // the result is null.
        for (double d = maxRange; d >= minDist; d -= step) {
            Vec3 candidate = origin.add(dir.scale(d));
            if (fits(player, candidate) && !TeleportGuard.crosses(player, origin, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Like {@link #findLanding}, but the landing is dropped to the ground within
     * {@code maxDrop} blocks and must fit there, be free of hazards and cross no
     * boundary. Null when nothing qualifies.
     */
    public static Vec3 findSafeLanding(ServerPlayer player, Vec3 origin, Vec3 dir,
                                       double maxRange, double step, double minDist, int maxDrop) {
        Level level = player.level();
        for (double d = maxRange; d >= minDist; d -= step) {
            Vec3 candidate = origin.add(dir.scale(d));
            // The point in the air must fit first, so the drop starts from open space.
            if (!fits(player, candidate)) {
                continue;
            }
            // Null when no ground lies within maxDrop or the first ground is a hazard, so spots
            // over deep drops are rejected.
            Vec3 grounded = dropToGround(level, candidate, maxDrop);
            if (grounded != null && fits(player, grounded)
                    && !standingHazard(level, grounded)
                    && !TeleportGuard.crosses(player, origin, grounded)) {
                return grounded;
            }
        }
        return null;
    }

    /**
     * The farthest spot along the line from {@code eye} to {@code aimPoint} that
     * fits and is hazard-free, grounded within {@code maxDrop} when possible
     * (otherwise the point in the air), at least {@code minDist} from the
     * player's feet and crossing no boundary. Null when the aim point is at the
     * eye or nothing qualifies.
     */
    public static Vec3 findLandingToward(ServerPlayer player, Vec3 eye, Vec3 aimPoint,
                                         double minDist, double step, int maxDrop) {
        Level level = player.level();
        Vec3 from = player.position();
        Vec3 ray = aimPoint.subtract(eye);
        double total = ray.length();
        // Guards the normalisation below against a near-zero length.
        if (total < 1.0e-4) {
            return null;
        }
        Vec3 dir = ray.scale(1.0 / total);
        // Walks back from the aim point toward the eye. d = 0 is the eye position itself.
        for (double d = total; d >= 0.0; d -= step) {
            Vec3 air = eye.add(dir.scale(d));
            if (!fits(player, air) || standingHazard(level, air)) {
                continue;
            }
            Vec3 grounded = dropToGround(level, air, maxDrop);
            // Unlike findSafeLanding, a mid-air point is returned when grounding fails.
            Vec3 dest = grounded != null && fits(player, grounded)
                    && !standingHazard(level, grounded) ? grounded : air;
            // minDist and the boundary check use the feet position, not the eye.
            if (dest.distanceTo(from) >= minDist
                    && !TeleportGuard.crosses(player, from, dest)) {
                return dest;
            }
        }
        return null;
    }

    /**
     * The nearest spot within {@code radius} of {@code origin} where {@code entity}'s
     * hitbox fits with hazard-free ground within {@code maxDrop} below; for a
     * player the move must also cross no {@link TeleportGuard} boundary.
     */
    public static Vec3 nearestSafeSpot(Entity entity, Vec3 origin, double radius, int maxDrop) {
        Level world = entity.level();
        return nearest(origin, radius, candidate -> safeFooting(entity, world, origin, candidate, maxDrop));
    }

    /**
     * The nearest spot within {@code radius} of {@code origin} where {@code entity}'s
     * hitbox merely fits — no grounding, no hazard check. Null when none does.
     */
    public static Vec3 nearestFittingSpot(Entity entity, Vec3 origin, double radius) {
        return nearest(origin, radius, candidate -> fits(entity, candidate) ? candidate : null);
    }

    /**
     * Nearest spot within {@code radius} of {@code origin} that {@code accept}
     * maps to a non-null result: {@code origin} itself first, then block-centred
     * candidates nearest-first. Null when nothing within range qualifies.
     */
    private static Vec3 nearest(Vec3 origin, double radius, UnaryOperator<Vec3> accept) {
        Vec3 here = accept.apply(origin);
        if (here != null) {
            return here;
        }
        // A cube of side 2r+1 is trimmed to the sphere. Radius 5 yields 515 of the 1331 offsets.
        int r = (int) Math.ceil(radius);
        double maxSq = radius * radius;
        // X and Z are centred in the block. Y is floored, so the feet sit at the block's base.
        double baseX = Math.floor(origin.x) + 0.5;
        double baseY = Math.floor(origin.y);
        double baseZ = Math.floor(origin.z) + 0.5;
        List<Vec3> candidates = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    // The cut uses whole-block offsets. The sort below orders by true distance to
                    // origin.
                    if (dx * dx + dy * dy + dz * dz > maxSq) {
                        continue;
                    }
                    candidates.add(new Vec3(baseX + dx, baseY + dy, baseZ + dz));
                }
            }
        }
        // The list sort is stable, so ties keep the loop order of ascending dx, dy, dz.
        candidates.sort(Comparator.comparingDouble(c -> c.distanceToSqr(origin)));
        for (Vec3 candidate : candidates) {
            Vec3 found = accept.apply(candidate);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Vec3 safeFooting(Entity entity, Level world, Vec3 origin, Vec3 candidate, int maxDrop) {
        if (!fits(entity, candidate)) {
            return null;
        }
        Vec3 grounded = dropToGround(world, candidate, maxDrop);
        // Only players are checked against TeleportGuard boundaries.
        return grounded != null && fits(entity, grounded) && !standingHazard(world, grounded)
                && !(entity instanceof ServerPlayer traveller
                        && TeleportGuard.crosses(traveller, origin, grounded))
                        ? grounded : null;
    }

    /**
     * The highest spot in the column at {@code (x, z)}, scanning down from the
     * motion-blocking surface (or a fixed height in the Nether), where
     * {@code entity} fits with hazard-free ground directly below. Null when no
     * such spot exists above the world's floor.
     */
    public static Vec3 surfaceSpot(Entity entity, double x, double z) {
        Level world = entity.level();
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // The Nether scan starts at a fixed height, because the heightmap surface there would be
        // on its bedrock roof.
        int top = world.dimension() == Level.NETHER
                ? CEILING_DIMENSION_TOP
                : world.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // Starting one above the floor keeps the one-block drop check below inside the world.
        int bottom = minY(world) + 1;
        // A dry spot wins; the highest spot in fluid is kept as the fallback.
        Vec3 submerged = null;
        for (int y = top; y >= bottom; y--) {
            Vec3 feet = new Vec3(bx + 0.5, y, bz + 0.5);
            // A drop of 1 requires a solid, non-hazard block directly under the feet.
            if (!fits(entity, feet) || standingHazard(world, feet)
                    || dropToGround(world, feet, 1) == null) {
                continue;
            }
            BlockPos feetPos = new BlockPos(bx, y, bz);
            // Both the feet block and the head block must be free of fluid.
            if (world.getFluidState(feetPos).isEmpty() && world.getFluidState(feetPos.above()).isEmpty()) {
                return feet;
            }
            if (submerged == null) {
                submerged = feet;
            }
        }
        return submerged;
    }

    /** Load the 3x3 chunks around {@code at}. */
    public static void streamIn(ServerLevel level, Vec3 at) {
        BlockPos centre = BlockPos.containing(at);
        // Shifting by 4 floors toward negative infinity, so block -1 maps to chunk -1, not 0.
        int cx = centre.getX() >> 4;
        int cz = centre.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Each call returns the chunk only once it is loaded, which is what pulls the 3x3
                // area in.
                level.getChunk(cx + dx, cz + dz);
            }
        }
    }

    /** The lowest block position of this level. */
    public static int minY(Level world) {
        return world.getMinY();
    }

    /** One past the highest block position of this level. */
    public static int maxY(Level world) {
        // With a minY of -64 and a height of 384, this gives 320.
        return minY(world) + world.getHeight();
    }

    private static Vec3 dropToGround(Level level, Vec3 feet, int maxDrop) {
        int x = (int) Math.floor(feet.x);
        int z = (int) Math.floor(feet.z);
        int startY = (int) Math.floor(feet.y);
        // The scan starts one block below floor(feet.y), so the block at the feet is never
        // examined.
        for (int i = 1; i <= maxDrop; i++) {
            BlockPos below = new BlockPos(x, startY - i, z);
            BlockState state = level.getBlockState(below);
            if (state.getCollisionShape(level, below).isEmpty()) {
                continue;
            }
            // The first solid block decides. A hazard ends the search with null instead of looking
            // deeper.
            if (isHazardBlock(state)) {
                return null;
            }
            // The landing height is the top face of the block as a full cube, whatever its
            // collision shape.
            return new Vec3(feet.x, below.getY() + 1, feet.z);
        }
        return null;
    }

    /** True when the block at {@code feet} or the one above it is a hazard. */
    private static boolean standingHazard(Level level, Vec3 feet) {
        BlockPos pos = BlockPos.containing(feet.x, feet.y, feet.z);
        return isHazardBlock(level.getBlockState(pos)) || isHazardBlock(level.getBlockState(pos.above()));
    }

    /** Lava, a fire block, or magma. */
    private static boolean isHazardBlock(BlockState state) {
        return state.getFluidState().is(FluidTags.LAVA)
                || state.is(BlockTags.FIRE)
                || state.is(Blocks.MAGMA_BLOCK);
    }
}
