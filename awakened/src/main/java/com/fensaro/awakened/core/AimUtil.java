/*
 * Supplies the targeting geometry abilities use on the server: picking the living entity a player
 * aims at, collecting entities in spheres, capsules, frustums and ground wedges, and turning gaze
 * and facing into points and directions. Nearly every block trace goes through clip, which first
 * moves a ray's start out of a void zone, so occlusion agrees across all the queries. Aim picks
 * come in a ray stage and a cone stage that softPick chains. The Pick and SoftPick records also
 * report whether anything was seen apart from what the filter accepted. Nothing is kept between
 * calls.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.core.voidview.VoidZones;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Aiming and targeting geometry shared by abilities and moves. Stateless.
 */
public final class AimUtil {

    /** Pitch in degrees (positive looks down) from which {@link #wantsSelfLaunch} holds. */
    public static final float LOOK_DOWN_PITCH = 45f;
    /** Vertical slack of the ground wedge: search padding and allowed floor offset from the apex. */
    private static final double GROUND_WEDGE_STEP = 3.0;
    /** Blocks the ground scan may climb out of solids. */
    private static final int GROUND_CLIMB = 6;
    /** Blocks the ground scan may drop looking for ground. */
    private static final int GROUND_DROP = 16;
    /** Aim points closer than this to the eye fall back to the look vector. */
    private static final double NEAR_PICK = 2.0;
    /** Height of a standing body. */
    public static final double BODY_HEIGHT = 1.85;

    private AimUtil() {}

    /** Self-launch modifier: sneaking, or looking down at least {@link #LOOK_DOWN_PITCH}. */
    public static boolean wantsSelfLaunch(ServerPlayer player) {
        return player.isShiftKeyDown() || player.getXRot() >= LOOK_DOWN_PITCH;
    }

