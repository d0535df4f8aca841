package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.pyrokinetic.FlameTone;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Voxel sprite fire renderer: a layered composite of broad, soft camera-facing discs
 * under a core of solid, scrolling cubes coloured from a palette ladder.
 *
 * <p>Two shapes share the machinery: a column (cubes and discs scroll along the
 * {@code secondary} axis and recycle at the top) and a burst (cubes tossed out from the
 * origin with a closing ring of discs). {@code drawInrush} draws cubes converging along
 * the {@code secondary} axis. Cube and disc drawing lives in {@link VoxelFlameDraw}.
 */
public final class VoxelSpriteFireDrawer {

    private VoxelSpriteFireDrawer() {}

    /** Number of quantized alpha levels for the cube layer. */
    private static final int ENV_STEPS = 4;
    /** Disc layer alpha as a fraction of {@link #CUBE_ALPHA}. */
    private static final float DISC_FRAC = 0.5f;
    /** Rise rate along the column, in column fractions per tick. */
    private static final float SCROLL = 0.05f;
    /** Column fraction past which a scrolling cube is dropped. */
    private static final float POP_AT = 0.97f;
    /** Column sway amplitude as a fraction of the flame scale. */
    private static final float WIGGLE = 0.5f;
    /** Disc layer size factor (× the instance scale). */
    private static final float DISC_R = 0.85f;
    /** Downward pull on tossed burst cubes, per tick squared. */
    private static final float GRAVITY = 0.011f;
    private static final int BURST_DISCS = 5;
    private static final float BURST_CUBES_PER_AREA = 0.95f;
    private static final int BURST_CUBES_MIN = 8;
    private static final int BURST_CUBES_MAX = 64;
    /**
     * The half-size limit holds whatever the scale, so large bursts add cubes instead of growing
     * them.
     */
    private static final float BURST_HALF_CAP = 0.6f;
    private static final float BURST_LIFT_BASE = 1.5f;

    /**
     * Register the renderer for one kind pair with an injectable colour source.
     * {@code sprite} draws the column/burst shape, {@code inrush} the converging cubes.
     */
    public static void register(VfxEntity.Kind sprite, VfxEntity.Kind inrush, PaletteSource palette) {
        VfxComposites.register(
                sprite,
                (ps, sink, st, life) -> draw(ps, sink, st, life, palette));
        VfxComposites.register(
                inrush,
                (ps, sink, st, life) -> drawInrush(ps, sink, st, life, palette));
    }

    /** Supplies the palette a draw colours from, read from the render state. */
    @FunctionalInterface
    public interface PaletteSource {
        VoxelFlameDraw.Palette palette(VfxRenderState state);
    }

    /** Fire registration: the palette blended from the wire colours via {@link FlameTone}. */
    public static void register() {
        register(
                VfxEntity.Kind.FIRE_VOXEL_SPRITE,
                VfxEntity.Kind.FIRE_VOXEL_INRUSH,
                st -> VoxelFlameDraw.blend(FlameTone.blueFractionFromWire(st.color, st.color2)));
    }

