package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.ruin.RuinHand;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Stone crust on a ruin hand part, drawn over the model boxes from {@link LimbGlowShells}:
 *
 * <ul>
 *   <li><b>ASH TINT</b> — a translucent grey shell over the sides and end of each box, covering more of the box
 *       and growing more opaque as the crust amount rises.</li>
 *   <li><b>CRACKS</b> — vanilla's block-breaking texture ({@code ModelBakery.BREAKING_LOCATIONS}) at the hand's
 *       crack stage, on a shell slightly outside the tint.</li>
 * </ul>
 *
 * The {@code ruin.hand.*} tuners are CLIENT-scoped.
 */
final class RuinHandCrust {

    /** Lab: fraction of each box's height the crust covers at full amount. */
    private static final Lab.Value REACH = Lab.CLIENT.def("ruin.hand.reach", 0.62, 0.2, 1.0, 0.02);

    /** Lab: fraction of each box's height the crust covers when it first appears (capped at {@link #REACH}). */
    private static final Lab.Value REACH_MIN = Lab.CLIENT.def("ruin.hand.reach_min", 0.30, 0.1, 1.0, 0.02);

    /** Lab: peak alpha of the ash tint (0 = off). */
    private static final Lab.Value TINT = Lab.CLIENT.def("ruin.hand.tint", 170.0, 0.0, 255.0, 1.0);

    /** Lab: greyscale level of the crack faces' vertex colour (255 = white, 0 = black). */
    private static final Lab.Value CRACK_LIGHT = Lab.CLIENT.def("ruin.hand.crack_light", 90.0, 0.0, 255.0, 1.0);

    /** Ash grey of the tint shell. */
    private static final int ASH = 0x46423F;

    /** Outset of the tint shell past the model boxes, in model pixels. */
    private static final float INFLATE_PX = 0.30f;
    /** Crack faces sit further out than the tint so the two never z-fight (px). */
    private static final float CRACK_LIFT_PX = 0.04f;

    /** Below this crust amount the hand is essentially fresh: nothing drawn yet. */
    private static final float MIN_VISIBLE = 0.01f;

    /** Calling this loads the class, which registers its lab tuners. */
    static void preloadLabKeys() {}

    private RuinHandCrust() {}

    /**
     * Draw the crust for one hand part at this frame's crust level: the ash tint through
     * {@link VfxDraw#translucent}, then the cracks through {@link VfxDraw#vanillaLayer} with the breaking texture.
     * No-op below {@link #MIN_VISIBLE} or when the part has no boxes.
     */
    static void draw(PoseStack ps, VfxDraw.Sink sink, ModelPart part, RuinHand hand, int light) {
        float amount = hand.amount();
        if (amount < MIN_VISIBLE) return;
        float[][] boxes = LimbGlowShells.boxes(part);
        if (boxes.length == 0) return;

        // With the defaults at amount 0.5, reach is 0.46. The min keeps the starting reach from
        // exceeding the full reach.
        float reach = Mth.lerp(amount, Math.min(REACH_MIN.getF(), REACH.getF()), REACH.getF());
        // The tint starts at 35% of TINT. With the default at amount 0.5, that gives 115.
        int tintA = Mth.clamp(Math.round(TINT.getF() * (0.35f + 0.65f * amount)), 0, 255);
        int crackRgb = grey(CRACK_LIGHT.getI());
        RenderType cracks = crackType(hand.crackStage());
        // Model pixels to blocks: 0.30 px is 0.01875.
        float inflate = INFLATE_PX * (1f / 16f);
        float crackInflate = (INFLATE_PX + CRACK_LIFT_PX) * (1f / 16f);

        // Inner layer: the ash tint.
        VfxDraw.translucent(ps, sink, (pose, vc) -> {
            for (float[] b : boxes) {
                tint(pose, vc, b, reach, inflate, tintA);
            }
        });
        // Outer layer: the breaking-texture cracks.
        VfxDraw.vanillaLayer(ps, sink, cracks, (pose, vc) -> {
            for (float[] b : boxes) {
                cracks(pose, vc, b, reach, crackInflate, crackRgb, light);
            }
        });
    }

    /** Entity-translucent {@link RenderType} with vanilla's breaking texture for this stage (clamped). */
    private static RenderType crackType(int crackStage) {
        // The clamp keeps out-of-range stages on the first or last texture.
        Identifier texture = ModelBakery.BREAKING_LOCATIONS
                .get(Mth.clamp(crackStage, 0, ModelBakery.BREAKING_LOCATIONS.size() - 1));
        return RenderTypes.entityTranslucent(texture);
    }

    /** Greyscale level → 0xRRGGBB with all three channels equal. */
    private static int grey(int v) {
        int c = Mth.clamp(v, 0, 255);
        return (c << 16) | (c << 8) | c;
    }

