package com.fensaro.awakened.content.vfx;

import com.fensaro.awakened.content.AwakenedEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Factories that spawn {@link VfxEntity} and {@link BlockFxEntity} primitives from a few parameters.
 */
public final class Vfx {
    private Vfx() {
    }

    public static void sphere(ServerLevel level, Vec3 pos, double radius, int color, int lifetime) {
        sphere(level, pos, radius, color, lifetime, 1f);
    }

    public static void sphere(ServerLevel level, Vec3 pos, double radius, int color, int lifetime, float intensity) {
        // Intensity 1 is what the five-argument form passes, so both overloads match at default
        // strength.
        effect(VfxEntity.Kind.SPHERE, pos).scale(radius).color(color).lifetime(lifetime).intensity(intensity).spawn(level);
    }

    /**
     * A sphere that can skip depth testing ({@code noDepth}) and waits {@code delay} ticks before
     * appearing.
     */
    public static void sphere(ServerLevel level, Vec3 pos, double radius, int color, int lifetime, float intensity, boolean noDepth, int delay) {
        // Lifetime counts from when the sphere appears. The builder adds the delay, so lifetime 10
        // with delay 5 gives the entity 15 ticks.
        effect(VfxEntity.Kind.SPHERE, pos).scale(radius).color(color).lifetime(lifetime).intensity(intensity)
                .noDepth(noDepth).delay(delay).spawn(level);
    }

    public static void ring(ServerLevel level, Vec3 pos, double radius, int color, int lifetime) {
        effect(VfxEntity.Kind.RING, pos).scale(radius).color(color).lifetime(lifetime).spawn(level);
    }

    public static void ring(ServerLevel level, Vec3 pos, double radius, int color, int lifetime, float yaw, float pitch) {
        effect(VfxEntity.Kind.RING, pos).scale(radius).color(color).lifetime(lifetime).orient(yaw, pitch).spawn(level);
    }

    public static void dome(ServerLevel level, Vec3 pos, double radius, int color, int lifetime) {
        effect(VfxEntity.Kind.DOME, pos).scale(radius).color(color).lifetime(lifetime).spawn(level);
    }

    /** An upright column from {@code base} rising {@code height} blocks. */
    public static void pillar(ServerLevel level, Vec3 base, double radius, double height, int color, int lifetime) {
        // Height travels in the secondary vector's y with x and z at zero, so the column is always
        // vertical whatever the base.
        effect(VfxEntity.Kind.PILLAR, base).scale(radius).secondary(new Vec3(0, height, 0)).color(color).lifetime(lifetime).spawn(level);
    }

    /** A beam from {@code from} to {@code to}. */
    public static void beam(ServerLevel level, Vec3 from, Vec3 to, double width, int color, int lifetime) {
        // The secondary is the offset from start to end, not the end point. From (0,64,0) to
        // (3,64,4) passes (3,0,4).
        effect(VfxEntity.Kind.BEAM, from).scale(width).secondary(to.subtract(from)).color(color).lifetime(lifetime).spawn(level);
    }

    /** An arc from {@code from} to {@code to}. */
    public static void arc(ServerLevel level, Vec3 from, Vec3 to, double width, int color, int lifetime) {
        effect(VfxEntity.Kind.ARC, from).scale(width).secondary(to.subtract(from)).color(color).lifetime(lifetime).spawn(level);
    }

    /** A crescent oriented by {@code yaw}/{@code pitch}. */
    public static void crescent(ServerLevel level, Vec3 pos, double radius, int color, int lifetime, float yaw, float pitch) {
        effect(VfxEntity.Kind.CRESCENT, pos).scale(radius).color(color).lifetime(lifetime).orient(yaw, pitch).spawn(level);
    }

    /**
     * A liquid splat: {@code yaw}/{@code pitch} set the surface it splashes over and {@code scale} its
     * size.
     */
    public static void splat(ServerLevel level, Vec3 pos, double scale, int color, int lifetime, float yaw, float pitch) {
        effect(VfxEntity.Kind.SPLAT, pos).scale(scale).color(color).lifetime(lifetime).orient(yaw, pitch).spawn(level);
    }

