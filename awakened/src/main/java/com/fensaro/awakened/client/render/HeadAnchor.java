/*
 * Finds where a living entity's head sits in world space and gives an orthonormal frame for
 * placing points on it in model pixels. Head renderers call sample() with the head part's
 * camera-relative pose. Those samples are kept per entity id along with the camera position and a
 * frame stamp made of game time and partial tick. of() uses a sample only when its stamp matches
 * the current frame and its pivot lies within a scale-dependent reach of the entity. Otherwise it
 * rebuilds the head from the interpolated yaw, pitch and eye height. The sample map is shared
 * static state and is cleared whenever the client level changes.
 */
package com.fensaro.awakened.client.render;

import net.minecraft.client.Minecraft;

/**
 * Where a living entity's head is this frame, in world space:
 *
 *     pivot + right*(x * px) + up*(y * px) + forward*(z * px)
 *
 * with x, y, z in head-local model pixels. If the head pose was sampled from the renderer in the
 * current frame and lies near the entity, that observed pose is used; otherwise the head is
 * computed from the entity's head yaw and pitch.
 */
public final class HeadAnchor {
    /** Largest distance, scaled by the entity's scale, at which an observed head is trusted. */
    private static final double SANITY = 4.0;
    /**
     * One model pixel at this scale is 0.9375/16 ≈ 0.0586 blocks.
     */
    private static final float PLAYER_SCALE = 0.9375f;

    /** Eye height above the head pivot, in head-local pixels. */
    public static final float EYE_UP = 3.5f;
    /** Sideways eye offset, in head-local pixels. */
    public static final float EYE_SIDE = 2.0f;
    /** Face depth, in head-local pixels. */
    public static final float FACE = 4.0f;

    /**
     * right, up and forward are the head's axes in world space. px is how many blocks one
     * head-local pixel spans.
     */
    public record Head(net.minecraft.world.phys.Vec3 pivot,
                       org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f forward,
                       float px) {
        /** Head-local pixels → world. */
        public net.minecraft.world.phys.Vec3 at(float x, float y, float z) {
            // Example: with px 0.0586, the point (2, 3.5, 0) is 0.117 blocks along right and 0.205
            // blocks along up from the pivot.
            float sx = x * px, sy = y * px, sz = z * px;
            org.joml.Vector3f r = right, u = up, f = forward;
            return pivot.add(
                r.x * sx + u.x * sy + f.x * sz,
                r.y * sx + u.y * sy + f.y * sz,
                r.z * sx + u.z * sy + f.z * sz);
        }

        /** One eye, {@code side} choosing which, at depth {@code dz}. */
        public net.minecraft.world.phys.Vec3 eye(int side, float dz) {
            // side is meant to be -1 or 1, giving an eye EYE_SIDE pixels to either side. Other
            // values scale the offset.
            return at(side * EYE_SIDE, EYE_UP, dz);
        }

        /** A level head at player scale, with the eyes at {@code head}, facing the horizontal part of
         *  {@code fwd}. */
        public static Head level(net.minecraft.world.phys.Vec3 head, net.minecraft.world.phys.Vec3 fwd) {
            float px = PLAYER_SCALE / 16.0f;
            org.joml.Vector3f f = new org.joml.Vector3f((float) fwd.x, 0.0f, (float) fwd.z);
            // A forward that is nearly vertical has no usable horizontal part, so it falls back to
            // +Z.
            if (f.lengthSquared() < 1.0e-6f) f.set(0.0f, 0.0f, 1.0f);
            f.normalize();
            org.joml.Vector3f worldUp = new org.joml.Vector3f(0.0f, 1.0f, 0.0f);
            // The pivot is lowered by EYE_UP pixels so that eye() lands back at the given head
            // position. Right is forward × up, which gives -X when facing +Z.
            return new Head(head.add(0.0, -EYE_UP * px, 0.0), new org.joml.Vector3f(f).cross(worldUp), worldUp, f, px);
        }
    }

    /** A sampled head pose, with the camera position and the frame it was taken in. */
    private static final class Sample {
        /** The head part's pose, camera-relative. */
        final org.joml.Matrix4f pose = new org.joml.Matrix4f();
        /**
         * The sampled pose is camera-relative, so the camera position is kept to turn it back into
         * world space.
         */
        double camX, camY, camZ;
        /**
         * Together with framePartial, this identifies the frame the sample was taken in.
         */
        long gameTime;
        float framePartial;
    }

    /**
     * Entries are keyed by entity id and overwritten in place. The map is only cleared when the
     * level changes.
     */
    private static final it.unimi.dsi.fastutil.ints.Int2ObjectMap<Sample> SAMPLES =
        new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
    /** Level the samples were taken in; when it changes the samples are dropped. */
    private static net.minecraft.client.multiplayer.ClientLevel level;

    private HeadAnchor() {}

