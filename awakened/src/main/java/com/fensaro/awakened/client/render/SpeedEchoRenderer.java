package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.SpeedEchoEntity;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a {@link SpeedEchoEntity} as an afterimage: the owner's player skin drawn through the
 * vanilla {@link PlayerModel} in a frozen running pose. The pose is stretched along the run axis
 * and squashed across it, its colour blends between the palette's body and hot colours, and it
 * fades out over the echo's lifetime.
 */
public final class SpeedEchoRenderer extends EntityRenderer<SpeedEchoEntity, SpeedEchoRenderState> {

    /** Stretch and squash along/across the run. */
    private static final float STRETCH_ALONG  = 1.35F;
    private static final float SQUASH_ACROSS  = 0.90F;
    /** Forward lean of the stretched pose, in degrees. */
    private static final float LEAN_DEG       = 8.0F;
    /** Alpha ceiling of a freshly spawned echo. */
    private static final float PEAK_ALPHA = 0.40F;

    /** Body-to-hot blend amounts: at spawn, at the end of the fade, and the per-gear increase of the end value. */
    private static final float WHITE_MIX_SPAWN   = 0.45F;
    private static final float WHITE_MIX_END     = 0.10F;
    private static final float WHITE_MIX_PER_GEAR = 0.06F;
    /** Horizontal speed below which the ghost keeps the body yaw rather than a run axis. */
    private static final float MIN_RUN_SPEED = 0.02F;

    /** Vanilla player model scale. */
    private static final float MODEL_SCALE = 0.9375F;

    /** Feet offset of the player model. */
    private static final float MODEL_FEET_OFFSET = 1.501F;

    /**
     * Both player models are baked once, and one is chosen per frame from the skin's model type.
     */
    private final PlayerModel wide;
    private final PlayerModel slim;

    /** Alpha below which an echo is not drawn. */
    private static final int MIN_VISIBLE_ALPHA = 3;

    /** Radius (blocks) around the first-person camera inside which the owner's own echoes are hidden. */
    private static final double OWNER_FP_HIDE_DISTANCE = 1.8;

    public SpeedEchoRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.wide = new PlayerModel(ctx.bakeLayer(ModelLayers.PLAYER), false);
        this.slim = new PlayerModel(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    @Override
    public SpeedEchoRenderState createRenderState() {
        return new SpeedEchoRenderState();
    }

    @Override
    protected boolean affectedByCulling(SpeedEchoEntity entity) {
        // Returning false keeps echoes drawn even when their bounding box is outside the view
        // frustum.
        return false;
    }

    @Override
    public void extractRenderState(SpeedEchoEntity entity, SpeedEchoRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.playerId = entity.playerId();
        state.yawDeg = entity.yawDeg();
        state.limbPhase = entity.limbPhase();
        state.limbAmount = entity.limbAmount();
        state.velocity = entity.velocity();
        state.gear = entity.gear();
        state.colorId = entity.colorId();
        state.lifetime = entity.lifetime();
        // Light the ghost by the block it is in.
        state.light = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
    }

    @Override
    public void submit(SpeedEchoRenderState state, PoseStack pose,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, pose, collector, camera);

        // The fade follows the entity's own age, so every echo fades on its own schedule.
        float life = lifeFraction(state.ageInTicks, state.lifetime);
        VelocityPalette palette = VelocityPalette.of(DyeColor.byId(state.colorId));
        int argb = tint(life, state.gear, palette);
        // The fade check runs before the skin lookup, so spent echoes cost nothing further.
        if ((argb >>> 24) < MIN_VISIBLE_ALPHA) return; // effectively faded
        if (hiddenFromOwnerCamera(state.playerId, state.x, state.y, state.z)) return;

        // Use the owner's skin from the player list, falling back to the default skin for the UUID.
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // With no connection, or when the owner is missing from the player list, the default skin
        // for the UUID is used.
        PlayerInfo info = conn == null ? null : conn.getPlayerInfo(state.playerId);
        PlayerSkin skin = info != null ? info.getSkin() : DefaultPlayerSkin.get(state.playerId);
        // Slim skins need the slim model, whose arms are narrower.
        PlayerModel model = skin.model() == PlayerModelType.SLIM ? slim : wide;
        Identifier texture = skin.body().texturePath();

        // A fresh avatar state is built each frame. ageInTicks 0 and no crouch keep idle motion
        // still, and the walk fields give a frozen stride.
        AvatarRenderState avatar = new AvatarRenderState();
        avatar.skin = skin;
        avatar.bodyRot = state.yawDeg;
        avatar.yRot = state.yawDeg;
        avatar.xRot = 0.0F;
        avatar.walkAnimationPos = state.limbPhase;
        avatar.walkAnimationSpeed = state.limbAmount;
        avatar.ageInTicks = 0.0F;
        avatar.isCrouching = false;
        avatar.scale = 1.0F;

        pose.pushPose();
        // The smear must come before uprightTransform. It stretches along world axes around the
        // echo's origin; applied after the flip, it would stretch model axes instead.
        smear(pose, state.velocity, state.yawDeg);
        uprightTransform(pose, state.yawDeg);

        // Translucent emissive lets the alpha in argb fade the ghost. argb is passed as the model
        // tint.
        RenderType type = RenderTypes.entityTranslucentEmissive(texture);
        collector.submitModel(model, avatar, pose, type,
                state.light, OverlayTexture.NO_OVERLAY, argb, null, 0, null);

        pose.popPose();
    }

