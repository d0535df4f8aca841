/*
 * Draws a ShadowBolt entity on the client in one of two looks, chosen by the entity's crescent
 * flag. render turns the entity's age, size and velocity into a call to draw. For the orb, draw
 * emits a two-layer sphere. For the crescent, it works out the opening scale, flight heading and
 * afterimage count, then calls slash once per copy. slash builds that copy's transform inside its
 * own push/pop and draws a crescent blade, using argb to pack the colours. Each frame draws
 * through a fresh VfxDraw.Sink wrapping the frame's buffer source, and nothing is kept between
 * frames.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.shadow.ShadowBolt;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Shadow projectiles: either a dark orb with an additive glow, or a flying
 *  crescent slash trailed by fading afterimages, both drawn through
 *  {@link VfxDraw} with {@link VfxGeometry}. Uses untextured VFX formats, so
 *  no texture. */
public final class ShadowBoltRenderer extends EntityRenderer<ShadowBolt> {

    private static final int DARK = 0x0C0814;
    private static final int EDGE = 0x9B6BFF;
    // The flying crescent slash: a fixed 160° arc that opens from 30% to full
    // size over OPEN_TICKS, oriented along the travel direction, with up to
    // AFTERIMAGES shrinking, fading copies trailing behind it.
    private static final float ARC_DEG = 160.0f;
    /**
     * Centroid distance of a circular arc as a fraction of its radius, sin(α)/α with α the
     * half-angle in radians. For 160°, α = 80° ≈ 1.396 rad and sin 80° ≈ 0.985, so the centroid
     * lies about 0.705 radii from the arc's centre.
     */
    private static final float ARC_CENTROID =
            (float) (Math.sin(Math.toRadians(ARC_DEG * 0.5f)) / Math.toRadians(ARC_DEG * 0.5f));
    private static final int SLASH_BODY = 0x211725;
    private static final int SLASH_EDGE = 0x332D3F;
    /**
     * Ticks over which the slash grows to full size; see the open factor in draw.
     */
    private static final float OPEN_TICKS = 3.0f;
    private static final int AFTERIMAGES = 2;
    private static final float AFTERIMAGE_GAP = 0.45f;
    /**
     * Indexed by afterimage number, with 0 the lead blade. It needs at least AFTERIMAGES + 1
     * entries, because draw indexes it up to the image count.
     */
    private static final float[] AFTERIMAGE_ALPHA = {1.0f, 0.45f, 0.2f};
    /**
     * Blade width and depth are fractions of the current radius, so both shrink with the
     * afterimages.
     */
    private static final float WIDTH = 0.38f;
    private static final float DEPTH = 0.07f;
    private static final float ROLL = -60.0f;
    private static final float LEAN = 30.0f;

