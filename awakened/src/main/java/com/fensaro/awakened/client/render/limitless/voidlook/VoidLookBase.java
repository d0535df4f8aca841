/*
 * Draws the Void domain each frame from a VoidCue. draw fills one reused Ctx with the timings and
 * the camera-relative centre, then runs three passes in order: the ball (only while the shell
 * radius is above 0.05), the centre glint, and the black veil. The ball pass builds the horizontal
 * mouth frame and the sky sphere, then hands the Ctx to the subclass's inside and outside looks,
 * collecting frozen gazes first when the camera is inside. Subclasses draw with the protected
 * helpers, which read that same Ctx and refill the shared pts, widths and colors arrays, so an
 * instance handles one draw at a time.
 */
package com.fensaro.awakened.client.render.limitless.voidlook;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.FrozenGaze;
import com.fensaro.awakened.client.render.limitless.LimitlessComfort;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessLook;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.SpaceBend;
import com.fensaro.awakened.client.render.limitless.VoidSky;
import com.fensaro.awakened.content.limitless.domain.VoidTimings;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared renderer for the Void domain. A per-look {@link Ctx} holds the sky sphere, eclipse ramps,
 * the camera-relative centre and the frozen-gaze state; this base runs the per-frame ball, veil and
 * glint passes, and subclasses supply the inside/outside looks and the glow colour.
 */
public abstract class VoidLookBase implements LimitlessLook<VoidCue> {
    /**
     * Capacity of the gaze arrays; once this many caught entities are held, gaze stops collecting.
     */
    private static final int MAX_GAZES = 48;
    /**
     * Age span after the crack over which the sky sphere detaches, fed to Ease.ramp.
     */
    private static final float DETACH = 6.0F;
    /**
     * Age span after the crack over which an outside camera's hold is ramped in, so the inside
     * look fades in behind the outside one.
     */
    private static final float WRAP_IN = 8.0F;
    /**
     * Age span after the crack over which gazeIn falls from 1 to 0, after which no gazes are
     * collected.
     */
    private static final float GAZE_OUT = 8.0F;
    /**
     * Longest lead before the shell reaches the camera during which the veil fades in.
     */
    private static final float VEIL_IN = 6.0F;

    /**
     * Per-frame inputs: the render frame, the cue, the owned sky, eclipse ramps, the frozen gazes and
     * the horizontal mouth frame ({@code forward x right}). Scratch fields, refilled every draw.
     */
    protected static final class Ctx {
        public LimitlessFrame f;
        public VoidCue cue;
        public long seed;
        public float age;
        /** Owned sky sphere. */
        public final VoidSky sky = new VoidSky();
        /** Sphere centre in world space; replaced every {@link #draw}. */
        public Vec3 centre;
        /** Sphere centre relative to the frame. */
        public final Vector3f centreRel = new Vector3f();
        /**
         * Mouth frame: horizontal look and its right-hand perpendicular.
         */
        public final Vector3f forward = new Vector3f(), right = new Vector3f();
        /**
         * radius is the current shell radius and full the cue's full radius; open and hold are set
         * by ball; time is game time plus partial tick; calm is the comfort distortion factor that
         * eyeStream multiplies into its wobble.
         */
        public float radius, full, open, hold, left, time, calm;
        /** Crack age, and the ages 24 ({@code clear}) and 36 ({@code end}) after it. */
        public float crack, clear, end;
        /** Gazes of the entities caught in the ball. */
        public final FrozenGaze[] gazes = new FrozenGaze[MAX_GAZES];
        /** Live count of {@code gazes}. */
        public int gazeCount;
        /** Gaze fade 1..0 after the crack. */
        public float gazeIn;
        /** Which cue entity owns each {@code gazes} slot (live length = {@code gazeCount}). */
        public final Entity[] gazeOf = new Entity[MAX_GAZES];

        /**
         * Every slot is filled once here, so gaze can refill them in place through FrozenGaze.of.
         */
        Ctx() { for (int i = 0; i < gazes.length; i++) gazes[i] = new FrozenGaze(); }

