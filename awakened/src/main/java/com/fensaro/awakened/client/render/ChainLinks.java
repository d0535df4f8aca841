package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Box-built chain renderer: links strung along a sagging span between two points, with a charge front,
 * travelling pulses, optional heads at the far end, flashes, shatter and trail ribbons. Everything is emitted
 * as POSITION_COLOR quads in three passes (solid shaded iron, a painted body shell and an additive glow shell).
 * All motion is derived from the passed {@code time}, so the same time always gives the same mesh.
 */
public final class ChainLinks {

    // ---- Head types ----
    public static final int HEAD_NONE = 0;
    public static final int HEAD_WEIGHT = 1;
    public static final int HEAD_HOOK = 2;
    public static final int HEAD_SPIKE = 3;

    // ---- Geometry ----
    /** Nominal link pitch at unit thickness. */
    public static final float LINK = 0.4f;
    private static final float MIN_PITCH = 0.02f;
    private static final int MAX_LINKS = 1024;

    /** Body/glow shells inflate the metal by this factor. */
    private static final float GLOW_INFLATE = 1.45f;
    /** The pulse shell inflates further so it blooms past the chain body. */
    private static final float PULSE_INFLATE = 1.9f;
    /** Wire half-thickness at unit link size. */
    private static final float WIRE = 0.095f;
    private static final float LINK_HALF_LEN = 0.7f;
    private static final float LINK_HALF_WIDE = 0.35f;
    /** Chords per rounded end of the link loop. */
    private static final int END_CHORDS = 4;
    /**
     * Built once. link() reads it as (along-tangent, along-w) pairs whose last point equals the
     * first.
     */
    private static final float[] LOOP = buildLoop();
    /** Roll added per link index. */
    private static final float TWIST = 0.10f;
    /** Random per-link roll amplitude. */
    private static final float WOBBLE = 0.06f;
    /** Shell opacity multipliers (light × share per pass). */
    private static final float BODY_SHARE = 0.16f, GLOW_SHARE = 0.30f;
    /** How far charge and pulse tint the iron toward the charged colour. */
    private static final float CHARGE_TINT = 0.18f, PULSE_TINT = 0.40f;
    /** Minimum iron brightness at {@code brightness = 0}. */
    private static final float LIGHT_FLOOR = 0.55f;
    // ---- Wave + dissolution ----
    /** Width of the soft edge of the charge front (span fraction). */
    private static final float CHARGE_EDGE = 0.14f;
    /** Outward distance shattered links fly at full shatter. */
    private static final float SHARD_FLY = 1.6f;
    /** Drop of shattered links at full shatter. */
    private static final float SHARD_DROP = 2.0f;
    // ---- Shading ----
    /** Fixed key light direction. */
    private static final float KEY_X = 0.52f, KEY_Y = 0.72f, KEY_Z = -0.46f;
    private static final float FACE_AMBIENT = 0.62f, FACE_DIFFUSE = 0.48f, FACE_SHADOW = 0.12f;
    /** Strength of the highlight blend on lit faces. */
    private static final float FACE_COOL = 0.35f;
    // ---- Palette (0xRRGGBB; alpha rides separately) ----
    public static final int IRON = 0x565B66, IRON_HIGHLIGHT = 0x9CA8BE, IRON_CHARGED = 0x7E55B4;
    public static final int VIOLET_DIM = 0x5E2B86, VIOLET = 0xB026FF, VIOLET_PALE = 0xD98BFF, VIOLET_CAP = 0xE89BFF;

    private ChainLinks() {}

    // ---- Public model ----

    /** Reusable chain segment: endpoints plus every effect knob, so call sites stay declarative. */
    public static final class Chain {
        public double ax, ay, az, bx, by, bz;
        /** Midpoint droop below the straight chord. */
        public float sag;
        /** (0,1] — portion of the links shown, counted from a (or from b with {@link #growFromB}). */
        public float growth = 1F;
        public boolean growFromB;
        /** Extra sag factor: the droop is {@code sag * (1 + settle)}. */
        public float settle;
        /** Shatter progress (0→1): links fly outward, drop and shrink. */
        public float shatter;
        /** Charge depth (0..1): tints the iron and drives the violet shells. */
        public float charge;
        /** Charge front along the span (links below it are lit); {@code >= 1.5} = fully charged. */
        public float chargeFront = 2F;
        /** Centre of a flash travelling along the span; {@code pulse < 0} = none. */
        public float pulse = -1F, pulseWidth = 0.12f;
        /** Amplitude of fast per-link jitter. */
        public float tremble;
        /** Sideways swing amplitude and bell-shaped transverse waver amplitude. */
        public float sway, waver;
        /** Scales link size; the span's length stays fixed. */
        public float thickness = 1f;
        /** Head drawn at the b end; {@link ChainLinks#HEAD_NONE} draws none. */
        public int head = HEAD_NONE;
        /** Star flash at the b end. */
        public float flash;
        /** Small spark at the head's tip. */
        public float ember;
        /** Iron brightness (0..1), mapped onto {@code LIGHT_FLOOR..1}. */
        public float brightness = 1f;
        /** Per-chain noise seed (roll, jitter, shatter directions). */
        public int seed;

        public Chain from(Vec3 a) { this.ax = a.x; this.ay = a.y; this.az = a.z; return this; }

        public Chain to(Vec3 b) { this.bx = b.x; this.by = b.y; this.bz = b.z; return this; }

        /** Clears every knob back to a plain hanging chain before a call site configures it. */
        public Chain reset() {
            // Endpoints are left as they are, but every other field must be restored here, so a
            // new knob needs a line in this method.
            sag = 0f; growth = 1f; growFromB = false; settle = 0f; shatter = 0f; charge = 0f;
            chargeFront = 2f; pulse = -1f; pulseWidth = 0.12f; tremble = 0f; sway = 0f; waver = 0f; thickness = 1f;
            head = HEAD_NONE; flash = 0f; ember = 0f; brightness = 1f; seed = 0;
            return this;
        }
    }

