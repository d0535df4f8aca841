/*
 * Draws the Timeless Cold effect as an extra layer over any living entity's renderer, reusing the
 * model already posed by that renderer. On each render it looks up the body's cold state and stops
 * if there is none or the entity is invisible. It then draws three passes: a tinted translucent
 * copy of the model, an enlarged copy through eyes() for a rim glow, and a brief additive frost
 * arc. Tint and glow blend from the third to the fifth divisor and are scaled by intensity. Arc
 * timing comes from TimelessColdBodies' shared clock, offset per body.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.TimelessColdBodies;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Timeless Cold, as a {@link RenderLayer} stacked on the entity's own renderer, so it reuses whatever model and pose
 * that renderer drew.
 *
 * <p>For a cold body it draws, in order: (1) a translucent pass of the model with the cold tint; (2) an
 * {@code eyes()} pass of the model, slightly enlarged, as a faint rim glow; (3) an occasional short frost arc over the
 * body's outer hull.</p>
 */
public final class TimelessColdLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /**
     * Kept to ask the parent renderer for the entity's texture.
     */
    private final LivingEntityRenderer<T, M> renderer;

    /** Overlay alpha at the third and fifth divisor, before intensity. */
    public static final float OVERLAY_ALPHA_THIRD = 0.35F;
    public static final float OVERLAY_ALPHA_FIFTH = 0.46F;
    /** Overlay tints at the third and fifth divisor. */
    public static final int COLD_TINT_THIRD = 0x8C9AAE;
    public static final int COLD_TINT_FIFTH = 0x7688A6;

    // Divisors the tint and alpha blend runs between.
    private static final int DIVISOR_THIRD = 3;
    private static final int DIVISOR_FIFTH = 5;

    /** Rim glow: the posed model redrawn slightly enlarged through {@code eyes()}. */
    public static final float RIM_SCALE = 1.045F;
    public static final int RIM_COLOR = 0xA9C9E8;
    public static final float RIM_ALPHA_THIRD = 0.06F;
    public static final float RIM_ALPHA_FIFTH = 0.09F;

    /** One arc per 15 ticks, visible for 4, with a per-body phase offset on the shared clock. */
    public static final int ARC_PERIOD_TICKS = 15;
    public static final int ARC_LIFE_TICKS = 4;
    /** Ticks per flicker sample, and the lowest flicker brightness. */
    private static final float JITTER_WINDOW_TICKS = 2.0F;
    private static final float FLICKER_MIN = 0.55F;

    // Arc sizes: a thin bolt with a faint wider halo.
    private static final float ARC_HALF_WIDTH = 0.022F;
    private static final float ARC_HALO_HALF_WIDTH = 0.06F;
    /**
     * Core and halo alpha on a 0–255 scale, before flicker, fade and intensity.
     */
    private static final int ARC_ALPHA = 165;
    private static final int ARC_HALO_ALPHA = 55;
    /**
     * Jitter as a fraction of one section's length.
     */
    private static final float ARC_JITTER = 0.16F;
    private static final int ARC_SECTIONS = 3;
    /**
     * Three sections of three bolt segments each, nine jagged segments in all.
     */
    private static final int ARC_SEGS_PER_SECTION = 3;
    /**
     * Gap between the hull radius and the arc, so the bolt sits just off the body.
     */
    private static final float ARC_STANDOFF = 0.03F;
    private static final float ARC_HEIGHT_MIN = 0.08F;
    /**
     * Arc end heights as fractions of body height.
     */
    private static final float ARC_HEIGHT_MAX = 0.95F;
    private static final float ARC_SPAN_MIN = 1.2F;
    /**
     * Sweep bounds in radians, because the sweep is added to an angle taken from noise × 2π.
     */
    private static final float ARC_SPAN_MAX = 2.6F;

    /** Model-space Y of the feet; model-space Y runs downward from here up the body. */
    private static final float MODEL_FEET_Y = 1.501F;

    public TimelessColdLayer(LivingEntityRenderer<T, M> renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    /** Stack the cold layer onto {@code renderer}. */
    public static void attach(LivingEntityRenderer<?, ?> renderer) {
        // Raw construction because the renderer's type parameters are wildcards here.
        @SuppressWarnings({ "unchecked", "rawtypes" })
        var layer = new TimelessColdLayer(renderer);
        renderer.addLayer(layer);
    }

    @Override
    public void render(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        TimelessColdBodies.Cold cold = TimelessColdBodies.of(entity);
        // Non-cold or invisible bodies get no extra passes.
        if (cold == null || entity.isInvisible()) return;
        ResourceLocation texture = this.renderer.getTextureLocation(entity);
        // A non-positive scale counts as 1. Dividing by scale expresses box sizes in the model's
        // unscaled units; halfW holds the full box width and arc halves it.
        float scale = entity.getScale() <= 0F ? 1F : entity.getScale();
        float halfW = entity.getBbWidth() / scale;
        float h = entity.getBbHeight() / scale;
        // Translucent cold tint over the already-posed model.
        M model = getParentModel();
        // The cold ARGB goes in as the model's colour, tinting the texture translucently.
        model.renderToBuffer(
                poseStack,
                buffers.getBuffer(RenderType.entityTranslucent(texture)),
                packedLight,
                OverlayTexture.NO_OVERLAY,
                overlayArgb(cold));
        // Rim glow: the same posed model, scaled about its vertical centre, through eyes().
        poseStack.pushPose();
        // Scaling about the vertical centre grows the rim evenly up and down instead of away from
        // the model origin.
        rimTransform(poseStack, h);
        model.renderToBuffer(
                poseStack,
                buffers.getBuffer(RenderType.eyes(texture)),
                packedLight,
                OverlayTexture.NO_OVERLAY,
                rimArgb(cold));
        // Pop before the arc, so the arc uses the unscaled pose.
        poseStack.popPose();
        // Occasional additive frost arc over the body.
        arc(poseStack, new VfxDraw.Sink(buffers), cold, cold.seed(), halfW, h);
    }

    // --------------------------------------------------------------------------------------------------- colour

    /** 0 at the third divisor, 1 at the fifth. */
    private static float depth(TimelessColdBodies.Cold cold) {
        // Divisor 4 gives 0.5; anything at or below 3 gives 0, and anything at or above 5 gives 1.
        return Mth.clamp((cold.divisor() - 3) / 2f, 0f, 1f);
    }

    private static int overlayArgb(TimelessColdBodies.Cold cold) {
        float t = depth(cold);
        // Divisor 4 at intensity 1: alpha = 0.405, which rounds to 103 of 255, with the tint
        // halfway between the two colours.
        float a = Mth.lerp(t, OVERLAY_ALPHA_THIRD, OVERLAY_ALPHA_FIFTH) * cold.intensity();
        return VfxColor.argb(Math.round(a * 255F), VelocityPalette.mix(COLD_TINT_THIRD, COLD_TINT_FIFTH, t));
    }

    private static int rimArgb(TimelessColdBodies.Cold cold) {
        float a = Mth.lerp(depth(cold), RIM_ALPHA_THIRD, RIM_ALPHA_FIFTH) * cold.intensity();
        return VfxColor.argb(Math.round(a * 255F), RIM_COLOR);
    }

    /** Scale the posed body about its vertical centre in model space. */
    private static void rimTransform(PoseStack poseStack, float h) {
        // Model Y grows downward with the feet at 1.501, so the centre is 1.501 − h/2; h = 1.8
        // gives 0.601.
        float pivot = MODEL_FEET_Y - h * 0.5F;
        poseStack.translate(0F, pivot, 0F);
        poseStack.scale(RIM_SCALE, RIM_SCALE, RIM_SCALE);
        poseStack.translate(0F, -pivot, 0F);
    }

    /** A short jagged frost bolt over a random patch of the body's outer hull, re-rolled each period, with a
     *  brightness flicker and a fade over its life. Drawn additively. */
    private static void arc(
            PoseStack poseStack, VfxDraw.Sink sink, TimelessColdBodies.Cold cold, int seed, float halfW, float h) {
        // Per-body phase offset on the shared cold clock.
        float t = TimelessColdBodies.clock();
        float phase = VelocityStreaks.noise(seed, 0, 113) * ARC_PERIOD_TICKS;
        float clock = t + phase;
        // Splits the clock into 15-tick periods, and lt is the time inside the current one. Clock
        // 32 gives period 2, lt 2, and the arc is drawn; clock 37 gives lt 7, and nothing is
        // drawn.
        int period = (int) (clock / ARC_PERIOD_TICKS);
        float lt = clock - period * ARC_PERIOD_TICKS;
        if (lt >= ARC_LIFE_TICKS) return;

        // Brightness flicker sampled per two-tick window, times an ease that fades the tail.
        int jw = (int) (t / JITTER_WINDOW_TICKS);
        // Brightness steps to a new noise value every two ticks, between 0.55 and 1.
        float w = Mth.lerp(VelocityStreaks.noise(seed, jw, 114), FLICKER_MIN, 1f);
        // The ease removes at most 0.7 of the brightness as the arc ages.
        float fade = 1f - VelocityStreaks.easeOut(lt / ARC_LIFE_TICKS) * 0.7f;
        float k = w * fade * cold.intensity();
        int core = VfxColor.argb(Math.round(ARC_ALPHA * k), cold.bodyColor());
        int halo = VfxColor.argb(Math.round(ARC_HALO_ALPHA * k), cold.bodyColor());

        // Start angle, signed sweep and end heights, rolled once per period.
        float r = halfW * 0.5F + ARC_STANDOFF;
        float a0 = VelocityStreaks.noise(seed, period, 115) * (float) (Math.PI * 2);
        float sweep = Mth.lerp(VelocityStreaks.noise(seed, period, 116), ARC_SPAN_MIN, ARC_SPAN_MAX)
                * (VelocityStreaks.noise(seed, period, 117) < 0.5f ? 1f : -1f);
        float eye0 = Mth.lerp(VelocityStreaks.noise(seed, period, 118), ARC_HEIGHT_MIN, ARC_HEIGHT_MAX) * h;
        float eye1 = Mth.lerp(VelocityStreaks.noise(seed, period, 119), ARC_HEIGHT_MIN, ARC_HEIGHT_MAX) * h;

        Vector3f[] path = new Vector3f[ARC_SECTIONS + 1];
        // Four path points, one at each section boundary, all on a circle of radius r.
        for (int i = 0; i <= ARC_SECTIONS; i++) {
            float f = i / (float) ARC_SECTIONS;
            float a = a0 + sweep * f;
            float y = Mth.lerp(f, eye0, eye1);
            // Model space: heights are measured up from the feet, so Y is subtracted.
            path[i] = new Vector3f(-Mth.cos(a) * r, MODEL_FEET_Y - y, Mth.sin(a) * r);
        }
        // Jitter scales with the section length.
        float sectionLen = new Vector3f(path[1]).sub(path[0]).length();
        float jitter = sectionLen * ARC_JITTER;
        // Re-seeded every two-tick window, so the jagged shape re-rolls along with the flicker.
        int jseed = seed ^ jw * 40503;
        VfxDraw.additive(
                poseStack,
                sink,
                (pose, vc) -> drawPath(pose, vc, path, jitter, jseed, core, halo));
    }

    private static void drawPath(PoseStack.Pose pose, VertexConsumer vc, Vector3f[] path, float jitter, int jseed,
            int core, int halo) {
        // Each section is drawn as its own bolt, with a per-section seed offset so the sections
        // don't jitter alike.
        for (int i = 0; i < path.length - 1; i++) {
            VelocityStreaks.bolt(
                    pose,
                    vc,
                    path[i],
                    path[i + 1],
                    ARC_SEGS_PER_SECTION,
                    jitter,
                    jseed + i * 31,
                    ARC_HALF_WIDTH,
                    core,
                    ARC_HALO_HALF_WIDTH,
                    halo);
        }
    }
}