        /** Unit direction {@code (side, up)} in the mouth frame, with {@code up} towards world +Y. */
        public Vector3f dir(float side, float up) {
            // The horizontal part is forward turned by side towards right, scaled by cos(up), and
            // the vertical part is sin(up); side 0, up 0 gives forward itself, and up = pi/2 gives
            // (0,1,0). It needs forward and right to be set by ball first.
            float cu = (float) Math.cos(up), su = (float) Math.sin(up);
            float cs = (float) Math.cos(side), ss = (float) Math.sin(side);
            return new Vector3f(
                    forward.x * cs * cu + right.x * ss * cu,
                    su,
                    forward.z * cs * cu + right.z * ss * cu).normalize();
        }
    }

    /**
     * One Ctx serves every draw; its scalar fields are overwritten on each call, while the sky and
     * gaze objects are reused.
     */
    private final Ctx ctx = new Ctx();

    /** Filament points + width/colour; reused per stroke. */
    protected final Vector3f[] pts = new Vector3f[96];
    /**
     * Parallel to pts: per-point ribbon width and packed colour, which eyeStream fills and stroke
     * hands to ribbon for the first n points.
     */
    protected final float[] widths = new float[96];
    protected final int[] colors = new int[96];

    /**
     * All 96 points are allocated once so strokes can set them in place.
     */
    protected VoidLookBase() { for (int i = 0; i < pts.length; i++) pts[i] = new Vector3f(); }

    /** Look drawn when the camera is inside the sphere, and after the crack from outside. */
    protected abstract void inside(Ctx c);

    /** Look drawn when the camera is outside the sphere. */
    protected abstract void outside(Ctx c);

    /** Ring direction for the look. */
    protected abstract Vector3f ringDir(Ctx c);

    /** Tint of the glint drawn near the centre. */
    protected abstract int closeGlow();

    @Override
    public final void draw(LimitlessFrame f, VoidCue cue, float age) {
        Ctx c = ctx;
        c.f = f;
        c.cue = cue;
        c.seed = cue.seed();
        c.age = age;
        c.time = f.gameTime + f.partialTick;
        // calm comes from the comfort setting and later damps the sideways wobble in eyeStream.
        c.calm = LimitlessComfort.distortion(Minecraft.getInstance());

        // Per-frame shared shape.
        c.centre = cue.centre();
        c.full = cue.radius();
        c.crack = cue.crackAt();
        // clear and end are fixed offsets from the crack; a crack at 40 gives clear 64 and end 76.
        // The glint centres on clear, and the veil stops after end.
        c.clear = c.crack + 24f;
        c.end = c.crack + 36f;
        // The current radius is full scaled by VoidTimings.shell, and left is measured from the
        // crack and feeds hold in ball.
        c.radius = c.full * VoidTimings.shell(age, c.crack);
        c.left = VoidTimings.left(age - c.crack);
        // Every pass below works in frame-relative coordinates, so the centre is converted once
        // here.
        c.centreRel.set(f.rel(c.centre));

        // The ball is drawn only while the shell is larger than 0.05; glint and veil decide their
        // own visibility from age and distance.
        if (c.radius > 0.05f) ball(c);
        glint(c);
        veil(c);
    }