    /**
     * True when the local player owns the echo, is in first person, and the echo lies within
     * {@link #OWNER_FP_HIDE_DISTANCE} of the camera.
     */
    private static boolean hiddenFromOwnerCamera(UUID owner, double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) return false;
        if (!mc.player.getUUID().equals(owner)) return false;
        // Squared distance to the camera, 3.24 = 1.8 squared.
        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        // This literal does not follow OWNER_FP_HIDE_DISTANCE, so the two must be edited together.
        return cam.distanceToSqr(x, y, z) < 3.24;
    }

    /** 0 = just spawned, 1 = fully faded. */
    private static float lifeFraction(float ageInTicks, float lifetime) {
        // A lifetime of 0 or less counts as fully faded, which also avoids dividing by zero.
        return lifetime <= 0 ? 1.0F : Mth.clamp(ageInTicks / lifetime, 0.0F, 1.0F);
    }

    /** ARGB ghost tint. Alpha and colour blend follow the squared remaining life. */
    private static int tint(float life, int gear, VelocityPalette palette) {
        // Alpha is round(0.4 × remaining × 255). At spawn that is 102. At life 0.5, remaining is
        // 0.25 and alpha is 26. Alpha drops below 3 once life passes about 0.84, so the last sixth
        // of the lifetime is not drawn.
        float remaining = (1.0F - life) * (1.0F - life);
        int alpha = Mth.clamp(Math.round(PEAK_ALPHA * remaining * 255.0F), 0, 255);
        // Each gear adds 0.06 to the end blend. Gear 3 gives 0.28, gear 15 reaches 1.0, and
        // negative results clamp to 0.
        float endMix = Mth.clamp(WHITE_MIX_END + WHITE_MIX_PER_GEAR * gear, 0.0F, 1.0F);
        // The blend starts at 0.45 and moves to endMix as the echo fades. When endMix is above
        // 0.45, the ghost gets hotter while fading.
        float mix = Mth.lerp(remaining, endMix, WHITE_MIX_SPAWN);
        return (alpha << 24) | VelocityStreaks.lerpRgb(palette.body(), palette.hot(), mix);
    }

    /**
     * Smear the frozen pose along the run axis: rotate into the run frame, stretch along it,
     * squash across it, lean forward, and rotate back.
     */
    private static void smear(PoseStack pose, Vec3 velocity, float bodyYawDeg) {
        float runYaw = runYawDeg(velocity, bodyYawDeg);
        pose.mulPose(Axis.YP.rotationDegrees(runYaw));                       // run axis now local +Z
        pose.scale(SQUASH_ACROSS, SQUASH_ACROSS, STRETCH_ALONG);             // stretch the ghost along it
        pose.mulPose(Axis.XP.rotationDegrees(LEAN_DEG));                     // forward lean
        pose.mulPose(Axis.YP.rotationDegrees(-runYaw));                      // back to world space
    }

    /**
     * Yaw of the horizontal run direction. Falls back to negated body yaw when nearly
     * stationary, since the direction of near-zero velocity is undefined.
     */
    private static float runYawDeg(Vec3 velocity, float bodyYawDeg) {
        double hx = velocity.x;
        double hz = velocity.z;
        // Compares squared horizontal speed against the squared threshold, so no square root is
        // needed.
        if (hx * hx + hz * hz < MIN_RUN_SPEED * MIN_RUN_SPEED) {
            // atan2(x, z) of a direction facing yaw Y equals -Y, so negating keeps both branches
            // in one convention.
            return -bodyYawDeg;
        }
        return (float) Math.toDegrees(Math.atan2(hx, hz));
    }

    /** Model space (Y down) to world space (Y up), turned to the body yaw and scaled to player size. */
    private static void uprightTransform(PoseStack pose, float bodyYawDeg) {
        // 180 - yaw faces the model the way the body faces. The -1, -1 scale flips the model's
        // Y-down space upright.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYawDeg));
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
        // The translation runs in the scaled, flipped space, so it raises the model origin by
        // 1.501 × 0.9375 ≈ 1.41 blocks.
        pose.translate(0.0F, -MODEL_FEET_OFFSET, 0.0F);
    }
}
