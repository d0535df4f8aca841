package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/** Stand-in for net.minecraft.client.renderer.entity.player.AvatarRenderer: the player-model renderer of players and mannequins. */
public class AvatarRenderer<T extends Avatar> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5f);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(T entity, AvatarRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.id = entity.getId();
        // Always the UUID's default skin here, where Minecraft uses the player's loaded skin.
        state.skin = DefaultPlayerSkin.get(entity.getUUID());
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick);
        if (entity instanceof IAnimatedPlayer animated) state.playerAnimLib$setAnimManager(animated.playerAnimLib$getAnimManager());
    }

    /** A player's name shows to others: not to the camera's own body, nor when invisible or carrying a rider. */
    @Override
    protected boolean shouldShowName(T entity, double distanceSq) {
        return entity != Minecraft.getInstance().getCameraEntity() && !entity.isInvisible() && !entity.isVehicle();
    }

    /** Submits the first-person left arm (with its sleeve when asked); nothing is drawn here. */
    public void renderLeftHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
    }

    /**
     * Draws nothing here, unlike Minecraft, which submits the first-person right arm.
     */
    public void renderRightHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }
}