    private enum Pass { SOLID, BODY, GLOW }

    /** Draws every chain; no-op for an empty list. */
    public static void draw(PoseStack ps, MultiBufferSource.BufferSource buffers, Vec3 cam,
            List<Chain> chains, float time) {
        // Each pass loops over all chains, so every layer is begun and ended once per call, with
        // solid iron before either shell.
        if (chains.isEmpty()) return;
        ps.pushPose();
        // Chain coordinates are in world space, and shifting by the camera makes them
        // camera-relative.
        ps.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose pose = ps.last();
        VertexConsumer vc = FxLayers.begin(buffers, FxLayer.SOLID);
        for (Chain c : chains) emit(pose, vc, c, time, Pass.SOLID);
        FxLayers.end(buffers, FxLayer.SOLID);
        vc = FxLayers.begin(buffers, FxLayer.PAINT);
        for (Chain c : chains) emit(pose, vc, c, time, Pass.BODY);
        FxLayers.end(buffers, FxLayer.PAINT);
        vc = FxLayers.begin(buffers, FxLayer.LIGHT);
        for (Chain c : chains) emit(pose, vc, c, time, Pass.GLOW);
        FxLayers.end(buffers, FxLayer.LIGHT);
        ps.popPose();
    }

    /** Pulse intensity of chain {@code c} at span fraction {@code t} (0 when idle). */
    private static float pulseAt(Chain c, float t) {
        if (c.pulse < 0f) return 0f;
        // Distance is measured in pulse widths, and the 0.01 floor avoids dividing by a zero
        // width. Falloff is quadratic: half a width away gives 0.5² = 0.25.
        float d = Math.abs(t - c.pulse) / Math.max(0.01f, c.pulseWidth);
        if (d >= 1f) return 0f;
        float w = 1f - d;
        return w * w;
    }

    /** Charge-front factor at span fraction {@code t}. */
    private static float frontAt(Chain c, float t) {
        // Links at least CHARGE_EDGE behind the front are fully charged. Example: front 0.5 and t
        // = 0.43 give 0.07 / 0.14 = 0.5. Values from 1.5 up skip the ramp entirely.
        return c.chargeFront >= 1.5f ? 1f : Mth.clamp((c.chargeFront - t) / CHARGE_EDGE, 0f, 1f);
    }

