package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Bespoke shapes for the Kinetic VFX family: a spreading front of cubes and an arcing strand of
 * cube-pixels, both drawn with {@link VoxelFlameDraw}'s solid cubes.
 */
public final class KineticComposites {
    private KineticComposites() {
    }

    /** Registers the kinetic sprite palette and the kinetic composite drawers. */
    public static void register() {
        VoxelSpriteFireDrawer.register(VfxEntity.Kind.KINETIC_VOXEL_SPRITE,
                VfxEntity.Kind.KINETIC_VOXEL_INRUSH, KineticComposites::palette);
        VfxComposites.register(VfxEntity.Kind.KINETIC_CUBE_FRONT, KineticComposites::cubeFront);
        VfxComposites.register(VfxEntity.Kind.KINETIC_PIXEL_ARC, KineticComposites::pixelArc);
    }

    static VoxelFlameDraw.Palette palette(VfxRenderState state) {
        return ladders(state.color, state.color2);
    }

    static VoxelFlameDraw.Ladders ladders(int body, int color2) {
        long key = ((long) (body & 0xFFFFFF) << 32) | (color2 & 0xFFFFFFFFL);
        VoxelFlameDraw.Ladders l = LADDERS.get(key);
        if (l == null) {
            int mid = color2 == -1 ? VfxColor.lighten(body, DERIVED_MID) : color2;
            l = VoxelFlameDraw.ladders(body, mid, VfxColor.lighten(mid, TIP_LIFT), HUE_SPREAD);
            LADDERS.put(key, l);
        }
        return l;
    }

    private static final int ENV_STEPS = 4;
    private static final float CUBE_ALPHA = 150f;
    private static final float DERIVED_MID = 0.35f;    // lightening of the body colour when no second colour is set
    private static final float TIP_LIFT = 0.60f;       // lightening of the mid colour for the tip
    private static final float HUE_SPREAD = 12f;
    private static final float JITTER_WINDOW_TICKS = 2f;
    private static final float GOLDEN = 2.39996f;

    // ---- cube-front ----
    private static final float FRONT_CUBES_PER_BLOCK = 7f;
    private static final int FRONT_CUBES_MIN = 10;
    private static final int FRONT_CUBES_MAX = 56;
    private static final float FRONT_HALF_MIN = 0.11f, FRONT_HALF_SPAN = 0.09f, FRONT_HALF_CAP = 0.34f;
    private static final float FRONT_START = 0.12f;    // starting radius as a fraction of the full ring
    private static final float FRONT_HOP_MIN = 0.10f, FRONT_HOP_SPAN = 0.22f; // hop height, peaking mid-life
    private static final float FRONT_POP_AT = 0.94f;
    private static final int FRONT_DISCS = 6;
    private static final float FRONT_DISC_FRAC = 0.32f;
    /** {@link #floorTop} scan window: blocks above and below the start point. */
    private static final int FLOOR_SCAN_UP = 1, FLOOR_SCAN_DOWN = 5;

    // ---- pixel-arc ----
    private static final float ARC_SEGS_PER_BLOCK = 5f;
    private static final int ARC_SEGS_MIN = 3;
    private static final int ARC_SEGS_MAX = 9;
    private static final float ARC_JITTER = 0.18f, ARC_JITTER_LEN_FRAC = 0.30f;
    private static final float ARC_HALF = 0.05f, ARC_HALF_SPAN = 0.5f;
    /** Spacing of chain cubes, in cube half-sizes. */
    private static final float ARC_STEP_HALVES = 1.7f;
    private static final float ARC_FORK_LEN = 0.35f;

    private static final Map<Long, VoxelFlameDraw.Ladders> LADDERS = new HashMap<>();
    private static final Vector3f ORIGIN = new Vector3f();