    /** The entity's head: the observed pose if it was sampled this frame and is near the entity,
     *  otherwise the computed one. */
    public static Head of(net.minecraft.world.entity.LivingEntity e, float partialTick) {
        Sample s = SAMPLES.get(e.getId());
        // Only a sample taken in this very frame is used.
        if (s == null || s.gameTime != gameTime() || s.framePartial != framePartial()) return analytic(e, partialTick);
        Head h = observed(s);
        // Reject a sample that lies too far from the entity.
        double reach = SANITY * Math.max(0.25, e.getScale());
        return h.pivot().distanceToSqr(e.getPosition(partialTick)) < reach * reach ? h : analytic(e, partialTick);
    }

    /**
     * Records the head pose of the entity with this id together with the current camera position
     * and frame.
     */
    static void sample(int entityId, org.joml.Matrix4f headPose) {
        var mc = Minecraft.getInstance();
        // This drops samples from the previous level, including when the level becomes null.
        if (mc.level != level) { SAMPLES.clear(); level = mc.level; }
        if (mc.level == null) return;
        Sample s = SAMPLES.get(entityId);
        // An existing Sample is reused, so repeated sampling allocates nothing.
        if (s == null) SAMPLES.put(entityId, s = new Sample());
        s.pose.set(headPose);
        net.minecraft.world.phys.Vec3 cam = mc.gameRenderer.getMainCamera().position();
        s.camX = cam.x; s.camY = cam.y; s.camZ = cam.z;
        s.gameTime = gameTime();
        s.framePartial = framePartial();
    }

    private static Head observed(Sample s) {
        // The origin of the head part becomes the pivot once the stored camera position is added
        // back.
        org.joml.Vector3f o = s.pose.transformPosition(0, 0, 0, new org.joml.Vector3f());
        org.joml.Vector3f vx = s.pose.transformDirection(1, 0, 0, new org.joml.Vector3f());
        // Model-space Y and Z are turned into up and forward by sampling the negative axes. Right
        // is the negated X axis.
        org.joml.Vector3f vy = s.pose.transformDirection(0, -1, 0, new org.joml.Vector3f());
        org.joml.Vector3f vz = s.pose.transformDirection(0, 0, -1, new org.joml.Vector3f());
        // Only the X axis's length is used, so the pose is treated as uniformly scaled.
        float px = vx.length() / 16.0f; // size of one model pixel in blocks
        return new Head(
            new net.minecraft.world.phys.Vec3(s.camX + o.x, s.camY + o.y, s.camZ + o.z),
            vx.negate().normalize(), vy.normalize(), vz.normalize(), px);
    }

    /** The head computed from the entity's head yaw, pitch and eye height. */
    private static Head analytic(net.minecraft.world.entity.LivingEntity e, float pt) {
        // Players use the player model scale; other entities a size estimated from their width.
        float px = e instanceof net.minecraft.world.entity.player.Player
            ? 0.9375f * e.getScale() / 16.0f
            : net.minecraft.util.Mth.clamp(e.getBbWidth() * 0.42f, 0.12f, 0.5f) / 4.0f;
        // rotLerp takes the short way around the 360° wrap, so the head does not spin when the yaw
        // crosses ±180.
        float yaw = net.minecraft.util.Mth.rotLerp(pt, e.yHeadRotO, e.yHeadRot) * (float) (Math.PI / 180.0);
        float pitch = net.minecraft.util.Mth.lerp(pt, e.xRotO, e.getXRot()) * (float) (Math.PI / 180.0);
        float cp = net.minecraft.util.Mth.cos(pitch);
        // Yaw 0 faces +Z. A positive pitch tilts the forward vector down. For example, yaw 0 and
        // pitch 0 give (0,0,1).
        org.joml.Vector3f f = new org.joml.Vector3f(-net.minecraft.util.Mth.sin(yaw) * cp,
            -net.minecraft.util.Mth.sin(pitch), net.minecraft.util.Mth.cos(yaw) * cp);
        // At yaw 0, right is (-1,0,0), which matches the frame built in level().
        org.joml.Vector3f r = new org.joml.Vector3f(-net.minecraft.util.Mth.cos(yaw), 0.0f, -net.minecraft.util.Mth.sin(yaw));
        // At yaw 0 and pitch 0, (-1,0,0)×(0,0,1) gives (0,1,0).
        org.joml.Vector3f u = new org.joml.Vector3f(r).cross(f).normalize();
        // The pivot is lowered by EYE_UP pixels so that eye() lands at the entity's eye height.
        net.minecraft.world.phys.Vec3 pivot = e.getPosition(pt).add(0.0, e.getEyeHeight() - EYE_UP * px, 0.0);
        return new Head(pivot, r, u, f, px);
    }

    private static long gameTime() {
        var mc = Minecraft.getInstance();
        // With no level the time is 0. sample() stores nothing in that case.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    /** The current frame's partial tick, used with the game time to identify a frame. */
    private static float framePartial() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }
}