    /** A scorched-ground mark. */
    public static void scorch(ServerLevel level, Vec3 ground, double radius, int color, int lifetime) {
        effect(VfxEntity.Kind.SCORCH, ground).scale(radius).color(color).lifetime(lifetime).spawn(level);
    }

    /** A gravity pit. */
    public static void pit(ServerLevel level, Vec3 ground, double radius, int color, int lifetime) {
        effect(VfxEntity.Kind.PIT, ground).scale(radius).color(color).lifetime(lifetime).spawn(level);
    }

    /** An upright portal facing {@code yawDeg}. */
    public static void portal(ServerLevel level, Vec3 center, double radius, int color, int lifetime, float yawDeg) {
        effect(VfxEntity.Kind.PORTAL, center).scale(radius).color(color).lifetime(lifetime).orient(yawDeg, 0f).spawn(level);
    }

    /** A flat (ground-lying) portal. */
    public static void portalFlat(ServerLevel level, Vec3 center, double radius, int color, int lifetime) {
        // Pitch 90 together with secondary (1,0,0) gives the flat variant. The upright portal
        // leaves the secondary at zero, so keep the tracked form in step.
        effect(VfxEntity.Kind.PORTAL, center).scale(radius).color(color).lifetime(lifetime).orient(0f, 90f).secondary(new Vec3(1, 0, 0)).spawn(level);
    }

    /** Like {@link #portal} but returns the spawned entity so the caller can keep handling it. */
    public static VfxEntity portalTracked(ServerLevel level, Vec3 center, double radius, int color, int lifetime, float yawDeg) {
        return effect(VfxEntity.Kind.PORTAL, center).scale(radius).color(color).lifetime(lifetime).orient(yawDeg, 0f).spawnTracked(level);
    }

    /** Like {@link #portalFlat} but returns the spawned entity. */
    public static VfxEntity portalFlatTracked(ServerLevel level, Vec3 center, double radius, int color, int lifetime) {
        // Must stay identical to portalFlat apart from returning the entity.
        return effect(VfxEntity.Kind.PORTAL, center).scale(radius).color(color).lifetime(lifetime).orient(0f, 90f).secondary(new Vec3(1, 0, 0)).spawnTracked(level);
    }

    /** A helix rising {@code height} around {@code base} with {@code turns} turns. */
    public static void helix(ServerLevel level, Vec3 base, double radius, double height, double turns, int color, int lifetime) {
        // The secondary here is not a direction. Its x holds the height and its y the number of
        // turns.
        effect(VfxEntity.Kind.HELIX, base).scale(radius).secondary(new Vec3(height, turns, 0)).color(color).lifetime(lifetime).spawn(level);
    }

    /** A halo disc. */
    public static void halo(ServerLevel level, Vec3 pos, double radius, int color, int lifetime) {
        effect(VfxEntity.Kind.HALO, pos).scale(radius).color(color).lifetime(lifetime).spawn(level);
    }

    /** Single-color cube-front frame. */
    public static void cubeFront(ServerLevel level, Vec3 centre, double side, double thickness, int lifetime, int face) {
        // Thickness rides in the secondary's x. Its y stays 0 here, unlike cubeFrontOn.
        effect(VfxEntity.Kind.KINETIC_CUBE_FRONT, centre).scale(side).secondary(new Vec3(thickness, 0, 0))
                .color(face).lifetime(lifetime).spawn(level);
    }

    /** Two-color cube-front frame. */
    public static void cubeFront(ServerLevel level, Vec3 centre, double side, double thickness, int lifetime, int face, int heartRgb) {
        effect(VfxEntity.Kind.KINETIC_CUBE_FRONT, centre).scale(side).secondary(new Vec3(thickness, 0, 0))
                .color(face, heartRgb).lifetime(lifetime).spawn(level);
    }

