/*
 * Draws a frozen, fading player afterimage for each SpeedEchoEntity. render first computes the
 * echo's life fraction and tint. It stops early if the tint is nearly transparent or the echo sits
 * in its owner's first-person view. Otherwise it looks up the owner's skin to choose the wide or
 * slim model. It then re-poses that shared model from the stored limb phase and amount, stacks the
 * smear and upright transforms inside one push/pop, and draws the model translucent and emissive
 * with the tint as its colour. The two models are the only state; all echoes share them and every
 * draw overwrites them.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.SpeedEchoEntity;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.Vec3;

/** The velocity afterimage: a pose-frozen player silhouette the caster left
 *  behind, drawn directly with a {@link PlayerModel} in the caster's skin as a
 *  translucent emissive body.
 *
 *  <p>The limb swing is rebuilt from the echo's stored phase and amount
 *  ({@link #poseStride}), the body is stretched along its run heading and
 *  leaned ({@link #smear}), then placed upright with a fixed body yaw
 *  ({@link #uprightTransform}). Alpha and the whiteness mix fade with the
 *  echo's age ({@link #tint}). In first person, the owner's own echo is hidden
 *  when it is right at the camera. */
public final class SpeedEchoRenderer extends EntityRenderer<SpeedEchoEntity> {

    /** Stretch factor along the run heading. */
    private static final float STRETCH_ALONG = 1.35f;
    /** Squash factor across the run axis. */
    private static final float SQUASH_ACROSS = 0.9f;
    /** Forward lean off vertical, degrees—around the across-axis. */
    private static final float LEAN_DEG = 8f;

    /** Peak silhouette opacity. */
    private static final float PEAK_ALPHA = 0.40f;
    /** Mix from the palette body toward the palette hot colour at birth. */
    private static final float WHITE_MIX_SPAWN = 0.45f;
    /** Base mix toward the hot colour as the echo fades out. */
    private static final float WHITE_MIX_END = 0.10f;
    /** Extra end mix per gear. */
    private static final float WHITE_MIX_PER_GEAR = 0.06f;
    /** Horizontal speed below which the body facing stands in for the run heading. */
    private static final float MIN_RUN_SPEED = 0.02f;
    private static final float MODEL_SCALE = 0.9375f;
    private static final float MODEL_FEET_OFFSET = 1.501f;
    private static final int MIN_VISIBLE_ALPHA = 3;

    /**
     * Baked once and reused for every echo. poseStride rewrites their part rotations on every
     * draw, so no pose carries over from one echo to the next.
     */
    private final PlayerModel<AbstractClientPlayer> wide;
    private final PlayerModel<AbstractClientPlayer> slim;

    public SpeedEchoRenderer(final EntityRendererProvider.Context ctx) {
        super(ctx);
        wide = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false);
        slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    @Override
    public ResourceLocation getTextureLocation(final SpeedEchoEntity entity) {
        return null; // the real skin is bound per-echo at render time
    }

    /** Always rendered; no frustum culling. */
    @Override
    public boolean shouldRender(final SpeedEchoEntity entity, final Frustum frustum,
                                final double camX, final double camY, final double camZ) {
        return true;
    }

    @Override
    public void render(final SpeedEchoEntity entity, final float entityYaw,
                       final float partialTick, final PoseStack pose, final MultiBufferSource buffers,
                       final int packedLight) {
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);

        final float life = lifeFraction(entity.tickCount + partialTick, entity.lifetime());
        // Tint + alpha fade with age; whiteness shaped by gear + palette.
        final int argb = tint(life, entity.gear(), VelocityPalette.of(DyeColor.byId(entity.colorId())));
        // Skip echoes that have faded to near-invisible.
        if ((argb >>> 24) < 3) return;

        // Hide the owner's own echo when it sits right at the first-person camera.
        if (hiddenFromOwnerCamera(entity.playerId(), entity.getX(), entity.getY(), entity.getZ())) return;

