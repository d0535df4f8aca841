package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Ground-break composites for the ruin effects. Every shape is derived from the entity seed, so it stays steady
 * from frame to frame, and each folds an optional secondary colour through {@code color2} ({@code -1} = unset).
 *
 * <ul>
 *   <li>{@code RUIN_FRACTURE} — forking crack polylines (a main vein plus two side branches each) growing outward.
 *       Each line thins toward its tip; branches start growing once the main vein has passed their fork. The
 *       polylines are seated on the ground under them.</li>
 *   <li>{@code RUIN_COLLAPSE_FRONT} — a ragged ring of wall pieces at the spreading edge: an upper slab over a
 *       darker lower slab, with slowly sliding streaks on some of the pieces.</li>
 *   <li>{@code RUIN_PIT_HAZE} — stacked haze rings inside the pit, shading from the main colour to the darker one
 *       with depth, bobbing slowly and sinking as they fade.</li>
 *   <li>{@code RUIN_CRACK_FLASH} — a short burst at the epicentre: cracks, a dust puff and an expanding ring.</li>
 * </ul>
 */
public final class RuinGroundComposites {

    /**
     * Static holder only; the four composites are reached through register().
     */
    private RuinGroundComposites() {}

    public static void register() {
        // Each kind maps to one drawer. A second register for the same kind is left to
        // VfxComposites to resolve.
        VfxComposites.register(VfxEntity.Kind.RUIN_FRACTURE, RuinGroundComposites::fracture);
        VfxComposites.register(VfxEntity.Kind.RUIN_COLLAPSE_FRONT, RuinGroundComposites::collapseFront);
        VfxComposites.register(VfxEntity.Kind.RUIN_PIT_HAZE, RuinGroundComposites::pitHaze);
        VfxComposites.register(VfxEntity.Kind.RUIN_CRACK_FLASH, RuinGroundComposites::crackFlash);
    }

