package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared renderer for every {@link VfxEntity} effect - draws whatever shape the entity's kind
 * names. {@link #extractRenderState} snaps the entity into the render state; {@link #submit}
 * emits the parametric meshes, fading with life.
 */
public final class VfxRenderer extends EntityRenderer<VfxEntity, VfxRenderState> {
    /** Degrees of arc for the shared crescent primitive (bow of the slash). */
    private static final float CRESCENT_ARC_DEG = 150f;

    public VfxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public VfxRenderState createRenderState() {
        return new VfxRenderState();
    }

    /**
     * Effects can reach far beyond the entity's small bounding box, so they opt out of the
     * engine's frustum culling and are always rendered.
     */
    @Override
    protected boolean affectedByCulling(VfxEntity entity) {
        return false;
    }

    @Override
    public void extractRenderState(VfxEntity entity, VfxRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        fill(state, entity);
        // The entity id stays the same across frames, so the seeded shapes (arc forks, scorch
        // rings and cracks) do not reshuffle every frame.
        state.seed = entity.getId();
    }

    @Override
    public void submit(VfxRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera) {
        // An effect whose owner is hidden for the local viewer draws nothing.
        if (state.ownerId >= 0 && VfxOwnerHide.hidden(state.ownerId)) {
            return;
        }
        // This runs on every submit, before anything is drawn.
        VfxCam.update(camera.pos, camera.orientation);
        super.submit(state, poseStack, collector, camera);
        draw(state, poseStack, new VfxDraw.Sink(collector));
    }

    /** Snap the entity's fields into the render state. */
    private static void fill(VfxRenderState state, VfxEntity entity) {
        state.kind = entity.kind();
        state.scale = entity.scale();
        state.secondary = entity.secondary();
        state.lifetime = entity.lifetime();
        state.intensity = entity.intensity();
        state.color = entity.color();
        state.color2 = entity.color2();
        state.yaw = entity.yaw();
        state.pitch = entity.pitch();
        state.ownerId = entity.ownerId();
        state.ownerDim = entity.ownerDim();
        state.noDepth = entity.noDepth();
        state.delay = entity.delay();
        state.worldPos = entity.position();
    }

    /**
     * Emits the effect into {@code sink}, rotated by the effect's yaw and pitch when set, and
     * dispatches to the dedicated drawer for its kind or to a registered composite.
     */
    private void draw(VfxRenderState state, PoseStack poseStack, VfxDraw.Sink sink) {
        float age = state.ageInTicks - state.delay;
        if (age < 0f) {
            return; // scheduled but not started yet
        }
        // Life over the ACTIVE span so a delayed effect plays from 0→1 in its own window.
        float alive = state.lifetime - state.delay;
        // A non-positive active span would divide by zero, so it is treated as already finished.
        // Example: lifetime 20, delay 5, ageInTicks 10 gives age 5, alive 15 and life 0.33.
        float life = alive <= 0f ? 1f : Mth.clamp(age / alive, 0f, 1f);
        // Owner-based dimming; a nearly fully dimmed effect is skipped.
        float dim = VfxOwnerHide.ownerDim(state.ownerId, state.ownerDim);
        if (dim <= 0.01f) {
            return;
        }
        // This mutates the render state, so it must stay ahead of the reads below and the
        // composite call, which all see the dimmed value. fill() rewrites intensity on each
        // extraction, so the multiply does not pile up across frames as long as extraction runs
        // before each submit.
        state.intensity *= dim;
        if (state.noDepth) {
            // Only noDepth effects override the sink's light.
            sink.light = FxLayer.LIGHT_THROUGH_WALLS;
        }
        boolean oriented = state.yaw != 0f || state.pitch != 0f;
        // Every push here needs the matching pop at the end of draw. No path returns between them,
        // because the variant methods return only from themselves.
        if (oriented) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(state.yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(state.pitch));
        }
        float s = state.scale;
        float in = state.intensity;
        int col = state.color;
        int col2 = state.color2;

        switch (state.kind) {
            case SPHERE -> sphere(poseStack, sink, s, life, col, col2, in);
            case RING -> shockRing(poseStack, sink, s, life, col, col2, in);
            case DOME -> dome(poseStack, sink, s, life, col, col2, in);
            case PILLAR -> pillar(poseStack, sink, s, state.secondary, life, col, col2, in);
            case BEAM -> beam(poseStack, sink, state.secondary, s, life, col, col2, in);
            case ARC -> arc(
                    poseStack, sink, state.secondary, s, life, age, state.seed, col, col2, in
            );
            case CRESCENT -> crescent(
                    poseStack, sink, s, life, col, col2, in, (float) state.secondary.x
            );
            case SPLAT -> splat(poseStack, sink, s, life, col, col2, in);
            // Portal and pit run on ticks (age, alive) rather than the normalised life, because
            // their open/close timing is measured in ticks.
            case PORTAL -> portal(
                    poseStack, sink, s, state.secondary, age, alive, col, col2, in
            );
            case HELIX -> helix(poseStack, sink, s, state.secondary, life, col, col2, in);
            case HALO -> halo(poseStack, sink, s, life, age, col, col2, in);
            case SCORCH -> scorch(poseStack, sink, s, life, age, state.seed, col, in);
            case PIT -> pit(poseStack, sink, s, age, alive, col, in);
            default -> {
                // Other kinds draw via the composite registry; kinds without a registered
                // composite draw nothing.
                VfxComposites.Drawer composite = VfxComposites.get(state.kind);
                // Composites receive the whole state, with intensity already dimmed, plus life.
                if (composite != null) {
                    composite.draw(poseStack, sink, state, life);
                }
            }
        }

        if (oriented) {
            poseStack.popPose();
        }
    }

    // --- variants ---

    /** A bloomed orb that swells then fades; a hot core inside a color-tinted shell. */
    private void sphere(
            PoseStack ps, VfxDraw.Sink c, float s, float life, int col, int col2, float in
    ) {
        // grow saturates at life 1/3. At life 0.2, grow is 0.6 and r is 0.78s.
        float grow = Math.min(1f, life * 3f);
        float r = s * (0.45f + 0.55f * grow);
        float fade = (1f - life) * (1f - life);
        int shellA = VfxDraw.ia(110f * fade, in);
        int coreA = VfxDraw.ia(170f * fade, in);
        // Only the core alpha is checked; it has the larger base (170 against 110).
        if (coreA <= 1) {
            return;
        }
        int shell = VfxColor.argb(shellA, VfxColor.shade(col, 0.7f));
        int hot = VfxColor.argb(coreA, VfxColor.core(col, col2, 0.6f));
        VfxDraw.additive(ps, c, (pose, vc) -> {
            VfxGeometry.sphere(pose, vc, 0f, r, 10, 14, shell);
            VfxGeometry.sphere(pose, vc, 0f, r * 0.5f, 8, 12, hot);
        });
    }

    /** A flat shockwave ring expanding outward and dissipating. */
    private void shockRing(
            PoseStack ps, VfxDraw.Sink c, float s, float life, int col, int col2, float in
    ) {
        float ease = 1f - (1f - life) * (1f - life); // ease-out expansion
        // The ring expands from 0.3s to 2.0s.
        float rOuter = s * (0.3f + 1.7f * ease);
        // The band is 0.28s wide, clamped at 0 while the ring is still small. The inner ring is
        // inset 0.08s on each side, leaving it 0.12s wide.
        float rInner = Math.max(0f, rOuter - s * 0.28f);
        int a = VfxDraw.ia(190f * (1f - life), in);
        if (a <= 1) {
            return;
        }
        int body = VfxColor.argb(a, col);
        int white = VfxColor.argb((int) (a * 0.80f), VfxColor.core(col, col2, 0.5f));
        VfxDraw.additive(ps, c, (pose, vc) -> {
            VfxGeometry.ring(pose, vc, 0.12f, rInner, rOuter, 40, body);
            VfxGeometry.ring(pose, vc, 0.14f, rInner + s * 0.08f, rOuter - s * 0.08f, 40, white);
        });
    }

    /** A hemispherical bubble expanding outward and fading. */
    private void dome(PoseStack ps, VfxDraw.Sink c, float s, float life, int col, int col2, float in) {
        float ease = 1f - (1f - life) * (1f - life);
        float r = s * (0.5f + 0.7f * ease);
        int a = VfxDraw.ia(120f * (1f - life), in);
        if (a <= 1) {
            return;
        }
        int body = VfxColor.argb(a, col);
        int hot = VfxColor.argb((int) (a * 0.7f), VfxColor.core(col, col2, 0.55f));
        VfxDraw.additive(ps, c, (pose, vc) -> {
            VfxGeometry.dome(pose, vc, 0.05f, r, 9, 18, 0f, 0, body);
            VfxGeometry.dome(pose, vc, 0.05f, r * 0.7f, 7, 14, 0f, 0, hot);
        });
    }

    /** A vertical light column rising to {@code secondary.y} with a bright bloomed core. */
    private void pillar(
            PoseStack ps, VfxDraw.Sink c, float s, Vec3 sec, float life, int col, int col2, float in
    ) {
        float h = (float) sec.y;
        // grow reaches 1 at life 0.4, so the height climbs from 0.3h to h and then holds.
        float grow = Math.min(1f, life * 2.5f); // rise early, then hold
        float curH = h * (0.3f + 0.7f * grow);
        float fade = (1f - life) * (1f - life);
        int a = VfxDraw.ia(150f * fade, in);
        // A zero or negative secondary.y leaves curH at or below 0.01, so the pillar is skipped.
        if (a <= 1 || curH <= 0.01f) {
            return;
        }
        int body = VfxColor.argb(a, col);
        int hot = VfxColor.argb(a, VfxColor.core(col, col2, 0.6f));
        VfxDraw.additive(ps, c, (pose, vc) -> {
            VfxGeometry.cylinder(pose, vc, 0f, s, curH, s * 0.85f, 18, 0f, 0, body);
            VfxGeometry.cylinder(pose, vc, 0f, s * 0.45f, curH, s * 0.38f, 14, 0f, 0, hot);
        });
    }

    /** A streak from origin to {@code secondary}, with a brighter inner streak. */
    private void beam(
            PoseStack ps, VfxDraw.Sink c, Vec3 sec, float s, float life, int col, int col2, float in
    ) {
        Vector3f end = new Vector3f((float) sec.x, (float) sec.y, (float) sec.z);
        // At life 0.5 this is still 0.75; it falls off steeply only near the end.
        float fade = 1f - life * life; // hold bright, quick tail-off
        int a = VfxDraw.ia(210f * fade, in);
        // A squared length below 0.0001 means the end is under 0.01 blocks away. That streak would
        // have no direction, so nothing is drawn.
        if (a <= 1 || end.lengthSquared() < 0.0001f) {
            return;
        }
        float w = s * (0.9f + 0.3f * (1f - life));
        int body = VfxColor.argb(a, col);
        int hot = VfxColor.argb(a, VfxColor.core(col, col2, 0.65f));
        VfxDraw.additive(ps, c, (pose, vc) -> {
            VfxGeometry.beam(pose, vc, end, w, body);
            VfxGeometry.beam(pose, vc, end, w * 0.4f, hot);
        });
    }

    /** A curved-blade slash: an expanding, tapering crescent with a brighter inner lane. */
    private void crescent(
            PoseStack ps, VfxDraw.Sink c, float s, float life, int col, int col2, float in, float rollDeg
    ) {
        float ease = 1f - (1f - life) * (1f - life);
        float r = s * (0.8f + 0.3f * ease);
        // Thickness narrows from 0.42s at birth to about 0.23s at death.
        float thick = s * 0.42f * (0.55f + 0.45f * (1f - life)); // slashes thin as they fade
        int a = VfxDraw.ia(230f * (1f - life), in);
        if (a <= 1) {
            return;
        }
        int body = VfxColor.argb(a, col);
        int hot = VfxColor.argb(a, VfxColor.core(col, col2, 0.6f));
        // rollDeg (carried in `secondary.x`) rotates the whole crescent about its Y axis.
        boolean rolled = rollDeg != 0f;
        if (rolled) {
            ps.pushPose();
            ps.mulPose(Axis.YP.rotationDegrees(rollDeg));
        }
        VfxDraw.additive(ps, c, (pose, vc) -> {
            VfxGeometry.crescent(pose, vc, r, thick, CRESCENT_ARC_DEG, 26, body);
            VfxGeometry.crescent(pose, vc, r, thick * 0.4f, CRESCENT_ARC_DEG, 26, hot);
        });
        if (rolled) {
            ps.popPose();
        }
    }

    /** A flat splash: a disc spreading to full size with a brighter inner disc, fading with life. */
    private void splat(
            PoseStack ps, VfxDraw.Sink c, float s, float life, int col, int col2, float in
    ) {
        float ease = 1f - (1f - life) * (1f - life);
        float r = s * (0.6f + 0.4f * ease);
        int bodyA = VfxDraw.ia(140f * (1f - life), in);
        if (bodyA <= 1) {
            return;
        }
        int body = VfxColor.argb(bodyA, col);
        int hot = VfxColor.argb((int) (bodyA * 0.6f), VfxColor.core(col, col2, 0.5f));
        VfxDraw.additive(ps, c, (pose, vc) -> {
            VfxGeometry.disc(pose, vc, 0f, r, 22, body);
            VfxGeometry.disc(pose, vc, 0.02f, r * 0.55f, 18, hot);
        });
    }

    /**
     * A gate in a wobbling oval plane that irises open from a point and closes again. A solid
     * body of darkened bands, a painted fading edge with spinning spiral arms, and an additive
     * rim halo with faint wisps on both faces. {@code secondary.x} sets the ellipse ratio.
     */
    private void portal(
            PoseStack ps, VfxDraw.Sink c, float s, Vec3 sec, float age, float alive,
            int col, int col2, float in
    ) {
        float openRaw = VfxEntity.portalOpen(age, alive);
        // Smooth-step: 0.5 stays 0.5, but the ends ease in and out.
        float open = openRaw * openRaw * (3f - 2f * openRaw); // smooth-step open/close
        if (open <= 0.02f) {
            return;
        }
        // Zero or negative secondary.x falls back to the default ratio.
        float ellipse = sec.x > 0.0 ? (float) sec.x : 1.35f;
        // Gentle swell/pulse.
        float breathe = 1f + 0.040f * Mth.sin(age * 0.10f) + 0.018f * Mth.sin(age * 0.233f + 1.7f);
        float r = s * open * breathe;
        float edge = 0.045f;
        // Continuous spin with an extra twist while the gate opens and while it closes.
        float opening = Mth.clamp(1f - age / Math.max(1f, VfxEntity.portalOpenWindow(alive)), 0f, 1f);
        // This rises from 0 to 1 over the close window at the end of the active span. Math.max(1f,
        // ...) keeps very short lives from dividing by zero or by a fraction.
        float closing = Mth.clamp(1f - (alive - age) / Math.max(1f, VfxEntity.portalCloseWindow(alive)), 0f, 1f);
        float spin = age * 0.16f + 0.5f * Mth.sin(age * 0.045f)
                + 2.2f * opening * opening - 3.5f * closing * closing * closing;
        float wobble = 0.045f;
        float wPhase = age * 0.09f;

        // Palette: darkened shades of the main colour.
        int heart = VfxColor.argb(VfxDraw.ia(235f * open, in), VfxColor.shade(col, 0.08f));
        int maw = VfxColor.argb(VfxDraw.ia(210f * open, in), VfxColor.shade(col, 0.16f));
        int rim = VfxColor.argb(VfxDraw.ia(230f * open, in), VfxColor.shade(col, 0.10f));
        // The masked colour keeps the rim's RGB at alpha 0, so the band fades to transparent
        // without shifting hue. The same trick is used for spokeBase, gateTrans and wispBase.
        int rimTrans = rim & 0x00FF_FFFF;
        int spokeTip = VfxColor.argb(VfxDraw.ia(100f * open, in), VfxColor.shade(col, 0.06f));
        int spokeBase = spokeTip & 0x00FF_FFFF;

        // SOLID body: heart -> maw -> rim bands.
        VfxDraw.custom(ps, c, FxLayer.SOLID, (pose, vc) -> {
            // The bands tile without gaps: 0 to 0.30, 0.30 to 0.62, 0.62 to 0.85 and 0.85 to 0.97
            // of r. The PAINT edge then continues from 0.97 to 1.10.
            VfxGeometry.annulusXY(pose, vc, 0f, 0f, r * 0.30f, 48, ellipse, edge, wPhase, heart, heart);
            VfxGeometry.annulusXY(pose, vc, 0f, r * 0.30f, r * 0.62f, 48, ellipse, edge, wPhase, heart, maw);
            VfxGeometry.annulusXY(pose, vc, 0f, r * 0.62f, r * 0.85f, 48, ellipse, edge, wPhase, maw, maw);
            VfxGeometry.annulusXY(pose, vc, 0f, r * 0.85f, r * 0.97f, 48, ellipse, edge, wPhase, maw, rim);
        });

        // PAINT: an edge band fading out, and three tapering spiral arms on both faces.
        VfxDraw.custom(ps, c, FxLayer.PAINT, (pose, vc) -> {
            VfxGeometry.annulusXY(pose, vc, 0f, r * 0.97f, r * 1.10f, 48, ellipse, edge, wPhase, rim, rimTrans);
            for (int k = 0; k < 3; k++) {
                // 2.094 is roughly 2π/3, so the three arms sit about 120° apart. The k² term skews
                // them so they don't look evenly spaced.
                float a0 = spin + k * 2.094f + 0.35f * k * k;
                float arc = 4.1f + 0.5f * k;
                float ao = r * (0.68f + 0.04f * k);
                float aw = r * (0.105f + 0.012f * k);
                // side takes -1 and +1, which offsets a copy slightly in front of and behind the
                // plane so both faces show it.
                for (int side = -1; side <= 1; side += 2) {
                    float so = side * 0.03f;
                    VfxGeometry.spiralXY(pose, vc, so, r * 0.10f, ao, a0, arc, aw, 26, ellipse, spokeBase, spokeTip);
                }
            }
        });

        // WASH - additive, on both faces: a breathing halo ring at the rim and faint wisp spirals,
        // tinted by the secondary colour when one is set.
        int hiRim = col2 != -1 ? col2 : col;
        // The base alpha swings between 64 and 92 with the breathing sine, then scales with open.
        int gateCol = VfxColor.argb(VfxDraw.ia((78f - 14f * Mth.sin(age * 0.10f)) * open, in), hiRim);
        int gateTrans = gateCol & 0x00FF_FFFF;
        int wispTip = VfxColor.argb(VfxDraw.ia(30f * open, in), hiRim);
        int wispBase = wispTip & 0x00FF_FFFF;
        // The wisps counter-rotate with a faint slow drift of their own.
        float wSpin = -age * 0.224f - 0.4f * Mth.sin(age * 0.038f + 0.8f);
        VfxDraw.additive(ps, c, (pose, vc) -> {
            for (int side = -1; side <= 1; side += 2) {
                float so = side * 0.02f;
                VfxGeometry.annulusXY(pose, vc, so, r * 0.84f, r * 0.905f, 48, ellipse, edge, wPhase, gateTrans, gateCol);
                VfxGeometry.annulusXY(pose, vc, so, r * 0.905f, r * 0.96f, 48, ellipse, edge, wPhase, gateCol, gateTrans);
                for (int k = 0; k < 2; k++) {
                    float wa0 = wSpin + k * Mth.PI;
                    float wao = r * (0.66f + 0.06f * k);
                    VfxGeometry.spiralXY(pose, vc, side * 0.05f, r * 0.15f, wao, wa0, 3.5f + 0.6f * k, r * 0.06f, 22, ellipse, wispBase, wispTip);
                }
            }
        });
    }

    /**
     * A corkscrew of two intertwined strands, {@code secondary.x} high with {@code secondary.y}
     * turns.
     */
    private void helix(
            PoseStack ps, VfxDraw.Sink c, float s, Vec3 sec, float life, int col, int col2, float in
    ) {
        float height = sec.x > 0.0 ? (float) sec.x : 1.5f;
        float turns = sec.y > 0.0 ? (float) sec.y : 2.5f;
        // The strands finish growing at life 0.35. fade holds at 1 until life 0.7, then falls
        // linearly to 0.
        float grow = Math.min(1f, life / 0.35f);
        float fade = life < 0.7f ? 1f : (1f - life) / 0.3f;
        int a = VfxDraw.ia(170f * fade, in);
        if (a <= 1) {
            return;
        }
        int body = VfxColor.argb(a, col);
        int hot = VfxColor.argb((int) (a * 0.85f), VfxColor.core(col, col2, 0.6f));
        VfxDraw.additive(ps, c, (pose, vc) -> {
            VfxGeometry.helix(pose, vc, s, height, turns, 0f, grow, s * 0.16f, 14, body);
            VfxGeometry.helix(pose, vc, s * 0.96f, height, turns, Mth.PI, grow, s * 0.08f, 14, hot);
        });
    }

    /** A soft breathing ring. */
    private void halo(PoseStack ps, VfxDraw.Sink c, float s, float life, float age, int col, int col2, float in) {
        // The ring ramps in over the first 20% of life and out over the last 25%. At life 0.1 the
        // envelope is 0.5.
        float envelope = Math.min(1f, Math.min(life / 0.2f, (1f - life) / 0.25f));
        int a = VfxDraw.ia(140f * envelope, in);
        if (a <= 1) {
            return;
        }
        // The radius breathes by ±2%.
        float r = s * (1f + 0.02f * Mth.sin(age * 0.35f));
        int body = VfxColor.argb(a, col);
        int hot = VfxColor.argb((int) (a * 0.75f), VfxColor.core(col, col2, 0.5f));
        VfxDraw.additive(ps, c, (pose, vc) -> {
            VfxGeometry.ring(pose, vc, 0.03f, r * 0.9f, r, 48, body);
            VfxGeometry.ring(pose, vc, 0.05f, r * 0.93f, r * 0.985f, 48, hot);
        });
    }

    /**
     * A scorch mark painted flat: a dark burnt core, a rough stain ring and seeded cracks. Pops in
     * over the first two ticks, holds, then fades over the last 40% of its life.
     */
    private void scorch(
            PoseStack ps, VfxDraw.Sink c, float s, float life, float age, int seed, int col, float in
    ) {
        // This measures raw ticks rather than life, so the pop-in lasts 2 ticks whatever the
        // lifetime.
        float pop = Math.min(1f, age / 2f);
        float fade = life < 0.6f ? 1f : (1f - life) / 0.4f;
        int a = VfxDraw.ia(150f * pop * fade, in);
        if (a <= 1) {
            return;
        }
        int core = VfxColor.argb(a, VfxColor.shade(col, 0.10f)); // deep clean burn (no brightening)
        int rim = VfxColor.argb((int) (a * 0.55f), VfxColor.shade(col, 0.16f));
        // The 1.4 boost can pass 255, so it is capped to a valid alpha.
        int crack = VfxColor.argb(Math.min(255, (int) (a * 1.4f)), VfxColor.shade(col, 0.05f));
        VfxDraw.custom(ps, c, FxLayer.PAINT, (pose, vc) -> {
            VfxGeometry.disc(pose, vc, 0f, s * 0.58f, 24, core);
            VfxGeometry.ring(pose, vc, 0f, s * 0.52f, s * 1.0f, 24, 0.22f, seed, rim);
            VfxGeometry.cracks(pose, vc, 0.004f, s * 0.25f, s * 1.50f, 7, seed, s * 0.06f, crack);
        });
    }

    /** A dark recessed pit drawn as a solid disc, with a faint additive rim lip. */
    private void pit(PoseStack ps, VfxDraw.Sink c, float s, float age, float alive, int col, float in) {
        // Opens over the first two ticks, shrinks away over the last four.
        float openT = Math.min(1f, age / 2f);
        float open = openT * openT * (3f - 2f * openT);
        // This is the remaining ticks over 4, and r scales by its square. With 2 ticks left, r =
        // 0.25 * s * open.
        float closeT = Mth.clamp((alive - age) / 4f, 0f, 1f);
        float r = s * open * (closeT * closeT);
        if (r <= 0.01f) {
            return;
        }
        // The hole's alpha is fixed at 245 and does not follow open; the shrinking radius does the
        // fading.
        int hole = VfxColor.argb(VfxDraw.ia(245f, in), VfxColor.shade(col, 0.04f)); // the void itself
        VfxDraw.custom(ps, c, FxLayer.SOLID, (pose, vc) -> VfxGeometry.disc(pose, vc, 0f, r, 28, hole));
        // Faint rim lip slightly above the floor, in the effect's colour.
        int lip = VfxColor.argb(VfxDraw.ia(38f * open * closeT, in), col);
        VfxDraw.additive(ps, c, (pose, vc) -> VfxGeometry.ring(pose, vc, 0.006f, r * 0.86f, r * 1.04f, 28, lip));
    }

    /** A jagged lightning bolt from origin to {@code secondary}, re-forked a few times a second. */
    private void arc(
            PoseStack ps, VfxDraw.Sink c, Vec3 sec, float s, float life, float age, int seedBase,
            int col, int col2, float in
    ) {
        Vector3f end = new Vector3f((float) sec.x, (float) sec.y, (float) sec.z);
        float fade = 1f - life * life;
        int a = VfxDraw.ia(165f * fade, in);
        // Same cutoff as beam: an end within 0.01 blocks draws nothing.
        if (a <= 1 || end.lengthSquared() < 0.0001f) {
            return;
        }
        // The integer part of age * 0.6 steps about every 1.67 ticks, which re-forks the bolt.
        // Multiplying by 31 keeps neighbouring entity ids from sharing seeds.
        int seed = seedBase * 31 + (int) (age * 0.6f); // reroll a few times over the bolt's life
        // Segments follow bolt length: 10 blocks gives 11. The count is clamped to 5 through 18.
        int segs = Mth.clamp((int) (end.length() * 1.1f), 5, 18);
        float w = s * (0.9f + 0.4f * (1f - life));
        int body = VfxColor.argb(a, col);
        int hot = VfxColor.argb(a, VfxColor.core(col, col2, 0.7f));
        VfxDraw.additive(ps, c, (pose, vc) -> {
            VfxGeometry.arc(pose, vc, end, w, segs, 0.11f, seed, body);
            VfxGeometry.arc(pose, vc, end, w * 0.35f, segs, 0.11f, seed, hot);
        });
    }
}
