package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.EventHorizonClient;
import com.fensaro.awakened.client.compat.ShaderPacks;
import com.fensaro.awakened.content.graviton.EventHorizonEntity;
import com.fensaro.awakened.content.graviton.EventHorizonVisuals;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The event horizon, drawn live from the {@link EventHorizonEntity} data via
 * {@link net.neoforged.neoforge.client.event.RenderLevelStageEvent}. Its pieces:
 *
 * <ol>
 *   <li><b>The core</b> — a black sphere on the {@code solid} layer.</li>
 *   <li><b>The accretion disk</b> — a polar grid in the disk plane with orbital shear, cell-noise
 *       banding, Doppler beaming/shift and a blackbody ramp (white-hot inner → amber → red-orange).</li>
 *   <li><b>The front band</b> — a band of disk light across the front of the core.</li>
 *   <li><b>The lensed arcs &amp; photon ring</b> — bright rings hugging the core, plus halo and backdrop.</li>
 * </ol>
 *
 * <p>Each piece is drawn on a <i>paint</i> pass and an additive <i>light</i> pass; a depth stamp is
 * added when that layer is available.
 *
 * <p>Every knob is a {@link Lab} slider — grouped under {@code graviton.hole.*} — so the whole look is
 * tuned live, no restart.
 */
public final class EventHorizonRenderer {

    // Core.
    private static final Lab.Value CORE       = Lab.CLIENT.def("graviton.hole.core",       2.2, 0.5, 6.0, 0.05);
    // Accretion disk geometry.
    private static final Lab.Value DISK_IN    = Lab.CLIENT.def("graviton.hole.disk.in",    2.5, 0.5, 8.0, 0.05);
    private static final Lab.Value DISK_OUT   = Lab.CLIENT.def("graviton.hole.disk.out",   9.5, 2.0, 20.0, 0.1);
    private static final Lab.Value DISK_STRIPS = Lab.CLIENT.def("graviton.hole.disk.strips", 40.0, 6.0, 90.0, 1.0);
    private static final Lab.Value DISK_SEGS   = Lab.CLIENT.def("graviton.hole.disk.segs",  96.0, 24.0, 200.0, 1.0);
    private static final Lab.Value DISK_ALPHA  = Lab.CLIENT.def("graviton.hole.disk.alpha", 1.0, 0.0, 2.0, 0.05);
    private static final Lab.Value DISK_GLOW   = Lab.CLIENT.def("graviton.hole.disk.glow",  0.55, 0.0, 2.0, 0.05);
    // Disk optics: banding, Doppler beaming/shift and spin.
    private static final Lab.Value BANDS      = Lab.CLIENT.def("graviton.hole.disk.bands",    0.30, 0.0, 1.0, 0.05);
    private static final Lab.Value BEAMING    = Lab.CLIENT.def("graviton.hole.disk.beaming",  0.45, 0.0, 1.0, 0.05);
    private static final Lab.Value SHIFT      = Lab.CLIENT.def("graviton.hole.disk.shift",    0.18, 0.0, 0.6, 0.02);
    private static final Lab.Value SPIN       = Lab.CLIENT.def("graviton.hole.spin",          1.0, 0.0, 5.0, 0.05);
    // Gravitationally-bent front band.
    private static final Lab.Value FRONT_THICK = Lab.CLIENT.def("graviton.hole.front.thick",  0.44, 0.0, 1.2, 0.02);
    private static final Lab.Value FRONT_ALPHA = Lab.CLIENT.def("graviton.hole.front.alpha",  1.0, 0.0, 2.0, 0.05);
    private static final Lab.Value FRONT_FADE  = Lab.CLIENT.def("graviton.hole.front.fade",   0.50, 0.05, 1.0, 0.05);
    // Photon ring.
    private static final Lab.Value RING_WIDTH = Lab.CLIENT.def("graviton.hole.ring.width",   0.060, 0.01, 0.6, 0.01);
    private static final Lab.Value RING_ALPHA = Lab.CLIENT.def("graviton.hole.ring.alpha",   1.0, 0.0, 2.0, 0.05);
    // Lensed arcs.
    private static final Lab.Value ARC_TOP     = Lab.CLIENT.def("graviton.hole.arc.top",     0.75, 0.0, 1.5, 0.05);
    private static final Lab.Value ARC_BOTTOM  = Lab.CLIENT.def("graviton.hole.arc.bottom",  0.32, 0.0, 1.5, 0.05);
    private static final Lab.Value ARC_ALPHA   = Lab.CLIENT.def("graviton.hole.arc.alpha",   1.0, 0.0, 2.0, 0.05);
    private static final Lab.Value ARC_FACE    = Lab.CLIENT.def("graviton.hole.arc.face",    0.16, 0.0, 1.0, 0.02);
    // Halo, backdrop tint, stars and infalling streaks.
    private static final Lab.Value HAZE       = Lab.CLIENT.def("graviton.hole.haze",          0.60, 0.0, 2.0, 0.05);
    private static final Lab.Value TEAL       = Lab.CLIENT.def("graviton.hole.teal",          0.40, 0.0, 1.0, 0.05);
    private static final Lab.Value STARS      = Lab.CLIENT.def("graviton.hole.stars",     80.0, 0.0, 300.0, 1.0);
    private static final Lab.Value STREAKS    = Lab.CLIENT.def("graviton.hole.streaks",   30.0, 0.0, 100.0, 1.0);

    // Collapse / impact FX.
    private static final Lab.Value FLASH_RADIUS = Lab.CLIENT.def("graviton.hole.flash.radius",  9.0, 1.0, 30.0, 0.5);
    private static final Lab.Value SHOCK_RADIUS = Lab.CLIENT.def("graviton.hole.shock.radius", 22.0, 2.0, 60.0, 1.0);

    // Disk blackbody ramp rows {u, r, g, b}: u 0 = inner edge, 1 = outer edge. White-hot inner → amber → red-orange.
    private static final float[][] RAMP = {
            { 0.00f, 255, 250, 240 }, { 0.15f, 255, 236, 208 }, { 0.35f, 255, 208, 156 },
            { 0.60f, 250, 152, 88 }, { 0.80f, 214, 92, 40 },   { 1.00f, 120, 36, 14 },
    };
    private static final int RAMP_STEPS = 64;

    private static final float TWO_PI = (float) (Math.PI * 2.0);
    private static final float SPIN_BASE = 0.30f;     // orbital shear rate, scaled by spin
    private static final int COARSE_CELLS = 14;       // coarse cell count around the disk
    private static final float SYM_BAND = 0.12f;      // elevation over which the arcs turn symmetric near edge-on
    private static final int FINE_CELLS = 60;         // fine cell count around the disk
    // Core radius read at the last draw, exposed through coreRadius().
    private static float RC_SEEN = 1.75f;
    public static float coreRadius() { return RC_SEEN; }

    // Minimum vertex alpha drawn into the depth stamp.
    private static final int STAMP_MIN_ALPHA = 150;