    /**
     * Quadratic ease-out: fast start, soft landing. 0.5 gives 0.75. Inputs outside 0..1 are
     * clamped first, so overshooting ages hold at 1.
     */
    private static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return 1f - (1f - t) * (1f - t);
    }

    private static float noise(int seed, int a, int salt) {
        return VfxGeometry.noise01(seed, a, salt);
    }

    /** Mix two 0xRRGGBB colours (t 0..1). */
    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (a >> 16) & 0xff, (b >> 16) & 0xff);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xff, (b >> 8) & 0xff);
        int bl = (int) Mth.lerp(t, a & 0xff, b & 0xff);
        return (r << 16) | (g << 8) | bl;
    }

    /** Crack polylines in the drawer's plane-local XZ coords plus each one's draw plan. */
    private static final class FractureShape {
        final float[][] xs;
        final float[][] zs;
        final float[][] ys;
        final float[] length;   // total arc length (block units)
        final float[] width;
        final float[] startAt;  // 0..1 point along the MAIN vein to begin growing (0 for mains)
        final int mains;
        final KineticComposites.FloorSeats seats;
        boolean seated;

        /**
         * Line layout: indices 0..veins-1 are the main veins, and each vein's two branches follow
         * from index veins on. For 3 veins that is 9 lines.
         */
        FractureShape(int seed, int veins, float radius) {
            this.mains = veins;
            int lines = veins + veins * 2; // 2 branches per vein
            xs = new float[lines][];
            zs = new float[lines][];
            ys = new float[lines][];
            length = new float[lines];
            width = new float[lines];
            startAt = new float[lines];
            // Radius 6 gives 0.5, clamped up to 0.7. Radius 24 gives 2, clamped down to 1.7.
            float widthScale = Mth.clamp(radius / 12f, 0.7f, 1.7f);
            final int mainSeg = 7;
            final int brSeg = 3;
            int slots = 0;
            int line = veins;
            for (int i = 0; i < veins; i++) {
                // A vein reaches 0.74..1.06 of the radius.
                float reach = radius * (0.74f + 0.32f * noise(seed, i, 1));
                // Veins are spread evenly around the circle, each jittered by up to ±0.3 rad.
                double yaw = i * (Math.PI * 2.0 / veins) + (noise(seed, i, 2) - 0.5f) * 0.6;
                float[] px = new float[mainSeg + 1];
                float[] pz = new float[mainSeg + 1];
                float total = 0f;
                for (int k = 1; k <= mainSeg; k++) {
                    double turn = (noise(seed, i, 10 + k) - 0.5f) * 0.55;
                    yaw += turn;
                    // Each segment is 0.7..1.3 of an even share, so the vein's total length only
                    // roughly matches reach.
                    float segLen = (reach / mainSeg) * (0.7f + 0.6f * noise(seed, i, 30 + k));
                    px[k] = px[k - 1] + (float) Math.cos(yaw) * segLen;
                    pz[k] = pz[k - 1] + (float) Math.sin(yaw) * segLen;
                    total += segLen;
                }
                xs[i] = px; zs[i] = pz; ys[i] = new float[mainSeg + 1];
                length[i] = total;
                width[i] = 0.11f * widthScale * (0.85f + 0.4f * noise(seed, i, 3));
                startAt[i] = 0f;
                // Counts vertices: 8 per main vein and 4 per branch. The FloorSeats size must
                // equal the number of vertices seat() walks.
                slots += mainSeg + 1;
                for (int b = 0; b < 2; b++) {
                    // Branch 0 forks at 0.28..0.49 along the vein and branch 1 at 0.49..0.70. With
                    // 7 segments that puts root at 1..4, and the min keeps root + 1 a valid index.
                    float at = 0.28f + 0.42f * (b + noise(seed, i, 50 + b)) / 2f;
                    int root = Math.min(mainSeg - 1, (int) (at * mainSeg));
                    double mainYaw = Math.atan2(pz[root + 1] - pz[root], px[root + 1] - px[root]);
                    // The two branches turn to opposite sides, 0.55..1.05 rad off the main vein's
                    // local heading.
                    double side = (b % 2 == 0 ? 1 : -1) * (0.55 + 0.5 * noise(seed, i, 60 + b));
                    double bYaw = mainYaw + side;
                    float[] bx = new float[brSeg + 1];
                    float[] bz = new float[brSeg + 1];
                    bx[0] = px[root]; bz[0] = pz[root];
                    float bLen = reach * (0.22f + 0.2f * noise(seed, i, 70 + b));
                    float bTotal = 0f;
                    for (int k = 1; k <= brSeg; k++) {
                        double turn = (noise(seed, i, 80 + b * 8 + k) - 0.5f) * 0.6;
                        bYaw += turn;
                        float segLen = (bLen / brSeg) * (0.75f + 0.5f * noise(seed, i, 100 + b * 8 + k));
                        bx[k] = bx[k - 1] + (float) Math.cos(bYaw) * segLen;
                        bz[k] = bz[k - 1] + (float) Math.sin(bYaw) * segLen;
                        bTotal += segLen;
                    }
                    xs[line] = bx; zs[line] = bz; ys[line] = new float[brSeg + 1];
                    length[line] = bTotal;
                    width[line] = width[i] * 0.55f; // noticeably thinner branch
                    // a branch begins just after it forks (root is on the main vein's 7-segment grid)
                    startAt[line] = root / (float) mainSeg;
                    slots += brSeg + 1;
                    line++;
                }
            }
            seats = new KineticComposites.FloorSeats(slots);
        }

        /** Conform every vertex to the ground under it, lifted slightly; done once per shape. */
        void seat(ClientLevel level, double bx, double by, double bz) {
            // Runs once per shape. With no level, ys stay 0 and a later call retries.
            if (seated || level == null) return;
            int slot = 0;
            for (int l = 0; l < xs.length; l++) {
                for (int k = 0; k < xs[l].length; k++) {
                    float floorY = seats.seat(level, slot++, bx + xs[l][k], by, bz + zs[l][k]);
                    // Heights are relative to the entity's own y, plus 0.03 so the cracks sit just
                    // above the floor surface.
                    ys[l][k] = floorY - (float) by + 0.03f;
                }
            }
            seated = true;
        }
    }

    /**
     * With a live host entity the shape is built once and reused. Without one it is rebuilt every
     * frame.
     */
    private static FractureShape fractureShape(ClientLevel level, int entityId, int veins, float radius) {
        if (level != null && level.getEntity(entityId) instanceof VfxEntity host) {
            return host.drawerMemo(FractureShape.class, () -> new FractureShape(entityId, veins, radius));
        }
        return new FractureShape(entityId, veins, radius);
    }

    // ------------------------------------------------------------------ pit-mouth fracture

    private static void fracture(PoseStack ps, VfxDraw.Sink sink, VfxRenderState s, float life) {
        ClientLevel level = Minecraft.getInstance().level;
        float radius = Math.max(1f, s.scale);
        float growTicks = Math.max(1f, (float) s.secondary.x);
        int veins = Math.max(3, (int) s.secondary.y);
        float age = s.ageInTicks - s.delay;
        float in = s.intensity;

        // The seed serves both as the entity id for the memo lookup and as the noise seed.
        FractureShape shape = fractureShape(level, s.seed, veins, radius);
        shape.seat(level, s.worldPos.x, s.worldPos.y, s.worldPos.z);

        float reach = ease(age / growTicks);
        // Full alpha until life 0.72, then linear to 0. At life 0.86 this is 0.5.
        float fade = life < 0.72f ? 1f : (1f - life) / 0.28f;
        int crackA = VfxDraw.ia(215f * fade, in);
        if (crackA <= 1) return;
        int crack = VfxColor.argb(crackA, s.color);

        int lines = shape.xs.length;
        float[] lineProg = new float[lines];
        for (int l = 0; l < lines; l++) {
            // A branch starts once the main vein's growth passes its fork, then grows 1.7 times as
            // fast. With startAt 0.286 it completes at reach 0.874.
            lineProg[l] = l < shape.mains ? reach : Mth.clamp((reach - shape.startAt[l]) * 1.7f, 0f, 1f);
        }

        // Allocated once and reused for every segment inside the draw callback.
        Vector3f a = new Vector3f();
        Vector3f b = new Vector3f();
        VfxDraw.translucent(ps, sink, (pose, vc) -> {
            for (int l = 0; l < lines; l++) {
                float progress = lineProg[l];
                if (progress <= 0.001f) continue;
                float[] lx = shape.xs[l];
                float[] ly = shape.ys[l];
                float[] lz = shape.zs[l];
                float budget = shape.length[l] * progress;
                float grown = 0f;
                float baseW = shape.width[l];
                for (int k = 0; k + 1 < lx.length; k++) {
                    float dx = lx[k + 1] - lx[k];
                    float dz = lz[k + 1] - lz[k];
                    float seg = Mth.sqrt(dx * dx + dz * dz);
                    // Zero-length segments would divide by zero in cut.
                    if (seg < 1e-4f) continue;
                    float t0 = grown / shape.length[l];
                    // The fraction of this segment still inside the grown budget. The last drawn
                    // segment is partial, and the next one breaks out.
                    float cut = Math.min(1f, (budget - grown) / seg);
                    if (cut <= 0f) break;
                    float t1 = (grown + seg * cut) / shape.length[l];
                    grown += seg;
                    a.set(lx[k], ly[k], lz[k]);
                    b.set(lx[k] + dx * cut, Mth.lerp(cut, ly[k], ly[k + 1]), lz[k] + dz * cut);
                    // Taper uses the full line length, so a point keeps its width while the line
                    // grows: full width at the root down to 15% at the tip.
                    VfxGeometry.crackSeg(pose, vc, a, b, baseW * (1f - 0.85f * t0), baseW * (1f - 0.85f * t1), crack);
                }
            }
        });
    }

    // ------------------------------------------------------------------ pit lip / collapsing rim

    private static void collapseFront(PoseStack ps, VfxDraw.Sink sink, VfxRenderState s, float life) {
        float radius = Math.max(1f, s.scale);
        float spread = Math.max(1f, (float) s.secondary.x);
        float depth = Math.max(2f, (float) s.secondary.y);
        float age = s.ageInTicks - s.delay;
        float in = s.intensity;

        // 0..1 over `spread` ticks, then holds.
        float front = Math.min(1f, age / spread);
        // The horizontal radius the collapsing edge has reached.
        float rimR = radius * front;
        // Nothing is drawn until the edge is 1.5 blocks out.
        if (rimR < 1.5f) return;
        float fade = life < 0.7f ? 1f : (1f - life) / 0.3f;
        // The wall gets shorter the farther out the edge has spread.
        float unit = Mth.clamp(rimR / radius, 0f, 0.97f);
        float drop = Math.max(1.2f, depth * Mth.sqrt(1f - unit * unit));
        int capDark = VfxDraw.ia(96f * fade, in);
        int capLight = VfxDraw.ia(50f * fade, in);
        int shear = VfxDraw.ia(120f * fade, in);
        // capDark alone gates the draw; the other alphas are only used once it passes.
        if (capDark <= 1) return;

        int edgeSeed = s.seed;
        int deep = s.color2 != -1 ? mix(s.color, s.color2, 0.35f) : VfxColor.shade(s.color, 0.6f);
        int dark = VfxColor.argb(capDark, s.color);
        int light = VfxColor.argb(capLight, deep);
        // Radius of the crown the slabs hang from, slightly inside the reached edge.
        float lipY = rimR - 0.6f;

        VfxDraw.translucent(ps, sink, (pose, vc) -> {
            int pieces = 72;
            double step = (Math.PI * 2.0) / pieces;
            // 72 slots of 5° each. Each piece spans 0.8..1.15 of a slot, so neighbours may overlap
            // or leave slits.
            for (int k = 0; k < pieces; k++) {
                float h = noise(edgeSeed, k, 1);
                if (h < 0.3f) continue; // ragged ripped-away notches
                double a1 = k * step;
                double a2 = a1 + step * (0.8f + 0.35f * noise(edgeSeed, k, 2)); // irregular arc -> torn lip
                // Each piece drops 0.55..1.0 of the shared drop.
                float sectorDrop = drop * (0.55f + 0.45f * noise(edgeSeed, k, 3));
                float midY = -sectorDrop * 0.5f;
                float split = lipY - sectorDrop * 0.5f * 0.55f; // the upper/lower seam sits slightly INSIDE the crown
                // bottom is 0.55 × sectorDrop inside lipY, so the lower slab leans inward as it
                // descends.
                float bottom = lipY - sectorDrop * 0.55f;
                VfxGeometry.wallPiece(pose, vc, a1, a2, lipY, 0.35f, split, midY, dark);
                VfxGeometry.wallPiece(pose, vc, a1, a2, split, midY, bottom, -sectorDrop, light);
                // Slow sliding streaks on every third piece.
                if (k % 3 == 0) {
                    // Slides down over a cycle of about 22 ticks, with the phase offset per piece.
                    float slip = (age * 0.045f + noise(edgeSeed, k, 4)) % 1f;
                    float sy = -sectorDrop * slip;
                    float sy2 = sy - sectorDrop * 0.3f;
                    double m1 = a1 + (a2 - a1) * 0.35;
                    double m2 = a1 + (a2 - a1) * 0.6;
                    // Streaks fade out as they reach the bottom of their slide.
                    int streak = VfxColor.argb((int) (shear * (1f - slip)), deep);
                    // Streak radii follow the same 0.55 inward lean as the slabs, pulled 0.05
                    // further in.
                    VfxGeometry.wallPiece(pose, vc, m1, m2, lipY + sy * 0.55f - 0.05f, sy,
                            lipY + sy2 * 0.55f - 0.05f, sy2, streak);
                }
            }
        });
    }

    // ------------------------------------------------------------------ pit haze / inner void

    private static void pitHaze(PoseStack ps, VfxDraw.Sink sink, VfxRenderState s, float life) {
        float radius = Math.max(1f, s.scale);
        float depth = Math.max(2f, (float) s.secondary.y);
        float age = s.ageInTicks - s.delay;
        float in = s.intensity;

        // Fades in over the first 12% of life and out over the second half. Life 0.75 gives 0.5.
        float rise = life < 0.12f ? life / 0.12f : 1f;
        float fall = life > 0.5f ? (1f - life) / 0.5f : 1f;
        int base = VfxDraw.ia(46f * rise * fall, in);
        if (base <= 1) return;

        int hazeSeed = s.seed;
        int bottom = s.color2 != -1 ? mix(s.color, s.color2, 0.3f) : VfxColor.shade(s.color, 0.6f);
        float breath = 0.3f * ease(life); // the sheets sink deeper as the effect ages

        VfxDraw.translucent(ps, sink, (pose, vc) -> {
            int layers = 4;
            for (int i = 0; i < layers; i++) {
                // Before breath, the layers sit at 0.18, 0.38, 0.58 and 0.78 of the depth. Breath
                // adds up to 0.3, capped at 0.95.
                float t = 0.18f + i * 0.2f + breath;      // depth fraction (deeper layers: thinner, tighter)
                t = Math.min(0.95f, t);
                float y = -depth * t + 0.25f * Mth.sin(age * 0.03f + i * 1.7f); // deepens + a slow rise-and-fall
                // The ring radius follows a hemispherical bowl: t = 0.6 gives 0.8 × 0.95 = 0.76 of
                // the radius.
                float ringR = radius * Mth.sqrt(1f - t * t) * 0.95f;
                // The top layer is the main colour and the bottom layer is the full darker colour.
                int rgb = mix(s.color, bottom, i / (float) Math.max(1, layers - 1));
                // Each deeper layer loses 15% alpha; the fourth has 55%.
                int a = (int) (base * (1f - 0.15f * i));
                // A distinct seed per layer so the rings' raggedness doesn't line up.
                VfxGeometry.ring(pose, vc, y, 0f, ringR, 48, 0.12f, hazeSeed * 7 + i * 31, VfxColor.argb(a, rgb));
            }
        });
    }

    // ------------------------------------------------------------------ crack flash / burst pop

    private static void crackFlash(PoseStack ps, VfxDraw.Sink sink, VfxRenderState s, float life) {
        float amp = Math.max(0.3f, s.scale);
        float age = s.ageInTicks - s.delay;
        float in = s.intensity;
        int seed = s.seed;

        // Cracks reach full length within two ticks.
        float pop = Math.min(1f, age / 2f);              // a sudden burst that holds, cracks staying
        float fade = 1f - life;
        // Cracks hold full alpha until life 0.45, then fade linearly to 0.
        int crack = VfxDraw.ia(225f * (life < 0.45f ? 1f : (1f - life) / 0.55f), in);
        int puff = VfxDraw.ia(90f * fade, in);
        int ring = VfxDraw.ia(110f * fade, in);
        if (crack <= 1 && puff <= 1) return;

        int dustBase = s.color2 != -1 ? s.color2 : VfxColor.lighten(s.color, 0.5f);
        int crackC = VfxColor.argb(crack, s.color);
        int puffC = VfxColor.argb(puff, VfxColor.shade(dustBase, 0.7f));
        int ringC = VfxColor.argb(ring, VfxColor.shade(dustBase, 0.8f));
        // The ring grows from 0.25 to 1.4 × amp and is 0.3 × amp wide. Its inner edge is clamped
        // at 0 while it is still small.
        float ringR = amp * (0.25f + 1.15f * ease(life));                 // a shockwave ring blasts outward

        VfxDraw.translucent(ps, sink, (pose, vc) -> {
            if (crack > 1) VfxGeometry.cracks(pose, vc, 0.012f, amp * 0.10f, amp * 1.1f * pop, 8, seed,
                    amp * 0.08f, crackC);
            // The dome seed steps every two ticks, so the puff's shape reshuffles as it grows.
            if (puff > 1) VfxGeometry.dome(pose, vc, 0.04f + life * 0.3f, amp * 0.5f * (0.6f + 0.6f * life), 5,
                    12, 0.3f, seed + (int) (age * 0.5f), puffC);
            if (ring > 1) VfxGeometry.ring(pose, vc, 0.03f, Math.max(0f, ringR - amp * 0.3f), ringR, 40, 0.25f,
                    seed + 9, ringC);
        });
    }
}