    /** Walks the sagging span and emits links + head + flash for one chain on the pass's layer. */
    private static void emit(PoseStack.Pose pose, VertexConsumer vc, Chain c, float time, Pass pass) {
        float ax = (float) c.ax, ay = (float) c.ay, az = (float) c.az;
        float dx = (float) (c.bx - c.ax), dy = (float) (c.by - c.ay), dz = (float) (c.bz - c.az);
        float dist = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // A degenerate span or zero growth draws nothing, not even the head or flash.
        if (dist < 0.001f || c.growth <= 0f) return;
        float swayPhase = time * 0.085f + c.seed * 0.71f;
        // Sway also varies the sag by ±12%, at a different rate from the sideways swing.
        float s = c.sag * (1f + c.settle) * (c.sway > 0f ? 1f + 0.12f * Mth.sin(swayPhase * 1.37f) : 1f);
        // Arc length of the parabolic sag, using the shallow-sag approximation chord +
        // 8·s²/(3·chord). Example: a 4-block chord with sag 1 gives 4 + 8/12 ≈ 4.67.
        float arcLen = dist + 8f * s * s / (3f * dist);
        // MIN_PITCH keeps the divisor positive when thickness is zero or negative.
        float pitchNominal = Math.max(MIN_PITCH, LINK * c.thickness);
        // Links are fitted to the arc, not the chord, and the pitch is then stretched to divide it
        // evenly. Example: 4.67 / 0.4 rounds to 12 links, so pitch = 0.389. The clamp keeps at
        // least one link and at most MAX_LINKS however long the span or thin the chain.
        int n = Mth.clamp(Math.round(arcLen / pitchNominal), 1, MAX_LINKS);
        float pitch = arcLen / n;
        // Because of ceil, any growth above 0 shows at least one link. For example, n = 12 at
        // growth 0.3 shows 4.
        int shown = c.growth >= 1f ? n : Math.min(n, (int) Math.ceil(n * c.growth));
        // Growing from b shows the last links, [n - shown, n); otherwise the range is [0, shown).
        int first = c.growth < 1f && c.growFromB ? n - shown : 0;
        int last = c.growth < 1f && c.growFromB ? n : shown;

        // Links scale to nothing at shatter 1, and the head stops drawing once this falls to 0.02.
        float shrink = 1f - c.shatter;
        float fly = SHARD_FLY * AnimEnvelopes.easeOutCubic(c.shatter);
        // Drop grows with shatter squared, like a fall. At shatter 0.5 the drop is 2.0·0.25 = 0.5.
        float drop = SHARD_DROP * c.shatter * c.shatter;
        float swayAmt = c.sway * Mth.sin(swayPhase);
        float hx = -dz, hz = dx;
        float hl = Mth.sqrt(hx * hx + hz * hz);
        // Horizontal normal to the chord, used as the sway direction; a vertical chord falls back
        // to +x.
        if (hl < 0.001f) { hx = 1f; hz = 0f; } else { hx /= hl; hz /= hl; }
        // Maps brightness 0..1 onto 0.55..1.0.
        float brightness = LIGHT_FLOOR + 0.45f * Mth.clamp(c.brightness, 0f, 1f);
        // Index 0 with its own salt gives one value per chain, shared by every link.
        float seedRoll = noise(c.seed, 0, 19) * Mth.TWO_PI;
        float waverPhase = noise(c.seed, 0, 23) * Mth.TWO_PI;
        for (int i = first; i < last; i++) {
            // Links sit at their centre fraction, so t stays strictly inside (0, 1).
            float t = (i + 0.5f) / n;
            // bell is 0 at the ends and 1 at the middle (t = 0.25 gives 0.75), so sag, sway and
            // waver all fade toward the endpoints.
            float bell = 4f * t * (1f - t);
            float px = ax + dx * t + hx * swayAmt * bell;
            float py = ay + dy * t - s * bell;
            float pz = az + dz * t + hz * swayAmt * bell;
            float tx = dx, ty = dy - 4f * s * (1f - 2f * t), tz = dz; // tangent = chord minus the parabolic sag slope
            float tl = Mth.sqrt(tx * tx + ty * ty + tz * tz);
            // A degenerate tangent falls back to the chord direction.
            if (tl < 0.0001f) { tx = dx / dist; ty = dy / dist; tz = dz / dist; } else { tx /= tl; ty /= tl; tz /= tl; }
            // Horizontal normal to the tangent (falls back to +x for vertical links).
            float ux = -tz, uz = tx;
            float ul = Mth.sqrt(ux * ux + uz * uz);
            float uy = 0f;
            if (ul < 0.001f) { ux = 1f; uz = 0f; } else { ux /= ul; uz /= ul; }
            // Binormal: perpendicular to both tangent and u.
            float vx = ty * uz - tz * uy, vy = tz * ux - tx * uz, vz = tx * uy - ty * ux;
            // Per-link roll about the tangent: a steady twist plus a small random angle per link.
            float roll = seedRoll + i * TWIST + (noise(c.seed, i, 17) - 0.5f) * 2f * WOBBLE;
            float cr = Mth.cos(roll), sr = Mth.sin(roll);
            // Both rolled axes go into temporaries before u and v are overwritten. Assigning in
            // place would rotate v using an already-rotated u.
            float rux = ux * cr + vx * sr, ruy = uy * cr + vy * sr, ruz = uz * cr + vz * sr;
            float rvx = vx * cr - ux * sr, rvy = vy * cr - uy * sr, rvz = vz * cr - uz * sr;
            ux = rux; uy = ruy; uz = ruz; vx = rvx; vy = rvy; vz = rvz;
            if (c.waver > 0f) {
                float w1 = c.waver * bell * Mth.sin(i * 0.9f + waverPhase);
                // Two unrelated frequencies keep the waver from reading as one regular wave.
                float w2 = c.waver * bell * Mth.sin(i * 0.7f + waverPhase * 1.7f + 1.3f);
                px += ux * w1 + vx * w2;
                py += uy * w1 + vy * w2;
                pz += uz * w1 + vz * w2;
            }
            if (c.tremble > 0f) {
                // Per-link phase offsets make neighbours jitter out of step.
                float ph = time * 1.9f + i * 1.31f + c.seed * 0.37f;
                float a1 = c.tremble * Mth.sin(ph), a2 = c.tremble * Mth.cos(ph * 1.27f + i * 0.7f);
                px += ux * a1 + vx * a2;
                py += uy * a1 + vy * a2;
                pz += uz * a1 + vz * a2;
            }
            if (c.shatter > 0f) {
                // sy is offset by 0.2 rather than 0.5, so shard directions lean upward (range
                // -0.2..0.8) before the drop pulls them down.
                float sx = noise(c.seed, i, 311) - 0.5f, sy = noise(c.seed, i, 312) - 0.2f, sz = noise(c.seed, i, 313) - 0.5f;
                // The floor keeps the division away from zero. Direction vectors shorter than 0.05
                // fly proportionally less than the full distance.
                float sl = Math.max(0.05f, Mth.sqrt(sx * sx + sy * sy + sz * sz));
                px += sx / sl * fly;
                py += sy / sl * fly - drop;
                pz += sz / sl * fly;
            }
            // Alternate links swap their plane axes so neighbours stand at right angles and interlock.
            boolean even = (i & 1) == 0;
            float wx = even ? ux : vx, wy = even ? uy : vy, wz = even ? uz : vz;
            float qx = even ? vx : ux, qy = even ? vy : uy, qz = even ? vz : uz;
            float pw = pulseAt(c, t);
            float charge = c.charge * frontAt(c, t);
            // Full charge alone reaches 0.65, and a pulse peak pushes it to 1.
            float light = Mth.clamp(charge * 0.65f + pw, 0f, 1f);
            switch (pass) {
                case SOLID -> {
                    // Iron, tinted toward the charged colour by charge and pulse, lit by the key light.
                    int rgb = scaleRgb(lerpRgb(IRON, IRON_CHARGED, Mth.clamp(charge * CHARGE_TINT + pw * PULSE_TINT, 0f, 1f)), brightness);
                    link(pose, vc, px, py, pz, tx, ty, tz, wx, wy, wz, qx, qy, qz, pitch * shrink,
                            1f, 255, rgb, true);
                }
                case BODY -> {
                    // With light 0.65 the body alpha is round(255·0.65·0.16) = 27. Shells under
                    // alpha 4 are skipped, which means light below about 0.098 here and below
                    // 0.052 in the glow pass.
                    int a = Math.round(255f * light * BODY_SHARE);
                    if (a >= 4)
                        link(pose, vc, px, py, pz, tx, ty, tz, wx, wy, wz, qx, qy, qz, pitch * shrink,
                                GLOW_INFLATE, a, lerpRgb(VIOLET_DIM, VIOLET, light), false);
                }
                case GLOW -> {
                    int a = Math.round(255f * light * GLOW_SHARE);
                    if (a >= 4)
                        link(pose, vc, px, py, pz, tx, ty, tz, wx, wy, wz, qx, qy, qz, pitch * shrink,
                                GLOW_INFLATE, a, lerpRgb(VIOLET_DIM, VIOLET, light), false);
                    // The extra pulse bloom is drawn only above 0.05 intensity, at up to alpha
                    // 150.
                    if (pw > 0.05f)
                        link(pose, vc, px, py, pz, tx, ty, tz, wx, wy, wz, qx, qy, qz, pitch * shrink,
                                PULSE_INFLATE, Math.round(150f * pw), VIOLET_PALE, false);
                }
            }
        }
        if (c.head != HEAD_NONE && shrink > 0.02f && (!c.growFromB || shown > 0))
            head(pose, vc, c, ax + dx, ay + dy, az + dz, dx, dy + 4f * s, dz, hx, hz, seedRoll, shrink, pass, brightness);
        if (c.flash > 0.01f && pass != Pass.SOLID) {
            // The flash appears only in the shell passes. Its star grows from 0.22 to 0.72 as
            // flash goes from 0 to 1.
            float a = c.flash * (pass == Pass.BODY ? 0.45f : 0.95f);
            star(pose, vc, ax + dx, ay + dy, az + dz, 0.22f + 0.5f * c.flash, Math.round(255f * a), VIOLET_CAP);
        }
    }