    /** Two-color cube-front frame oriented along {@code normal}, appearing after {@code delay} ticks. */
    public static void cubeFrontOn(ServerLevel level, Vec3 centre, Vec3 normal, double side, double thickness,
            int lifetime, int face, int heartRgb, int delay) {
        // Secondary y is 1 only in this oriented form. along() overrides any yaw and pitch, and a
        // null or near-zero normal faces +Z.
        effect(VfxEntity.Kind.KINETIC_CUBE_FRONT, centre).scale(side).secondary(new Vec3(thickness, 1, 0))
                .color(face, heartRgb).lifetime(lifetime).along(normal).delay(delay).spawn(level);
    }

    /** Single-color pixel arc. */
    public static void pixelArc(ServerLevel level, Vec3 start, Vec3 end, int lifetime, int core) {
        // Scale is fixed at 1. The secondary is the offset from start to end.
        effect(VfxEntity.Kind.KINETIC_PIXEL_ARC, start).scale(1).secondary(end.subtract(start))
                .color(core).lifetime(lifetime).spawn(level);
    }

    /** Two-color pixel arc. */
    public static void pixelArc(ServerLevel level, Vec3 start, Vec3 end, int lifetime, int core, int heartRgb) {
        effect(VfxEntity.Kind.KINETIC_PIXEL_ARC, start).scale(1).secondary(end.subtract(start))
                .color(core, heartRgb).lifetime(lifetime).spawn(level);
    }

    /** A mushroom cloud. */
    public static void mushroom(ServerLevel level, Vec3 groundPos, double side, int lifetime) {
        // No color is set, so the builder's default color goes to the entity.
        effect(VfxEntity.Kind.MUSHROOM, groundPos).scale(side).lifetime(lifetime).spawn(level);
    }

    /** A dust dome. */
    public static void dustDome(ServerLevel level, Vec3 centre, double half, int lifetime) {
        effect(VfxEntity.Kind.DUST_DOME, centre).scale(half).lifetime(lifetime).spawn(level);
    }

    /**
     * A textured block: {@code block} picks the texture, {@code sx/sy/sz} the size in blocks,
     * {@code yawDeg} its facing.
     */
    public static void block(ServerLevel level, Vec3 pos, Block block, double sx, double sy, double sz, int lifetime, float yawDeg) {
        // Alpha 1 with tint 0xFFFFFF draws the block opaque and untinted.
        spawnBlock(level, pos, block, sx, sy, sz, lifetime, yawDeg, 1.0f, 0xFFFFFF);
    }

    /** Like {@link #block} but returns the spawned entity. */
    public static BlockFxEntity blockTracked(ServerLevel level, Vec3 pos, Block block, double sx, double sy, double sz,
                                             int lifetime, float yawDeg) {
        return spawnBlock(level, pos, block, sx, sy, sz, lifetime, yawDeg, 1.0f, 0xFFFFFF);
    }

    /** A translucent, slightly shrunken, untinted copy of {@code block}. */
    public static BlockFxEntity ghostBlock(ServerLevel level, Vec3 pos, Block block, float alpha, int lifetime) {
        return spawnBlock(level, pos, block, GHOST_SCALE, GHOST_SCALE, GHOST_SCALE, lifetime, 0f, alpha, NO_TINT);
    }

    /** Size of the ghost block, a little smaller than a full block. */
    private static final float GHOST_SCALE = 0.95f;
    /** "No tint": leave the texture color untouched. */
    private static final int NO_TINT = 0xFFFFFF;
    /** Bigger than a full block so the wrong-block shell encloses the occupied voxel. */
    private static final float SHELL_SCALE = 1.05f;
    /** Alpha the wrong-block shell draws at. */
    private static final float SHELL_ALPHA = 0.3f;
    /** Red tint of the wrong-block shell. */
    private static final int SHELL_TINT = 0xFF2A2A;