    /** A ring of cubes spreading outward from the centre, with a ring of discs around it. */
    private static void cubeFront(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
        // Life is clamped so the envelopes, ease and tier below stay in range for values outside
        // 0..1.
        float lifeC = Mth.clamp(life, 0f, 1f);
        float age = state.ageInTicks - state.delay;
        // The envelope rises over the first fifth of life and then decays as (1 - life)^0.8. At
        // life 0.2 it is 1 * 0.8^0.8 ≈ 0.84.
        float envRaw = Math.min(1f, lifeC * 5f) * (float) Math.pow(1f - lifeC, 0.8);
        // This snaps the envelope to quarter steps, so alpha changes in jumps. For example, 0.84 *
        // 4 = 3.34 rounds to 3, giving 0.75.
        float env = Math.round(envRaw * ENV_STEPS) / (float) ENV_STEPS;
        float discEnv = Math.min(1f, lifeC * 4f) * (1f - lifeC);
        int aCube = VfxDraw.ia(CUBE_ALPHA * env, state.intensity);
        int aDisc = VfxDraw.ia(48f * discEnv, state.intensity);
        // Nothing is drawn once both the cubes and the discs are at alpha 1 or below.
        if (aCube <= 1 && aDisc <= 1) return;

        float radius = Math.abs(state.scale);
        // A secondary.x of zero or below means thickness 1. A secondary.y above zero selects
        // surface mode, which skips floor seating.
        float thick = state.secondary.x <= 0 ? 1f : (float) state.secondary.x;
        boolean surface = state.secondary.y > 0;
        int seed = state.seed;
        // At radius 3 and thickness 1 this gives round(21) = 21 cubes. The count is always kept
        // within 10..56.
        int cubes = Mth.clamp(Math.round(radius * FRONT_CUBES_PER_BLOCK * thick), FRONT_CUBES_MIN, FRONT_CUBES_MAX);
        VoxelFlameDraw.Palette ladders = ladders(state.color, state.color2);
        int[] tiers = ladders.base(); // disc colours; cubes pick their own ladder

        Quaternionf q = VfxCam.orientation();
        if (surface) {
            q = new Quaternionf().rotationY(state.yaw * Mth.DEG_TO_RAD)
                    .rotateX(state.pitch * Mth.DEG_TO_RAD).conjugate().mul(q);
        }
        Vector3f right = q.transform(new Vector3f(1, 0, 0));
        Vector3f up = q.transform(new Vector3f(0, 1, 0));

        // Away from a surface, each cube is seated on the ground below its own point.
        ClientLevel level = surface ? null : Minecraft.getInstance().level;
        double wx = state.worldPos.x, wy = state.worldPos.y, wz = state.worldPos.z;
        FloorSeats seats = floorSeats(level, state.seed, cubes);

        // The ease-out is quadratic, so life 0.5 gives 0.75 of the spread.
        float ease = 1f - (1f - lifeC) * (1f - lifeC);
        float[] px = new float[cubes], py = new float[cubes], pz = new float[cubes], half = new float[cubes];
        for (int c = 0; c < cubes; c++) {
            // Golden-angle steps keep successive cubes well spread around the ring. Up to 0.7 rad
            // of noise breaks the regular pattern.
            float ang = c * GOLDEN + VoxelFlameDraw.noise01(seed, c, 1) * 0.7f;
            float speed = 0.85f + 0.3f * VoxelFlameDraw.noise01(seed, c, 2);
            // Each cube starts between 0.5 and 1.5 times 12% of the radius.
            float r0 = radius * FRONT_START * (0.5f + VoxelFlameDraw.noise01(seed, c, 3));
            float r = r0 + (radius - r0) * Math.min(1f, ease * speed);    // faster cubes reach the rim sooner
            // The half-size is 0.11..0.20, scaled by thickness and capped at 0.34.
            float h = Math.min(FRONT_HALF_CAP, (FRONT_HALF_MIN + FRONT_HALF_SPAN * VoxelFlameDraw.noise01(seed, c, 4)) * thick);
            // The sine factor makes the hop zero at birth and death, with its peak at life 0.5.
            float hop = (FRONT_HOP_MIN + FRONT_HOP_SPAN * VoxelFlameDraw.noise01(seed, c, 5)) * thick
                    * Mth.sin(lifeC * Mth.PI);
            float x = Mth.cos(ang) * r, z = Mth.sin(ang) * r;
            // Seat each cube on top of the real ground at its own point, so the ring traces the
            // block tops it passes over.
            float floor = level == null ? 0f : seats.seat(level, c, wx + x, wy, wz + z) - (float) wy;
            px[c] = x;
            // Adding h lifts the cube's centre so its bottom rests on the floor.
            py[c] = floor + h + hop;
            pz[c] = z;
            half[c] = h;
        }

        float ringR = radius * ease;
        VfxDraw.flame(ps, sink, (pose, vc) -> {
            for (int c = 0; c < cubes; c++) {
                // This must match the progress formula in the position loop, using noise channel 2
                // and the same 0.85 + 0.3 speed. Otherwise the pop test would no longer track
                // where the cube actually is.
                float u = Math.min(1f, ease * (0.85f + 0.3f * VoxelFlameDraw.noise01(seed, c, 2)));
                if (u >= FRONT_POP_AT && lifeC > 0.5f) continue; // cubes at the rim vanish in the second half of life
                // The tier goes 0..3 over life, and life 1 is clamped to 3. Each tier costs 18%
                // alpha and 12% size, and walks the ladder from index 3 down to 0.
                int tier = Math.min(3, (int) (lifeC * ENV_STEPS));
                int a = (int) (aCube * (1f - 0.18f * tier));
                if (a <= 1) continue;
                int[] cube = ladders.pick(seed + c);
                // The % 3 keeps the axis at 0..2 even if the noise reaches 1.
                int axis = (int) (VoxelFlameDraw.noise01(seed, c, 6) * 3f) % 3;
                float spin = (0.18f + 0.22f * VoxelFlameDraw.noise01(seed, c, 7))
                        * (VoxelFlameDraw.noise01(seed, c, 8) > 0.5f ? 1f : -1f);
                float ang = VoxelFlameDraw.noise01(seed, c, 9) * 6.2832f + age * spin;
                VoxelFlameDraw.cube(pose, vc, px[c], py[c], pz[c], half[c] * (1f - 0.12f * tier),
                        axis, ang, a, cube[3 - tier]);
            }
            if (aDisc > 1) {
                float discR = radius * 0.22f * thick * (0.7f + 0.6f * ease);
                for (int m = 0; m < FRONT_DISCS; m++) {
                    // The seed turns the whole disc ring by up to 31 * 0.05 = 1.55 rad.
                    float am = (float) (Math.PI * 2 * m / FRONT_DISCS) + (seed & 31) * 0.05f;
                    int rgb = VoxelFlameDraw.gradient(tiers, 1f - lifeC);
                    VoxelFlameDraw.disc(pose, vc, Mth.cos(am) * ringR * 0.9f, 0.25f * thick,
                            Mth.sin(am) * ringR * 0.9f, right, up, discR, aDisc, rgb);
                }
            }
        });
    }