    /**
     * Living entities other than the player whose position lies within {@code radius} of
     * {@code center}.
     */
    public static List<LivingEntity> livingAround(ServerPlayer player, Vec3 center, double radius) {
        // The cube of half-side radius only narrows the search; the filter then keeps a true
        // sphere around the entity's position (its feet). With radius 3, an entity at offset (3,
        // 0, 3) lies in the cube but is 4.24 away, so it is dropped.
        return player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                e -> e != player && e.isAlive() && e.distanceToSqr(center) <= radius * radius);
    }

    /**
     * Living entities whose box, inflated by {@code radius}, contains {@code from} or is crossed by
     * the segment {@code from → to}. No block occlusion.
     */
    public static List<LivingEntity> livingAlong(ServerPlayer player, Vec3 from, Vec3 to, double radius) {
        // The search box spans the segment's hull plus one block of slack beyond the radius; the
        // filter below does the exact test against each entity's box.
        return player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius + 1),
                e -> {
                    if (e == player || !e.isAlive()) return false;
                    AABB reach = e.getBoundingBox().inflate(radius);
                    // clip reports where the segment enters the inflated box, so a segment that
                    // starts already inside it is caught by contains instead.
                    return reach.contains(from) || reach.clip(from, to).isPresent();
                });
    }

    /**
     * Living entities inside a frustum from {@code apex} along {@code dir}: {@code reach} long, its
     * radius growing from {@code radiusNear} at the apex to {@code radiusFar} at the far end. Boxes
     * count by their extent; entities with a block between the apex and their centre are skipped.
     */
    public static List<LivingEntity> livingInFrustum(ServerPlayer player, Vec3 apex, Vec3 dir,
            double reach, double radiusNear, double radiusFar) {
        // The dot products below treat the axis as a unit vector, so a non-unit dir would skew
        // both the along and the perpendicular distances.
        Vec3 axis = dir.normalize();
        double widest = Math.max(radiusNear, radiusFar);
        AABB search = new AABB(apex, apex.add(axis.scale(reach))).inflate(widest + 1);
        List<LivingEntity> caught = new ArrayList<>();
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, search,
                c -> c != player && c.isAlive())) {
            AABB box = e.getBoundingBox();
            Vec3 center = box.getCenter();
            Vec3 half = new Vec3(box.getXsize() * 0.5, box.getYsize() * 0.5, box.getZsize() * 0.5);
            Vec3 toCenter = center.subtract(apex);
            // Signed distance of the box centre along the axis from the apex; it is negative when
            // the centre is behind the apex.
            double along = toCenter.dot(axis);
            // The box's own extent along the axis must overlap [0, reach].
            double reachAlong = support(half, axis);
            // The box spans [along − reachAlong, along + reachAlong] on the axis and must overlap
            // [0, reach]. With reach 5, along −0.4 and a half-extent of 0.3, the far edge sits at
            // −0.1, so the entity is skipped.
            if (along + reachAlong < 0.0 || along - reachAlong > reach) continue;
            // Radius interpolated at the box centre's depth, clamped so a box straddling either
            // end uses that end's radius; a zero-length frustum uses radiusNear and avoids
            // dividing by zero. With near 1, far 3, reach 10 and along 5, the width is 2.
            double width = reach <= 1e-6 ? radiusNear
                    : radiusNear + (radiusFar - radiusNear) * (Mth.clamp(along, 0.0, reach) / reach);
            Vec3 perp = toCenter.subtract(axis.scale(along));
            double perpLen = perp.length();
            // Distance from the axis to the box surface across the cross-section.
            double gap = perpLen - (perpLen < 1e-6 ? 0.0 : support(half, perp.scale(1.0 / perpLen)));
            if (gap > width) continue;
            // The line of sight runs from the apex to the box centre, so an entity whose centre is
            // behind a block is skipped even if part of its box shows.
            if (clipBlocks(player.level(), player, apex, center).getType() == HitResult.Type.BLOCK) continue;
            caught.add(e);
        }
        return caught;
    }

    /** Half-extent of a box along a unit direction. */
    private static double support(Vec3 half, Vec3 unit) {
        // For a box with half-extents h, its extent along unit u is the sum of |u_i| · h_i. For
        // half (0.3, 0.9, 0.3) and u straight up, this gives 0.9.
        return Math.abs(unit.x) * half.x + Math.abs(unit.y) * half.y + Math.abs(unit.z) * half.z;
    }

    /**
     * Living entities standing in a flat wedge on the ground: a trapezoid from {@code apex} along
     * {@code flatDir}, {@code length} long, its half-width growing from {@code halfNear} to
     * {@code halfFar}. An entity counts when it is at most {@code heightAbove} over the floor under
     * it and that floor lies near the apex's height.
     */
    public static List<LivingEntity> livingInGroundWedge(ServerPlayer player, Vec3 apex, Vec3 flatDir,
            double length, double halfNear, double halfFar, double heightAbove) {
        Vec3 flat = new Vec3(flatDir.x, 0.0, flatDir.z);
        // A direction shorter than 0.01 after flattening, such as straight up or down, falls back
        // to +Z.
        Vec3 axis = flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
        double widest = Math.max(halfNear, halfFar);
        AABB search = new AABB(apex, apex.add(axis.scale(length)))
                .inflate(widest + 1, heightAbove + GROUND_WEDGE_STEP, widest + 1);
        // The floor scan depth covers heightAbove plus two blocks; heightAbove 1.5 gives 4.
        int scanDown = (int) Math.ceil(heightAbove) + 2;
        net.minecraft.server.level.ServerLevel level = player.level();
        List<LivingEntity> caught = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, search,
                c -> c != player && c.isAlive())) {
            double dx = e.getX() - apex.x, dz = e.getZ() - apex.z;
            // Unlike the frustum, the wedge tests the entity's feet position in the XZ plane, not
            // its box. along is the forward distance; the 2D cross product below is the sideways
            // distance.
            double along = dx * axis.x + dz * axis.z;
            if (along < 0.0 || along > length) continue;
            double perp = Math.abs(dx * axis.z - dz * axis.x);
            // Half-width grows linearly with depth. With near 1, far 4 and length 6, an entity 2
            // blocks in may stand at most 2 blocks to either side.
            double half = length <= 1e-6 ? halfNear : halfNear + (halfFar - halfNear) * (along / length);
            if (perp > half) continue;
            // Measured against the floor under the entity, not the caster's.
            Fx.Floor floor = Fx.floorUnder(level, e.getX(), e.getY() + 0.01, e.getZ(), scanDown);
            if (floor == null) continue;
            double above = e.getY() - floor.topY();
            // Feet may sit up to a block below the floor top, or at most heightAbove above it.
            // With heightAbove 2, an entity hovering 2.5 over its floor is skipped.
            if (above < -1.0 || above > heightAbove) continue;
            // That floor must lie near the apex's own height.
            if (Math.abs(floor.topY() - apex.y) > GROUND_WEDGE_STEP) continue;
            caught.add(e);
        }
        return caught;
    }

    /** Block-only ray against colliders, ignoring fluids. */
    public static BlockHitResult clipBlocks(Level level, @Nullable Entity shooter, Vec3 from, Vec3 to) {
        // Traces collision shapes and passes through fluids. The shooter, when given, sets the
        // collision context.
        return clip(level, from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter);
    }

    /**
     * A ray starting inside a void zone starts at the zone's exit instead; one that never leaves the
     * zone misses.
     */
    private static BlockHitResult clip(Level level, Vec3 from, Vec3 to,
            ClipContext.Block blocks, ClipContext.Fluid fluids, @Nullable Entity shooter) {
        // A ray that starts inside a void zone is restarted where it leaves the zone, so blocks
        // inside the zone between the start and that exit are not hit.
        if (VoidZones.inside(level, from.x, from.y, from.z)) {
            Vec3 exit = VoidZones.exit(level, from, to);
            // No exit means the whole ray stays in the zone. It reports a miss at the far end,
            // which callers treat as a clear path.
            if (exit == null) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
            from = exit;
        }
        return level.clip(new ClipContext(from, to, blocks, fluids,
                shooter == null ? CollisionContext.empty() : CollisionContext.of(shooter)));
    }

    /**
     * Result of a soft pick: the chosen target, and whether any candidate was in view at all (so a
     * filtered-out target can be told apart from nothing aimed at).
     */
    public record SoftPick(@Nullable LivingEntity target, boolean sawCandidate) {
        public boolean found() { return target != null; }
        /**
         * True when something passed the geometry but the filter refused every candidate; used to
         * tell "wrong target" apart from "nothing aimed at".
         */
        public boolean rejected() { return target == null && sawCandidate; }
    }

    /**
     * The best candidate the filter accepted, and whether any candidate passed the geometry with
     * the filter ignored.
     */
    private record Pick(@Nullable LivingEntity filtered, boolean sawAny) {}

    /**
     * Cone stage only, with no ray stage before it; returns null when no accepted candidate lies
     * inside the cone.
     */
    public static LivingEntity aimedLivingCone(ServerPlayer player, double range, double maxAngleDeg, Predicate<LivingEntity> filter) {
        return conePick(player, player.level(), range, maxAngleDeg, filter).filtered();
    }

    /** The candidate closest to the look direction within {@code maxAngleDeg}, with a clear line from the eye. */
    private static Pick conePick(Player viewer, Level level, double range, double maxAngleDeg, Predicate<LivingEntity> filter) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 look = viewer.getLookAngle().normalize();
        double cosMin = Math.cos(Math.toRadians(maxAngleDeg));
        // The search box is padded by the cone's sideways spread at full range plus a block. With
        // range 20 and 10°, that is 20 · 0.174 + 1 ≈ 4.47.
        double margin = range * Math.sin(Math.toRadians(maxAngleDeg)) + 1;
        AABB box = viewer.getBoundingBox().expandTowards(look.scale(range)).inflate(margin);
        LivingEntity best = null;
        boolean sawAny = false;
        // Starting at the cone's edge means only a candidate strictly inside the cone can become
        // best; on equal angles the first one found stays.
        double bestCos = cosMin;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, c -> c != viewer && c.isAlive())) {
            Vec3 toE = e.getBoundingBox().getCenter().subtract(eye);
            double d = toE.length();
            // Distance is measured to the box centre; a centre at the eye is skipped to avoid
            // dividing by zero.
            if (d > range || d < 0.001) continue;
            double cos = toE.scale(1 / d).dot(look);
            if (cos <= cosMin || clipBlocks(level, viewer, eye, e.getBoundingBox().getCenter()).getType() == HitResult.Type.BLOCK) continue;
            // Set after the angle and line-of-sight tests but before the filter, which is what
            // lets callers detect a filtered-out target.
            sawAny = true;
            // The winner is the candidate at the smallest angle from the look, not the nearest
            // one.
            if (filter.test(e) && cos > bestCos) {
                bestCos = cos;
                best = e;
            }
        }
        return new Pick(best, sawAny);
    }

    public static LivingEntity aimedLivingEntity(ServerPlayer player, double range) {
        return aimedLivingEntity(player, range, e -> true);
    }

    /**
     * Layered lock: a ray hit wins; failing that, the eligible candidate closest to the look
     * direction within {@code coneDeg}.
     */
    public static LivingEntity aimedLivingSoft(ServerPlayer player, double range, double coneDeg, Predicate<LivingEntity> filter) {
        return aimedLivingSoftPick(player, range, coneDeg, filter).target();
    }

    public static SoftPick aimedLivingSoftPick(ServerPlayer player, double range, double coneDeg, Predicate<LivingEntity> filter) {
        return softPick(player, player.level(), range, coneDeg, filter);
    }

    public static LivingEntity aimedLivingSoft(Player viewer, Level level, double range, double coneDeg, Predicate<LivingEntity> filter) {
        return softPick(viewer, level, range, coneDeg, filter).target();
    }

    /** Ray pick first, then the cone pick; a candidate counts as seen if either saw one. */
    private static SoftPick softPick(Player viewer, Level level, double range, double coneDeg,
                                     Predicate<LivingEntity> filter) {
        Pick ray = rayPick(viewer, level, range, filter);
        // An accepted ray hit wins outright and counts as seen.
        if (ray.filtered() != null) return new SoftPick(ray.filtered(), true);
        Pick cone = conePick(viewer, level, range, coneDeg, filter);
        // Seen if either stage saw a candidate, so a target the ray found but the filter refused
        // still marks the result as rejected.
        return new SoftPick(cone.filtered(), ray.sawAny() || cone.sawAny());
    }

    public static LivingEntity aimedLivingEntity(ServerPlayer player, double range, Predicate<LivingEntity> filter) {
        return rayPick(player, player.level(), range, filter).filtered();
    }

    /** The nearest candidate whose box, inflated by 0.3, the look ray crosses within {@code range}. */
    private static Pick rayPick(Player viewer, Level level, double range, Predicate<LivingEntity> filter) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 look = viewer.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        // A block hit shortens the ray, so an entity behind a wall cannot be picked.
        BlockHitResult wall = clipBlocks(level, viewer, eye, end);
        if (wall.getType() == HitResult.Type.BLOCK) end = wall.getLocation();
        // The search box covers the path of the look ray plus a block; each candidate is then
        // traced exactly.
        AABB box = viewer.getBoundingBox().expandTowards(look.scale(range)).inflate(1);
        LivingEntity hit = null;
        boolean sawAny = false;
        // The best distance starts at range², so a hit counts only within range, and the nearest
        // accepted entry point wins.
        double bestDist = range * range;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, c -> c != viewer && c.isAlive())) {
            // The 0.3 inflation widens each target so a near miss still registers.
            var clip = e.getBoundingBox().inflate(0.3).clip(eye, end);
            if (clip.isPresent() && eye.distanceToSqr(clip.get()) <= range * range) {
                sawAny = true;
                double d2 = eye.distanceToSqr(clip.get());
                if (filter.test(e) && d2 < bestDist) {
                    bestDist = d2;
                    hit = e;
                }
            }
        }
        return new Pick(hit, sawAny);
    }

    /** Where the player's gaze lands: the first block hit, or the point {@code range} out in the look direction. */
    public static Vec3 aimedPosition(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        // The end point is range blocks along the view vector; a block hit shortens it to the hit
        // location.
        Vec3 end = eye.add(player.getViewVector(1).scale(range));
        BlockHitResult hit = clipBlocks(player.level(), player, eye, end);
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    /**
     * Where the gaze lands on the ground: the ray's block hit (outline shapes), or else the top of
     * the first colliding block at most {@code maxDrop} blocks under the ray's end. {@code null}
     * when there is none.
     */
    @Nullable
    public static Vec3 groundedPosition(ServerPlayer player, double range, int maxDrop) {
        Vec3 eye = player.getEyePosition();
        // Uses outline shapes, so the ray can stop on blocks that have an outline but nothing to
        // collide with; the drop scan below accepts only collision shapes.
        HitResult ray = clip(player.level(), eye, eye.add(player.getLookAngle().scale(range)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        Vec3 end = ray.getLocation();
        if (ray.getType() == HitResult.Type.BLOCK) return end;
        ServerLevel level = player.level();
        // Scans down the column from the block holding the ray's end, keeping the end's x and z.
        // With the end at y 70.4 and a solid block at 68, it checks 70 and 69, finds 68, and
        // returns y 69. A maxDrop of 0 returns null at once.
        BlockPos.MutableBlockPos cursor = BlockPos.containing(end).mutable();
        for (int step = 0; step < maxDrop; step++) {
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                return new Vec3(end.x, cursor.getY() + 1.0, end.z);
            }
            cursor.move(0, -1, 0);
        }
        return null;
    }

    /** Horizontal unit direction from {@code from} to {@code to}; +Z when the two are stacked. */
    public static Vec3 horizontalDir(Vec3 from, Vec3 to) {
        Vec3 d = new Vec3(to.x - from.x, 0, to.z - from.z);
        // A horizontal separation under 0.01 is treated as stacked.
        return d.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : d.normalize();
    }

    /**
     * The horizontal direction an entity faces; from its yaw, {@code (−sin yaw, 0, cos yaw)}, when
     * it looks straight up or down.
     */
    public static Vec3 lookFlat(net.minecraft.world.entity.Entity entity) {
        Vec3 look = entity.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves too little horizontal part to normalise, so
        // the yaw alone gives the facing.
        if (flat.lengthSqr() < 1.0E-4) {
            double yaw = Math.toRadians(entity.getYRot());
            return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        return flat.normalize();
    }

    /** A point just ahead of and slightly below the eye. */
    public static Vec3 castOrigin(ServerPlayer player) {
        // 0.9 along the look and 0.25 below the eye.
        return player.getEyePosition().add(player.getLookAngle().scale(0.9)).add(0, -0.25, 0);
    }

    /**
     * {@code p} dropped onto the ground of its column: climbs out of non-air blocks, then drops until
     * the block below is not air. Falls back to the last scanned height when no ground is found.
     */
    public static Vec3 groundedPosition(ServerLevel level, Vec3 p) {
        return scanToGround(level, p).point();
    }

    /** Like {@link #groundedPosition(ServerLevel, Vec3)}, but empty when no ground was found. */
    public static Optional<Vec3> groundedPositionIfFound(ServerLevel level, Vec3 p) {
        GroundScan scan = scanToGround(level, p);
        return scan.found() ? Optional.of(scan.point()) : Optional.empty();
    }

    private record GroundScan(Vec3 point, boolean found) {}

    private static GroundScan scanToGround(ServerLevel level, Vec3 p) {
        // Works in whole blocks from the block containing p. The result keeps p's x and z but
        // takes the block y of the scan cursor.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                net.minecraft.util.Mth.floor(p.x), net.minecraft.util.Mth.floor(p.y), net.minecraft.util.Mth.floor(p.z));
        int guard = 0;
        while (guard++ < GROUND_CLIMB && !level.getBlockState(pos).isAir()) pos.move(0, 1, 0);
        // Ground means the block below the cursor is not air. From y 64.5 inside stone at 64 with
        // air at 65, the cursor climbs to 65 and finds ground, returning y 65.
        boolean found = !level.getBlockState(pos.below()).isAir();
        guard = 0;
        // Drops at most GROUND_DROP blocks. If nothing is found, the fallback height is that many
        // blocks below where the climb ended.
        while (!found && guard++ < GROUND_DROP) {
            pos.move(0, -1, 0);
            found = !level.getBlockState(pos.below()).isAir();
        }
        return new GroundScan(new Vec3(p.x, pos.getY(), p.z), found);
    }

    /** Main-hand position. */
    public static Vec3 handPosition(ServerPlayer player) {
        return handPosition(player, false);
    }

    /** Main- or off-hand position with the default offsets. */
    public static Vec3 handPosition(ServerPlayer player, boolean offHand) {
        // Default offsets: 0.42 to the side, 0.28 down and 0.55 forward.
        return handPosition(player, offHand, 0.42, 0.28, 0.55);
    }

    /**
     * Hand position: {@code forward} along the look from the eye, {@code sideOut} to the hand's side
     * and {@code down} below.
     */
    public static Vec3 handPosition(Player player, boolean offHand, double sideOut, double down, double forward) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 right = horizontalRight(player.getYRot());
        // Forward follows the full look, including pitch, while the side offset is horizontal and
        // the drop is straight down.
        return eye.add(look.scale(forward)).add(right.scale(sideOut * handSign(player, offHand))).add(0, -down, 0);
    }

    /** Horizontal right of a yaw: {@code (−cos yaw, 0, −sin yaw)}. */
    public static Vec3 horizontalRight(double yawDeg) {
        double yaw = Math.toRadians(yawDeg);
        // Yaw 0 faces +Z, and this gives (−1, 0, 0) as its right.
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }

    /**
     * Unit vector for a (yaw, pitch) facing: {@code (−sin yaw · cos pitch, −sin pitch,
     * cos yaw · cos pitch)}; pitch 0 is horizontal, pitch 90 straight down.
     */
    public static Vec3 direction(double yawDeg, double pitchDeg) {
        double yaw = Math.toRadians(yawDeg);
        double pitch = Math.toRadians(pitchDeg);
        double c = Math.cos(pitch);
        // Yaw 90 with pitch 0 gives (−1, 0, 0); pitch 90 gives (0, −1, 0) for any yaw.
        return new Vec3(-Math.sin(yaw) * c, -Math.sin(pitch), Math.cos(yaw) * c);
    }

    /** Side of the requested hand: +1 right, −1 left, given the body's main arm. */
    public static double handSign(LivingEntity body, boolean offHand) {
        double mainSign = body.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        // A left main arm with offHand true gives −1 · −1 = +1, the right side.
        return mainSign * (offHand ? -1 : 1);
    }

    public static Vec3 shoulderHand(Player player, boolean offHand, double halfWidth, double drop, double reach) {
        // The arm follows the player's own yaw and pitch.
        return shoulderHand(player.getEyePosition(), player.getYRot(), player.getXRot(), handSign(player, offHand), halfWidth, drop, reach);
    }

    /**
     * Hand point: from a shoulder {@code drop} below the eye and {@code halfWidth} to the side,
     * {@code reach} along the arm's yaw and pitch.
     */
    public static Vec3 shoulderHand(Vec3 eye, double yawDeg, double xRot, double sideSign,
                                    double halfWidth, double drop, double reach) {
        // The shoulder sits horizontally beside the eye; the reach then follows the arm direction,
        // including pitch.
        Vec3 shoulder = eye.add(0, -drop, 0).add(horizontalRight(yawDeg).scale(halfWidth * sideSign));
        return shoulder.add(direction(yawDeg, xRot).scale(reach));
    }

    /**
     * Launch direction from {@code origin} toward where the gaze lands within {@code castRange};
     * the look vector when that point is too close to the eye or to the origin.
     */
    public static Vec3 throwDirection(ServerPlayer player, Vec3 origin, double castRange) {
        return throwDirection(player.level(), player, player.getEyePosition(), player.getLookAngle(),
                origin, castRange);
    }

    /** {@link #throwDirection(ServerPlayer, Vec3, double)} for any shooter, eye and look. */
    public static Vec3 throwDirection(Level level, net.minecraft.world.entity.Entity shooter,
                                      Vec3 eye, Vec3 look, Vec3 origin, double range) {
        Vec3 reach = eye.add(look.x * range, look.y * range, look.z * range);
        // Outline shapes, as in groundedPosition, decide where the gaze lands; a miss lands at the
        // ray's far end.
        Vec3 target = clip(level, eye, reach, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, shooter).getLocation();
        // Too close to aim from: fall back to the look vector.
        Vec3 dir = target.subtract(origin);
        // Falls back to the look when the landing point is within 2 blocks of the eye, as when
        // facing a wall 1.5 blocks away, or within 0.001 of the origin.
        if (target.distanceToSqr(eye) < NEAR_PICK * NEAR_PICK || dir.lengthSqr() < 1.0E-6) return look;
        return dir.normalize();
    }

    /**
     * Aims at the centre of the soft-picked body when the eye sees it; otherwise
     * {@link #throwDirection(ServerPlayer, Vec3, double)}.
     */
    public static Vec3 throwDirectionAtBody(ServerPlayer player, Vec3 origin, double range, double coneDeg) {
        // Soft pick with no filter, so any living entity counts.
        LivingEntity target = aimedLivingSoft(player, range, coneDeg, e -> true);
        if (target != null) {
            Vec3 middle = target.getBoundingBox().getCenter();
            Vec3 toward = middle.subtract(origin);
            // Visibility is traced from the eye, not from the launch origin, to the body's centre.
            boolean visible = clipBlocks(player.level(), player, player.getEyePosition(), middle).getType()
                    == HitResult.Type.MISS;
            if (visible && toward.lengthSqr() > 1.0E-6) return toward.normalize();
        }
        return throwDirection(player, origin, range);
    }

    /**
     * Point on a wall within {@code dist} past the target's edge, horizontally along {@code dir};
     * {@code null} when there is none or the target is not on a server level.
     */
    @Nullable
    public static Vec3 wallWithin(LivingEntity target, Vec3 dir, double dist) {
        if (!(target.level() instanceof ServerLevel level)) return null;
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        if (flat.lengthSqr() < 1.0E-6) return null;
        // The trace starts at mid-height, and its length adds half the box width, so dist is
        // measured from the box's edge rather than its centre.
        Vec3 start = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vec3 stop = start.add(flat.normalize().scale(dist + target.getBbWidth() * 0.5));
        BlockHitResult wall = clipBlocks(level, target, start, stop);
        // Only side faces count as walls; floor or ceiling hits return null. The target itself
        // sets the collision context.
        if (wall.getType() == HitResult.Type.BLOCK && wall.getDirection().getAxis().isHorizontal()) {
            return wall.getLocation();
        }
        return null;
    }

    /** Where a body would stand for the aimed point, the face it stands against, and whether it rests on something. */
    public record Stand(Vec3 point, Direction face, boolean surface) {}

    /**
     * Stand point for the gaze within {@code range}: beside the nearest aimed entity, against the hit
     * block face ({@code wallOff} out from walls), or at the ray's end in mid-air.
     */
    public static Stand standPoint(Player body, double range, double wallOff) {
        Level level = body.level();
        Vec3 eye = body.getEyePosition();
        Vec3 end = eye.add(body.getLookAngle().scale(range));
        BlockHitResult block = clipBlocks(level, body, eye, end);
        // The block hit caps the entity search, so an entity behind the wall cannot be chosen.
        Vec3 limit = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        Entity nearest = null;
        double nearestSqr = Double.MAX_VALUE;
        AABB sweep = new AABB(eye, limit).inflate(1);
        for (Entity e : level.getEntities(body, sweep,
                c -> c.isPickable() && !c.isSpectator() && c != body.getVehicle())) {
            // Each box is widened by its pick radius plus 0.3; the entity whose entry point is
            // nearest the eye is chosen.
            Optional<Vec3> crossing = e.getBoundingBox().inflate(e.getPickRadius() + 0.3).clip(eye, limit);
            if (crossing.isEmpty()) continue;
            double d2 = eye.distanceToSqr(crossing.get());
            if (d2 < nearestSqr) {
                nearestSqr = d2;
                nearest = e;
            }
        }
        if (nearest != null) {
            // Stand just outside the entity, on the side facing the viewer.
            Vec3 back = eye.subtract(nearest.position()).multiply(1, 0, 1);
            // When the eye is straight above the entity, there is no horizontal side, and the
            // point is the entity's own position.
            back = back.lengthSqr() < 1.0E-6 ? Vec3.ZERO : back.normalize();
            // Half the entity's width plus 0.6 toward the viewer; a 0.6-wide entity gives a point
            // 0.9 out.
            Vec3 at = nearest.position().add(back.scale(nearest.getBbWidth() / 2f + 0.6));
            return new Stand(at, Direction.UP, nearest.onGround());
        }
        if (block.getType() == HitResult.Type.MISS) {
            // Lowered by the eye height so the body's eye, not its feet, ends up at the ray's end.
            return new Stand(end.subtract(0, body.getEyeHeight(), 0), Direction.UP, false);
        }
        Direction face = block.getDirection();
        Vec3 struck = block.getLocation();
        Vec3 point = switch (face) {
            case UP -> struck.add(0, 0.02, 0);
            // Under a ceiling, the body hangs one full body height below the struck point.
            case DOWN -> struck.subtract(0, BODY_HEIGHT, 0);
            // On a wall, the point is moved wallOff out along the face's normal and 0.9 down; an
            // east face moves it +x.
            default -> struck.add(face.getStepX() * wallOff, -0.9, face.getStepZ() * wallOff);
        };
        return new Stand(point, face, true);
    }

    /** Distance from {@code point} to the nearest point of the entity's box. */
    public static double reachToBox(Entity e, Vec3 point) {
        AABB box = e.getBoundingBox();
        // Clamping each coordinate into the box gives its nearest point, so a point inside the box
        // gives 0. A point 2 blocks east of a box's maxX, within its y and z spans, gives 2.
        double nx = Mth.clamp(point.x, box.minX, box.maxX);
        double ny = Mth.clamp(point.y, box.minY, box.maxY);
        double nz = Mth.clamp(point.z, box.minZ, box.maxZ);
        return Math.sqrt(point.distanceToSqr(nx, ny, nz));
    }
}