    /**
     * The red wrong-block shell: a translucent, slightly bigger copy of the block that already occupies a
     * voxel ({@code occupying}).
     */
    public static BlockFxEntity wrongBlockShell(ServerLevel level, Vec3 pos, Block occupying, int lifetime) {
        return spawnBlock(level, pos, occupying, SHELL_SCALE, SHELL_SCALE, SHELL_SCALE, lifetime, 0f, SHELL_ALPHA, SHELL_TINT);
    }

    private static BlockFxEntity spawnBlock(ServerLevel level, Vec3 pos, Block block, double sx, double sy, double sz,
                                            int lifetime, float yawDeg, float alpha, int tint) {
        // Position, configuration, alpha and tint are all set before addFreshEntity, so the entity
        // joins the level fully set up.
        BlockFxEntity e = new BlockFxEntity(AwakenedEntities.BLOCK_FX.get(), level);
        e.setPos(pos.x, pos.y, pos.z);
        e.configure(block, (float) sx, (float) sy, (float) sz, lifetime, yawDeg);
        e.setAlpha(alpha);
        e.setTint(tint);
        // The entity is returned even if the level declines it, so callers cannot read the return
        // as proof it spawned.
        level.addFreshEntity(e);
        return e;
    }

    /** A block of the given blockstate, sized {@code sx/sy/sz} and facing {@code yawDeg}. */
    public static BlockFxEntity blockState(ServerLevel level, Vec3 pos, BlockState state, double sx, double sy, double sz,
                                           int lifetime, float yawDeg) {
        // Growth 0, no bottom anchor and anchor entity -1 (none) are the defaults.
        return blockState(level, pos, state, sx, sy, sz, lifetime, yawDeg, 0, false);
    }

    /** {@link #blockState} with the grow-in ({@code growTicks}) and bottom-anchor options. */
    public static BlockFxEntity blockState(ServerLevel level, Vec3 pos, BlockState state, double sx, double sy, double sz,
                                           int lifetime, float yawDeg, int growTicks, boolean anchorBottom) {
        return blockState(level, pos, state, sx, sy, sz, lifetime, yawDeg, growTicks, anchorBottom, -1);
    }

    /** Full form: also {@code anchorEntityId}, the entity the piece is anchored to (-1 for none). */
    public static BlockFxEntity blockState(ServerLevel level, Vec3 pos, BlockState state, double sx, double sy, double sz,
                                           int lifetime, float yawDeg, int growTicks, boolean anchorBottom, int anchorEntityId) {
        BlockFxEntity e = prepared(level, pos, state, sx, sy, sz, lifetime, yawDeg, growTicks, anchorBottom, anchorEntityId);
        level.addFreshEntity(e);
        return e;
    }

    /** Heaving block without glow. */
    public static void blockHeave(ServerLevel level, Vec3 bottomCentre, BlockState state, double sx, double sy, double sz,
                                  int lifetime, float yawDeg, double rise, float tiltDeg, int delay) {
        // Glow colour 0 at strength 0 stands for the unglowing form.
        blockHeave(level, bottomCentre, state, sx, sy, sz, lifetime, yawDeg, rise, tiltDeg, delay, 0, 0f);
    }

    /**
     * A bottom-anchored block that rises by {@code rise} and tilts {@code tiltDeg}, glowing
     * {@code glowRgb} at {@code glowStrength}. It is held for {@code delay} ticks before starting;
     * {@code bottomCentre} is the bottom-face centre.
     */
    public static void blockHeave(ServerLevel level, Vec3 bottomCentre, BlockState state, double sx, double sy, double sz,
                                  int lifetime, float yawDeg, double rise, float tiltDeg, int delay,
                                  int glowRgb, float glowStrength) {
        // A negative delay counts as none. The held ticks are added to the lifetime so the visible
        // part still lasts lifetime: lifetime 20 with delay 10 gives 30, the first 10 held.
        int held = Math.max(0, delay);
        // Heaves are always bottom-anchored with no grow-in and no anchor entity, so bottomCentre
        // is the point that stays put.
        BlockFxEntity e = prepared(level, bottomCentre, state, sx, sy, sz, lifetime + held, yawDeg, 0, true, -1);
        e.setDelay(held);
        e.setHeave((float) rise, tiltDeg);
        e.setHeaveGlow(glowRgb, glowStrength);
        level.addFreshEntity(e);
    }