    private EventHorizonRenderer() {}

    public static void register(IEventBus gameBus) {
        // Drawn after weather normally, after translucent blocks when a shader pack is active.
        gameBus.addListener(RenderLevelStageEvent.AfterWeather.class, event -> {
            // The two checks are complementary, so only one of the two stages draws the holes.
            if (!ShaderPacks.active()) draw(event);
        });
        gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, event -> {
            if (ShaderPacks.active()) draw(event);
        });
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        Quaternionf orientation = event.getLevelRenderState().cameraRenderState.orientation;

        List<EventHorizonEntity> holes = EventHorizonClient.holes(pt);
        if (holes.isEmpty()) return;

        // Only updated when at least one hole is drawn; otherwise coreRadius() keeps the last
        // value, 1.75 before the first draw.
        RC_SEEN = CORE.getF();
        // Wrapping at 100000 ticks keeps float precision: near 100000 adjacent floats are about
        // 0.0078 apart, fine enough for the partial tick. The animation jumps once per wrap.
        float time = (mc.level.getGameTime() % 100000) + pt;
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        for (EventHorizonEntity hole : holes) {
            new Scene(hole, cam, orientation, pt, time).draw(ps, buffers);
        }
    }

    /**
     * Per-hole frame and derived values for one draw.
     */
    private static final class Scene {
        final EventHorizonVisuals.Phase phase;
        final Vec3 center;
        final Vec3 camOffset;
        final float time;
        final float groundDrop;
        // Live scalars: radii & envelopes, and animation state.
        final float rc, rcFull, rIn, rOut, bright, presence, spinExtra;
        // Disk frame: u, v span the disk plane, n its normal; view points from the camera to the hole.
        final Vector3f u, v, n, view;
        // View elevation over the disk plane and the blends derived from it, the in-plane far and
        // sideways directions, and which disk segments lie on the far half.
        final float elevation, sym, faceBlend, edge;
        final Vector3f farDir, lIn;
        final boolean[] farSeg;
        // Screen-plane basis: w along the projected disk normal, l across it.
        final Vector3f l, w;
        // Camera right/up axes for billboards.
        final Vector3f camRight, camUp;
        final float sigma = 1f;   // constant scale on the rotation terms
        // Lab dials hoisted out of the per-band hot loops.
        final float diskAlpha, diskGlow, bands, beaming, shift, spin, frontThick, frontAlpha,
                ringWidth, ringAlpha, arcTop, arcBottom, arcAlpha, arcFace, haze, teal;
        final int strips, segs, stars, streaks;
        // Ramp cache: 65 precomputed ramp colors.
        final int[] ramp = new int[RAMP_STEPS + 1];

        Scene(EventHorizonEntity hole, Vec3 cam, Quaternionf orientation, float pt, float time) {
            this.phase = hole.phase(pt);
            this.center = hole.getPosition(pt);
            this.camOffset = cam.subtract(center);
            this.time = time;
            this.groundDrop = hole.groundDrop();

            this.diskAlpha = DISK_ALPHA.getF(); this.diskGlow = DISK_GLOW.getF();
            this.bands = BANDS.getF(); this.beaming = BEAMING.getF(); this.shift = SHIFT.getF();
            this.spin = SPIN.getF(); this.frontThick = FRONT_THICK.getF(); this.frontAlpha = FRONT_ALPHA.getF();
            this.ringWidth = RING_WIDTH.getF(); this.ringAlpha = RING_ALPHA.getF();
            this.arcTop = ARC_TOP.getF(); this.arcBottom = ARC_BOTTOM.getF();
            this.arcAlpha = ARC_ALPHA.getF(); this.arcFace = ARC_FACE.getF();
            this.haze = HAZE.getF(); this.teal = TEAL.getF();
            this.strips = DISK_STRIPS.getI(); this.segs = DISK_SEGS.getI();
            this.stars = STARS.getI(); this.streaks = STREAKS.getI();
            // Rebuilt for every Scene, since the ramp table is fixed.
            for (int i = 0; i <= RAMP_STEPS; i++) this.ramp[i] = rampColor(i / (float) RAMP_STEPS);

            // Radii follow the open and collapse envelopes.
            this.rcFull = CORE.getF();
            float diskIn = DISK_IN.getF();
            float diskOut = DISK_OUT.getF();
            float o = phase.open();
            // Ease-out cubic: open 0.5 gives 1 - 0.125 = 0.875.
            float openE = 1f - (1f - o) * (1f - o) * (1f - o);    // ease-out cubic
            float ce = phase.collapse() * phase.collapse();       // ease-in
            float coreNow = rcFull * openE * (1f - ce);
            // The disk width grows with open^1.5; during the collapse both radii shrink toward small fixed values.
            float inNow = Mth.lerp(ce, Math.max(diskIn * openE, coreNow * 1.15f), 0.30f);
            float outNow = Mth.lerp(ce, inNow + (diskOut - diskIn) * (float) Math.pow(openE, 1.5), 1.4f);
            this.rc = coreNow;
            this.rIn = inNow;
            // Keeps rOut - rIn at least 0.05.
            this.rOut = Math.max(outNow, inNow + 0.05f);   // keep a minimal disk width

            // Slow breathing on top of the sustain level.
            float breathe = 0.90f + 0.10f * phase.sustain() + 0.06f * Mth.sin(time * 0.25f);
            // Ramps up with the open, and flares hard into the collapse.
            this.bright = breathe * (0.35f + 0.65f * phase.open()) * (1f + 2.2f * phase.collapse());
            // One alpha for everything: builds with the open, fades out late in the collapse.
            this.presence = openE * (1f - (float) Math.pow(phase.collapse(), 6));

            // At full collapse the disk angle is offset by a further 9 radians.
            this.spinExtra = 9f * ce;   // the collapse winds the disk up

            Vec3[] frame = hole.diskFrame();
            this.u = new Vector3f((float) frame[0].x, (float) frame[0].y, (float) frame[0].z);
            this.v = new Vector3f((float) frame[1].x, (float) frame[1].y, (float) frame[1].z);
            this.n = new Vector3f((float) frame[2].x, (float) frame[2].y, (float) frame[2].z);
            Vector3f toHole = new Vector3f((float) -camOffset.x, (float) -camOffset.y, (float) -camOffset.z);
            // Normalizing a zero vector would give NaNs throughout the frame.
            if (toHole.lengthSquared() < 1e-6f) toHole.set(v);   // camera exactly at the center: fall back to v
            this.view = toHole.normalize();
            this.camRight = orientation.transform(new Vector3f(1, 0, 0));
            this.camUp = orientation.transform(new Vector3f(0, 1, 0));

            // Elevation of the view over the disk plane drives the edge-on blends.
            float nv = n.dot(view);
            // view runs camera to hole, so nv < 0, and side > 0, when the camera sits on the side
            // n points to.
            float side = -nv;                  // > 0 when the camera is on the normal's side
            this.elevation = Math.abs(nv);
            // sym is 1 edge-on and 0 from elevation 0.12 up; faceBlend is 0 below 0.10 and 1 from
            // 0.90; edge reaches 0 at the FRONT_FADE elevation.
            this.sym = 1f - smooth(elevation / SYM_BAND);
            this.faceBlend = smooth((elevation - 0.10f) / 0.80f);
            this.edge = 1f - smooth(elevation / FRONT_FADE.getF());

            // w: the disk normal projected onto the screen plane, turned toward the camera's side; l = view x w.
            Vector3f proj = new Vector3f(n).sub(new Vector3f(view).mul(nv));
            // Viewed face-on the normal projects to nothing, so the screen projection of camUp
            // stands in.
            if (proj.lengthSquared() < 1e-4f) proj.set(camUp).sub(new Vector3f(view).mul(camUp.dot(view)));
            proj.normalize();
            // w is the screen projection of whichever normal half faces the camera, so positive w
            // is the top of the arcs.
            if (side < 0f) proj.negate();
            this.w = proj;
            this.l = new Vector3f(view).cross(w).normalize();

            Vector3f inView = new Vector3f(view).sub(new Vector3f(n).mul(nv));
            // The in-plane part of the view direction points to the far half of the disk. Face-on
            // it vanishes and v stands in.
            this.farDir = inView.lengthSquared() > 1e-4f ? inView.normalize() : new Vector3f(v);
            Vector3f lPlane = new Vector3f(l).sub(new Vector3f(n).mul(n.dot(l)));
            // The in-plane sideways direction, with u standing in when l has no component in the
            // disk plane.
            this.lIn = lPlane.lengthSquared() > 1e-4f ? lPlane.normalize() : new Vector3f(u);
            this.farSeg = new boolean[segs];
            for (int j = 0; j < segs; j++) {
                // Each flag is sampled at the segment's midpoint, (j + 0.5) / segs of a turn, so a
                // whole quad lands on one side. The dot of that radial direction with farDir being
                // positive marks the far half. The array has exactly segs entries, so disk() must
                // use the same segs this Scene read.
                float phi = TWO_PI * (j + 0.5f) / segs;
                float c = Mth.cos(phi), s = Mth.sin(phi);
                farSeg[j] = (u.x * c + v.x * s) * farDir.x
                        + (u.y * c + v.y * s) * farDir.y
                        + (u.z * c + v.z * s) * farDir.z > 0f;
            }
        }

        void draw(PoseStack ps, MultiBufferSource.BufferSource buffers) {
            ps.pushPose();
            // Geometry is built around the hole's center, so the pose moves there in
            // camera-relative space.
            ps.translate(-camOffset.x, -camOffset.y, -camOffset.z);
            PoseStack.Pose pose = ps.last();

            // Black core sphere on the solid layer.
            if (rc > 0.01f) {
                Tris core = new Tris(pose, FxLayers.begin(buffers, FxLayer.SOLID), false);
                sphere(core, rc, 22, 44, argb(255, 0, 0, 0), argb(255, 0, 0, 0));
                FxLayers.end(buffers, FxLayer.SOLID);
            }

            // Paint layer.
            Tris paint = new Tris(pose, FxLayers.begin(buffers, FxLayer.PAINT), false);
            if (presence > 0.01f) {
                backdrop(paint);  // drawn first, beneath the disk
                boolean split = faceBlend < 0.5f;
                // Order matters near edge-on: the far half goes down before the arcs and ring so
                // that the near half, drawn after them, covers them. Face-on (faceBlend >= 0.5)
                // the whole disk is drawn in one go.
                disk(paint, false, split ? 1 : 0);   // near edge-on: far half first, near half after the arcs and ring
                arcs(paint, false);
                photonRing(paint, false);
                if (split) disk(paint, false, 2);
                frontBand(paint, false);
            }
            if (phase.collapse() > 0.5f && phase.flash() < 1f) point(paint, false);
            if (phase.flash() > 0f && phase.flash() < 1f) { flash(paint, false); shockRing(paint, false); }
            FxLayers.end(buffers, FxLayer.PAINT);

            // Light layer.
            Tris glow = new Tris(pose, FxLayers.begin(buffers, FxLayer.LIGHT), true);
            if (presence > 0.01f) {
                disk(glow, true, 0);
                arcs(glow, true);
                frontBand(glow, true);
                photonRing(glow, true);
                halo(glow);
                stars(glow);
                streaks(glow);          // bright particles spiraling in
            }
            // Ripple while the hole opens.
            if (phase.open() < 1f) ripple(glow);
            if (phase.collapse() > 0.5f && phase.flash() < 1f) point(glow, true);
            if (phase.flash() > 0f && phase.flash() < 1f) { flash(glow, true); shockRing(glow, true); }
            FxLayers.end(buffers, FxLayer.LIGHT);

            // Depth stamp: the near-opaque parts, pushed back behind the core, when that layer exists.
            RenderType stamp = FxLayers.depthStamp();
            if (stamp != null && presence > 0.01f) {
                // Camera-to-center distance plus the core radius plus 0.5: at 10 blocks with rc
                // 2.2 the stamp is given 12.7.
                float behindCore = (float) camOffset.length() + rc + 0.5f;
                Tris behind = new Tris(pose,
                        FxLayers.pushedBack(buffers.getBuffer(stamp), behindCore), false, STAMP_MIN_ALPHA);
                disk(behind, false, 0);
                arcs(behind, false);
                photonRing(behind, false);
                frontBand(behind, false);
                // Flushes the stamp buffer right away.
                buffers.endBatch(stamp);
            }

            ps.popPose();
        }

        // ----------------------------------------------------------- shading

        /**
         * Disk brightness at a ring and angle: coarse and fine cell noise around the ring, sheared by
         * differential rotation, times a per-ring tone.
         */
        private float swirl(int i, float phi, float r) {
            // differential orbital rotation: inner gas (faster angular velocity) shears ahead of the outer
            float omega = spin * SPIN_BASE / (float) Math.pow(Math.max(r, 0.3f), 1.5);
            // Angular speed falls as r^1.5, so inner rings lap outer ones. With spin 1 and r = 4:
            // 0.30 / 8 = 0.0375 rad per tick. The 0.3 floor caps the speed when the collapse
            // shrinks the radii toward zero.
            float a = phi - omega * time - spinExtra;
            float coarse = cellNoise(i, a, COARSE_CELLS);
            float fine = cellNoise(i * 7 + 3, a, FINE_CELLS);
            float tone = 0.84f + 0.32f * VfxGeometry.noise01(i, 91, 7);   // per-ring base brightness
            // With both noise values at 0.5 the bracket is 0, so bands only adds contrast around
            // the per-ring tone, and bands = 0 leaves the tone alone.
            return tone * (1f + bands * (1.25f * coarse + 0.75f * fine - 1f));
        }

        // Toward-the-camera Doppler factor: +1 = gas rushing at us, -1 = receding. Two forms: by disk
        // angle, and by a unit direction in the disk plane.
        private float toward(float phi) {
            // (-sin, cos) is the orbital direction at angle phi in the u, v frame. view points
            // from the camera to the hole, so motion along -view approaches and the sign is
            // flipped to make that positive.
            float tx = -Mth.sin(phi), ty = Mth.cos(phi);
            float wx = sigma * (u.x * tx + v.x * ty);
            float wy = sigma * (u.y * tx + v.y * ty);
            float wz = sigma * (u.z * tx + v.z * ty);
            return -(wx * view.x + wy * view.y + wz * view.z);
        }

        private float toward(float dx, float dy, float dz) {
            // n × d is the orbital direction at the in-plane direction d. d must be a unit vector
            // for the result to stay in [-1, 1].
            float tx = n.y * dz - n.z * dy, ty = n.z * dx - n.x * dz, tz = n.x * dy - n.y * dx;
            return -sigma * (tx * view.x + ty * view.y + tz * view.z);
        }

        // Doppler beaming: the approaching side burns brighter, floored at 0.2.
        private float beam(float toward) {
            // With beaming 0.45 receding gas (-1) drops to 0.55 and approaching gas (+1) rises to
            // 1.45. The 0.2 floor only engages for beaming above 0.8.
            return Math.max(0.2f, 1f + beaming * toward);
        }

        /**
         * The accretion disk as a polar grid of strips and segments.
         * part: 0 = whole disk, 1 = far half only, 2 = near half only.
         */
        private void disk(Tris t, boolean light, int part) {
            // One more vertex row and column than quads; the extra column duplicates column 0.
            int rings = strips + 1, cols = segs + 1;
            float[] px = new float[rings * cols], py = new float[rings * cols], pz = new float[rings * cols];
            int[] col = new int[rings * cols];
            float span = Math.max(0.05f, rOut - rIn);
            // The glow fades out over the inner half of the disk.
            float glowSpan = 0.5f;
            for (int i = 0; i < rings; i++) {
                float ui = i / (float) strips;
                // The 1.45 power packs rings toward the inner edge: halfway through the strips
                // sits at 0.366 of the span.
                float r = rIn + span * (float) Math.pow(ui, 1.45);
                float uRamp = (r - rIn) / span;            // blackbody coordinate across the disk
                // Paint alpha fades over the outer 30%.
                float aPaint = uRamp < 0.7f ? 1f : 1f - (float) Math.pow((uRamp - 0.7f) / 0.3f, 1.3);
                float aGlow = Math.max(0f, 1f - uRamp / glowSpan);
                // aGlow^2.5: uRamp 0.25 gives 0.5^2.5 = 0.18, and from 0.5 outward it is 0.
                aGlow = aGlow * aGlow * (float) Math.sqrt(aGlow);
                for (int j = 0; j < cols; j++) {
                    // Column segs repeats column 0's angle exactly, so the seam closes with
                    // identical positions and colors.
                    float phi = TWO_PI * (j % segs) / segs;   // last column wraps to the first
                    float c = Mth.cos(phi), s = Mth.sin(phi);
                    int k = i * cols + j;
                    px[k] = u.x * (r * c) + v.x * (r * s);
                    py[k] = u.y * (r * c) + v.y * (r * s);
                    pz[k] = u.z * (r * c) + v.z * (r * s);
                    float tw = toward(phi);
                    float b = swirl(i, phi, r) * beam(tw) * bright;
                    float a = light ? aGlow * diskGlow * 0.55f * presence : aPaint * diskAlpha * presence;
                    // Approaching gas (tw > 0) moves toward the hot inner end of the ramp,
                    // receding gas toward the cool end. ramp() clamps the result.
                    col[k] = tint(ramp(uRamp - shift * tw), b, a);  // Doppler shift along the ramp
                }
            }
            // The light pass stops at the first fully transparent ring.
            for (int i = 0; i < strips && (!light || (col[i * cols] >>> 24) != 0); i++) {
                for (int j = 0; j < segs; j++) {
                    if (part != 0 && farSeg[j] != (part == 1)) continue;
                    int a = i * cols + j, b = a + 1, c = a + cols + 1, d = a + cols;
                    t.quad(px[a], py[a], pz[a], col[a], px[b], py[b], pz[b], col[b],
                            px[c], py[c], pz[c], col[c], px[d], py[d], pz[d], col[d]);
                }
            }
        }

        /**
         * A band of disk light across the front of the core, sagging below the center when the disk is
         * tilted; it fades as the view leaves edge-on.
         */
        private void frontBand(Tris t, boolean light) {
            if (frontAlpha <= 0f || rc <= 0.05f || edge <= 0.01f) return;
            int steps = 56, rows = 4;
            // Placed 1.12 rc toward the camera, in front of the core.
            float depth = rc * 1.12f;
            float ox = -view.x * depth, oy = -view.y * depth, oz = -view.z * depth;
            float[] px = new float[(steps + 1) * (rows + 1)], py = new float[px.length], pz = new float[px.length];
            int[] col = new int[px.length];
            float[] rowOff = { -1f, -0.55f, 0f, 0.55f, 1f };
            // Zero alpha on the outer rows feathers the band's top and bottom.
            float[] rowA = { 0f, 0.85f, 1f, 0.85f, 0f };
            for (int i = 0; i <= steps; i++) {
                float s = -rOut + 2f * rOut * i / steps;
                float as = Math.abs(s);
                // The sag only applies within 2.2 rc of the center, and (1 - sym) flattens it
                // edge-on.
                float dip = (float) Math.pow(Math.max(0f, 1f - as / (2.2f * rc)), 1.2);
                float yc = -0.42f * rc * dip * (1f - sym);
                // The band thins toward its ends, down to 0.02 rc.
                float h = rc * (frontThick * edge * (float) Math.pow(Math.max(0f, 1f - as / rOut), 1.5) + 0.02f);
                // The color stays white-hot within 2 rc of the center and cools to 0.8 of the ramp
                // at the band's ends.
                float uRamp = Mth.clamp((as - 2f * rc) / Math.max(0.1f, rOut - 2f * rc), 0f, 1f) * 0.8f;
                // With s = 0 this is -farDir * rIn, which is non-zero only because rIn > 0. The rc
                // > 0.05 guard above ensures that, since rIn is at least coreNow * 1.15 outside a
                // collapse and at least 0.30 at its end, so dl never divides by zero here.
                float dx = lIn.x * s - farDir.x * rIn;
                float dy = lIn.y * s - farDir.y * rIn;
                float dz = lIn.z * s - farDir.z * rIn;
                float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                float tw = toward(dx / dl, dy / dl, dz / dl);
                float streak = 0.92f + 0.16f * cellNoise(401, s / rc * 0.9f - time * 0.02f, 24)
                        + 0.06f * cellNoise(402, s / rc * 2.7f - time * 0.035f, 48);
                float b = streak * beam(tw) * bright;
                float aBase = presence * frontAlpha * edge
                        * (light ? 0.45f * (1f - 0.6f * uRamp) : 0.97f * (1f - uRamp * uRamp));
                for (int k = 0; k <= rows; k++) {
                    float y = yc + rowOff[k] * h;
                    int idx = i * (rows + 1) + k;
                    px[idx] = ox + l.x * s + w.x * y;
                    py[idx] = oy + l.y * s + w.y * y;
                    pz[idx] = oz + l.z * s + w.z * y;
                    // Outer rows run up to 0.18 cooler along the ramp.
                    float uu = Math.min(1f, uRamp + 0.18f * Math.abs(rowOff[k])) - shift * tw;
                    col[idx] = tint(ramp(uu), b, aBase * rowA[k]);
                }
            }
            for (int i = 0; i < steps; i++) {
                for (int k = 0; k < rows; k++) {
                    int a = i * (rows + 1) + k, b = a + 1, c = a + rows + 2, d = a + rows + 1;
                    t.quad(px[a], py[a], pz[a], col[a], px[b], py[b], pz[b], col[b],
                            px[c], py[c], pz[c], col[c], px[d], py[d], pz[d], col[d]);
                }
            }
        }

        /**
         * The lensed arcs around the core: thicker above than below when tilted, thinning to an even
         * ring as the view turns face-on.
         */
        private void arcs(Tris t, boolean light) {
            if (rc <= 0.05f) return;
            float fade = arcAlpha * presence;
            if (fade <= 0.01f) return;
            int segsA = 128, rows = 7;
            float ri = rc;
            // Near edge-on, top and bottom thickness blend toward their average.
            float even = 0.5f * (arcTop + arcBottom);
            float top = Mth.lerp(sym, arcTop, even), bottom = Mth.lerp(sym, arcBottom, even);
            float[] px = new float[(segsA + 1) * (rows + 1)], py = new float[px.length], pz = new float[px.length];
            int[] col = new int[px.length];
            for (int j = 0; j <= segsA; j++) {
                float psi = TWO_PI * (j % segsA) / segsA;
                float sw = Mth.cos(psi), sl = Mth.sin(psi);   // sw along w, sl along l
                // Face-on every angle takes arcFace. Otherwise at the top (sw = 1) with the
                // defaults: 0.10 + 0.75 = 0.85, so the arc reaches 1.85 rc. The |sl|^6 term adds
                // up to 0.5 at the sides.
                float thick = Mth.lerp(faceBlend, 0.10f + top * (float) Math.pow(Math.max(0f, sw), 0.6)
                        + bottom * (float) Math.pow(Math.max(0f, -sw), 0.6)
                        + 0.5f * (float) Math.pow(Math.abs(sl), 6), arcFace);
                float ro = ri + rc * thick;
                float aw = Math.abs(sw);
                // Both the upper and lower arc map onto the far half of the disk for Doppler, the
                // sides onto lIn, and the effect is halved.
                float dx = farDir.x * aw + lIn.x * sl;
                float dy = farDir.y * aw + lIn.y * sl;
                float dz = farDir.z * aw + lIn.z * sl;
                float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                float tw = dl > 1e-4f ? 0.5f * toward(dx / dl, dy / dl, dz / dl) : 0f;
                float swirl = 0.9f + 0.2f * cellNoise(211, psi - time * 0.012f, 16);
                float b = swirl * beam(tw) * bright;
                // Lower half at 0.85 strength, rising to full as the view goes edge-on.
                float weight = sw >= 0 ? 1f : Mth.lerp(sym, 0.85f, 1f);  // lower half slightly dimmer unless edge-on
                for (int k = 0; k <= rows; k++) {
                    float tt = k / (float) rows;
                    float r = ri + (ro - ri) * (float) Math.pow(tt, 1.15);
                    int idx = j * (rows + 1) + k;
                    px[idx] = w.x * (r * sw) + l.x * (r * sl);
                    py[idx] = w.y * (r * sw) + l.y * (r * sl);
                    pz[idx] = w.z * (r * sw) + l.z * (r * sl);
                    float uRamp = tt * 0.38f - shift * tw;   // hottest at the inner edge
                    float a = fade * weight * (light ? 0.5f * (1f - tt * tt) : 0.97f * (1f - (float) Math.pow(tt, 5)));
                    col[idx] = tint(ramp(uRamp), b, a);
                }
            }
            for (int j = 0; j < segsA; j++) {
                for (int k = 0; k < rows; k++) {
                    int a = j * (rows + 1) + k, b = a + 1, c = a + rows + 2, d = a + rows + 1;
                    t.quad(px[a], py[a], pz[a], col[a], px[b], py[b], pz[b], col[b],
                            px[c], py[c], pz[c], col[c], px[d], py[d], pz[d], col[d]);
                }
            }
        }

        /**
         * The photon ring: a thin bright screen-plane annulus just outside the core, white at the rim
         * fading to a warm transparent edge.
         */
        private void photonRing(Tris t, boolean light) {
            if (rc <= 0.05f) return;
            float a = ringAlpha * presence;
            int inner = tint(argbRgb(255, 252, 240), bright * 1.2f, a);
            int mid = tint(argbRgb(255, 240, 205), bright * 1.1f, light ? 0.7f * a : 0.8f * a);
            int outer = tint(argbRgb(255, 200, 140), bright, 0f);
            // Starts slightly inside the core so no gap shows. With rc 2.2 and width 0.06 the
            // radii are 2.189, 2.266 and 2.332.
            float r0 = rc * 0.995f, r1 = rc * (1f + ringWidth * 0.5f), r2 = rc * (1f + ringWidth);
            screenAnnulus(t, r0, r1, inner, mid, 96);
            screenAnnulus(t, r1, r2, mid, outer, 96);
        }

        /**
         * Soft warm haze from just outside the core to past the disk edge. Screen-plane annulus.
         */
        private void halo(Tris t) {
            if (rc <= 0.05f || haze <= 0f) return;
            float a = haze * presence;
            int in = tint(argbRgb(255, 190, 130), bright, 0.26f * a);
            int mid = tint(argbRgb(240, 120, 60), bright, 0.10f * a);
            int out = tint(argbRgb(180, 60, 30), bright, 0f);
            screenAnnulus(t, rc * 1.3f, rc * 2.4f, in, mid, 64);
            // The outer annulus ends at 1.15 rOut with zero alpha.
            screenAnnulus(t, rc * 2.4f, rOut * 1.15f, mid, out, 64);
        }

        /**
         * A dim teal camera-facing disc behind the hole, fading to transparent at its rim.
         */
        private void backdrop(Tris t) {
            if (teal <= 0f) return;
            // Placed along the view, past the core.
            float depth = rcFull * 1.6f;
            float ox = view.x * depth, oy = view.y * depth, oz = view.z * depth;
            // Center alpha 110 * teal * presence: 44 with the defaults at full presence.
            int mid = argb(Math.round(110f * teal * presence), 8, 42, 50), rim = argb(0, 8, 42, 50);
            int segsB = 40;
            float r = rOut * 1.5f;
            for (int j = 0; j < segsB; j++) {
                float a0 = TWO_PI * j / segsB, a1 = TWO_PI * (j + 1) / segsB;
                float c0 = Mth.cos(a0) * r, s0 = Mth.sin(a0) * r;
                float c1 = Mth.cos(a1) * r, s1 = Mth.sin(a1) * r;
                t.tri(ox, oy, oz, mid,
                        ox + camRight.x * c0 + camUp.x * s0, oy + camRight.y * c0 + camUp.y * s0, oz + camRight.z * c0 + camUp.z * s0, rim,
                        ox + camRight.x * c1 + camUp.x * s1, oy + camRight.y * c1 + camUp.y * s1, oz + camRight.z * c1 + camUp.z * s1, rim);
            }
        }

        /** An annulus on the screen plane between radii r0..r1, colored c0 at r0 fading to c1 at r1. */
        private void screenAnnulus(Tris t, float r0, float r1, int c0, int c1, int segsR) {
            for (int j = 0; j < segsR; j++) {
                float a0 = TWO_PI * j / segsR, a1 = TWO_PI * (j + 1) / segsR;
                float ca = Mth.cos(a0), sa = Mth.sin(a0), cb = Mth.cos(a1), sb = Mth.sin(a1);
                t.quad(l.x * r0 * ca + w.x * r0 * sa, l.y * r0 * ca + w.y * r0 * sa, l.z * r0 * ca + w.z * r0 * sa, c0,
                        l.x * r0 * cb + w.x * r0 * sb, l.y * r0 * cb + w.y * r0 * sb, l.z * r0 * cb + w.z * r0 * sb, c0,
                        l.x * r1 * cb + w.x * r1 * sb, l.y * r1 * cb + w.y * r1 * sb, l.z * r1 * cb + w.z * r1 * sb, c1,
                        l.x * r1 * ca + w.x * r1 * sa, l.y * r1 * ca + w.y * r1 * sa, l.z * r1 * ca + w.z * r1 * sa, c1);
            }
        }

        // ----------------------------------------------------------- particles

        /**
         * Twinkling points scattered in a flattened shell around the disk.
         */
        private void stars(Tris t) {
            if (stars <= 0) return;
            float a = 0.9f * presence;
            for (int k = 0; k < stars; k++) {
                float h1 = VfxGeometry.noise01(k, 1, 1), h2 = VfxGeometry.noise01(k, 2, 1),
                      h3 = VfxGeometry.noise01(k, 3, 1), h4 = VfxGeometry.noise01(k, 4, 1),
                      h5 = VfxGeometry.noise01(k, 5, 1);
                float theta = TWO_PI * h1;
                // cz is the cosine of the polar angle; y is squeezed to 0.7 of the radius for the
                // flattened shell, between 1.15 and 2.05 rOut.
                float cz = 2f * h2 - 1f, sz = (float) Math.sqrt(Math.max(0f, 1f - cz * cz));
                float r = rOut * (1.15f + 0.90f * h3);
                float x = sz * Mth.cos(theta) * r, y = cz * r * 0.7f, z = sz * Mth.sin(theta) * r;
                // Twinkle stays between 0.45 and 1.0.
                float twinkle = 0.45f + 0.55f * (0.5f + 0.5f * Mth.sin(time * (0.18f + 0.25f * h4) + h5 * TWO_PI));
                float size = 0.045f + 0.06f * h5;
                int c = argb(Math.round(255f * a * twinkle * (0.35f + 0.65f * h4)), 235, 240, 255);
                billboard(t, x, y, z, size, c);
            }
        }

        /**
         * Bright streaks spiraling in from beyond the disk to its inner edge, each repeating on its own
         * lap period, faded in at birth and out at the end.
         */
        private void streaks(Tris t) {
            if (streaks <= 0) return;
            float r0 = rOut * 1.45f;                       // spawn beyond the band
            for (int k = 0; k < streaks; k++) {
                float h1 = VfxGeometry.noise01(k, 11, 3), h2 = VfxGeometry.noise01(k, 12, 3),
                      h3 = VfxGeometry.noise01(k, 13, 3), h4 = VfxGeometry.noise01(k, 14, 3);
                // A lap lasts 70 to 140 ticks, and h2 staggers the streaks' phases.
                float period = 70f + 70f * h1;
                float cycle = time / period + h2;
                int lap = (int) Math.floor(cycle);
                float s = cycle - lap;                     // lifetime 0 -> 1
                // Reseeded every lap so each pass differs in width and turn count.
                float h5 = VfxGeometry.noise01(k, 15, lap);
                // Each lap starts at a new angle.
                float phi0 = TWO_PI * h3 + lap * 2.399f;
                // The tail trails 0.009 of the lifetime. At s = 0 head and tail coincide, which
                // ribbon() handles.
                float sHead = s, sTail = Math.max(0f, s - 0.009f);
                float[] head = spiralPoint(sHead, r0, phi0, h4, h5);
                float[] tail = spiralPoint(sTail, r0, phi0, h4, h5);
                // Fades in over the first 15% of the lifetime and out over the last 8%.
                float in = Mth.clamp(s / 0.15f, 0f, 1f), out = Mth.clamp((1f - s) / 0.08f, 0f, 1f);
                float a = presence * in * out * (0.55f + 0.45f * h1);
                float width = 0.025f + 0.05f * (1f - s) + 0.025f * h5;
                ribbon(t, tail[0], tail[1], tail[2], head[0], head[1], head[2], width,
                        argb(0, 255, 160, 80), argb(Math.round(230f * a), 255, 236, 200));
            }
        }

        /** A streak's position at lifetime s: the radius shrinks to just inside rIn while the angle winds up. */
        private float[] spiralPoint(float s, float r0, float phi0, float zScatter, float turnsJitter) {
            // The radius runs from r0 to 0.96 rIn, slowly at first (power 1.8).
            float r = r0 + (rIn * 0.96f - r0) * (float) Math.pow(s, 1.8);
            float phi = phi0 + sigma * (2.2f + 1.2f * turnsJitter) * TWO_PI * (float) Math.pow(s, 2.2);
            // Starts up to 0.7 off the disk plane and settles onto it as (1 - s)^2.
            float z = (zScatter - 0.5f) * 1.4f * (1f - s) * (1f - s);   // settles onto the disk plane
            float c = Mth.cos(phi), sn = Mth.sin(phi);
            return new float[]{u.x * r * c + v.x * r * sn + n.x * z,
                               u.y * r * c + v.y * r * sn + n.y * z,
                               u.z * r * c + v.z * r * sn + n.z * z};
        }

        /** A camera-facing square of half-size {@code half} centered at (x,y,z). */
        private void billboard(Tris t, float x, float y, float z, float half, int color) {
            float rx = camRight.x * half, ry = camRight.y * half, rz = camRight.z * half;
            float ux = camUp.x * half, uy = camUp.y * half, uz = camUp.z * half;
            t.quad(x - rx - ux, y - ry - uy, z - rz - uz, color,
                   x + rx - ux, y + ry - uy, z + rz - uz, color,
                   x + rx + ux, y + ry + uy, z + rz + uz, color,
                   x - rx + ux, y - ry + uy, z - rz + uz, color);
        }

        /** A camera-facing ribbon from a to b, colored ca at a and cb at b. */
        private void ribbon(Tris t, float ax, float ay, float az, float bx, float by, float bz,
                             float half, int ca, int cb) {
            float dx = bx - ax, dy = by - ay, dz = bz - az;
            // The width direction is the segment crossed with view, which lies in the screen
            // plane.
            float px = dy * view.z - dz * view.y, py = dz * view.x - dx * view.z, pz = dx * view.y - dy * view.x;
            float len = (float) Math.sqrt(px * px + py * py + pz * pz);
            // A zero-length segment, or one along the view, falls back to camUp.
            if (len < 1e-5f) { px = camUp.x; py = camUp.y; pz = camUp.z; len = 1f; }
            px *= half / len; py *= half / len; pz *= half / len;
            t.quad(ax - px, ay - py, az - pz, ca,
                   bx - px, by - py, bz - pz, cb,
                   bx + px, by + py, bz + pz, cb,
                   ax + px, ay + py, az + pz, ca);
        }

        // ----------------------------------------------------------- impact FX

        /**
         * An expanding ring while the hole opens, fading as the open completes.
         */
        private void ripple(Tris t) {
            float o = phase.open();
            // Ease-out: open 0.5 already puts the ring at 75% of its reach.
            float e = 1f - (1f - o) * (1f - o);   // fast outward burst
            float r = rOut * 1.8f * e + 0.2f;
            float a = (float) Math.pow(1f - o, 1.3) * 0.7f;
            int in = argb(Math.round(255f * a), 200, 235, 240);
            int out = argb(0, 120, 200, 220);
            screenAnnulus(t, r, r + 0.5f + 1.2f * e, in, out, 64);
            // Two annuli give a bright line at r fading both ways; the inner radius is clamped at
            // 0.
            screenAnnulus(t, Math.max(0f, r - 0.5f), r, out, in, 64);
        }

        /**
         * A bright point growing through the second half of the collapse.
         */
        private void point(Tris t, boolean light) {
            // 0 at collapse 0.5, rising to 1 at full collapse.
            float c = Mth.clamp((phase.collapse() - 0.5f) / 0.5f, 0f, 1f);
            float r = 0.25f + 1.1f * c;
            bloom(t, 0f, r, light ? 0.55f * c : 0.9f * c * c, argbRgb(255, 250, 240));
        }

        /**
         * The collapse flash: an expanding, fading bloom, plus an expanding ring on the light pass.
         */
        private void flash(Tris t, boolean light) {
            float f = phase.flash();
            // Square-root growth: f 0.25 gives 0.6 + 9 * 0.5 = 5.1.
            float r = 0.6f + FLASH_RADIUS.getF() * (float) Math.sqrt(f);
            float a = light ? (float) Math.pow(1f - f, 1.6) * 0.5f : (float) Math.pow(1f - f, 2.2) * 0.95f;
            bloom(t, 0f, r, a, argbRgb(255, 248, 232));
            if (light) {
                float rr = FLASH_RADIUS.getF() * 1.6f * (float) Math.pow(f, 0.7) + 0.5f;
                int ring = argb(Math.round(200f * (1f - f)), 255, 236, 200);
                int none = argb(0, 255, 200, 140);
                screenAnnulus(t, Math.max(0f, rr - 0.35f), rr, none, ring, 64);
                screenAnnulus(t, rr, rr + 0.5f + f, ring, none, 64);
            }
        }

        /**
         * The shock ring: a flat circle near the ground below the hole, expanding and fading over the
         * flash.
         */
        private void shockRing(Tris t, boolean light) {
            float f = phase.flash();
            float y = -groundDrop + 0.06f;     // just above the ground
            // f 0.5 reaches 22 * 0.66 = 14.5.
            float r = SHOCK_RADIUS.getF() * (float) Math.pow(f, 0.6);   // fast launch, decaying reach
            float widthR = 1.2f + 2.5f * f;    // widens as it expands
            float a = (float) Math.pow(1f - f, 1.3);
            int none = argb(0, 255, 120, 60);
            if (light) {
                int hot = argb(Math.round(230f * a), 255, 240, 210);
                flatRing(t, y, Math.max(0f, r - widthR * 0.35f), r, none, hot, 64);
                flatRing(t, y, r, r + widthR, hot, none, 64);
            } else {
                int warm = argb(Math.round(150f * a), 255, 170, 80);
                flatRing(t, y, Math.max(0f, r - widthR * 0.25f), r, none, warm, 64);
                flatRing(t, y, r, r + widthR * 0.7f, warm, none, 64);
            }
        }

        // ----------------------------------------------------------- primitives

        /** Camera-facing radial bloom fading to transparent at radius r, offset `depth` toward the camera. */
        private void bloom(Tris t, float depth, float r, float alpha, int rgb) {
            int rings = 6, segsB = 48;
            float ox = -view.x * depth, oy = -view.y * depth, oz = -view.z * depth;
            int[] cols = new int[rings + 1];
            float[] rad = new float[rings + 1];
            for (int k = 0; k <= rings; k++) {
                float q = k / (float) rings;
                // Alpha falls as (1 - q^2)^2: halfway out it is 0.5625 of the center.
                float fall = 1f - q * q;
                cols[k] = tint(rgb, 1f, alpha * fall * fall);
                rad[k] = r * q;
            }
            for (int j = 0; j < segsB; j++) {
                float a0 = TWO_PI * j / segsB, a1 = TWO_PI * (j + 1) / segsB;
                float ca = Mth.cos(a0), sa = Mth.sin(a0), cb = Mth.cos(a1), sb = Mth.sin(a1);
                for (int k = 0; k < rings; k++) {
                    float r0 = rad[k], r1 = rad[k + 1];
                    t.quad(ox + camRight.x * r0 * ca + camUp.x * r0 * sa, oy + camRight.y * r0 * ca + camUp.y * r0 * sa, oz + camRight.z * r0 * ca + camUp.z * r0 * sa, cols[k],
                            ox + camRight.x * r0 * cb + camUp.x * r0 * sb, oy + camRight.y * r0 * cb + camUp.y * r0 * sb, oz + camRight.z * r0 * cb + camUp.z * r0 * sb, cols[k],
                            ox + camRight.x * r1 * cb + camUp.x * r1 * sb, oy + camRight.y * r1 * cb + camUp.y * r1 * sb, oz + camRight.z * r1 * cb + camUp.z * r1 * sb, cols[k + 1],
                            ox + camRight.x * r1 * ca + camUp.x * r1 * sa, oy + camRight.y * r1 * ca + camUp.y * r1 * sa, oz + camRight.z * r1 * ca + camUp.z * r1 * sa, cols[k + 1]);
                }
            }
        }

        // Core sphere (latitude bands x longitude segs): top color above the equator, bottom color below.
        private static void sphere(Tris t, float radius, int rings, int segsS, int colorTop, int colorBottom) {
            for (int i = 0; i < rings; i++) {
                double t0 = Math.PI * i / rings, t1 = Math.PI * (i + 1) / rings;
                float y0 = (float) Math.cos(t0) * radius, y1 = (float) Math.cos(t1) * radius;
                float r0 = (float) Math.sin(t0) * radius, r1 = (float) Math.sin(t1) * radius;
                // With 22 bands, bands 0 to 10 take the top color.
                int c0 = (i < rings / 2) ? colorTop : colorBottom;
                for (int j = 0; j < segsS; j++) {
                    double a0 = Math.PI * 2.0 * j / segsS, a1 = Math.PI * 2.0 * (j + 1) / segsS;
                    float ca = (float) Math.cos(a0), sa = (float) Math.sin(a0);
                    float cb = (float) Math.cos(a1), sb = (float) Math.sin(a1);
                    t.quad(r0 * ca, y0, r0 * sa, c0, r1 * ca, y1, r1 * sa, c0,
                            r1 * cb, y1, r1 * sb, c0, r0 * cb, y0, r0 * sb, c0);
                }
            }
        }

        private static void flatRing(Tris t, float y, float r0, float r1, int c0, int c1, int segsR) {
            for (int j = 0; j < segsR; j++) {
                float a0 = TWO_PI * j / segsR, a1 = TWO_PI * (j + 1) / segsR;
                float ca = Mth.cos(a0), sa = Mth.sin(a0), cb = Mth.cos(a1), sb = Mth.sin(a1);
                t.quad(r0 * ca, y, r0 * sa, c0, r0 * cb, y, r0 * sb, c0,
                        r1 * cb, y, r1 * sb, c1, r1 * ca, y, r1 * sa, c1);
            }
        }

        // ----------------------------------------------------------- color

        /** Cached blackbody ramp color at u∈[0,1]. */
        private int ramp(float u) {
            // Rounds onto the 65 cached entries: u 0.5 picks entry 32.
            int i = Math.round(Mth.clamp(u, 0f, 1f) * RAMP_STEPS);
            return ramp[i];
        }
    }

    /** Hermite smoothstep of x clamped to [0,1]. */
    private static float smooth(float x) {
        float c = Mth.clamp(x, 0f, 1f);
        return c * c * (3f - 2f * c);
    }

    /**
     * Cheap periodic value-noise along a ring: hashed values at {@code cells} lattice points around
     * the full turn, smoothstep-interpolated. Periodic because both lattice neighbors index modulo
     * {@code cells}.
     */
    private static float cellNoise(int seed, float angle, int cells) {
        float x = angle / TWO_PI * cells;
        int c0 = Mth.floor(x);
        float f = x - c0;
        f = f * f * (3f - 2f * f);
        // floorMod keeps negative angles in range: angle -0.1 with 14 cells gives x = -0.22, cells
        // 13 and 0.
        int i0 = Math.floorMod(c0, cells), i1 = Math.floorMod(c0 + 1, cells);
        float n0 = VfxGeometry.noise01(seed, i0, 5), n1 = VfxGeometry.noise01(seed, i1, 5);
        return n0 + (n1 - n0) * f;
    }

    /** Piecewise-linear lookup of the blackbody {@link #RAMP} at u∈[0,1] -> RGB. */
    private static int rampColor(float u) {
        // u = 0 matches the first segment with f = 0 and returns the first row; u above 1 falls
        // through to the last row.
        for (int i = 1; i < RAMP.length; i++) {
            if (u <= RAMP[i][0]) {
                float f = (u - RAMP[i - 1][0]) / (RAMP[i][0] - RAMP[i - 1][0]);
                int r = Math.round(Mth.lerp(f, RAMP[i - 1][1], RAMP[i][1]));
                int g = Math.round(Mth.lerp(f, RAMP[i - 1][2], RAMP[i][2]));
                int b = Math.round(Mth.lerp(f, RAMP[i - 1][3], RAMP[i][3]));
                return argbRgb(r, g, b);
            }
        }
        return argbRgb(Math.round(RAMP[RAMP.length - 1][1]), Math.round(RAMP[RAMP.length - 1][2]),
                Math.round(RAMP[RAMP.length - 1][3]));
    }

    /** RGB scaled by brightness (capped at 255), with the given alpha. */
    private static int tint(int rgb, float bright, float alpha) {
        // Brightness above 1 saturates each channel at 255; alpha is clamped to [0, 1] before
        // scaling.
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * bright));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * bright));
        int b = Math.min(255, Math.round((rgb & 0xFF) * bright));
        int a = Math.round(Mth.clamp(alpha, 0f, 1f) * 255f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int argbRgb(int r, int g, int b) {
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int argb(int a, int r, int g, int b) {
        return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    /**
     * Emits quads as pairs of triangles. twoSided also emits each triangle with reversed winding so it
     * reads from both sides.
     */
    private static final class Tris {
        final PoseStack.Pose pose;
        final VertexConsumer vc;
        final boolean twoSided;
        /** Depth-stamp gate: skip triangles with any vertex alpha below this (0 = draw everything). */
        final int minAlpha;

        Tris(PoseStack.Pose pose, VertexConsumer vc, boolean twoSided) {
            this(pose, vc, twoSided, 0);
        }

        Tris(PoseStack.Pose pose, VertexConsumer vc, boolean twoSided, int minAlpha) {
            this.pose = pose;
            this.vc = vc;
            this.twoSided = twoSided;
            this.minAlpha = minAlpha;
        }

        void tri(float ax, float ay, float az, int ca, float bx, float by, float bz, int cb, float cx, float cy, float cz, int cc) {
            // >>> reads the alpha byte without sign extension.
            if (minAlpha > 0 && Math.min(ca >>> 24, Math.min(cb >>> 24, cc >>> 24)) < minAlpha) return;
            vc.addVertex(pose, ax, ay, az).setColor(ca);
            vc.addVertex(pose, bx, by, bz).setColor(cb);
            vc.addVertex(pose, cx, cy, cz).setColor(cc);
            // Reversed winding doubles the vertex count.
            if (twoSided) {
                vc.addVertex(pose, ax, ay, az).setColor(ca);
                vc.addVertex(pose, cx, cy, cz).setColor(cc);
                vc.addVertex(pose, bx, by, bz).setColor(cb);
            }
        }

        void quad(float ax, float ay, float az, int ca, float bx, float by, float bz, int cb, float cx, float cy, float cz, int cc, float dx, float dy, float dz, int cd) {
            // Splits along a-c, so the four corners must go in order around the quad.
            tri(ax, ay, az, ca, bx, by, bz, cb, cx, cy, cz, cc);
            tri(ax, ay, az, ca, cx, cy, cz, cc, dx, dy, dz, cd);
        }
    }
}
