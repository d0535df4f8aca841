package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.teleporter.AfterimageEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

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

/**
 * Renders the afterimage — a translucent violet copy of the caster holding a still pose at the frozen
 * spot, fading out over its lifetime.
 *
 * <p>It reuses the stock {@link PlayerModel} with the caster's own {@link PlayerSkin} body texture, looked
 * up via {@code ClientPacketListener.getPlayerInfo} (falling back to the default skin for the uuid). The
 * wide or slim model is picked by the skin's {@link PlayerModelType}. The model is drawn through
 * {@code collector.submitModel} with {@link RenderTypes#entityTranslucent} and a violet tint whose alpha
 * fades from {@link #PEAK_ALPHA} to zero.
 */
public final class AfterimageRenderer extends EntityRenderer<AfterimageEntity, AfterimageRenderState> {
   /** The violet tint multiplied into the model's vertex colour. */
   private static final int VIOLET = 0xB07AFF;
   /** The peak alpha at the start of the fade. */
   private static final float PEAK_ALPHA = 150.0F;

   /** The stock wide player model and its slim twin for {@link PlayerModelType#SLIM}, baked from
    *  {@link ModelLayers#PLAYER} / {@link ModelLayers#PLAYER_SLIM}. */
   private final PlayerModel wide, slim;

   public AfterimageRenderer(EntityRendererProvider.Context ctx) {
      super(ctx);
      // Both models are baked once here; submit picks one per frame from the skin's model type.
      this.wide = new PlayerModel(ctx.bakeLayer(ModelLayers.PLAYER), false);
      this.slim = new PlayerModel(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
   }

   @Override
   public AfterimageRenderState createRenderState() {
      return new AfterimageRenderState();
   }

   /** Never frustum-culled. */
   @Override
   protected boolean affectedByCulling(AfterimageEntity entity) {
      // Returning false draws the afterimage even when its bounding box is outside the frustum.
      return false;
   }

   /** Snapshots the owner uuid, yaw and lifetime, and samples the light at the entity's block position. */
   @Override
   public void extractRenderState(AfterimageEntity entity, AfterimageRenderState state, float partialTick) {
      super.extractRenderState(entity, state, partialTick);
      state.playerId = entity.playerId();
      state.yawDeg = entity.yawDeg();
      state.lifetime = entity.lifetime();
      // Light is sampled once per frame at the block position and reused for the whole model.
      state.light = net.minecraft.client.renderer.LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
   }

   @Override
   public void submit(AfterimageRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
      super.submit(state, pose, collector, camera);
      // A non-positive lifetime counts as fully faded; otherwise e.g. age 7 of 14 gives life 0.5
      // and alpha 75.
      float life = state.lifetime <= 0 ? 1.0F : Mth.clamp(state.ageInTicks / state.lifetime, 0.0F, 1.0F);
      // A pure alpha fade from the peak to nothing over the lifetime.
      int alpha = (int) ((1.0F - life) * PEAK_ALPHA);
      // The last near-invisible frames are skipped entirely.
      if (alpha <= 2) return;

      // Resolve the caster's skin from the client tab list; fall back to the default skin on a miss.
      net.minecraft.client.multiplayer.ClientPacketListener conn = Minecraft.getInstance().getConnection();
      // With no connection or no tab-list entry, the default skin for the uuid is used.
      net.minecraft.client.multiplayer.PlayerInfo info = conn == null ? null : conn.getPlayerInfo(state.playerId);
      PlayerSkin skin = info != null ? info.getSkin() : DefaultPlayerSkin.get(state.playerId);

      // Pick the model by the skin's model type and use the skin's body texture.
      boolean isSlim = skin.model() == PlayerModelType.SLIM;
      PlayerModel model = isSlim ? slim : wide;
      Identifier texture = skin.body().texturePath();

      // POSE the model from the frozen yaw with all limbs at rest.
      net.minecraft.client.renderer.entity.state.AvatarRenderState avatar = new net.minecraft.client.renderer.entity.state.AvatarRenderState();
      avatar.skin = skin;
      avatar.bodyRot = state.yawDeg;   // body yaw
      avatar.yRot = state.yawDeg;      // head yaw equal to body yaw: head faces forward
      avatar.xRot = 0.0F;              // no head pitch
      avatar.walkAnimationPos = 0.0F;  // zero stride -> all limbs at rest
      avatar.walkAnimationSpeed = 0.0F;
      avatar.ageInTicks = 0.0F;
      avatar.isCrouching = false;
      avatar.scale = 1.0F;

      // Push/pop keeps these transforms from leaking into later submissions on the same stack.
      pose.pushPose();
      // The player renderer's scale, yaw flip, model mirror, render scale and feet translate, so the model
      // sits at the entity's feet.
      pose.scale(avatar.scale, avatar.scale, avatar.scale);
      // The order matters: rotate by yaw, then mirror, then apply the render scale, then translate
      // in the mirrored space.
      pose.mulPose(Axis.YP.rotationDegrees(180.0F - avatar.bodyRot));
      pose.scale(-1.0F, -1.0F, 1.0F);
      pose.scale(0.9375F, 0.9375F, 0.9375F);                 // RENDER_SCALE
      // After the Y flip this moves the model so its feet land on the entity origin;
      // ArbiterAnchors uses the same 1.501.
      pose.translate(0.0F, -1.501F, 0.0F);

      // The violet tint with the faded alpha multiplies the vertex colour.
      int colorARGB = (Math.min(255, alpha) << 24) | VIOLET;
      net.minecraft.client.renderer.rendertype.RenderType type = RenderTypes.entityTranslucent(texture);
      collector.submitModel((Model) model, avatar, pose, type, state.light, OverlayTexture.NO_OVERLAY, colorARGB, null);
      pose.popPose();
   }
}
