package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.Mth;

/**
 * Composite effects for the nuclear kinds: the mushroom cloud (stem, layered
 * cap, shock rings and a base flash) and the dust dome. Size and strength come
 * from {@link VfxRenderState#scale} and {@link VfxRenderState#intensity}.
 */
public final class NuclearComposites {
    // ── palette ───────────────
    private static final int WHITE = 0xFFF5D2;
    private static final int GOLD = 0xFFC846;
    private static final int AMBER = 0xFF821E;
    private static final int DUST = 0x96785A;

    private NuclearComposites() {}

    public static void register() {
        VfxComposites.register(VfxEntity.Kind.MUSHROOM, NuclearComposites::mushroom);
        VfxComposites.register(VfxEntity.Kind.DUST_DOME, NuclearComposites::dustDome);
    }

    /** Mushroom cloud: a growing stem, a cap that blooms at its top, and a
     *  shock ring that hits hard at first and then settles. */
    private static void mushroom(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
        float s = state.scale;
        float age = state.ageInTicks;
        float in = state.intensity;

        // ease = 1 − (1 − life)²; life 0.5 gives 0.75.
        float ease = 1f - (1f - life) * (1f - life);     // open fast, settle slow
        // The stem grows from 0.5 × s at birth to 2.8 × s at the end of life.
        float stemH = s * (0.5f + 2.3f * ease);          // column grows its length
        // Full strength until life 0.78, then a linear fade to 0 at life 1.
        float fade = life < 0.78f ? 1f : 1f - (life - 0.78f) / 0.22f;
        // The cap stays at its smallest radius, 0.6 × s, until life 0.15 and reaches 2.2 × s by
        // life 0.7.
        float capLife = Mth.clamp((life - 0.15f) / 0.55f, 0f, 1f);
        float capR = s * (0.6f + 1.6f * capLife);        // cap blooms wide
        int seed = (int) (age * 0.5f);                   // roughness reshuffles every 2 ticks

        float rough = 0.28f;
        int stem = VfxColor.argb(VfxDraw.ia(95f * fade, in), AMBER);
        int capGold = VfxColor.argb(VfxDraw.ia(120f * fade, in), GOLD);
        int capCore = VfxColor.argb(VfxDraw.ia(100f * fade, in), WHITE);
        int lip = VfxColor.argb(VfxDraw.ia(78f * fade, in), AMBER);

        // The base flash fades from 1 to 0 over the first quarter of life; afterwards its sphere
        // is skipped.
        float baseA = life < 0.25f ? 1f - life / 0.25f : 0f;
        int baseFlash = VfxColor.argb(VfxDraw.ia(150f * baseA, in), WHITE);

        VfxDraw.additive(ps, sink, (pose, vc) -> {
            if (baseA > 0f) VfxGeometry.sphere(pose, vc, s * 0.4f, s * 0.8f, 8, 12, baseFlash);
            VfxGeometry.cylinder(pose, vc, 0.1f, s * 0.55f, stemH, s * 0.32f, 16, rough, seed, stem);
            // cap at the stem top: gold dome, white core, amber lip
            VfxGeometry.dome(pose, vc, stemH - capR * 0.15f, capR, 9, 20, rough, seed + 7, capGold);
            VfxGeometry.dome(pose, vc, stemH - capR * 0.10f, capR * 0.62f, 7, 16, rough * 0.6f, seed + 13, capCore);
            VfxGeometry.dome(pose, vc, stemH - capR * 0.28f, capR * 1.05f, 5, 22, rough * 1.3f, seed + 19, lip);
            // shock ring: brighter and shaking during the first 9 ticks, then damps
            float impact = Math.max(0f, 1f - age / 9f);
            float shake = 1f + impact * 0.13f * Mth.sin(age * 2.2f);
            float ri = s * (0.4f + 1.7f * ease) * shake;
            float ro = s * (0.75f + 1.7f * ease) * shake;
            int ringA = VfxColor.argb(VfxDraw.ia((120f + 150f * impact) * (1f - life), in), GOLD);
            VfxGeometry.ring(pose, vc, 0.12f, ri, ro, 44, 0.3f, seed + 31, ringA);
            // Above 0.05 means the inner ring shows until about age 8.55.
            if (impact > 0.05f) { // inner white ring while the impact lasts
                int flashA = VfxColor.argb(VfxDraw.ia(200f * impact, in), WHITE);
                VfxGeometry.ring(pose, vc, 0.14f, ri * 0.4f, ri * 0.85f, 40, 0.35f, seed + 53, flashA);
            }
        });
    }

    /** Dust dome: an expanding dust sphere with a ring at its base and a
     *  bright core early in its life. */
    private static void dustDome(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
        float s = state.scale;
        float in = state.intensity;
        float ease = 1f - (1f - life) * (1f - life);

        // The dome radius grows from 0.5 × s to 1.4 × s.
        float r = s * (0.5f + 0.9f * ease);
        int a = VfxDraw.ia(70f * (1f - life), in);        // dust fades out over life
        int dust = VfxColor.argb(a, DUST);
        int ringC = VfxColor.argb(VfxDraw.ia(150f * (1f - life), in), GOLD);
        // bright core only during the first part of life
        float coreA = life < 0.4f ? 1f - life / 0.4f : 0f;
        int core = VfxColor.argb(VfxDraw.ia(150f * coreA, in), WHITE);

        VfxDraw.additive(ps, sink, (pose, vc) -> {
            // skip spheres that would be invisible
            if (a > 1) VfxGeometry.sphere(pose, vc, 0f, r, 9, 16, dust);
            if (coreA > 0f) VfxGeometry.sphere(pose, vc, 0f, s * 0.5f, 8, 14, core);
            // The ring spans 0.3 × s inside to 0.2 × s outside the dome edge; max() keeps the
            // inner radius from going negative.
            VfxGeometry.ring(pose, vc, 0.05f, Math.max(0f, r - s * 0.3f), r + s * 0.2f, 32, 0.22f, 3, ringC);
        });
    }
}