    private static void draw(
            PoseStack ps, VfxDraw.Sink sink, VfxRenderState st, float life, PaletteSource palette) {
        float t = Mth.clamp(life, 0f, 1f);
        // Age counts from the end of the delay and is negative before it.
        float age = st.ageInTicks - st.delay;
        // Burst: a negative scale, or no scroll axis in secondary.
        boolean burst = st.scale < 0f || st.secondary.lengthSqr() < 1e-6;
        // Columns fade in a sine over the whole life; bursts flash in quickly and fade out.
        float cubeEnvRaw = burst ? Math.min(1f, t * 5f) * (1f - t)
                : (float) Math.sin(Math.PI * t);
        // Cube alpha is quantized to ENV_STEPS levels; the disc layer stays continuous.
        float cubeEnv = Math.round(cubeEnvRaw * ENV_STEPS) / (float) ENV_STEPS;
        float discEnv = burst
                ? Math.min(1f, t * 4f) * (float) Math.pow(1f - t, 1.15)
                : (float) Math.pow(Math.sin(Math.PI * t), 0.75);
        float breathe = VoxelFlameDraw.breathe(age, st.seed & 255);
        int aCube = VfxDraw.ia(CUBE_ALPHA * cubeEnv, st.intensity);
        // Capped at 255 before scaling by intensity, since breathe multiplies the disc alpha.
        int aDisc = VfxDraw.ia(Math.min(255f, CUBE_ALPHA * DISC_FRAC * discEnv * breathe), st.intensity);
        // Skip camera and palette work when neither layer would show; VfxDraw.ia results of 1 or
        // less are treated as invisible.
        if (aCube <= 1 && aDisc <= 1) return;

        Quaternionf q = VfxCam.orientation();
        Vector3f right = q.transform(new Vector3f(1f, 0f, 0f));
        Vector3f up = q.transform(new Vector3f(0f, 1f, 0f));

        VoxelFlameDraw.Palette ladders = palette.palette(st);
        int[] tiers = ladders.base();
        int seed = st.seed;
        float s = Math.abs(st.scale);
        int lifetime = st.lifetime;
        float kx = (float) st.secondary.x, ky = (float) st.secondary.y, kz = (float) st.secondary.z;
        // Bursts scale with the wider of a linear and an area term, e.g. s = 2 gives max(14, 4) =
        // 14 cubes; columns use 14 per unit scale, e.g. s = 0.5 gives 7, kept in 3..12.
        int cubes = burst ? Mth.clamp(Math.max(6 + Math.round(s * 4f), Math.round(s * s * BURST_CUBES_PER_AREA)),
                        BURST_CUBES_MIN, BURST_CUBES_MAX)
                : Mth.clamp(Math.round(s * 14f), 3, 12);
        int discs = burst ? BURST_DISCS : Mth.clamp(Math.round(cubes * 0.75f), 3, 6);

        // Burst frame: emission normal from secondary (+Y when absent); non-floor bursts
        // also get a tangent basis around that normal.
        final Vector3f n; final boolean floorBurst; Vector3f t1 = null, t2 = null;
        if (burst) {
            n = st.secondary.lengthSqr() < 1e-6 ? new Vector3f(0f, 1f, 0f)
                    : new Vector3f(kx, ky, kz).normalize();
            // Near-upward normals use the world-aligned floor toss, which has gravity and a
            // resting height; every other normal takes the oriented path.
            floorBurst = n.y > 0.9f;
            if (!floorBurst) {
                // The reference must not be near-parallel to n, or the cross product collapses;
                // this also covers normals pointing almost straight down.
                Vector3f ref = Math.abs(n.y) > 0.95f
                        ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f);
                t1 = new Vector3f(n).cross(ref).normalize();
                t2 = new Vector3f(n).cross(t1).normalize();
            }
        } else { n = null; floorBurst = false; }