    /**
     * Sets up the mouth frame, sky and {@code open/hold} ramps, then branches: camera inside ->
     * gazes + {@link #inside}, else {@link #outside} (after the crack preceded by {@link #inside}).
     */
    private void ball(Ctx c) {
        LimitlessFrame f = c.f;
        float age = c.age;
        // Horizontal look and its right-hand perpendicular.
        Vec3 fw = c.cue.forward();
        // The look is flattened to the horizontal plane, and right is forward turned a quarter
        // turn about Y; forward (0,0,1) gives right (-1,0,0).
        c.forward.set((float) fw.x, 0f, (float) fw.z).normalize();
        c.right.set(-c.forward.z, 0f, c.forward.x);
        // The sky sphere sits at the centre with the current radius as seen from the camera, and
        // detaches over DETACH after the crack.
        c.sky.set(f.cam, c.centre, c.radius).detach(Ease.ramp(age, c.crack, DETACH));
        // open ramps over the first 10 of age; hold is Ease.smooth of left scaled by 10, so left =
        // 0.05 gives smooth(0.5).
        c.open = Ease.ramp(age, 0f, 10f);
        c.hold = Ease.smooth(c.left / 0.1f);

        // Inside the sphere the gazes are gathered before inside runs, so that look can use them.
        if (c.sky.inside()) {
            gaze(c);
            inside(c);
        } else {
            if (age >= c.crack) {
                // From outside after the crack the inside look is drawn as well, with hold scaled
                // by a ramp over WRAP_IN; gazeCount is zeroed so the look draws no gazes from
                // here.
                float pull = Ease.ramp(age, c.crack, WRAP_IN);
                c.hold *= pull;
                c.gazeCount = 0; // gazes only from inside.
                inside(c);
            }
            // In this branch outside is always drawn, and it comes after any inside look.
            outside(c);
        }
    }

    /**
     * Black screen quad in front of the camera while it is inside the full sphere between crack and
     * end: fades in as the shell passes the camera, fades out over 12 after that.
     */
    private static void veil(Ctx c) {
        float d = c.centreRel.length();
        // The veil applies only between crack and end, and only while the camera is within the
        // full radius.
        if (c.age < c.crack || d >= c.full || c.age > c.end) return;
        // passed is the age at which the shell reaches the camera's distance, from
        // VoidTimings.leftAt of the distance as a fraction of the full radius; a camera at half
        // the full radius uses leftAt(0.5).
        float passed = c.crack + VoidTimings.leftAt(d / c.full);
        float a;
        // While the camera is still inside the shell, the veil fades in over up to VEIL_IN ending
        // at passed, or is fully opaque when passed is not after the crack. Once the shell is
        // inside the camera's distance, the veil fades out over 12 from passed.
        if (d < c.radius) {
            float lead = Math.min(VEIL_IN, passed - c.crack);
            a = lead <= 0 ? 1f : Ease.ramp(c.age, passed - lead, lead);
        } else {
            a = 1f - Ease.ramp(c.age, passed, 12f);
        }
        if (a <= 0f) return;
        LimitlessFrame f = c.f;
        int col = LimitlessMesh.rgba(0x000000, a);
        // A quad 0.5 in front of the camera, reaching 3 each way along right and up, in
        // camera-relative space.
        Vector3f fw = new Vector3f(f.camForward).mul(0.5f), r = new Vector3f(f.camRight).mul(3f),
            u = new Vector3f(f.camUp).mul(3f);
        var m = f.begin(FxLayer.PAINT_THROUGH_WALLS);
        m.quad(new Vector3f(fw).sub(r).sub(u), col, new Vector3f(fw).add(r).sub(u), col,
            new Vector3f(fw).add(r).add(u), col, new Vector3f(fw).sub(r).add(u), col);
        f.end(FxLayer.PAINT_THROUGH_WALLS);
    }

    /**
     * Glow at the centre around {@code clear}: rises before it, fades out after it, and only shows
     * when the camera is more than 1.5 from the centre.
     */
    private static final float GLINT_SIZE = 0.6f, GLINT_ALPHA = 0.55f, GLINT_OUT = 8f;

    /**
     * Alpha is the product of three factors: a rise over rise before clear, a fall over GLINT_OUT
     * after clear, and a distance ramp from 1.5 to 2.5. Any factor at 0 skips the draw.
     */
    private void glint(Ctx c) {
        float rise = 7.2000003f, a = GLINT_ALPHA * Ease.ramp(c.age, c.clear - rise, rise)
            * (1f - Ease.ramp(c.age, c.clear, GLINT_OUT)) * Ease.ramp(c.centreRel.length(), 1.5f, 1f);
        if (a <= 0f) return;
        int rgb = closeGlow();
        // Tinted halo, then a white core.
        var light = c.f.begin(FxLayer.LIGHT);
        // The halo has radius 1.5 at 35% of alpha, fading to a transparent tint; the core has
        // GLINT_SIZE, white, and fades to the same transparent tint.
        light.disc(c.centreRel, 1.5f, 20, LimitlessMesh.rgba(rgb, a * 0.35f), LimitlessMesh.rgba(rgb, 0f));
        light.disc(c.centreRel, GLINT_SIZE, 16, LimitlessMesh.rgba(0xFFFFFF, a), LimitlessMesh.rgba(rgb, 0f));
        c.f.end(FxLayer.LIGHT);
    }