    /**
     * Each cube's resting floor height, memoized per effect so the ground is only scanned again
     * when a cube moves into a different block column.
     */
    static final class FloorSeats {
        private static final long UNSET = Long.MIN_VALUE; // no column is parked at the packed (0, 0)
        private final long[] column;
        private final float[] seat;
        private final int up, down;

        FloorSeats(int cubes) {
            this(cubes, FLOOR_SCAN_UP, FLOOR_SCAN_DOWN);
        }

        FloorSeats(int cubes, int up, int down) {
            this.column = new long[cubes];
            this.seat = new float[cubes];
            this.up = up;
            this.down = down;
            Arrays.fill(column, UNSET);
        }

        float seat(ClientLevel level, int c, double x, double y, double z) {
            // x fills the high 32 bits. z is masked so a negative z cannot sign-extend into x's
            // bits.
            long col = (((long) Mth.floor(x)) << 32) | (Mth.floor(z) & 0xFFFFFFFFL);
            // The memo length is fixed when it is built. Any cube index past it falls back to an
            // unmemoized scan.
            if (c >= column.length) return (float) floorTop(level, x, y, z, up, down); // cubes beyond the memo scan every call
            // Only the column is compared. A change of y within the same column reuses the old
            // seat.
            if (column[c] != col) {
                column[c] = col;
                seat[c] = (float) floorTop(level, x, y, z, up, down);
            }
            return seat[c];
        }
    }