    /** Ash tint over one box: sides fade from clear at the crust line to {@code a} at the box end, which is solid. */
    private static void tint(PoseStack.Pose pose, VertexConsumer vc, float[] b, float reach, float d, int a) {
        // Boxes are read as min x, y, z then max x, y, z in model pixels. Only the sides and the
        // max-Y end are inflated; the crust line is not.
        float x0 = b[0] / 16f - d, z0 = b[2] / 16f - d, x1 = b[3] / 16f + d, z1 = b[5] / 16f + d;
        float y1 = b[4] / 16f + d;
        // Reach 0.62 puts the line 38% of the way up the box, so the top 62% is covered.
        float yt = Mth.lerp(1f - reach, b[1] / 16f, b[4] / 16f); // crust line: covers the last `reach` of the box
        int clear = VfxColor.argb(0, ASH);
        int core = VfxColor.argb(a, ASH);
        // The four sides, in order -Z, +X, +Z, -X. Each is clear at the crust line and `a` at the
        // end.
        side(pose, vc, x0, z0, x1, z0, yt, y1, clear, core);
        side(pose, vc, x1, z0, x1, z1, yt, y1, clear, core);
        side(pose, vc, x1, z1, x0, z1, yt, y1, clear, core);
        side(pose, vc, x0, z1, x0, z0, yt, y1, clear, core);
        // The end face is solid, split into two triangles.
        tri(pose, vc, x0, y1, z0, core, x1, y1, z0, core, x1, y1, z1, core);
        tri(pose, vc, x0, y1, z0, core, x1, y1, z1, core, x0, y1, z1, core);
    }

    private static void side(PoseStack.Pose pose, VertexConsumer vc,
                             float ax, float az, float bx, float bz, float yt, float yb, int top, int bot) {
        tri(pose, vc, ax, yt, az, top, bx, yt, bz, top, bx, yb, bz, bot);
        tri(pose, vc, ax, yt, az, top, bx, yb, bz, bot, ax, yb, az, bot);
    }

    private static void tri(PoseStack.Pose pose, VertexConsumer vc,
                            float ax, float ay, float az, int ca, float bx, float by, float bz, int cb,
                            float cx, float cy, float cz, int cc) {
        vc.addVertex(pose, ax, ay, az).setColor(ca);
        vc.addVertex(pose, bx, by, bz).setColor(cb);
        vc.addVertex(pose, cx, cy, cz).setColor(cc);
    }

    /** One full vertex for the breaking layer: colour, UV, no overlay, the given light and a normal. */
    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z,
                               float u, float v, int argb, int light, float nx, float ny, float nz) {
        vc.addVertex(pose, x, y, z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * The crack faces for one box: four side quads, each with its own UV offset so the faces don't repeat the
     * same part of the texture, plus the end face.
     */
    private static void cracks(PoseStack.Pose pose, VertexConsumer vc, float[] b, float reach, float d,
                               int crackRgb, int lightLevel) {
        float x0 = b[0] / 16f - d, z0 = b[2] / 16f - d, x1 = b[3] / 16f + d, z1 = b[5] / 16f + d;
        float y1 = b[4] / 16f + d;
        float yt = Mth.lerp(1f - reach, b[1] / 16f, b[4] / 16f);
        float h = y1 - yt;
        float wx = x1 - x0, wz = z1 - z0;
        // Crack alpha goes from 0x28 at the crust line to opaque at the end.
        int clear = VfxColor.argb(0x28, crackRgb);
        int core = VfxColor.argb(0xFF, crackRgb);
        // Face size in blocks is used directly as the UV span, so one block covers the whole
        // texture. A 4 px side with inflate spans about 0.29 in U.
        crackFace(pose, vc, x0, z0, x1, z0, yt, y1, 0f, 0f, wx, h, 0f, 0f, -1f, clear, core, lightLevel);
        crackFace(pose, vc, x1, z0, x1, z1, yt, y1, 0.25f, 0.10f, wz, h, 1f, 0f, 0f, clear, core, lightLevel);
        crackFace(pose, vc, x1, z1, x0, z1, yt, y1, 0.50f, 0.20f, wx, h, 0f, 0f, 1f, clear, core, lightLevel);
        crackFace(pose, vc, x0, z1, x0, z0, yt, y1, 0.70f, 0.05f, wz, h, -1f, 0f, 0f, clear, core, lightLevel);

        // End face.
        float u0 = 0.30f, v0 = 0.60f;
        // The end face has a fixed UV origin and an up normal, and its UVs are not capped like the
        // side faces.
        vertex(pose, vc, x0, y1, z0, u0, v0, core, lightLevel, 0f, 1f, 0f);
        vertex(pose, vc, x1, y1, z0, u0 + wx, v0, core, lightLevel, 0f, 1f, 0f);
        vertex(pose, vc, x1, y1, z1, u0 + wx, v0 + wz, core, lightLevel, 0f, 1f, 0f);
        vertex(pose, vc, x0, y1, z1, u0, v0 + wz, core, lightLevel, 0f, 1f, 0f);
    }

    /** One crack quad: faint at the crust line, full at the box end, UVs from (u0, v0) sized by the face, capped at 1. */
    private static void crackFace(PoseStack.Pose pose, VertexConsumer vc,
                                  float ax, float az, float bx, float bz, float yt, float yb,
                                  float u0, float v0, float w, float h, float nx, float ny, float nz,
                                  int clear, int core, int lightLevel) {
        // The cap keeps UVs within the texture; a face wider than what remains from u0 squeezes
        // that span rather than wrapping.
        float u1 = Math.min(1f, u0 + w), v1 = Math.min(1f, v0 + h);
        vertex(pose, vc, ax, yt, az, u0, v0, clear, lightLevel, nx, ny, nz);
        vertex(pose, vc, bx, yt, bz, u1, v0, clear, lightLevel, nx, ny, nz);
        vertex(pose, vc, bx, yb, bz, u1, v1, core, lightLevel, nx, ny, nz);
        vertex(pose, vc, ax, yb, az, u0, v1, core, lightLevel, nx, ny, nz);
    }
}