    public ShadowBoltRenderer(final EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(final ShadowBolt entity) {
        return null;
    }

    @Override
    public boolean shouldRender(final ShadowBolt entity,
                                final Frustum frustum, final double camX, final double camY, final double camZ) {
        // Never culled: the bolt is drawn whenever its entity is rendered, whatever the frustum
        // says.
        return true;
    }

    @Override
    public void render(final ShadowBolt entity, final float entityYaw,
                       final float partialTick, final PoseStack poseStack, final MultiBufferSource buffers,
                       final int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
        // tickCount + partialTick gives a continuous age in ticks, so the opening and the
        // afterimage count change smoothly between ticks.
        draw(entity.isCrescent(), entity.size(), entity.tickCount + partialTick,
                entity.getDeltaMovement(), poseStack, new VfxDraw.Sink(buffers));
    }

    /** Draws the bolt. {@code motion} is the flight vector: it orients the
     *  slash and places the afterimages behind it. */
    private void draw(final boolean crescent, final float size, final float age,
                      final Vec3 motion, final PoseStack poseStack, final VfxDraw.Sink sink) {
        if (!crescent) {
            // A translucent dark core inside a brighter additive violet
            // envelope, so the orb stays visible against dark surroundings.
            final float r = Math.max(0.3f, size);
            final int orbBody = 0xE10C0814;
            final int orbGlow = 0x5A9B6BFF;
            VfxDraw.custom(poseStack, sink, FxLayer.PAINT,
                    (pose, vc) -> VfxGeometry.sphere(pose, vc, 0, r, 12, 16, orbBody));
            // The glow shell is 6% larger than the body, so it wraps the dark sphere rather than
            // coinciding with it.
            VfxDraw.additive(poseStack, sink, (pose, vc) -> VfxGeometry.sphere(pose, vc,
                    0, r * 1.06f, 10, 14, orbGlow));
            return;
        }
        // Opening factor: 0.3 at age 0, 0.65 at age 1.5, and held at 1 from age 3 on.
        final float open = Math.min(1.0f, 0.3f + 0.7f * age / OPEN_TICKS);
        final float radius = ShadowBolt.crescentRadius(size) * open;
        final double speed = motion.length();
        // A nearly motionless crescent draws nothing, which also keeps speed from being a
        // near-zero divisor further down.
        if (speed < 1.0E-3) return;
        // Yaw and pitch of the flight direction.
        final float yaw = (float) Math.toDegrees(Math.atan2(motion.x, motion.z));
        final float pitch = (float) Math.toDegrees(Math.atan2(motion.y,
                motion.horizontalDistance()));
        // A copy is added each time the distance travelled (speed × age) passes another spacing of
        // radius × AFTERIMAGE_GAP, up to AFTERIMAGES. For example, speed 1, age 1 and radius 2
        // give 1 / 0.9 → 1 copy.
        final int images = Math.min(AFTERIMAGES,
                (int) (speed * age / (radius * AFTERIMAGE_GAP)));
        // One step back along the flight line, radius × AFTERIMAGE_GAP long; copy i sits i steps
        // behind the bolt.
        final Vec3 back = images == 0 ? Vec3.ZERO
                : motion.scale(-radius * AFTERIMAGE_GAP / speed);
        // Runs from the farthest copy down to the lead blade (i = 0), so the lead is drawn last.
        // Each step back shrinks the radius by 10%, so copy 2 is drawn at 80%.
        for (int i = images; i >= 0; i--) {
            poseStack.pushPose();
            poseStack.translate(back.x * i, back.y * i, back.z * i);
            slash(poseStack, sink, yaw, pitch, radius * (1.0f - 0.1f * i),
                    AFTERIMAGE_ALPHA[i], i == 0);
            poseStack.popPose();
        }
    }

    /** One slash, oriented along the motion (yaw, then pitch), rolled and
     *  tilted, and centred on the arc's centroid. */
    private static void slash(final PoseStack poseStack, final VfxDraw.Sink sink,
                              final float yaw, final float pitch, final float radius,
                              final float alpha, final boolean full) {
        final float width = radius * WIDTH;
        final float depth = radius * DEPTH;
        poseStack.pushPose();
        // Yaw and pitch turn the blade onto the flight line; the fixed ROLL and the 60° tilt after
        // them then set its slant across that line.
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        poseStack.mulPose(Axis.ZP.rotationDegrees(ROLL));
        poseStack.mulPose(Axis.XP.rotationDegrees(60.0f));
        // Shifts by the arc's centroid distance, so the middle of the blade's mass, not its arc
        // centre, sits on the bolt's position.
        poseStack.translate(0, -radius * ARC_CENTROID, 0);
        // The lead blade draws solid; the trailing afterimages draw as
        // flat paint that fades with their alpha.
        if (full) {
            VfxDraw.custom(poseStack, sink, FxLayer.SOLID, (pose, vc) ->
                    VfxGeometry.crescentBlade(pose, vc, radius, width, depth, ARC_DEG, 24,
                            argb(250f, SLASH_EDGE), argb(250f, SLASH_BODY)));
        } else {
            // Afterimages use a single body colour at 200 × their alpha, which is 90 for the first
            // copy and 40 for the second, against 250 for the lead blade.
            VfxDraw.custom(poseStack, sink, FxLayer.PAINT, (pose, vc) ->
                    VfxGeometry.crescentBlade(pose, vc, radius, width, depth, ARC_DEG, 24,
                            argb(200f * alpha, SLASH_BODY), argb(200f * alpha, SLASH_BODY)));
        }
        poseStack.popPose();
    }

    private static int argb(final float alpha, final int rgb) {
        // The float is cast to int before the shift, so fractions are cut off. It must lie within
        // 0–255 to fit the top byte.
        return ((int) alpha << 24) | (rgb & 0xFFFFFF);
    }
}
