package com.fensaro.awakened.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side targeting and geometry helpers. Every entity search skips the caster and dead
 * entities.
 */
public final class AimUtil {

    /** Look-down angle (degrees) at or past which an ability fires at your feet. */
    public static final float LOOK_DOWN_PITCH = 45f;

    private static final double GROUND_WEDGE_STEP = 3.0;
    private static final int GROUND_CLIMB = 6;
    private static final int GROUND_DROP = 16;

    private static final double NEAR_PICK = 2.0;

    /** True when the player is aiming at the ground (or holding Shift) — a self-cast, not an aimed one. */
    public static boolean wantsSelfLaunch(ServerPlayer p) {
        // Positive pitch means looking down, so 45 degrees or steeper counts as a self-cast. Shift
        // counts as a self-cast at any pitch.
        return p.isShiftKeyDown() || p.getXRot() >= LOOK_DOWN_PITCH;
    }

    private AimUtil() {
    }

    /**
     * The inflated box is a cube, so the distance check trims it to a sphere. Distance is measured
     * to the entity's position, not to its hitbox.
     */
    public static List<LivingEntity> livingAround(ServerPlayer p, Vec3 center, double radius) {
        return p.level().getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                e -> e != p && e.isAlive() && e.distanceToSqr(center) <= radius * radius);
    }

    /**
     * Living entities a segment swept from {@code from} to {@code to} passes through — hitboxes inflated
     * by {@code radius} and clipped against the single segment.
     */
    public static List<LivingEntity> livingAlong(ServerPlayer p, Vec3 from, Vec3 to, double radius) {
        // The search box gets one block more than the radius so that a hitbox reaching in from
        // outside the segment's box is still fetched.
        return p.level().getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(radius + 1.0),
                e -> {
                    if (e == p || !e.isAlive()) return false;
                    AABB reach = e.getBoundingBox().inflate(radius);
                    // A segment starting inside the inflated hitbox counts as a hit too.
                    return reach.contains(from) || reach.clip(from, to).isPresent();
                });
    }

    /**
     * Living entities inside a tapering frustum — the radius ramps linearly from {@code radiusNear} at
     * {@code apex} to {@code radiusFar} at range {@code reach} along {@code dir}. Each entity gets a
     * separating-axis cull along the beam, a cross-section width test, then block occlusion from the apex.
     */
    public static List<LivingEntity> livingInFrustum(ServerPlayer p, Vec3 apex, Vec3 dir, double reach, double radiusNear, double radiusFar) {
        Vec3 axis = dir.normalize();
        // One superset box spanned by the frustum's endpoints, padded by its widest radius.
        double widest = Math.max(radiusNear, radiusFar);
        AABB search = new AABB(apex, apex.add(axis.scale(reach))).inflate(widest + 1.0);
        List<LivingEntity> caught = new ArrayList<>();

        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, search,
                c -> c != p && c.isAlive())) {
            AABB box = e.getBoundingBox();
            Vec3 center = box.getCenter();
            Vec3 half = new Vec3(box.getXsize() * 0.5, box.getYsize() * 0.5, box.getZsize() * 0.5);
            Vec3 toCenter = center.subtract(apex);

            // Separating-axis cull along the beam: cheap rejection before any exact test.
            double along = toCenter.dot(axis);
            // Half the hitbox's extent along the beam. A box is rejected only when it lies wholly
            // behind the apex or wholly past the range. With half-extents (0.3, 0.9, 0.3) on a +Z
            // beam this is 0.3, so a center at -0.2 still passes.
            double reachAlong = support(half, axis);
            if (along + reachAlong < 0.0 || along - reachAlong > reach) continue;

            // Width at the cross-section nearest the hitbox center, then block occlusion.
            // Linear taper: n=0 at the apex, n=1 at range.
            double n = reach <= 1e-6 ? 0.0 : Mth.clamp(along, 0.0, reach) / reach;
            // Example: near 1, far 3, reach 10, center 5 along gives a width of 2.
            double width = radiusNear + (radiusFar - radiusNear) * n;
            Vec3 perp = toCenter.subtract(axis.scale(along));
            double perpLen = perp.length();
            // Distance from the beam axis to the nearest box point across the beam.
            double gap = perpLen - (perpLen < 1e-6 ? 0.0 : support(half, perp.scale(1.0 / perpLen)));
            if (gap > width) continue;
            // Only the hitbox center is tested for occlusion, so a target whose center sits behind
            // a block is dropped even if its edge shows.
            if (clipBlocks(p.level(), p, apex, center).getType() == HitResult.Type.BLOCK) continue;
            caught.add(e);
        }
        return caught;
    }

    /** Projection of an origin-centered box (half-extents) onto a unit axis — the box's silhouette along it. */
    private static double support(Vec3 half, Vec3 unit) {
        // Example: half (0.3, 0.9, 0.3) on unit (0, 1, 0) gives 0.9. On (0.6, 0, 0.8) it gives
        // 0.18 + 0.24 = 0.42.
        return Math.abs(unit.x) * half.x + Math.abs(unit.y) * half.y + Math.abs(unit.z) * half.z;
    }

    /**
     * Living entities in a ground-aligned wedge from {@code apex}: widening from {@code halfNear} at the
     * apex to {@code halfFar} at range {@code length}, measured in the ground plane. A target must stand
     * over a floor found by {@link Fx#floorUnder}, at most {@code heightAbove} above it (and no more than
     * one block below its top), with that floor within 3 blocks of the apex height.
     */
    public static List<LivingEntity> livingInGroundWedge(ServerPlayer p, Vec3 apex, Vec3 flatDir,
                                                         double length, double halfNear, double halfFar, double heightAbove) {
        Vec3 flat = new Vec3(flatDir.x, 0, flatDir.z);
        // A vertical or zero direction falls back to +Z so the wedge still has an axis.
        Vec3 axis = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();

        double widest = Math.max(halfNear, halfFar);
        // Vertical padding covers a floor up to 3 blocks above the apex plus heightAbove of
        // standing room over it.
        AABB search = new AABB(apex, apex.add(axis.scale(length))).inflate(widest + 1.0, heightAbove + 3.0, widest + 1.0);
        // Example: heightAbove 2.5 scans 5 blocks down.
        int scanDown = (int) Math.ceil(heightAbove) + 2;
        ServerLevel level = p.level();

        List<LivingEntity> caught = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, search,
                c -> c != p && c.isAlive())) {
            double dx = e.getX() - apex.x, dz = e.getZ() - apex.z;
            double along = dx * axis.x + dz * axis.z;
            if (along < 0 || along > length) continue;
            // This is the magnitude of the 2D cross product, which is the distance from the
            // centerline because the axis is a unit vector.
            double perp = Math.abs(dx * axis.z - dz * axis.x);
            double half = length <= 1.0e-6 ? halfNear : halfNear + (halfFar - halfNear) * (along / length);
            if (perp > half) continue;

            Fx.Floor floor = Fx.floorUnder(level, e.getX(), e.getY() + 0.01, e.getZ(), scanDown);
            if (floor == null) continue; // no floor within the scan — rejected
            double above = e.getY() - floor.topY();
            // A target may be up to one block below its floor's top, at most heightAbove above it,
            // and its floor must be within 3 blocks of the apex height.
            if (above < -1.0 || above > heightAbove || Math.abs(floor.topY() - apex.y) > 3.0) continue;
            caught.add(e);
        }
        return caught;
    }

    /**
     * Line-of-effect clip — whether a block collider stands between two points.
     */
    public static BlockHitResult clipBlocks(Level level, @Nullable Entity shooter, Vec3 from, Vec3 to) {
        // Collider shapes only, so blocks without collision don't stop the line. Fluids never stop
        // it.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
    }

    /**
     * A soft-magnet pick: the caught {@code target}, plus whether a line-of-sight candidate was seen at
     * all. The second bit lets a caller tell a filter rejection apart from an honest miss.
     *
     * @param target       the best filter-passing, line-of-sight target, or null
     * @param sawCandidate whether ANY line-of-sight candidate was seen (filter ignored)
     */
    public record SoftPick(@Nullable LivingEntity target, boolean sawCandidate) {
        /** A target was found — the spell may fire. */
        public boolean found() {
            return target != null;
        }
        /** A candidate was seen but the filter threw every one away. */
        public boolean rejected() {
            return target == null && sawCandidate;
        }
    }

    /** Internal: one sweep's results, shared by the ray and cone picks. */
    private record Pick(@Nullable LivingEntity filtered, boolean sawAny) {
    }

    /**
     * One cone sweep: the clear-LOS {@code filter}-passing target closest to the look direction, and
     * whether ANY clear-LOS target existed at all.
     */
    private static Pick conePick(Player viewer, Level level, double range,
                                     double maxAngleDeg, Predicate<LivingEntity> filter) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 look = viewer.getLookAngle().normalize();
        // Widen the AABB by the cone's half-width at range so the outer edge is still searched.
        double margin = range * Math.sin(Math.toRadians(maxAngleDeg)) + 1.0;
        AABB box = viewer.getBoundingBox().expandTowards(look.scale(range)).inflate(margin);
        LivingEntity best = null;
        boolean sawAny = false;
        double coneCos = Math.cos(Math.toRadians(maxAngleDeg));
        // The target is ranked only by its angle to the look. A higher cosine is closer to the
        // crosshair, and distance plays no part.
        double bestCos = coneCos;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                c -> c != viewer && c.isAlive())) {
            Vec3 toCenter = e.getBoundingBox().getCenter().subtract(eye);
            double dist = toCenter.length();
            // The minimum distance guards the divide when a center sits on the eye.
            if (dist > range || dist < 0.001) continue;
            double cos = toCenter.scale(1.0 / dist).dot(look);
            if (cos <= coneCos) continue;
            // Targets behind a wall are neither picked nor counted as seen.
            ClipContext ctx = new ClipContext(eye, e.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer);
            if (level.clip(ctx).getType() == HitResult.Type.BLOCK) continue;
            // This is set before the filter runs, so a filter-rejected target still counts as
            // seen.
            sawAny = true;
            if (filter.test(e) && cos > bestCos) {
                bestCos = cos;
                best = e;
            }
        }
        return new Pick(best, sawAny);
    }

    /**
     * The {@code filter}-passing living entity inside the cone closest to the look direction.
     * Filter-rejected candidates are skipped in the sweep, so a rejected nearer target never hides
     * an acceptable one.
     */
    public static LivingEntity aimedLivingCone(ServerPlayer player, double range,
                                              double maxAngleDeg, Predicate<LivingEntity> filter) {
        return conePick(player, player.level(), range, maxAngleDeg, filter).filtered();
    }

    /**
     * The nearest living entity on the player's crosshair ray. Returns null when nothing is hit.
     */
    public static LivingEntity aimedLivingEntity(ServerPlayer player, double range) {
        return aimedLivingEntity(player, range, e -> true);
    }

    /** The soft magnet's target alone — see {@link #aimedLivingSoftPick}. */
    public static LivingEntity aimedLivingSoft(ServerPlayer player, double range, double coneDeg,
                                               Predicate<LivingEntity> filter) {
        return aimedLivingSoftPick(player, range, coneDeg, filter).target();
    }

    /**
     * The soft magnet: crosshair ray first, then a cone of {@code coneDeg} degrees around the crosshair.
     * Returns the {@link SoftPick} so callers can tell a filter rejection from an honest miss.
     */
    public static SoftPick aimedLivingSoftPick(ServerPlayer player, double range, double coneDeg,
                                               Predicate<LivingEntity> filter) {
        return softPick(player, player.level(), range, coneDeg, filter);
    }

    /** The player-generic form of {@link #aimedLivingSoft(ServerPlayer, double, double, Predicate)}. */
    public static LivingEntity aimedLivingSoft(Player viewer, Level level, double range,
                                               double coneDeg, Predicate<LivingEntity> filter) {
        return softPick(viewer, level, range, coneDeg, filter).target();
    }

    private static SoftPick softPick(Player viewer, Level level, double range,
                                         double coneDeg, Predicate<LivingEntity> filter) {
        Pick ray = rayPick(viewer, level, range, filter);
        // A ray hit always wins over the cone, even when a cone candidate sits closer to the
        // crosshair. If the ray only saw rejected targets, the cone still runs.
        if (ray.filtered() != null) return new SoftPick(ray.filtered(), true);
        Pick cone = conePick(viewer, level, range, coneDeg, filter);
        // A candidate seen by either pass counts as seen.
        return new SoftPick(cone.filtered(), ray.sawAny() || cone.sawAny());
    }

    public static LivingEntity aimedLivingEntity(ServerPlayer player, double range,
                                                 Predicate<LivingEntity> filter) {
        return rayPick(player, player.level(), range, filter).filtered();
    }

    /**
     * Crosshair ray: the nearest {@code filter}-passing hitbox (inflated by 0.3) the player's eye ray
     * passes through within range, plus whether any hitbox was hit at all.
     */
    private static Pick rayPick(Player viewer, Level level, double range,
                                    Predicate<LivingEntity> filter) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 look = viewer.getLookAngle();
        // The ray stops at the first block collider, so targets behind a wall are neither picked nor seen.
        Vec3 end = clipBlocks(level, viewer, eye, eye.add(look.scale(range))).getLocation();
        AABB search = viewer.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        LivingEntity best = null;
        boolean sawAny = false;
        // Targets are ranked by the point where the ray enters them, not by their centers.
        // Starting at range squared keeps anything beyond range out.
        double bestDistSqr = range * range;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, search,
                e -> e != viewer && e.isAlive())) {
            // The 0.3 padding makes small or thin hitboxes easier to land on.
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.3).clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) <= range * range) {
                sawAny = true;
                double distSqr = eye.distanceToSqr(hit.get());
                if (filter.test(candidate) && distSqr < bestDistSqr) {
                    bestDistSqr = distSqr;
                    best = candidate;
                }
            }
        }
        return new Pick(best, sawAny);
    }

    /**
     * Ray from eyes to {@code range} along the view vector, stopping at the first block collider if
     * any. A miss returns the full-range endpoint, so open air is a valid position too — use
     * {@link #groundedPosition} when the point must be on the ground.
     */
    public static Vec3 aimedPosition(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0f).scale(range));
        BlockHitResult hit = clipBlocks(player.level(), player, eye, end);
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    /**
     * The position for a ground-walking entity: where the crosshair strikes a block, or otherwise the
     * top of the first solid block straight down from the ray's end, within {@code maxDrop} blocks.
     * Null when no such block is found.
     */
    @Nullable
    public static Vec3 groundedPosition(ServerPlayer player, double range, int maxDrop) {
        // Fluids are ignored. A miss reports the ray's end point.
        HitResult hit = player.pick(range, 1.0f, false);
        Vec3 loc = hit.getLocation();
        if (hit.getType() == HitResult.Type.BLOCK) return loc;
        ServerLevel level = player.level();
        // The drop starts in the block holding the ray's end. The result keeps the end's x and z
        // and sits on top of the first block with a collision shape. A maxDrop of zero finds
        // nothing on a miss.
        BlockPos.MutableBlockPos pos = BlockPos.containing(loc).mutable();
        for (int i = 0; i < maxDrop; i++) {
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return new Vec3(loc.x, pos.getY() + 1.0, loc.z);
            }
            pos.move(0, -1, 0);
        }
        return null;
    }

    /** Horizontal unit direction from {@code from} to {@code to}; +Z when the points overlap horizontally. */
    public static Vec3 horizontalDir(Vec3 from, Vec3 to) {
        Vec3 d = new Vec3(to.x - from.x, 0, to.z - from.z);
        // The threshold is squared: a horizontal separation under 0.01 blocks counts as
        // overlapping.
        return d.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : d.normalize();
    }

    /** The entity's look direction flattened onto the ground plane; falls back to yaw when looking straight up or down. */
    public static Vec3 lookFlat(Entity entity) {
        Vec3 look = entity.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        if (flat.lengthSqr() < 1.0e-4) {
            double yaw = Math.toRadians(entity.getYRot());
            // Same convention as direction at pitch zero: yaw 0 faces +Z.
            return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        return flat.normalize();
    }

    /** Spawn point for a cast: slightly ahead of and below the eyes. */
    public static Vec3 castOrigin(ServerPlayer player) {
        // The origin is 0.9 blocks along the look and 0.25 blocks lower.
        return player.getEyePosition().add(player.getLookAngle().scale(0.9)).add(0, -0.25, 0);
    }

    /**
     * Snap {@code p} onto the ground: climb up to six blocks out of solid blocks, then drop up to
     * sixteen blocks until the block below is not air. A point over nothing found stays where the scan ended.
     */
    public static Vec3 groundedPosition(ServerLevel level, Vec3 p) {
        return scanToGround(level, p).point();
    }

    /** {@link #groundedPosition(ServerLevel, Vec3)} that reports whether the snap found a floor. */
    public static Optional<Vec3> groundedPositionIfFound(ServerLevel level, Vec3 p) {
        GroundScan scan = scanToGround(level, p);
        return scan.found() ? Optional.of(scan.point()) : Optional.empty();
    }

    private record GroundScan(Vec3 point, boolean found) {}

    private static GroundScan scanToGround(ServerLevel level, Vec3 p) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                Mth.floor(p.x), Mth.floor(p.y), Mth.floor(p.z));
        int guard = 0;
        while (guard++ < 6 && !level.getBlockState(pos).isAir()) pos.move(0, 1, 0);
        // Any non-air block below counts as a floor, fluids and non-colliding plants included.
        boolean found = !level.getBlockState(pos.below()).isAir();
        guard = 0;
        // This drops at most 16 steps. Without a floor, the point is left where the drop stopped.
        while (!found && guard++ < 16) {
            pos.move(0, -1, 0);
            found = !level.getBlockState(pos.below()).isAir();
        }
        // The returned y is the bottom of the air cell, so the top of a partial block such as a
        // slab is not followed.
        return new GroundScan(new Vec3(p.x, pos.getY(), p.z), found);
    }

    /** World-space position of the player's main hand — where projectiles should burst from. */
    public static Vec3 handPosition(ServerPlayer player) {
        return handPosition(player, false);
    }

    /** World-space position of either hand, using the default hand offsets. */
    public static Vec3 handPosition(ServerPlayer player, boolean offHand) {
        // Default offsets are 0.42 to the side, 0.28 below the eyes and 0.55 forward.
        return handPosition(player, offHand, 0.42, 0.28, 0.55);
    }

    /** Hand position from explicit offsets: {@code forward} along the look, {@code sideOut} toward the
     *  hand's side, {@code down} below the eyes. Player-generic. */
    public static Vec3 handPosition(Player player, boolean offHand,
                                     double sideOut, double down, double forward) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 right = horizontalRight(player.getYRot());
        return eye.add(look.scale(forward))
                .add(right.scale(sideOut * handSign(player, offHand)))
                .add(0, -down, 0);
    }

    /** Right-of-yaw unit vector on the ground plane — shared by every seat/muzzle calculation. */
    public static Vec3 horizontalRight(double yawDeg) {
        double yaw = Math.toRadians(yawDeg);
        // Example: yaw 0 faces +Z and gives (-1, 0, 0). At yaw 90, facing -X, it gives (0, 0, -1).
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }

    /** Yaw/pitch (degrees) to a unit direction: 0/0 is +Z and +pitch tilts down, the same convention
     *  as the entity view vector. */
    public static Vec3 direction(double yawDeg, double pitchDeg) {
        double yaw = Math.toRadians(yawDeg), pitch = Math.toRadians(pitchDeg);
        double c = Math.cos(pitch);
        // Examples: yaw 90 and pitch 0 give (-1, 0, 0), and pitch 90 gives (0, -1, 0), straight
        // down.
        return new Vec3(-Math.sin(yaw) * c, -Math.sin(pitch), Math.cos(yaw) * c);
    }

    /** +1 when the chosen hand is on the body's right side, −1 when it is on the left — the main arm
     *  decides, and the off hand is its mirror. */
    public static double handSign(LivingEntity body, boolean offHand) {
        // A left-handed body flips both hands, so its off hand lands on the right.
        double mainSign = body.getMainArm() == HumanoidArm.RIGHT ? 1.0 : -1.0;
        return mainSign * (offHand ? -1.0 : 1.0);
    }

    /** A limb point: the shoulder (eyes minus {@code drop}, {@code halfWidth} out toward {@code side})
     *  plus {@code reach} blocks along the given arm pitch and yaw. */
    public static Vec3 shoulderHand(Vec3 eye, double yawDeg, double armPitchDeg, double side,
                                     double halfWidth, double drop, double reach) {
        Vec3 shoulder = eye.add(0, -drop, 0).add(horizontalRight(yawDeg).scale(halfWidth * side));
        return shoulder.add(direction(yawDeg, armPitchDeg).scale(reach));
    }

    /** {@link #shoulderHand} measured off a player: eye position, yaw, pitch and hand side. */
    public static Vec3 shoulderHand(Player player, boolean offHand, double halfWidth,
                                     double drop, double reach) {
        return shoulderHand(player.getEyePosition(), player.getYRot(), player.getXRot(),
                handSign(player, offHand), halfWidth, drop, reach);
    }

    /** Launch direction from {@code origin} toward the point struck along the player's look ray, so a
     *  blocked ray lands on the wall rather than on terrain beyond it. */
    public static Vec3 throwDirection(ServerPlayer player, Vec3 origin, double range) {
        Vec3 target = player.pick(range, 1.0f, false).getLocation();
        return converge(target, player.getEyePosition(), player.getLookAngle(), origin);
    }

    /** Trace the look ray against blocks only (block outlines, no fluids) and aim from {@code origin}
     *  straight at the struck point. */
    public static Vec3 throwDirection(Level level, Entity shooter, Vec3 eye, Vec3 look,
                                       Vec3 origin, double range) {
        // Outline shapes stop this ray, so blocks without collision but with an outline catch it,
        // unlike clipBlocks.
        Vec3 reach = eye.add(look.x * range, look.y * range, look.z * range);
        Vec3 target = level.clip(new ClipContext(eye, reach,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, shooter)).getLocation();
        return converge(target, eye, look, origin);
    }

    /** Direction from {@code origin} to {@code target}, falling back to the look direction when the
     *  target is within two blocks of the eyes or coincides with the origin. */
    private static Vec3 converge(Vec3 target, Vec3 eye, Vec3 look, Vec3 origin) {
        Vec3 dir = target.subtract(origin);
        // 4 is 2 squared. For a target that close, aiming from an origin beside the eyes would
        // swing far off the look line.
        if (target.distanceToSqr(eye) < 4.0 || dir.lengthSqr() < 1.0e-6) return look;
        return dir.normalize();
    }
}