    /** Create and configure a {@link BlockFxEntity} without spawning it. */
    private static BlockFxEntity prepared(ServerLevel level, Vec3 pos, BlockState state, double sx, double sy, double sz,
                                          int lifetime, float yawDeg, int growTicks, boolean anchorBottom, int anchorEntityId) {
        // Nothing is added to the level here. Callers must call addFreshEntity after any extra
        // setters.
        BlockFxEntity e = new BlockFxEntity(com.fensaro.awakened.content.AwakenedEntities.BLOCK_FX.get(), level);
        e.setPos(pos.x, pos.y, pos.z);
        e.configure(state, (float) sx, (float) sy, (float) sz, lifetime, yawDeg);
        e.setGrowTicks(growTicks);
        e.setAnchorBottom(anchorBottom);
        e.setAnchorEntity(anchorEntityId);
        return e;
    }

    /**
     * A thrown block launched with {@code velocity}, tumbling at {@code tumbleDegPerTick} and coming to
     * rest at {@code restY}.
     */
    public static BlockFxEntity blockThrown(ServerLevel level, Vec3 pos, BlockState state, double sx, double sy, double sz,
                                            int lifetime, float yawDeg, Vec3 velocity, double restY, float tumbleDegPerTick) {
        BlockFxEntity e = new BlockFxEntity(com.fensaro.awakened.content.AwakenedEntities.BLOCK_FX.get(), level);
        e.setPos(pos.x, pos.y, pos.z);
        e.configure(state, (float) sx, (float) sy, (float) sz, lifetime, yawDeg);
        // A thrown block sets no grow, anchor, alpha or tint, so it keeps whatever defaults
        // BlockFxEntity starts with.
        e.setLaunch(velocity, restY, tumbleDegPerTick);
        level.addFreshEntity(e);
        return e;
    }

    /** Forward is +Z; an unset or near-zero direction falls back to it. */
    private static final Vec3 FORWARD = new Vec3(0, 0, 1);

    /** Yaw (Minecraft convention) that points along {@code dir}. */
    public static float yawAlong(Vec3 dir) {
        // Yaw is 0 along +Z and 90 along +X. A zero vector gives 0.
        return (float) Math.toDegrees(Math.atan2(dir.x, dir.z));
    }

    /** Pitch (0 = level) that points along {@code dir}. */
    public static float pitchAlong(Vec3 dir) {
        double horiz = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // Pitch is positive downward: (0,-1,0) gives 90, (0,1,0) gives -90 and level gives 0. This
        // differs from Builder.along, which measures from straight up.
        return (float) Math.toDegrees(Math.atan2(-dir.y, horiz));
    }

    /** Normalise {@code dir}, falling back to forward (+Z) for an unset or near-zero vector. */
    public static Vec3 safeDir(Vec3 dir) {
        // Null and vectors shorter than 1e-6 both return the shared FORWARD constant, so the
        // result always has length 1.
        if (dir == null) return FORWARD;
        double len = dir.length();
        return len < 1.0e-6 ? FORWARD : dir.scale(1.0 / len);
    }

    /** Begin configuring a primitive of {@code kind} at {@code pos}; finish with {@link Builder#spawn}. */
    public static Builder effect(VfxEntity.Kind kind, Vec3 pos) {
        return new Builder(kind, pos);
    }

    /** Positional form of {@link #effect} for call sites that set every parameter. */
    public static void spawn(ServerLevel level, VfxEntity.Kind kind, Vec3 pos, double scale,
                             Vec3 secondary, int lifetime, int color, float intensity) {
        // Every parameter is applied with no defaults left, so callers pass the secondary and
        // intensity even for kinds that ignore them.
        effect(kind, pos).scale(scale).secondary(secondary).lifetime(lifetime)
                .color(color).intensity(intensity).spawn(level);
    }