        // Light is sampled at the echo's block rather than taken from packedLight.
        final int light = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
        final ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // With no connection, or no player-list entry for the owner, the default skin for that
        // UUID is used, so the echo still draws.
        final PlayerInfo info = conn == null ? null : conn.getPlayerInfo(entity.playerId());
        final PlayerSkin skin = info != null ? info.getSkin() : DefaultPlayerSkin.get(entity.playerId());
        final PlayerModel<AbstractClientPlayer> model =
                skin.model() == PlayerSkin.Model.SLIM ? slim : wide;
        final ResourceLocation texture = skin.texture();

        // Rebuild the limb-swing pose from the stored phase/amount.
        poseStride(model, entity.limbPhase(), entity.limbAmount());

        pose.pushPose();
        // Because it is pushed before uprightTransform, the smear acts on the body after it has
        // been stood upright and turned to its yaw. Its stretch and lean therefore follow world
        // axes around the echo's origin.
        smear(pose, entity.velocity(), entity.yawDeg());
        uprightTransform(pose, entity.yawDeg());
        final RenderType type = RenderType.entityTranslucentEmissive(texture);
        final VertexConsumer vc = buffers.getBuffer(type);
        model.renderToBuffer(pose, vc, light, OverlayTexture.NO_OVERLAY, argb);
        pose.popPose();
    }

    /** Sets the model's limb rotations from the stored swing inputs, in the
     *  manner of vanilla's walk animation: {@code phase} drives the swing
     *  cycle and {@code amount} scales its amplitude. Head and body stay
     *  straight; the overlay parts copy their base parts. */
    private static void poseStride(final PlayerModel<AbstractClientPlayer> m, final float phase,
                                   final float amount) {
        // At swing 0, the right arm sits at −amount radians and the left arm at +amount; the right
        // leg is at +1.4 × amount and the left leg at −1.4 × amount.
        final float swing = phase * 0.6662f; // vanilla's walk rate

        m.head.xRot = 0.0f;
        m.head.yRot = 0.0f;
        m.hat.copyFrom(m.head);
        m.body.yRot = 0.0f;

        // Arms swing opposite each other.
        m.rightArm.xRot = Mth.cos(swing + (float) Math.PI) * 2.0f * amount * 0.5f;
        m.leftArm.xRot = Mth.cos(swing) * 2.0f * amount * 0.5f;
        m.rightArm.yRot = 0.0f;
        m.leftArm.yRot = 0.0f;
        m.rightArm.zRot = 0.0f;
        m.leftArm.zRot = 0.0f;

        // Legs swing opposite each other, against the arms.
        m.rightLeg.xRot = Mth.cos(swing) * 1.4f * amount;
        m.leftLeg.xRot = Mth.cos(swing + (float) Math.PI) * 1.4f * amount;
        m.rightLeg.yRot = 0.005f;
        m.leftLeg.yRot = -0.005f;
        m.rightLeg.zRot = 0.005f;
        m.leftLeg.zRot = -0.005f;

        // The overlay parts copy only after their base parts are set; done earlier, sleeves,
        // trousers and jacket would keep the previous pose.
        m.leftPants.copyFrom(m.leftLeg);
        m.rightPants.copyFrom(m.rightLeg);
        m.leftSleeve.copyFrom(m.leftArm);
        m.rightSleeve.copyFrom(m.rightArm);
        m.jacket.copyFrom(m.body);
    }

    /** True when the local player owns the echo, is in first person, and the
     *  echo lies within {@value #OWNER_FP_HIDE_DISTANCE} blocks of the camera. */
    private static final double OWNER_FP_HIDE_DISTANCE = 1.8;

    /**
     * Returns false, without reading the camera, when there is no local player, the view is not
     * first person, or the local player is not the owner. The check then compares the squared
     * distance from the camera to the echo's position against 1.8² = 3.24.
     */
    private static boolean hiddenFromOwnerCamera(final UUID owner, final double x, final double y,
                                                 final double z) {
        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()
                || !mc.player.getUUID().equals(owner)) {
            return false;
        }
        final Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        return cam.distanceToSqr(x, y, z) < OWNER_FP_HIDE_DISTANCE * OWNER_FP_HIDE_DISTANCE;
    }

    /** Fade fraction: 0 at birth → 1 at end of lifetime. */
    private static float lifeFraction(final float ageInTicks, final float lifetime) {
        // A lifetime of zero or less counts as fully faded, which gives zero alpha and skips the
        // draw.
        return lifetime <= 0 ? 1.0f : Mth.clamp(ageInTicks / lifetime, 0.0f, 1.0f);
    }

    /** The ARGB tint: alpha follows {@code (1 - life)^2} scaled by
     *  {@link #PEAK_ALPHA}; the colour mixes the palette body toward its hot
     *  colour, from {@link #WHITE_MIX_SPAWN} at birth toward a gear-dependent
     *  end mix ({@link #WHITE_MIX_END} plus {@link #WHITE_MIX_PER_GEAR} per gear). */
    private static int tint(final float life, final int gear, final VelocityPalette palette) {
        final float t = 1.0f - life;
        // At birth the alpha is round(0.40 × 255) = 102. At life 0.5, (1 − 0.5)² = 0.25 gives
        // round(25.5) = 26.
        final int a = Mth.clamp(Math.round(PEAK_ALPHA * (t * t) * 255.0f), 0, 255);
        final float endMix = Mth.clamp(WHITE_MIX_END + WHITE_MIX_PER_GEAR * gear, 0f, 1f);
        // Mix runs from WHITE_MIX_SPAWN at t = 1 to endMix at t = 0. At gear 2, endMix is 0.22,
        // and at life 0.5 the mix is 0.22 + 0.25 × 0.23 ≈ 0.278. Gears above about 15 clamp endMix
        // to 1.
        final float mix = Mth.lerp(t * t, endMix, WHITE_MIX_SPAWN);
        return (a << 24) | VelocityStreaks.lerpRgb(palette.body(), palette.hot(), mix);
    }

    /** Stretches the silhouette along its run heading: rotate into the run
     *  frame, squash across and stretch along, lean forward, rotate back.
     *  No translation, so the origin stays put. */
    private static void smear(final PoseStack pose, final Vec3 velocity, final float bodyYawDeg) {
        final float runYaw = runYawDeg(velocity, bodyYawDeg);
        pose.mulPose(Axis.YP.rotationDegrees(runYaw));
        // Z is stretched while X and Y are both squashed, so the silhouette also loses 10% of its
        // height.
        pose.scale(SQUASH_ACROSS, SQUASH_ACROSS, STRETCH_ALONG);
        pose.mulPose(Axis.XP.rotationDegrees(LEAN_DEG));
        // Rotating back by −runYaw leaves the facing unchanged; only the stretch axis and the lean
        // direction follow the heading.
        pose.mulPose(Axis.YP.rotationDegrees(-runYaw));
    }

    /** Heading (degrees) of the horizontal velocity; falls back to the
     *  negated body yaw when the horizontal speed is below {@link #MIN_RUN_SPEED}. */
    private static float runYawDeg(final Vec3 velocity, final float bodyYawDeg) {
        final double hx = velocity.x, hz = velocity.z;
        // Compared as squares, 0.02² = 0.0004, so the square root is never taken.
        if (hx * hx + hz * hz < (double) (MIN_RUN_SPEED * MIN_RUN_SPEED)) return -bodyYawDeg;
        return (float) Math.toDegrees(Math.atan2(hx, hz)); // atan2(dx, dz) = motion yaw
    }

    /** The living-entity base transform with a fixed body yaw
     *  ({@code 180 - bodyYawDeg}): face the body yaw, flip the model upright,
     *  apply the 15/16 model scale and the 1.501 feet offset. */
    private static void uprightTransform(final PoseStack pose, final float bodyYawDeg) {
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - bodyYawDeg));
        // The −1 scale on X and Y flips the model's Y-down part space upright. The translate comes
        // after the flip and the scale, so −1.501 brings the model's feet to the echo's origin.
        pose.scale(-1.0f, -1.0f, 1.0f);
        pose.scale(0.9375f, 0.9375f, 0.9375f);
        pose.translate(0.0f, -1.501f, 0.0f);
    }
}