    /**
     * The seat memo lives on the effect's entity, since the drawer itself is shared. Without a
     * level or entity, an empty memo is returned that is thrown away after the frame.
     */
    static FloorSeats floorSeats(ClientLevel level, int entityId, int cubes) {
        if (level == null || !(level.getEntity(entityId) instanceof VfxEntity shell)) {
            return new FloorSeats(0);
        }
        return shell.drawerMemo(FloorSeats.class, () -> new FloorSeats(cubes));
    }

    /** Top of the first solid collision shape scanning down from above the point, or {@code y} if none. */
    static double floorTop(ClientLevel level, double x, double y, double z) {
        return floorTop(level, x, y, z, FLOOR_SCAN_UP, FLOOR_SCAN_DOWN);
    }

    static double floorTop(ClientLevel level, double x, double y, double z, int up, int down) {
        // The scan covers up + down + 1 blocks downward. With the defaults that is 7 blocks, from
        // y + 1 to y - 5.
        BlockPos.MutableBlockPos pos = BlockPos.containing(x, y + up, z).mutable();
        for (int i = 0; i <= up + down; i++, pos.move(0, -1, 0)) {
            BlockState st = level.getBlockState(pos);
            if (st.isAir()) continue;
            VoxelShape shape = st.getCollisionShape(level, pos);
            // The shape's max Y is block-local, so a bottom slab yields pos.y + 0.5. Non-air
            // blocks with no collision shape are passed through.
            if (!shape.isEmpty()) return pos.getY() + shape.max(Direction.Axis.Y);
        }
        // Returning y itself gives a floor offset of 0 when nothing solid is found.
        return y;
    }

    // ---- pixel-strand ----

