package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.ReaperAuraSettings;
import com.fensaro.awakened.client.ReaperAuraState;
import com.fensaro.awakened.content.reaper.ReaperAuraShape;
import com.fensaro.awakened.content.reaper.ReaperFx;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.context.ContextKey;

import org.joml.Vector3f;

/**
 * The Reaper's wrath flame on the player avatar.
 *
 * <p>The wearer's tier and height multiplier are read from the render state under
 * {@link #REAPER_FLAME_TIER} / {@link #REAPER_FLAME_SHOWN}; without them the layer draws nothing.
 *
 * <p>The flame is soft outer ribbons plus an inner bright licking core, coloured by
 * {@link ReaperFx} from the tier and drawn additive. The silhouette comes from {@link ReaperAuraShape}.
 */
public final class ReaperFlameLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** Wrath tier published onto the render state. */
    public static final ContextKey<Float> REAPER_FLAME_TIER = new ContextKey<>(AwId.of("reaper_flame_tier"));
    /** Flame height multiplier published onto the render state. */
    public static final ContextKey<Float> REAPER_FLAME_SHOWN = new ContextKey<>(AwId.of("reaper_flame_shown"));

    // ── flame geometry
    private static final int RIBBONS = 14;        // outer soft ribbons
    private static final int INNER_RIBBONS = 7;   // inner bright cores
    private static final int SEGS = 9;            // segments along each ribbon
    private static final float LEAN = 0.82f;      // how strongly the tips fall to one side
    private static final float LICK_SPEED = 0.30f;// sway phase advance per tick
    private static final float LICK_AMP = 0.55f;  // sway amplitude as a fraction of the base radius
    private static final float RIBBON_W = 0.42f;  // ribbon half-width as a fraction of the base radius
    private static final float OUTER_ALPHA = 78f;
    private static final float INNER_ALPHA = 96f;
    private static final float MIN_SHOWN = 0.01f;
    // root depth: each ribbon's root starts BASE_SINK under the rim, plus a hashed per-ribbon
    // stagger of up to BASE_STAGGER, so the roots form a ragged ring rather than a flat disc.
    private static final float BASE_SINK = 0.12f;
    private static final float BASE_STAGGER = 0.22f;

    public ReaperFlameLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            int packedLight,
            AvatarRenderState renderState,
            float yRot,
            float xRot) {
        Float tierF = renderState.getRenderData(REAPER_FLAME_TIER);
        Float shownF = renderState.getRenderData(REAPER_FLAME_SHOWN);
        // -1 = no tier on the render state → flame gated off.
        int tier = tierF == null ? -1 : Math.round(tierF);
        float shown = shownF == null ? 0f : shownF;
        // Seed is the entity id masked to 0..255, so it holds steady for the entity; it only
        // offsets the sway phase.
        int seed = renderState.id & 0xFF; // ribbon phase seed
        drawFlame(poseStack, new VfxDraw.Sink(nodeCollector), tier, shown, renderState.boundingBoxHeight, renderState.ageInTicks, seed);
    }

    /** The local player's wrath tier. */
    public static int localTier() {
        return ReaperAuraState.localTier();
    }

    /** The local flame height multiplier, from {@code ReaperAuraSettings.get()}. */
    public static float localShown() {
        return ReaperAuraSettings.get();
    }

    /**
     * The Reaper flame: outer soft ribbons running from the body colour to the hot colour, plus
     * inner ribbons that form a brighter column. Both drawn additive. Tiers with lightning licks
     * add forked arcs on the body band. {@code shown} scales height and brightness together; at or
     * below {@link #MIN_SHOWN} nothing is drawn.
     */
    private static void drawFlame(PoseStack ps, VfxDraw.Sink sink, int tier, float shown, float bbHeight, float age, int seed) {
        if (tier < 0 || shown <= MIN_SHOWN) return;
        ReaperAuraShape.Band band = ReaperAuraShape.band(tier);
        if (band == ReaperAuraShape.Band.NONE) return;
        // Normalised tier for the colour and intensity lookups: tier 4 gives 0.5, and tier 8 gives
        // 1.0.
        float tierF = tier / 8.0f;
        int body   = ReaperFx.auraBody(tierF);
        int coreCol = ReaperFx.auraCore(tierF);
        float baseR, height, intensity;
        if (band == ReaperAuraShape.Band.CHEST) {
            float flicker = 0.9f + 0.1f * (float) Math.sin(age * 0.10);
            baseR = 0.5f * flicker;
            height = 0.8f;
            intensity = ReaperFx.flameIntensityChest();
        } else {
            baseR = ReaperAuraShape.bodyRadius(tier);
            height = ReaperAuraShape.bodyHeight(tier, bbHeight, shown);
            intensity = ReaperFx.flameIntensityBody(tierF);
        }
        // With shown 0.5, intensity is halved and the body height passed above is scaled too.
        intensity *= shown; // shown scales brightness as well as height
        if (baseR <= 0.001f || height <= 0.01f) return;

        int hot = VfxColor.core(body, coreCol, 0.6f);
        int aOuter = VfxDraw.ia(OUTER_ALPHA, intensity);
        int aInner = VfxDraw.ia(INNER_ALPHA, intensity);
        // At alpha 0 or 1 neither ribbon set would show, so no draw is submitted.
        if (aOuter <= 1 && aInner <= 1) return;

        float fBaseR = baseR, fHeight = height;
        float phase = age * LICK_SPEED + seed * 0.61f;
        // Sway amplitude and ribbon half-width both scale with this band's base radius.
        float sway = baseR * LICK_AMP;
        float baseW = baseR * RIBBON_W;
        ps.pushPose();
        // lift to the foot anchor and flip into model space
        ps.translate(0f, 1.501f, 0f);
        ps.scale(-1f, -1f, 1f);
        // This offset comes after the flip, so it is measured along the flipped Y axis.
        if (band == ReaperAuraShape.Band.CHEST) ps.translate(0f, bbHeight * 0.55f, 0f); // raise to chest height
        VfxDraw.additive(ps, sink, (pose, vc) -> {
            // outer soft ribbons, rooted evenly around the base circle
            for (int i = 0; i < RIBBONS; i++) {
                double theta = Math.PI * 2.0 * i / RIBBONS;
                float reach = fBaseR;
                float bx = (float) (Math.cos(theta) * reach), bz = (float) (Math.sin(theta) * reach);
                // Outer root depths run from -0.12 to -0.34, hashed per ribbon index, so they are
                // the same every frame.
                float by = -BASE_SINK - hash01(i, 7) * BASE_STAGGER; // per-ribbon root depth
                float ph = phase + i * 0.7f;
                VfxGeometry.flameRibbon(pose, vc,
                        bx, bz, by, fHeight, baseW, SEGS, sway, ph, LEAN, body, hot, aOuter);
            }
            // inner bright licking cores — a smaller, brighter column inside the outer ring.
            float innerR = fBaseR * 0.46f, innerH = fHeight * 0.62f, innerW = baseW * 0.85f;
            for (int i = 0; i < INNER_RIBBONS; i++) {
                // The inner ring has seven roots about 51° apart, rotated 0.4 rad from the outer
                // set's start angle.
                double theta = Math.PI * 2.0 * i / INNER_RIBBONS + 0.4;
                float reach = innerR;
                float bx = (float) (Math.cos(theta) * reach), bz = (float) (Math.sin(theta) * reach);
                // The inner roots sit shallower: -0.072 to -0.204.
                float by = -BASE_SINK * 0.6f - hash01(i, 13) * BASE_STAGGER * 0.6f;
                // The inner ribbons sway 1.25 times faster than the outer ones.
                float ph = phase * 1.25f + i * 0.9f;
                VfxGeometry.flameRibbon(pose, vc,
                        bx, bz, by, innerH, innerW, SEGS, sway * 0.7f, ph, LEAN * 0.7f, hot, hot, aInner);
            }
        });

        // lightning licks — body band only.
        if (band == ReaperAuraShape.Band.BODY && ReaperAuraShape.hasLightningLicks(tier)) {
            // Called while the flame pose is still pushed, so the licks share the foot anchor and
            // flip. The pop below must stay after this call.
            drawLightningLicks(ps, sink, tier, shown, bbHeight, baseR, age, body, coreCol);
        }
        ps.popPose();
    }

    /**
     * A few jagged forked arcs ({@link VfxGeometry#arc}) lancing outward from mid-body, re-forked
     * every couple of ticks. Faint and additive; the fork geometry comes from a seeded hash.
     */
    private static void drawLightningLicks(PoseStack ps, VfxDraw.Sink sink, int tier, float shown, float bbHeight, float baseR, float age,
            int body, int coreCol) {
        // The tongue count follows tier and shown: strength 1.0 gives 3 tongues, 0.5 gives 2, and
        // anything below 0.5 gives 1.
        float strength = tier / 8.0f * shown;
        int tongues = 1 + (int) (strength * 2f);
        // Integer tick bucket. The hashes below read only this value and the fork index, so each
        // fork's shape holds steady for two ticks and then jumps.
        int crackle = (int) (age / 2f); // re-fork every two ticks
        int col = VfxColor.core(body, coreCol, 0.4f);
        // Lick alpha depends on shown alone, not on tier.
        int alphaByte = VfxDraw.ia(70f, 0.35f * shown);
        if (alphaByte <= 1) return;
        int colorArgb = (alphaByte << 24) | (col & 0xFFFFFF);
        ps.pushPose();
        ps.translate(0, bbHeight * 0.5, 0);
        VfxDraw.additive(ps, sink, (pose, vc) -> {
            for (int i = 0; i < tongues; i++) {
                // Forks are split evenly around the circle, and the whole set turns 0.7 rad per
                // crackle. The max guard keeps the divisor at least 1.
                double a = crackle * 0.7 + i * (Math.PI * 2 / Math.max(1, tongues));
                // Reach is 0.6 to 1.1 and lift (ey) is 0.25 to 0.6 from mid-body.
                float reach = 0.6f + hash01(crackle, i) * 0.5f;
                float ex = (float) (Math.cos(a) * reach), ez = (float) (Math.sin(a) * reach);
                float ey = 0.25f + hash01(crackle, i + 31) * 0.35f;
                Vector3f end = new Vector3f(ex, ey, ez);
                // one jagged arc per fork, seeded by `crackle` and the fork index
                VfxGeometry.arc(pose, vc, end, 0.08f, 4, 0.25f, crackle * 131 + i * 17, colorArgb);
            }
        });
        ps.popPose();
    }

    /**
     * Deterministic hash of (a, b) into 0..1 inclusive; 0xFFFF maps to exactly 1.0. Integer
     * overflow in the multiplies wraps by Java rules and is part of the mixing.
     */
    private static float hash01(int a, int b) {
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }
}