    /**
     * Link outline as (along-tangent, along-w) pairs at unit size: a stadium of two straight sides and two
     * half-circle ends of {@code END_CHORDS} chords each.
     */
    private static float[] buildLoop() {
        // The layout is one start point plus END_CHORDS+1 points per rounded end, so n must equal
        // 2·END_CHORDS + 2, and the angle step below divides π by 4 to match END_CHORDS. Changing
        // END_CHORDS means changing both. The second end finishes back on (-s, r), which closes
        // the loop. The outer length is 2·(0.35 + 0.255) = 1.21 pitches, so each link overlaps its
        // neighbours by about 0.2 pitch and they interlock.
        float r = 0.255f;
        float s = 0.35f;
        int n = 10;
        float[] pts = new float[(n + 1) * 2];
        int p = 0;
        pts[p++] = -s;
        pts[p++] = r;
        for (int i = 0; i <= END_CHORDS; i++) {
            double a = Math.PI / 2 - Math.PI * i / 4.0;
            pts[p++] = s + (float) (Math.cos(a) * r);
            pts[p++] = (float) (Math.sin(a) * r);
        }
        for (int i = 0; i <= END_CHORDS; i++) {
            double a = -Math.PI / 2 - Math.PI * i / 4.0;
            pts[p++] = -s + (float) (Math.cos(a) * r);
            pts[p++] = (float) (Math.sin(a) * r);
        }
        return pts;
    }

    /**
     * One link: each chord of {@link #LOOP}, scaled by {@code k}, becomes a box in the plane spanned by the
     * tangent and (wx,wy,wz), with thickness along (qx,qy,qz). {@code section} inflates the wire for the shells.
     */
    private static void link(PoseStack.Pose pose, VertexConsumer vc,
            float px, float py, float pz, float tx, float ty, float tz,
            float wx, float wy, float wz, float qx, float qy, float qz,
            float k, float section, int alpha, int rgb, boolean shaded) {
        // Wire half-thickness scales with pitch. At pitch 0.4 it is 0.095·0.4 = 0.038, multiplied
        // by the shell inflation.
        float h = WIRE * k * section;
        int profileSegs = LOOP.length / 2 - 1;
        for (int s = 0; s < profileSegs; s++) {
            float r0 = LOOP[s * 2] * k, w0 = LOOP[s * 2 + 1] * k;
            float r1 = LOOP[s * 2 + 2] * k, w1 = LOOP[s * 2 + 3] * k;
            float dr = r1 - r0, dw = w1 - w0;
            float len = Mth.sqrt(dr * dr + dw * dw);
            // Skips zero-length chords, whose direction would be undefined.
            if (len < 1e-5f) continue;
            float nr = dr / len, nw = dw / len;
            float half = len * 0.5f + h * 0.85f; // overlap hides the seams between chords
            float mr = (r0 + r1) * 0.5f, mw = (w0 + w1) * 0.5f;
            float cx = px + tx * mr + wx * mw, cy = py + ty * mr + wy * mw, cz = pz + tz * mr + wz * mw;
            float chx = (tx * nr + wx * nw) * half, chy = (ty * nr + wy * nw) * half, chz = (tz * nr + wz * nw) * half;
            // This is the in-plane direction across the chord, which gives the wire its width
            // inside the link plane.
            float vx = (-tx * nw + wx * nr) * h, vy = (-ty * nw + wy * nr) * h, vz = (-tz * nw + wz * nr) * h;
            box(pose, vc, cx, cy, cz, chx, chy, chz, vx, vy, vz, qx * h, qy * h, qz * h, alpha, rgb, shaded);
        }
    }