    private static void pixelArc(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
        float lifeC = Mth.clamp(life, 0f, 1f);
        float age = state.ageInTicks - state.delay;
        Vector3f end = new Vector3f((float) state.secondary.x, (float) state.secondary.y, (float) state.secondary.z);
        float len = end.length();
        if (len < 0.03f) return;    // too short to draw

        // Fading by 1 - life^2 holds near full early and drops late. At life 0.8 it is 0.36, which
        // quantizes to 0.25.
        float envRaw = 1f - lifeC * lifeC;
        float env = Math.round(envRaw * ENV_STEPS) / (float) ENV_STEPS;
        int aCube = VfxDraw.ia(CUBE_ALPHA * env, state.intensity);
        if (aCube <= 1) return;

        // The jitter seed changes only every 2 ticks, so the bolt reshapes at that rate rather
        // than every frame. Scaling the seed by 31 keeps different effects apart.
        int window = state.seed * 31 + (int) (age / JITTER_WINDOW_TICKS);
        int seed = state.seed;
        float s = Math.max(0.05f, state.scale);
        // An arc of length 1 gets 5 segments. The count is kept within 3..9.
        int segs = Mth.clamp(Math.round(len * ARC_SEGS_PER_BLOCK), ARC_SEGS_MIN, ARC_SEGS_MAX);
        // On short arcs the jitter is limited to 30% of the length. For example, 0.3 blocks allows
        // 0.09.
        float jitter = Math.min(ARC_JITTER, len * ARC_JITTER_LEN_FRAC);
        Vector3f[] joints = VelocityStreaks.boltJoints(ORIGIN, end, segs, jitter, window);
        if (joints == null) return;
        VoxelFlameDraw.Palette ladders = ladders(state.color, state.color2);

        int forkJoint = segs > 2 ? 1 + (int) (VelocityStreaks.noise(window, 1, 5) * (segs - 1)) : -1;
        Vector3f[] fork = null;
        if (forkJoint > 0) {    // forks branch from an inner joint
            double phi = VelocityStreaks.noise(window, 2, 5) * Math.PI * 2;
            Vector3f axis = new Vector3f(end).normalize();
            Vector3f p1 = VelocityStreaks.perpendicular(axis);
            Vector3f p2 = new Vector3f(axis).cross(p1).normalize();
            // The fork direction is a perpendicular plus half the axis, which leans the fork
            // forward by atan(0.5) ≈ 27°.
            Vector3f dir = new Vector3f(p1).mul((float) Math.cos(phi))
                    .add(new Vector3f(p2).mul((float) Math.sin(phi))).add(new Vector3f(axis).mul(0.5f)).normalize();
            Vector3f tip = new Vector3f(dir).mul(len * ARC_FORK_LEN).add(joints[forkJoint]);
            // A different seed keeps the fork's jitter from copying the main strand's.
            fork = VelocityStreaks.boltJoints(joints[forkJoint], tip, 2, jitter * 0.6f, window * 7919);
        }
        Vector3f[] forkPts = fork;

        VfxDraw.flame(ps, sink, (pose, vc) -> {
            // The fork continues from the main strand's last lane, so its cubes draw different
            // noise.
            int lane = chain(pose, vc, joints, s, seed, window, age, aCube, ladders, 0, false);
            if (forkPts != null) chain(pose, vc, forkPts, s * 0.7f, seed, window, age, (int) (aCube * 0.7f), ladders, lane, true);
        });
    }

    /**
     * Cubes along each link, spaced by cube size so the count tracks the link's length.
     * Returns the lane after the last cube drawn.
     */
    private static int chain(PoseStack.Pose pose, VertexConsumer vc, Vector3f[] joints, float s,
                             int seed, int window, float age, int aCube, VoxelFlameDraw.Palette ladders, int lane, boolean cool) {
        Vector3f p = new Vector3f();
        for (int i = 1; i < joints.length; i++) {
            Vector3f a = joints[i - 1], b = joints[i];
            float segLen = a.distance(b);
            float half = ARC_HALF * s;
            // At s = 1 the spacing is 0.05 * 1.7 = 0.085. A 0.5-long link then gets ceil(5.9) = 6
            // cubes, and every link gets at least one.
            int n = Math.max(1, Mth.ceil(segLen / (half * ARC_STEP_HALVES)));
            for (int k = 0; k < n; k++, lane++) {
                // Sampling at segment midpoints keeps cubes off the shared joints, so joints are
                // not doubled.
                float t = (k + 0.5f) / n;
                p.set(a).lerp(b, t);
                // The cube size varies by ±25% around half.
                float h = half * (1f + ARC_HALF_SPAN * (VoxelFlameDraw.noise01(window, lane, 11) - 0.5f));
                int[] cube = ladders.pick(seed + lane);
                // mostly the top tier, some one tier down; the fork sits one tier lower
                int tier = (VoxelFlameDraw.noise01(window, lane, 12) < DERIVED_MID ? 2 : 3) - (cool ? 1 : 0);
                int axis = (int) (VoxelFlameDraw.noise01(seed, lane, 13) * 3f) % 3;
                float ang = VoxelFlameDraw.noise01(window, lane, 14) * 6.2832f + age * 0.3f;
                VoxelFlameDraw.cube(pose, vc, p.x, p.y, p.z, h, axis, ang, aCube, cube[tier]);
            }
        }
        return lane;
    }
}