        // Effectively final copies for capture by the draw lambda.
        final Vector3f fn = n, ft1 = t1, ft2 = t2;
        VfxDraw.flame(ps, sink, (pose, vc) -> {
            if (burst) {
                for (int c = 0; c < cubes; c++) {
                    // The life fraction t becomes the cube's u, and t × lifetime is the elapsed
                    // time in ticks used by the toss.
                    if (floorBurst) burstCube(pose, vc, s, seed, c, t, t * lifetime, age, aCube, ladders);
                    else orientedBurstCube(pose, vc, s, seed, c, t, t * lifetime, age, aCube, ladders, fn);
                }
                // Ring of discs widening around the origin, starting slightly after the burst.
                if (aDisc > 1) {
                    // The ring holds still for the first 8% of life, then spreads over the rest.
                    float spread = Mth.clamp((t - 0.08f) / 0.92f, 0f, 1f);
                    // Ease-out growth: spread 0.5 gives 1 - 0.25 = 0.75, so a radius of 0.825 × s.
                    float ringR = s * 1.1f * (1f - (1f - spread) * (1f - spread));
                    float discR = s * 0.48f * (0.6f + 0.8f * spread);
                    for (int m = 0; m < BURST_DISCS; m++) {
                        // Five discs a fifth of a turn apart, rotated by a seeded offset of up to
                        // 1.55 rad.
                        float am = (float) (Math.PI * 2 * m / 5.0) + (seed & 31) * 0.05f;
                        float lift = 0.3f + 0.5f * VoxelFlameDraw.noise01(seed, m, 40) * spread;
                        // Sampled at 1 - spread, so the colour position runs opposite to the
                        // ring's growth.
                        int rgb = VoxelFlameDraw.gradient(tiers, 1f - spread);
                        float wx, wy, wz;
                        if (floorBurst) {
                            wx = Mth.cos(am) * ringR;
                            wy = lift;
                            wz = Mth.sin(am) * ringR;
                        } else {
                            // Ring laid in the tangent plane, lifted along the normal.
                            float ca = Mth.cos(am) * ringR, sa = Mth.sin(am) * ringR;
                            wx = ft1.x * ca + ft2.x * sa + fn.x * lift;
                            wy = ft1.y * ca + ft2.y * sa + fn.y * lift;
                            wz = ft1.z * ca + ft2.z * sa + fn.z * lift;
                        }
                        VoxelFlameDraw.disc(pose, vc, wx, wy, wz, right, up, discR, aDisc, rgb);
                    }
                }
                return;
            }
            float amp = s * WIGGLE;
            // Per-instance sway phase.
            float swayPhase = (seed & 255) * 0.19f;

            // Cube column scrolling along the secondary axis.
            for (int c = 0; c < cubes; c++) columnCube(
                    pose, vc, s, seed, c, age, aCube, ladders, kx, ky, kz, amp, swayPhase);

            // Broad disc layer along the scroll axis with the same sway.
            if (aDisc > 1) for (int k = 0; k < discs; k++) {
                // Staggered by k / discs and scrolled with age; the fractional part below wraps
                // each disc back to the base.
                float u = (float) k / discs + age * SCROLL;
                u -= Mth.floor(u);
                // The sine taper fades a disc out at both ends of the column, so wrapping to the
                // base shows no jump.
                int a = (int) (aDisc * (float) Math.pow(Math.sin(Math.PI * u), 0.6));
                if (a <= 1) continue;
                float wx = amp * u * Mth.sin(u * 6.8f + swayPhase + age * 0.12f);
                float wz = amp * u * Mth.sin(u * 9.1f + 1.7f + swayPhase * 0.7f + age * 0.09f);
                int rgb = VoxelFlameDraw.gradient(tiers, u);
                VoxelFlameDraw.disc(pose, vc, kx * u + wx, ky * u, kz * u + wz, right, up, s * DISC_R * (1f - 0.25f * u) * breathe, a, rgb);
            }
        });
    }

    /** Peak cube alpha. */
    private static final float CUBE_ALPHA = 135f;

    /** One scrolling column cube: seeded offset/size/twist, height-tiered alpha and colour. */
    private static void columnCube(
            PoseStack.Pose pose, VertexConsumer vc, float s, int seed, int c,
            float age, int aPeak, VoxelFlameDraw.Palette ladders,
            float kx, float ky, float kz, float amp, float swayPhase) {
        int[] tiers = ladders.pick(seed + c);
        float u = VoxelFlameDraw.noise01(seed, c, 0) + age * SCROLL;
        u -= Mth.floor(u);
        // Cubes past the pop cut are dropped until they recycle to the base.
        if (u > POP_AT) return;
        // Four height bands: u below 0.25 is tier 0, up to 0.97 is tier 3; each band lowers the
        // alpha by 20% and the size by 16%.
        int tier = Math.min(3, (int) (u * ENV_STEPS));
        int a = (int) (aPeak * (1f - 0.2f * tier));
        if (a <= 1) return;
        float wx = amp * u * Mth.sin(u * 6.8f + swayPhase + age * 0.12f);
        float wz = amp * u * Mth.sin(u * 9.1f + 1.7f + swayPhase * 0.7f + age * 0.09f);
        // Sideways scatter narrows toward the top of the column.
        float spread = s * 0.5f * (1f - 0.5f * u);
        float bx = (VoxelFlameDraw.noise01(seed, c, 1) - 0.5f) * 2f * spread;
        float bz = (VoxelFlameDraw.noise01(seed, c, 2) - 0.5f) * 2f * spread;
        float half = s * (0.16f + 0.12f * VoxelFlameDraw.noise01(seed, c, 3)) * (1f - 0.16f * tier);
        // The modulo keeps the rotation axis within 0..2 should the noise reach 1.
        int axis = (int) (VoxelFlameDraw.noise01(seed, c, 4) * 3f) % 3;
        float spin = (0.05f + 0.11f * VoxelFlameDraw.noise01(seed, c, 5))
                * (VoxelFlameDraw.noise01(seed, c, 6) > 0.5f ? 1f : -1f);
        float ang = VoxelFlameDraw.noise01(seed, c, 7) * 6.2832f + age * spin;
        VoxelFlameDraw.cube(pose, vc, kx * u + wx + bx, ky * u, kz * u + wz + bz, half, axis, ang, a, tiers[tier]);
    }

    /** Maximum outward travel of a burst cube, as a multiple of the scale. */
    private static final float TRAVEL_CAP_MUL = 1.5f;

    private static float travelCap(float s) {
        return s * TRAVEL_CAP_MUL;
    }

    /** Burst cube half-size: seeded, capped, and shrinking with the tier. */
    private static float burstHalf(float s, int seed, int c, int tier) {
        float half = Math.min(BURST_HALF_CAP, s * (0.14f + 0.1f * VoxelFlameDraw.noise01(seed, c, 23)));
        return half * (1f - 0.18f * tier);
    }

    private static final float INRUSH_SPREAD = 0.45f;
    private static final float INRUSH_SWIRL = 0.3f;
    private static void burstCube(PoseStack.Pose pose, VertexConsumer vc, float s, int seed, int c,
                                  float u, float t, float age, int aPeak, VoxelFlameDraw.Palette ladders) {
        int[] tiers = ladders.pick(seed + c);
        // The tier comes from life, not height, and the colour index 3 - tier runs the ladder in
        // reverse.
        int tier = Math.min(3, (int) (u * 4f));
        int a = (int) (aPeak * (1f - 0.22f * tier));
        if (a <= 1) return;
        float yaw = VoxelFlameDraw.noise01(seed, c, 20) * 6.2832f;
        float sp = s * (0.075f + 0.055f * VoxelFlameDraw.noise01(seed, c, 21));
        // Larger bursts toss higher: s = 6 gives sqrt(4) = 2; any scale of 1.5 or below keeps 1.
        float lift = Math.max(1f, Mth.sqrt(s / BURST_LIFT_BASE));
        float vy0 = (0.1f + 0.12f * VoxelFlameDraw.noise01(seed, c, 22)) * lift;
        float half = burstHalf(s, seed, c, tier);
        // Parametric toss: out = sp×t capped at travelCap, height 0.3 + vy0×t minus
        // gravity, clamped so the cube rests just above the surface.
        float cy = Math.max(0.12f + half, 0.30f + vy0 * t - GRAVITY * t * t);
        float spin = 0.25f * (VoxelFlameDraw.noise01(seed, c, 25) > 0.5f ? 1f : -1f);
        float ang = VoxelFlameDraw.noise01(seed, c, 24) * 6.2832f + age * spin;
        int axis = (int) (VoxelFlameDraw.noise01(seed, c, 26) * 3f) % 3;
        // Outward travel grows linearly in ticks and stops at 1.5 × s.
        float out = Math.min(sp * t, travelCap(s));
        VoxelFlameDraw.cube(pose, vc, Mth.cos(yaw) * out, cy, Mth.sin(yaw) * out,
                half, axis, ang, a, tiers[3 - tier]);
    }

    /** Burst cube thrown along a seeded direction biased toward the surface normal {@code n}. */
    private static void orientedBurstCube(PoseStack.Pose pose, VertexConsumer vc, float s, int seed, int c,
                                          float u, float t, float age, int aPeak, VoxelFlameDraw.Palette ladders,
                                          Vector3f n) {
        int[] tiers = ladders.pick(seed + c);
        int tier = Math.min(3, (int) (u * 4f));
        int a = (int) (aPeak * (1f - 0.22f * tier));
        if (a <= 1) return;
        float dx = (VoxelFlameDraw.noise01(seed, c, 20) - 0.5f) * 2f;
        float dy = (VoxelFlameDraw.noise01(seed, c, 27) - 0.5f) * 2f;
        float dz = (VoxelFlameDraw.noise01(seed, c, 28) - 0.5f) * 2f;
        // A random vector in the unit cube, weighted 0.8, plus n weighted 1.2 pulls most throws
        // toward the normal.
        Vector3f dir = new Vector3f(dx, dy, dz).mul(0.8f).add(new Vector3f(n).mul(1.2f));
        // Falls back to n if the sum cancels, since normalizing a zero vector gives NaN.
        if (dir.lengthSquared() < 0.0001f) dir.set(n);
        dir.normalize();
        float sp = s * (0.075f + 0.055f * VoxelFlameDraw.noise01(seed, c, 21));
        float half = burstHalf(s, seed, c, tier);
        float out = Math.min(sp * t, travelCap(s));
        // Slight downward droop along world Y.
        float droop = 0.0055f * t * t;
        float spin = 0.25f * (VoxelFlameDraw.noise01(seed, c, 25) > 0.5f ? 1f : -1f);
        float ang = VoxelFlameDraw.noise01(seed, c, 24) * 6.2832f + age * spin;
        int axis = (int) (VoxelFlameDraw.noise01(seed, c, 26) * 3f) % 3;
        // The 0.1 offset along n starts each cube just off the surface.
        VoxelFlameDraw.cube(pose, vc, dir.x * out + n.x * 0.1f, dir.y * out + n.y * 0.1f - droop,
                dir.z * out + n.z * 0.1f, half, axis, ang, a, tiers[3 - tier]);
    }

    private static final float INRUSH_STAGGER = 0.6f;
    private static final int INRUSH_CUBES_MIN = 6;
    private static final int INRUSH_CUBES_MAX = 16;
    private static final float INRUSH_FADE_FRAC = 0.12f;
    private static void drawInrush(PoseStack ps, VfxDraw.Sink sink, VfxRenderState st, float life, PaletteSource palette) {
        float t = Mth.clamp(life, 0f, 1f);
        float age = st.ageInTicks - st.delay;
        // Full strength until the last 12% of life, then a linear fade.
        float env = t > 0.88f ? (1f - t) / 0.12f : 1f;
        float breathe = VoxelFlameDraw.breathe(age, st.seed & 255);
        int aCube = VfxDraw.ia(CUBE_ALPHA * env, st.intensity);
        int aDisc = VfxDraw.ia(Math.min(255f, CUBE_ALPHA * DISC_FRAC * env * breathe), st.intensity);
        if (aCube <= 1 && aDisc <= 1) return;

        Quaternionf q = VfxCam.orientation();
        Vector3f right = q.transform(new Vector3f(1f, 0f, 0f));
        Vector3f up = q.transform(new Vector3f(0f, 1f, 0f));

        VoxelFlameDraw.Palette ladders = palette.palette(st);
        int[] tiers = ladders.base();
        int seed = st.seed;
        float s = Math.abs(st.scale);
        float kx = (float) st.secondary.x, ky = (float) st.secondary.y, kz = (float) st.secondary.z;
        int cubes = Mth.clamp(Math.round(s * 12f), INRUSH_CUBES_MIN, INRUSH_CUBES_MAX);
        int discs = Mth.clamp(Math.round(cubes * 0.5f), 3, 6);
        Vector3f k = new Vector3f(kx, ky, kz);
        // Only the basis needs a unit axis; positions below use the raw secondary, so its length
        // sets how far the inrush travels.
        if (k.lengthSquared() < 1e-6f) return;   // no direction: nothing to draw
        k.normalize();
        // Same non-parallel reference choice as the burst frame.
        Vector3f ref = Math.abs(k.y) > 0.95f ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f);
        Vector3f t1 = new Vector3f(k).cross(ref).normalize();
        Vector3f t2 = new Vector3f(k).cross(t1).normalize();
        // Leading progress along the axis; each cube/disc trails it by a staggered offset.
        float lead = t * 1.6f;
        VfxDraw.flame(ps, sink, (pose, vc) -> {
            for (int c = 0; c < cubes; c++) {
                // Example with 10 cubes: cube 5 trails by 0.3, so it starts moving at t = 0.1875.
                float u = lead - INRUSH_STAGGER * ((float) c / cubes);
                if (u > 1f) continue;
                // Cubes not yet started wait at the origin with a slower swirl.
                boolean pooled = u < 0f;
                u = Math.max(0f, u);
                int[] cube = ladders.pick(seed + c);
                int tier = Math.min(3, (int) (u * 4f));
                // Alpha runs from 70% at the origin to full at the far end.
                int a = (int) (aCube * (0.7f + 0.3f * u));
                if (a <= 1) continue;
                // The swirl radius shrinks to zero as u reaches 1, so cubes close in on the axis
                // end.
                float spread = s * INRUSH_SPREAD * (1f - u) * (0.5f + VoxelFlameDraw.noise01(seed, c, 1));
                float phi = VoxelFlameDraw.noise01(seed, c, 2) * 6.2832f
                        + age * INRUSH_SWIRL * (1f + u) * (pooled ? 0.4f : 1f);
                float ca = Mth.cos(phi) * spread, sa = Mth.sin(phi) * spread;
                float px = kx * u + t1.x * ca + t2.x * sa;
                float py = ky * u + t1.y * ca + t2.y * sa;
                float pz = kz * u + t1.z * ca + t2.z * sa;
                float half = s * (0.16f + 0.12f * VoxelFlameDraw.noise01(seed, c, 3));
                int axis = (int) (VoxelFlameDraw.noise01(seed, c, 4) * 3f) % 3;
                float spin = (0.1f + 0.16f * VoxelFlameDraw.noise01(seed, c, 5))
                        * (VoxelFlameDraw.noise01(seed, c, 6) > 0.5f ? 1f : -1f);
                float ang = VoxelFlameDraw.noise01(seed, c, 7) * 6.2832f + age * spin;
                VoxelFlameDraw.cube(pose, vc, px, py, pz, half, axis, ang, a, cube[tier]);
            }
            // Disc wisps converging along the same axis.
            if (aDisc > 1) for (int m = 0; m < discs; m++) {
                // Clamped rather than skipped, so discs wait at the origin and then rest at the
                // far end.
                float u = Mth.clamp(lead - INRUSH_STAGGER * ((m + 0.5f) / discs), 0f, 1f);
                int rgb = VoxelFlameDraw.gradient(tiers, u);
                VoxelFlameDraw.disc(pose, vc, kx * u, ky * u, kz * u, right, up, s * DISC_R * (1f - 0.4f * u) * breathe, aDisc, rgb);
            }
        });
    }
}