    /**
     * Gathers the cue's caught entities that are inside the full sphere, in cue order.
     */
    private static void gaze(Ctx c) {
        // The count is reset every frame so slots left from earlier frames are ignored; gazeOf
        // stays index-parallel to gazes.
        c.gazeCount = 0;
        c.gazeIn = 1f - Ease.ramp(c.age, c.crack, GAZE_OUT);
        if (c.gazeIn <= 0f) return;
        for (Entity e : c.cue.caught()) {
            // Collection stops at the array capacity, and later caught entities are dropped for
            // this frame.
            if (c.gazeCount >= c.gazes.length) return;
            // Null entries and entities farther than the full radius from the centre are skipped;
            // comparing squared distances avoids a square root.
            if (e == null || e.position().distanceToSqr(c.centre) > c.full * c.full) continue;
            // A slot is kept only when FrozenGaze.of accepts the entity; otherwise the same slot
            // is tried with the next entity.
            if (!c.gazes[c.gazeCount].of(e, c.f.partialTick, c.f.cam)) continue;
            c.gazeOf[c.gazeCount] = e;
            c.gazeCount++;
        }
    }

    // Helpers.

    /**
     * Sky disc with coverage {@code hold * open}: fully covered on SOLID, otherwise faded on PAINT.
     */
    protected static void eclipse(Ctx c, Vector3f dir, float ang, int centre, int rim) {
        // Coverage of 1 or more draws opaquely on SOLID with the given colours; anything between 0
        // and 1 fades both colours by it on PAINT.
        float a = c.hold * c.open;
        if (a <= 0f) return;
        if (a >= 1f) {
            var solid = c.f.begin(FxLayer.SOLID);
            c.sky.disc(solid, dir, ang, 96, centre, rim, 0.975f);
            c.f.end(FxLayer.SOLID);
        } else {
            var paint = c.f.begin(FxLayer.PAINT);
            c.sky.disc(paint, dir, ang, 96, LimitlessMesh.fade(centre, a), LimitlessMesh.fade(rim, a), 0.975f);
            c.f.end(FxLayer.PAINT);
        }
    }

    /**
     * Ring around the sphere's apparent silhouette, drawn only when the camera is clearly outside it.
     */
    protected static void outline(Ctx c, LimitlessMesh light, float scale, float half, int mid, int edge) {
        float d = c.centreRel.length();
        // Nothing is drawn within 5% of the radius, where the denominator below approaches zero.
        if (d <= c.radius * 1.05f) return;
        // This is the sphere's tangent-cone silhouette radius measured in the plane through its
        // centre: r*d/sqrt(d^2-r^2). For r = 3 and d = 5 it gives 15/4 = 3.75.
        float rb = c.radius * d / (float) Math.sqrt(d * d - c.radius * c.radius);
        light.ring(c.centreRel, rb * scale, rb * half, 160, mid, edge);
    }

    /**
     * Draws {@code pts[0..n)}/{@code widths[..n)}/{@code colors[..n)} as one ribbon.
     */
    protected final void stroke(LimitlessMesh m, int n) {
        m.ribbon(pts, widths, colors, n);
    }

