/*
 * Draws the Ruin Hand crust on a player's right arm by two paths: submit covers the player model
 * drawn in the world, and onRenderArm covers the first-person arm through NeoForge's
 * RenderArmEvent. Each path reads a RuinHand and gives up when it is missing or hand.any() is
 * false. It then hands the geometry to RuinHandCrust.draw once the pose is already in the arm's
 * space.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.content.ruin.RuinArm;
import com.fensaro.awakened.content.ruin.RuinHand;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/** The Ruin Hand model in First and Third Person. */
public final class RuinHandLayer extends RenderLayer<AvatarRenderState, PlayerModel> implements FirstPersonPassLayer {
     /**
      * The render state carries the player's RuinHand under this key. getRenderData returns null
      * when nothing was stored, and submit and showsInFirstPerson both treat that as nothing to
      * draw.
      */
     public static final ContextKey<RuinHand> HAND = new ContextKey<>(AwId.of("ruin_hand"));

    public RuinHandLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    public static void preloadLabKeys() {
        RuinHandCrust.preloadLabKeys();
    }

    /**
     * Must be called on the game event bus, or the first-person arm never shows the crust.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(RuinHandLayer::onRenderArm);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight,
            AvatarRenderState renderState, float yRot, float xRot) {
        RuinHand hand = renderState.getRenderData(HAND);
        if (hand == null || !hand.any() || renderState.isInvisible) {
            return;
        }
        draw(poseStack, new VfxDraw.Sink(nodeCollector), hand, packedLight);
    }

    @Override
    public boolean showsInFirstPerson(AvatarRenderState state) {
        RuinHand hand = state.getRenderData(HAND);
        return hand != null && hand.any();
    }

    /** Transforms the pose to the arm and draws the whole layer there. */
    private void draw(PoseStack ps, VfxDraw.Sink sink, RuinHand hand, int light) {
        // This layer only ever uses the right arm, and a hidden arm part means nothing is drawn.
        ModelPart arm = getParentModel().rightArm;
        if (!arm.visible) {
            return;
        }

        // The push/pop pair keeps the arm transform from leaking into anything submitted after
        // this layer.
        ps.pushPose();
        arm.translateAndRotate(ps);
        RuinHandCrust.draw(ps, sink, arm, hand, light);
        ps.popPose();
    }

    private static void onRenderArm(RenderArmEvent event) {
        Minecraft mc = Minecraft.getInstance();
        AbstractClientPlayer player = mc.player;
        // Limited to the local player's right arm. It is skipped when
        // AwakenedAnimations.libraryOwnsFirstPerson() is true or the player is invisible.
        if (player == null
                || event.getPlayer() != player
                || event.getArm() != HumanoidArm.RIGHT
                ||  AwakenedAnimations.libraryOwnsFirstPerson()
                || player.isInvisible()) {
            return;
        }

        RuinHand hand = RuinArm.of(player);
        if (!hand.any()) {
            return;
        }

        ModelPart arm = LimbGlowFirstPerson.enterHand(event, player);
        if (arm == null) {
            return;
        }
        RuinHandCrust.draw(event.getPoseStack(), LimbGlowFirstPerson.sinkOf(event), arm, hand,
                event.getPackedLight());
        // Closes the pose level that this code expects a non-null enterHand return to leave open.
        event.getPoseStack().popPose();
    }
}