    /** Draws the chain's head at (bx,by,bz), pointing along (tx,ty,tz), plus its ember spark. */
    private static void head(PoseStack.Pose pose, VertexConsumer vc, Chain c, float bx, float by, float bz,
            float tx, float ty, float tz, float hx, float hz, float roll, float shrink, Pass pass, float brightness) {
        float tl = Mth.sqrt(tx * tx + ty * ty + tz * tz);
        if (tl < 0.0001f) return;
        tx /= tl; ty /= tl; tz /= tl;
        // The head frame starts from the chord's horizontal normal. That normal is perpendicular
        // to the head tangent because the tangent differs from the chord only in y. Rolling by the
        // chain's seed roll lines the head up with the links' base roll.
        float bux = hx, buy = 0f, buz = hz;
        float bvx = ty * buz - tz * buy, bvy = tz * bux - tx * buz, bvz = tx * buy - ty * bux;
        float cr = Mth.cos(roll), sr = Mth.sin(roll);
        float ux = bux * cr + bvx * sr, uy = buy * cr + bvy * sr, uz = buz * cr + bvz * sr;
        float vx = bvx * cr - bux * sr, vy = bvy * cr - buy * sr, vz = bvz * cr - buz * sr;
        float k = c.thickness * shrink;
        boolean solid = pass == Pass.SOLID;
        // Cross-sections use e, so the shells inflate around the iron. Offsets along the tangent
        // use k, so iron and shells stay centred on the same spot.
        float section = solid ? 1f : GLOW_INFLATE;
        float e = k * section;
        // The head is at span fraction 1, so it only charges once the front reaches the far end.
        float charge = c.charge * frontAt(c, 1f);
        float light = Mth.clamp(charge * 0.65f + Math.max(0f, c.flash), 0f, 1f);
        int alpha;
        int rgb;
        switch (pass) {
            case SOLID -> {
                alpha = 255;
                rgb = scaleRgb(lerpRgb(IRON, IRON_CHARGED, charge * CHARGE_TINT), brightness * 0.92f);
            }
            case BODY -> {
                alpha = Math.round(255f * light * BODY_SHARE);
                rgb = lerpRgb(VIOLET_DIM, VIOLET, light);
            }
            default -> {
                alpha = Math.round(255f * light * GLOW_SHARE);
                rgb = lerpRgb(VIOLET_DIM, VIOLET, light);
            }
        }
        // The ember is drawn before the alpha check, so it still shows when the head shell is too
        // faint. The spike draws its own tip star instead.
        if (!solid && c.ember > 0.01f && c.head != HEAD_SPIKE) {
            float tip = c.head == HEAD_WEIGHT ? 0.52f : 0.3f;
            star(pose, vc, bx + tx * tip * k, by + ty * tip * k, bz + tz * tip * k, 0.1f * k * (0.7f + 0.3f * c.ember),
                    Math.round(255f * c.ember * (pass == Pass.BODY ? 0.35f : 0.85f)), VIOLET_PALE);
        }
        // The solid pass always has alpha 255, so only faint shells return here.
        if (alpha < 4) return;
        int collar = scaleRgb(rgb, 0.72f);
        switch (c.head) {
            case HEAD_WEIGHT -> {
                // Collars are drawn only in iron; the shells skip them.
                if (solid)
                    box(pose, vc, bx - tx * 0.05f * k, by - ty * 0.05f * k, bz - tz * 0.05f * k,
                            tx * 0.05f * e, ty * 0.05f * e, tz * 0.05f * e,
                            ux * 0.21f * e, uy * 0.21f * e, uz * 0.21f * e,
                            vx * 0.21f * e, vy * 0.21f * e, vz * 0.21f * e, alpha, collar, true);
                taper(pose, vc, bx, by, bz, tx, ty, tz, ux, uy, uz, vx, vy, vz, 0.06f * k, 0.11f * e, 0.17f * e,
                        alpha, rgb, solid);
                box(pose, vc, bx + tx * 0.24f * k, by + ty * 0.24f * k, bz + tz * 0.24f * k,
                        tx * 0.18f * e, ty * 0.18f * e, tz * 0.18f * e,
                        ux * 0.17f * e, uy * 0.17f * e, uz * 0.17f * e,
                        vx * 0.17f * e, vy * 0.17f * e, vz * 0.17f * e, alpha, rgb, solid);
                taper(pose, vc, bx + tx * 0.42f * k, by + ty * 0.42f * k, bz + tz * 0.42f * k, tx, ty, tz,
                        ux, uy, uz, vx, vy, vz, 0.09f * k, 0.17f * e, 0.11f * e, alpha, rgb, solid);
            }
            case HEAD_HOOK -> {
                if (solid)
                    box(pose, vc, bx - tx * 0.04f * k, by - ty * 0.04f * k, bz - tz * 0.04f * k,
                            tx * 0.04f * e, ty * 0.04f * e, tz * 0.04f * e,
                            ux * 0.12f * e, uy * 0.12f * e, uz * 0.12f * e,
                            vx * 0.12f * e, vy * 0.12f * e, vz * 0.12f * e, alpha, collar, true);
                box(pose, vc, bx + tx * 0.11f * k, by + ty * 0.11f * k, bz + tz * 0.11f * k,
                        tx * 0.13f * e, ty * 0.13f * e, tz * 0.13f * e,
                        ux * 0.055f * e, uy * 0.055f * e, uz * 0.055f * e,
                        vx * 0.055f * e, vy * 0.055f * e, vz * 0.055f * e, alpha, rgb, solid);
                // Two mirrored prongs, each three bars curving back toward the chain.
                for (int side = -1; side <= 1; side += 2) {
                    float p0x = bx + tx * 0.22f * k + ux * 0.05f * k * side;
                    float p0y = by + ty * 0.22f * k + uy * 0.05f * k * side;
                    float p0z = bz + tz * 0.22f * k + uz * 0.05f * k * side;
                    float p1x = bx + tx * 0.33f * k + ux * 0.19f * k * side;
                    float p1y = by + ty * 0.33f * k + uy * 0.19f * k * side;
                    float p1z = bz + tz * 0.33f * k + uz * 0.19f * k * side;
                    float p2x = bx + tx * 0.28f * k + ux * 0.33f * k * side;
                    float p2y = by + ty * 0.28f * k + uy * 0.33f * k * side;
                    float p2z = bz + tz * 0.28f * k + uz * 0.33f * k * side;
                    float p3x = bx + tx * 0.1f * k + ux * 0.37f * k * side;
                    float p3y = by + ty * 0.1f * k + uy * 0.37f * k * side;
                    float p3z = bz + tz * 0.1f * k + uz * 0.37f * k * side;
                    // The prong points lie in the tangent–u plane, so v is perpendicular to every
                    // prong and can serve as the bar's facing.
                    bar(pose, vc, p0x, p0y, p0z, p1x, p1y, p1z, vx, vy, vz, 0.055f * e, alpha, rgb, solid);
                    bar(pose, vc, p1x, p1y, p1z, p2x, p2y, p2z, vx, vy, vz, 0.045f * e, alpha, rgb, solid);
                    bar(pose, vc, p2x, p2y, p2z, p3x, p3y, p3z, vx, vy, vz, 0.032f * e, alpha, rgb, solid);
                }
            }
            case HEAD_SPIKE -> {
                // Spike faces are turned 45° against the collar.
                float dx = (ux + vx) * 0.70710677f, dy = (uy + vy) * 0.70710677f, dz = (uz + vz) * 0.70710677f;
                float fx = (vx - ux) * 0.70710677f, fy = (vy - uy) * 0.70710677f, fz = (vz - uz) * 0.70710677f;
                if (solid) {
                    box(pose, vc, bx - tx * 0.03f * k, by - ty * 0.03f * k, bz - tz * 0.03f * k,
                            tx * 0.07f * e, ty * 0.07f * e, tz * 0.07f * e,
                            ux * 0.23f * e, uy * 0.23f * e, uz * 0.23f * e,
                            vx * 0.23f * e, vy * 0.23f * e, vz * 0.23f * e, alpha, collar, true);
                    box(pose, vc, bx + tx * 0.09f * k, by + ty * 0.09f * k, bz + tz * 0.09f * k,
                            tx * 0.05f * e, ty * 0.05f * e, tz * 0.05f * e,
                            ux * 0.19f * e, uy * 0.19f * e, uz * 0.19f * e,
                            vx * 0.19f * e, vy * 0.19f * e, vz * 0.19f * e, alpha, scaleRgb(rgb, 0.84f), true);
                }
                float sx = bx + tx * 0.14f * k, sy = by + ty * 0.14f * k, sz = bz + tz * 0.14f * k;
                taper(pose, vc, sx, sy, sz, tx, ty, tz, dx, dy, dz, fx, fy, fz, 0.22f * k, 0.17f * e, 0.12f * e,
                        alpha, rgb, solid);
                float px = sx + tx * 0.22f * k, py = sy + ty * 0.22f * k, pz = sz + tz * 0.22f * k;
                // The tip taper ends at almost zero radius, so its uncapped top reads as a point.
                taper(pose, vc, px, py, pz, tx, ty, tz, dx, dy, dz, fx, fy, fz, 0.73f * k, 0.12f * e, 0.012f * e,
                        alpha, rgb, solid);
                if (!solid && light > 0.08f) {
                    float ex = px + tx * 0.7f * k, ey = py + ty * 0.7f * k, ez = pz + tz * 0.7f * k;
                    star(pose, vc, ex, ey, ez, 0.11f * k * (0.7f + 0.3f * light),
                            Math.round(255f * light * (pass == Pass.BODY ? 0.35f : 0.85f)), VIOLET_PALE);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Four-sided frustum from base centre (bx,by,bz) reaching {@code h} along the tangent; square half-size
     * {@code r0} at the base and {@code r1} at the top. Only the base is capped.
     */
    private static void taper(PoseStack.Pose pose, VertexConsumer vc,
            float bx, float by, float bz, float tx, float ty, float tz,
            float ux, float uy, float uz, float vx, float vy, float vz,
            float h, float r0, float r1, int alpha, int rgb, boolean shaded) {
        float cx = bx + tx * h, cy = by + ty * h, cz = bz + tz * h;
        float[] bc = {
                bx + (ux + vx) * r0, by + (uy + vy) * r0, bz + (uz + vz) * r0,
                bx + (-ux + vx) * r0, by + (-uy + vy) * r0, bz + (-uz + vz) * r0,
                bx + (-ux - vx) * r0, by + (-uy - vy) * r0, bz + (-uz - vz) * r0,
                bx + (ux - vx) * r0, by + (uy - vy) * r0, bz + (uz - vz) * r0
        };
        float[] tc = {
                cx + (ux + vx) * r1, cy + (uy + vy) * r1, cz + (uz + vz) * r1,
                cx + (-ux + vx) * r1, cy + (-uy + vy) * r1, cz + (-uz + vz) * r1,
                cx + (-ux - vx) * r1, cy + (-uy - vy) * r1, cz + (-uz - vz) * r1,
                cx + (ux - vx) * r1, cy + (uy - vy) * r1, cz + (uz - vz) * r1
        };
        float[] sd = {vx, vy, vz, -ux, -uy, -uz, -vx, -vy, -vz, ux, uy, uz}; // outward direction of each side wall
        float slope = r0 - r1;
        for (int i = 0; i < 4; i++) {
            // (i + 1) & 3 wraps the last side back to corner 0.
            int a = i * 3, b = ((i + 1) & 3) * 3;
            // A tapering wall leans toward the tip, so its normal is the outward side direction
            // scaled by height plus the tangent scaled by the radius drop. With r0 = r1 it is just
            // the side direction.
            float nx = sd[a] * h + tx * slope, ny = sd[a + 1] * h + ty * slope, nz = sd[a + 2] * h + tz * slope;
            int col = shaded ? shadeFace(rgb, nx, ny, nz) : rgb;
            quad(pose, vc, bc[a], bc[a + 1], bc[a + 2], bc[b], bc[b + 1], bc[b + 2],
                    tc[b], tc[b + 1], tc[b + 2], tc[a], tc[a + 1], tc[a + 2],
                    alpha, alpha, alpha, alpha, col);
        }
        int cap = shaded ? shadeFace(rgb, -tx, -ty, -tz) : rgb;
        quad(pose, vc, bc[0], bc[1], bc[2], bc[3], bc[4], bc[5], bc[6], bc[7], bc[8], bc[9], bc[10], bc[11],
                alpha, alpha, alpha, alpha, cap);
    }

    /** A square-section bar between two points, half-thickness {@code r}, one side facing (nx,ny,nz). */
    private static void bar(PoseStack.Pose pose, VertexConsumer vc,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float nx, float ny, float nz, float r, int alpha, int rgb, boolean shaded) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-5f) return;
        float ax = dx / len, ay = dy / len, az = dz / len;
        // Extending each bar by 0.8·r lets consecutive bars overlap at their shared points.
        float half = len * 0.5f + r * 0.8f;
        // p = n × a, which gives a square section only when n is perpendicular to the bar
        // direction.
        float px = ny * az - nz * ay, py = nz * ax - nx * az, pz = nx * ay - ny * ax;
        box(pose, vc, (x0 + x1) * 0.5f, (y0 + y1) * 0.5f, (z0 + z1) * 0.5f,
                ax * half, ay * half, az * half, px * r, py * r, pz * r, nx * r, ny * r, nz * r, alpha, rgb, shaded);
    }

    /** Five thin crossed bars forming a spark star centred at ({@code px},{@code py},{@code pz}). */
    private static void star(PoseStack.Pose pose, VertexConsumer vc, float px, float py, float pz, float size, int alpha, int rgb) {
        float thin = size * 0.08f;
        box(pose, vc, px, py, pz, size, 0f, 0f, 0f, thin, 0f, 0f, 0f, thin, alpha, rgb, false);
        box(pose, vc, px, py, pz, 0f, size, 0f, thin, 0f, 0f, 0f, 0f, thin, alpha, rgb, false);
        box(pose, vc, px, py, pz, 0f, 0f, size, thin, 0f, 0f, 0f, thin, 0f, alpha, rgb, false);
        float d = size * 0.6f;
        box(pose, vc, px, py, pz, d, d, 0f, -d * 0.5f, d * 0.5f, 0f, 0f, 0f, thin, alpha, rgb, false);
        box(pose, vc, px, py, pz, 0f, d, d, 0f, -d * 0.5f, d * 0.5f, thin, 0f, 0f, alpha, rgb, false);
    }

    /**
     * Vertical ribbon through {@code count} points of the flat x,y,z array {@code pts}, extending
     * {@code halfHeight} above and below each point. Alpha ramps quadratically from 0 at the first point to
     * {@code alpha} at the last.
     */
    public static void ribbon(PoseStack.Pose pose, VertexConsumer vc, double[] pts, int count, float halfHeight, int alpha, int rgb) {
        // count must not exceed pts.length / 3.
        if (count < 2) return;
        for (int i = 0; i + 1 < count; i++) {
            // Alpha follows f²: with 5 points the second one gets alpha/16.
            float f0 = (float) i / (count - 1), f1 = (float) (i + 1) / (count - 1);
            int a0 = Math.round(alpha * f0 * f0), a1 = Math.round(alpha * f1 * f1);
            float x0 = (float) pts[i * 3], y0 = (float) pts[i * 3 + 1], z0 = (float) pts[i * 3 + 2];
            float x1 = (float) pts[i * 3 + 3], y1 = (float) pts[i * 3 + 4], z1 = (float) pts[i * 3 + 5];
            quad(pose, vc, x0, y0 + halfHeight, z0, x1, y1 + halfHeight, z1,
                    x1, y1 - halfHeight, z1, x0, y0 - halfHeight, z0,
                    a0, a1, a1, a0, rgb);
        }
    }

    /**
     * Fixed-length history of sampled positions (at most one per tick), oldest first, drawn as a
     * {@link ChainLinks#ribbon} trail.
     */
    public static class Trail {
        public final double[] pts;
        public int count;
        public long lastTick = Long.MIN_VALUE;

        public Trail(int length) {
            pts = new double[length * 3];
        }

        public void sample(double x, double y, double z, long now) {
            // Only the first sample of a tick is kept. Long.MIN_VALUE lets the first call of any
            // tick through.
            if (lastTick == now) return;
            lastTick = now;
            int cap = pts.length / 3;
            // When full, the oldest point is dropped by shifting the rest down one slot, which
            // keeps the order oldest first.
            if (count == cap) {
                System.arraycopy(pts, 3, pts, 0, (cap - 1) * 3);
                count--;
            }
            pts[count * 3] = x;
            pts[count * 3 + 1] = y;
            pts[count * 3 + 2] = z;
            count++;
        }

        /** Horizontal distance between the last two samples. */
        public float speed() {
            if (count < 2) return 0f;
            int last = (count - 1) * 3, prev = (count - 2) * 3;
            return (float) Math.hypot(pts[last] - pts[prev], pts[last + 2] - pts[prev + 2]);
        }

        public void clear() {
            count = 0;
            lastTick = Long.MIN_VALUE;
        }

        public void ribbon(PoseStack.Pose pose, VertexConsumer vc, float halfHeight, int alpha, int rgb) {
            ChainLinks.ribbon(pose, vc, pts, count, halfHeight, alpha, rgb);
        }
    }

    /**
     * Box centred at (cx,cy,cz) with the three half-extent vectors a, b and n; all six faces are drawn.
     * {@code shaded} lights each face from the fixed key light.
     */
    private static void box(PoseStack.Pose pose, VertexConsumer vc, float cx, float cy, float cz,
            float ax, float ay, float az, float bx, float by, float bz, float nx, float ny, float nz,
            int alpha, int rgb, boolean shaded) {
        face(pose, vc, cx, cy, cz, ax, ay, az, bx, by, bz, nx, ny, nz, alpha, rgb, shaded);
        face(pose, vc, cx, cy, cz, -ax, -ay, -az, bx, by, bz, nx, ny, nz, alpha, rgb, shaded);
        face(pose, vc, cx, cy, cz, bx, by, bz, ax, ay, az, nx, ny, nz, alpha, rgb, shaded);
        face(pose, vc, cx, cy, cz, -bx, -by, -bz, ax, ay, az, nx, ny, nz, alpha, rgb, shaded);
        face(pose, vc, cx, cy, cz, nx, ny, nz, ax, ay, az, bx, by, bz, alpha, rgb, shaded);
        face(pose, vc, cx, cy, cz, -nx, -ny, -nz, ax, ay, az, bx, by, bz, alpha, rgb, shaded);
    }

    // ---- Shading: a fixed key light plus a highlight blend on lit faces. ----

    /** Colour of a face with normal (nx,ny,nz) under the fixed key light. */
    static int shadeFace(int rgb, float nx, float ny, float nz) {
        float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-6f) return rgb;
        // KEY_X/Y/Z form an almost unit vector (length ≈ 1.0002), so d is the cosine between face
        // and light. A face turned to the light gets 0.62 + 0.48 = 1.10, with channels saturating
        // at 255. One turned away gets 0.62 - 0.12 = 0.50.
        float d = (nx * KEY_X + ny * KEY_Y + nz * KEY_Z) / len;
        float lit = Math.max(0f, d);
        float f = FACE_AMBIENT + FACE_DIFFUSE * lit - FACE_SHADOW * Math.max(0f, -d);
        int shaded = scaleRgb(rgb, f);
        // Faces turned toward the light blend toward the highlight colour.
        return lit > 0f ? lerpRgb(shaded, IRON_HIGHLIGHT, FACE_COOL * lit * lit) : shaded;
    }

    /** One face: quad centred at the box centre + {@code (ox,oy,oz)} spanned by the half-vectors u and v. */
    private static void face(PoseStack.Pose pose, VertexConsumer vc, float cx, float cy, float cz,
            float ox, float oy, float oz, float ux, float uy, float uz, float vx, float vy, float vz,
            int alpha, int rgb, boolean shade) {
        // The face's offset doubles as its normal, which matches the true normal only when the
        // half-vectors are orthogonal.
        int shaded = shade ? shadeFace(rgb, ox, oy, oz) : rgb;
        float fx = cx + ox, fy = cy + oy, fz = cz + oz;
        quad(pose, vc, fx + ux + vx, fy + uy + vy, fz + uz + vz,
                fx - ux + vx, fy - uy + vy, fz - uz + vz,
                fx - ux - vx, fy - uy - vy, fz - uz - vz,
                fx + ux - vx, fy + uy - vy, fz + uz - vz,
                alpha, alpha, alpha, alpha, shaded);
    }

    /** Quad as two triangles (a,b,c) and (a,c,d), with a separate alpha per corner. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz,
            int aA, int aB, int aC, int aD, int rgb) {
        // Alpha goes in the top byte, so rgb must fit in 24 bits. scaleRgb and lerpRgb always
        // return such values.
        int ca = Mth.clamp(aA, 0, 255) << 24 | rgb, cb = Mth.clamp(aB, 0, 255) << 24 | rgb;
        int cc = Mth.clamp(aC, 0, 255) << 24 | rgb, cd = Mth.clamp(aD, 0, 255) << 24 | rgb;
        // Each quad is written as two triangles, six vertices, with corners a and c repeated.
        vc.addVertex(pose, ax, ay, az).setColor(ca);
        vc.addVertex(pose, bx, by, bz).setColor(cb);
        vc.addVertex(pose, cx, cy, cz).setColor(cc);
        vc.addVertex(pose, ax, ay, az).setColor(ca);
        vc.addVertex(pose, cx, cy, cz).setColor(cc);
        vc.addVertex(pose, dx, dy, dz).setColor(cd);
    }

    // ---- Animation curves ----

    /** Linear 0→1 ramp of {@code t} through window [a..b]; a step at {@code b} when the window is empty. */
    public static float span(float t, float a, float b) {
        // Example: span(0.5, 0.2, 0.6) = 0.75.
        if (b <= a) return t >= b ? 1f : 0f;
        return Mth.clamp((t - a) / (b - a), 0f, 1f);
    }

    /** Damped oscillation decaying to zero after {@code since}. */
    public static float settle(float since) {
        // Amplitude 0.45 decays by e^(-0.22·since); at since = 10 the envelope is about 0.05.
        return since <= 0f ? 0f : 0.45f * (float) Math.exp(-since * 0.22f) * Mth.sin(since * 1.15f);
    }

    /** Stable 0..1 hash noise. */
    public static float noise(int seed, int i, int salt) {
        return VoxelFlameDraw.noise01(seed, i, salt);
    }

    public static int scaleRgb(int rgb, float f) {
        // Each channel is clamped, so factors above 1 saturate at 255 instead of spilling into the
        // next channel.
        int r = Mth.clamp(Math.round((rgb >> 16 & 0xff) * f), 0, 255);
        int g = Mth.clamp(Math.round((rgb >> 8 & 0xff) * f), 0, 255);
        int b = Mth.clamp(Math.round((rgb & 0xff) * f), 0, 255);
        return r << 16 | g << 8 | b;
    }

    public static int lerpRgb(int from, int to, float t) {
        // t is clamped, so the result never leaves the range between the two colours.
        float x = Mth.clamp(t, 0f, 1f);
        int r = Math.round(Mth.lerp(x, from >> 16 & 0xff, to >> 16 & 0xff));
        int g = Math.round(Mth.lerp(x, from >> 8 & 0xff, to >> 8 & 0xff));
        int b = Math.round(Mth.lerp(x, from & 0xff, to & 0xff));
        return r << 16 | g << 8 | b;
    }
}