    /** Fluent configuration of one {@link VfxEntity}. */
    public static final class Builder {
        private final VfxEntity.Kind kind;
        private final Vec3 pos;
        private double scale = 1;
        private Vec3 secondary = Vec3.ZERO;
        private int lifetime = 20;
        private float intensity = 1f;
        private int color = 0xFFC53A;
        /**
         * -1 is what reaches the entity when only one color was given.
         */
        private int color2 = -1;
        private float yaw;
        private float pitch;
        /**
         * -1 means no owner, and is sent unless owner() is called.
         */
        private int ownerId = -1;
        private float ownerDim = 1f;
        private boolean noDepth = false;
        private int delay = 0;

        /**
         * Package-private so outside code starts from Vfx.effect.
         */
        Builder(VfxEntity.Kind kind, Vec3 pos) {
            this.kind = kind;
            this.pos = pos;
        }

        public Builder scale(double scale) {
            this.scale = scale;
            return this;
        }

        public Builder secondary(Vec3 secondary) {
            this.secondary = secondary;
            return this;
        }

        public Builder lifetime(int ticks) {
            this.lifetime = ticks;
            return this;
        }

        public Builder intensity(float intensity) {
            this.intensity = intensity;
            return this;
        }

        /**
         * Only the first color is replaced. A second color set earlier on the same builder is
         * kept.
         */
        public Builder color(int rgb) {
            this.color = rgb;
            return this;
        }

        /** Two colors: {@code body} and {@code core}. */
        public Builder color(int body, int core) {
            this.color = body;
            this.color2 = core;
            return this;
        }

        /**
         * Last writer wins: a later orient replaces angles set by along, and the reverse.
         */
        public Builder orient(float yaw, float pitch) {
            this.yaw = yaw;
            this.pitch = pitch;
            return this;
        }

        /** Orient the effect along {@code dir} (see {@link #safeDir}). */
        public Builder along(Vec3 dir) {
            Vec3 n = safeDir(dir);
            // pitch is the angle from straight up; yaw steers around.
            float pitch = (float) Math.toDegrees(Math.acos(Mth.clamp(n.y, -1.0, 1.0)));
            float yaw = (float) Math.toDegrees(Math.atan2(n.x, n.z));
            return orient(yaw, pitch);
        }

        public Builder owner(int ownerEntityId) {
            this.ownerId = ownerEntityId;
            return this;
        }

        public Builder ownerDim(float dim) {
            this.ownerDim = dim;
            return this;
        }

        /** Set the owner entity and its dim factor together. */
        public Builder ownerView(int ownerEntityId, float dim) {
            return owner(ownerEntityId).ownerDim(dim);
        }

        /** Render without depth testing. */
        public Builder noDepth(boolean noDepth) {
            this.noDepth = noDepth;
            return this;
        }

        /** Hold the effect invisible for {@code ticks} before it starts. */
        public Builder delay(int ticks) {
            // Negative delays clamp to 0, so lifetime + delay never shrinks the lifetime.
            this.delay = Math.max(0, ticks);
            return this;
        }

        /** Finish configuring and spawn onto the server. */
        public void spawn(ServerLevel level) {
            // Same as spawnTracked with the entity discarded.
            spawnTracked(level);
        }

        /** Spawn onto the server and return the entity, when the caller must keep handling it. */
        public VfxEntity spawnTracked(ServerLevel level) {
            // Each call builds a new entity, so spawning the same builder twice gives two copies
            // with identical settings.
            VfxEntity e = new VfxEntity(AwakenedEntities.VFX.get(), level);
            e.setPos(pos.x, pos.y, pos.z);
            // The entity's lifetime includes the delay, so the visible span stays lifetime:
            // lifetime 20 with delay 5 sends 25.
            e.configure(kind, (float) scale, secondary, lifetime + delay,
                    intensity, color, color2, yaw, pitch);
            e.setOwnerId(ownerId);
            e.setOwnerDim(ownerDim);
            e.setNoDepth(noDepth);
            e.setDelay(delay);
            level.addFreshEntity(e);
            return e;
        }
    }
}