    /**
     * A tapering stream from {@code eye} along {@code g.look}, curled by {@code curl * u^2} towards
     * {@code g.up} and wobbling sideways, with optional travelling beads in its alpha.
     */
    protected final void eyeStream(LimitlessMesh m, FrozenGaze g, Vector3f eye, float len, float curl,
            float wobble, float w0, int c0, int c1, int n,
            float beads, float speed, float time, float phase) {
        Vector3f side = new Vector3f(g.look).cross(g.up);
        wobble *= ctx.calm; // only the sideways wobble is damped.
        // n is capped at the 96 buffered points.
        n = Math.min(n, pts.length);
        for (int i = 0; i < n; i++) {
            // u runs 0..1 from eye to tip, and d is the distance along look.
            float u = (float) i / (n - 1), d = u * len;
            float wv = wobble * u * sin(u * 5.5f - time * 0.09f + phase);
            // Each point is eye, plus d along look, plus curl*u^2*len towards up, plus the wobble
            // along side. At u = 1 with len 2 and curl 0.5, the tip lies 2 along look and 1 up.
            pts[i].set(eye).fma(d, g.look).fma(curl * u * u * len, g.up).fma(wv, side);
            // Width tapers linearly from w0 to 15% of w0 at the tip.
            widths[i] = w0 * (1f - 0.85f * u);
            // The bead is a cosine pulse raised to the 6th power so that it is narrow; beads at 0
            // or below turn it off.
            float bead = beads <= 0f ? 0f
                    : (float) Math.pow(0.5f + 0.5f * cos(6.2831855f * (u * beads - time * speed) + phase), 6.0);
            // Alpha falls as (1-u)^2, with a bead lifting it from 0.55 to 1, and ramps in over the
            // first 0.051 of u. At u = 0.5 with no bead it is 0.25*0.55 = 0.1375.
            float a = (1f - u) * (1f - u) * (0.55f + 0.45f * bead) * Ease.ramp(u, 0f, 0.051f);
            colors[i] = LimitlessMesh.fade(LimitlessMesh.mix(c0, c1, u), a);
        }
        stroke(m, n);
    }

    /** Bead pulse along a stream — the shared formula. */
    protected static float beads(float s, float time, float beads, float speed, float sharp, float phase) {
        // This is the same pulse as in eyeStream, with the sharpness as a parameter. It stays in
        // 0..1 and peaks at 1 where the cosine argument is a whole number of turns.
        return (float) Math.pow(0.5f + 0.5f * cos(6.2831855f * (s * beads - time * speed) + phase), sharp);
    }

    /**
     * Point on a circle: {@code c + u*(cos*r) + v*(sin*r)}, written into {@code out} and returned.
     */
    protected static Vector3f onArc(Vector3f c, Vector3f u, Vector3f v, float r, float a, Vector3f out) {
        float ca = cos(a) * r, sa = sin(a) * r;
        return out.set(c.x + u.x * ca + v.x * sa, c.y + u.y * ca + v.y * sa, c.z + u.z * ca + v.z * sa);
    }

    /** A uniformly distributed unit direction from two 0..1 samples, written into {@code out}. */
    protected static Vector3f randomDir(float a, float b, Vector3f out) {
        // The direction is uniform on the sphere because z is uniform in -1..1 and t is a uniform
        // angle. Math.max keeps the root's argument non-negative. For a = 0.5 and b = 0 the result
        // is (1,0,0).
        float z = a * 2f - 1f, t = b * 6.2831855f;
        float s = (float) Math.sqrt(Math.max(0f, 1f - z * z));
        return out.set(s * cos(t), z, s * sin(t));
    }

    /**
     * Deterministic per-cue hash, salted.
     */
    protected static float h(Ctx c, int salt) { return SpaceBend.hash(c.seed, salt); }

    /**
     * Same hash for an explicit seed.
     */
    protected static float h(long seed, int salt) { return SpaceBend.hash(seed, salt); }

    /**
     * Pack a colour with an alpha clamped to {@code 0..1}.
     */
    protected static int col(int rgb, float a) { return LimitlessMesh.rgba(rgb, Ease.clamp01(a)); }

    // Float shorthands for Math.sin/cos.
    protected static float sin(float x) { return (float) Math.sin(x); }

    protected static float cos(float x) { return (float) Math.cos(x); }
}
