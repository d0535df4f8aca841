package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.TimelessColdBodies;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;

import org.joml.Vector3f;

/**
 * The cold drawn over a frozen entity: a <b>frost overlay</b> masking the sprite, a <b>cold rim</b> - the body
 * model again, inflated a hair and drawn in a faint blue ({@code RenderTypes.eyes} so it reads as self-lit) -
 * and a rare <b>frost arc</b> crawling over the silhouette.
 *
 * <p>Armour, worn and held items are <b>not</b> recolored here; only the body model is redrawn.
 *
 * <p>The frost arc is pinned to a per-body phase on the shared clock: it shows only during the first
 * {@link #ARC_LIFE_TICKS} of each {@link #ARC_PERIOD_TICKS} cycle, returning before any allocation otherwise,
 * and its path is reshaped from the seed every cycle.
 */
public final class TimelessColdLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    /**
     * Render-data key for the cold state; submit draws nothing for a body that has no value under
     * it.
     */
    public static final ContextKey<TimelessColdBodies.Cold> COLD =
            new ContextKey<>(AwId.of("timeless_cold"));

    /** Frost-overlay argb: at tier 3 (divisor 3) and lifting toward tier 5 (divisor 5). */
    public static final float OVERLAY_ALPHA_THIRD = 0.35f;
    public static final float OVERLAY_ALPHA_FIFTH = 0.46f;
    public static final int COLD_TINT_THIRD       = 0x8c9aae;
    public static final int COLD_TINT_FIFTH       = 0x7688a6;
    private static final int DIVISOR_THIRD = 3;
    private static final int DIVISOR_FIFTH = 5;

    /** The cold rim: body model inflated by this much. */
    public static final float RIM_SCALE = 1.045f;
    /** Cold rim colour. */
    public static final int   RIM_COLOR = 0xa9c9e8;
    /**
     * Rim alpha before intensity, lerped by depth: at divisor 3 and full intensity 0.06 * 255
     * rounds to 15.
     */
    public static final float RIM_ALPHA_THIRD = 0.06f;
    public static final float RIM_ALPHA_FIFTH = 0.09f;

    /** Arc cadence and life, in ticks on the shared loop clock. */
    public static final int ARC_PERIOD_TICKS = 15;
    public static final int ARC_LIFE_TICKS   = 4;
    /** Ticks per flicker/jitter window. */
    private static final float JITTER_WINDOW_TICKS = 2f;
    /** Lowest flicker multiplier on the arc's brightness. */
    private static final float FLICKER_MIN = 0.55f;
    private static final float ARC_HALF_WIDTH = 0.022f;
    private static final float ARC_HALO_HALF_WIDTH = 0.060f;
    private static final int ARC_ALPHA = 165, ARC_HALO_ALPHA = 55;
    private static final float ARC_JITTER = 0.16f;
    private static final int ARC_SECTIONS = 3, ARC_SEGS_PER_SECTION = 3;
    private static final float ARC_STANDOFF = 0.03f;
    private static final float ARC_HEIGHT_MIN = 0.08f, ARC_HEIGHT_MAX = 0.95f;
    private static final float ARC_SPAN_MIN = 1.2f, ARC_SPAN_MAX = 2.6f;

    /** Y of the model's feet in model-local space - the reference for the rim pivot. */
    private static final float MODEL_FEET_Y = 1.501f;

    private final LivingEntityRenderer<?, S, M> renderer;

    public TimelessColdLayer(LivingEntityRenderer<?, S, M> renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    /** Adds a cold layer to the given renderer. */
    public static void attach(LivingEntityRenderer<?, ?, ?> renderer) {
        attachTyped(renderer);
    }

    private static <S extends LivingEntityRenderState, M extends EntityModel<? super S>> void attachTyped(
            LivingEntityRenderer<?, S, M> renderer) {
        renderer.addLayer(new TimelessColdLayer<>(renderer));
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                       S state, float bodyYRot, float headXRot) {
        TimelessColdBodies.Cold cold = state.getRenderData(COLD);
        if (cold == null || state.isInvisible) return;

        Identifier texture = renderer.getTextureLocation(state);
        // A non-positive scale counts as 1 so the divisions below never divide by zero or flip
        // sign.
        float entityScale = state.scale <= 0f ? 1f : state.scale;
        // Dividing out the scale gives the box in unscaled model units: a width of 1.2 at scale 2
        // becomes 0.6.
        float halfWidth = state.boundingBoxWidth / entityScale;
        float height = state.boundingBoxHeight / entityScale;
        M model = getParentModel();

        // Frost overlay: the whole sprite masked toward pale ice (5th deepens the shade).
        collector.submitModel(model, state, pose, RenderTypes.entityTranslucent(texture), light,
                OverlayTexture.NO_OVERLAY, overlayArgb(cold), null, 0, null);

        // Cold rim: same model, inflated, drawn self-lit in a faint blue.
        pose.pushPose();
        // The inflation lives only between push and pop, so the arc drawn afterwards uses the
        // uninflated pose.
        rimTransform(pose, height);
        collector.submitModel(model, state, pose, RenderTypes.eyes(texture), light,
                OverlayTexture.NO_OVERLAY, rimArgb(cold), null, 0, null);
        pose.popPose();

        // Drawn last, after the rim's pose has been popped.
        arc(pose, new VfxDraw.Sink(collector), cold, cold.seed(), halfWidth, height);
    }

    /** 0 at the third, 1 at the fifth (divisor 5). */
    private static float depth(TimelessColdBodies.Cold cold) {
        // Divisor 3 gives 0, 4 gives 0.5, 5 gives 1; values outside 3..5 clamp to the nearest end.
        return Mth.clamp((cold.divisor() - DIVISOR_THIRD) / 2f, 0f, 1f);
    }

    private static int overlayArgb(TimelessColdBodies.Cold cold) {
        float d = depth(cold);
        // At depth 0.5 and intensity 1 alpha is 0.405, which becomes round(103.3) = 103 once
        // scaled to 0..255.
        float alpha = Mth.lerp(d, OVERLAY_ALPHA_THIRD, OVERLAY_ALPHA_FIFTH) * cold.intensity();
        int rgb = VelocityPalette.mix(COLD_TINT_THIRD, COLD_TINT_FIFTH, d);
        return VfxColor.argb(Math.round(alpha * 255f), rgb);
    }

    private static int rimArgb(TimelessColdBodies.Cold cold) {
        float alpha = Mth.lerp(depth(cold), RIM_ALPHA_THIRD, RIM_ALPHA_FIFTH) * cold.intensity();
        return VfxColor.argb(Math.round(alpha * 255f), RIM_COLOR);
    }

    /** Scale the body about a vertical pivot centred on the model, so the rim shell hugs its surface. */
    private static void rimTransform(PoseStack pose, float height) {
        // Model-local Y grows downward from the feet at 1.501, so this is mid-body. Height 1.8
        // gives 0.601.
        float pivotY = MODEL_FEET_Y - height * 0.5f;
        // Translate, scale, translate back scales about the pivot, so the shell grows evenly up
        // and down instead of away from the origin.
        pose.translate(0f, pivotY, 0f);
        pose.scale(RIM_SCALE, RIM_SCALE, RIM_SCALE);
        pose.translate(0f, -pivotY, 0f);
    }

    private static void arc(PoseStack pose, VfxDraw.Sink sink, TimelessColdBodies.Cold cold,
                            int seed, float halfWidth, float height) {
        float clock = TimelessColdBodies.clock();
        // A seeded share of the period shifts each body's phase, so different bodies don't arc in
        // step.
        float age = clock + VelocityStreaks.noise(seed, 0, 113) * ARC_PERIOD_TICKS;
        int cycle = (int) (age / ARC_PERIOD_TICKS);
        // With age 37.5: cycle 2, alive 7.5, so the early return below skips the frame.
        float alive = age - cycle * ARC_PERIOD_TICKS;
        // Returning before the path is built means most frames allocate nothing.
        if (alive >= ARC_LIFE_TICKS) return;

        // Brightness: a flicker that changes every jitter window, times a fade over the arc's life.
        int window = (int) (clock / JITTER_WINDOW_TICKS);
        // Flicker stays between 0.55 and 1 and changes once per 2-tick window, not every frame.
        float baseline = Mth.lerp(VelocityStreaks.noise(seed, window, 114), FLICKER_MIN, 1f);
        // Brightness falls from 1 toward 0.3 as the eased life nears its end.
        float reveal = 1f - VelocityStreaks.easeOut(alive / (float) ARC_LIFE_TICKS) * 0.7f;
        float vivid = baseline * reveal * cold.intensity();
        int coreArgb = VfxColor.argb(Math.round(ARC_ALPHA * vivid), cold.bodyColor());
        int haloArgb = VfxColor.argb(Math.round(ARC_HALO_ALPHA * vivid), cold.bodyColor());

        // A width of 0.6 gives a radius of 0.3 + 0.03 = 0.33.
        float radius = halfWidth * 0.5f + ARC_STANDOFF;
        // Every shape value is keyed on the cycle, so the path holds still for one flash and
        // changes on the next.
        float anchor = VelocityStreaks.noise(seed, cycle, 115) * Mth.TWO_PI;
        // The sweep covers 1.2 to 2.6 radians, and a coin flip picks its direction.
        float sweep = Mth.lerp(VelocityStreaks.noise(seed, cycle, 116), ARC_SPAN_MIN, ARC_SPAN_MAX)
                * (VelocityStreaks.noise(seed, cycle, 117) < 0.5f ? 1f : -1f);
        float y0 = Mth.lerp(VelocityStreaks.noise(seed, cycle, 118), ARC_HEIGHT_MIN, ARC_HEIGHT_MAX) * height;
        float y1 = Mth.lerp(VelocityStreaks.noise(seed, cycle, 119), ARC_HEIGHT_MIN, ARC_HEIGHT_MAX) * height;

        Vector3f[] path = new Vector3f[ARC_SECTIONS + 1];
        for (int i = 0; i <= ARC_SECTIONS; i++) {
            float t = i / (float) ARC_SECTIONS;
            float ang = anchor + sweep * t;
            float y = Mth.lerp(t, y0, y1);
            // Y is measured down from the feet because model-local Y points down.
            path[i] = new Vector3f(-Mth.cos(ang) * radius, MODEL_FEET_Y - y, Mth.sin(ang) * radius);
        }
        // Every section has the same angle step and the same height step, so the first chord
        // stands for all of them. Jitter is 16% of it.
        float chord = new Vector3f(path[1]).sub(path[0]).length();
        float jitter = chord * ARC_JITTER;
        // Mixing in the window re-seeds the crackle every 2 ticks while the path itself holds for
        // the whole cycle.
        VfxDraw.additive(pose, sink, (p, vc) -> drawPath(p, vc, path, jitter,
                seed ^ (window * 40503), coreArgb, haloArgb));
    }

    private static void drawPath(PoseStack.Pose pose, VertexConsumer vc, Vector3f[] path,
                                 float jitter, int noiseSeed, int coreArgb, int haloArgb) {
        for (int i = 0; i < path.length - 1; i++) {
            // The per-section offset keeps the sections from jittering alike.
            VelocityStreaks.bolt(pose, vc, path[i], path[i + 1], ARC_SEGS_PER_SECTION, jitter,
                    noiseSeed + i * 31, ARC_HALF_WIDTH, coreArgb, ARC_HALO_HALF_WIDTH, haloArgb);
        }
    }
}
