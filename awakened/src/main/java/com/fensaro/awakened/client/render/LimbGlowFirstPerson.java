package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.core.glow.GlowState;
import com.fensaro.awakened.core.glow.Limb;
import com.fensaro.awakened.core.glow.LimbGlow;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderArmEvent;

import org.joml.Quaternionf;

/**
 * The first-person counterpart to {@link LimbGlowLayer}: draws each glowing limb's shell on the
 * local player's hand at the {@link RenderArmEvent}.
 *
 * <p>The shell quads come from the same {@link LimbGlowShells} the third-person layer uses, drawn
 * over the player model's arm {@link ModelPart}.
 *
 * <p>Skipped while the animation library owns first-person arms, for invisible players, and when
 * the limb has no visible glow or flash.
 */
public final class LimbGlowFirstPerson {
    private LimbGlowFirstPerson() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(LimbGlowFirstPerson::onRenderArm);
    }

    private static void onRenderArm(RenderArmEvent event) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        // Only the local player's own hand, every other arm untouched.
        if (player == null || event.getPlayer() != player) {
            return;
        }
        // The animation library draws the first-person arms itself.
        if (AwakenedAnimations.libraryOwnsFirstPerson()) {
            return;
        }
        // Invisible players get no glow.
        if (player.isInvisible()) {
            return;
        }
        GlowState glow = LimbGlow.of(player);
        Limb limb = event.getArm() == HumanoidArm.LEFT ? Limb.LEFT_ARM : Limb.RIGHT_ARM;
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Ticks plus the partial tick, the time base passed to the shared flash helpers.
        float uTime = player.tickCount + partialTick;
        // Record any new flash here too, as the third-person layer does.
        int flashMask = LimbGlowLayer.noteFlash(player.getId(), glow, uTime);
        float intensity = glow.intensity(limb);
        float flash = (flashMask & limb.mask()) != 0 ? LimbGlowLayer.flashProgress(player.getId(), uTime) : 0f;
        // Near-zero glow draws nothing unless a flash is running.
        if (intensity < 0.01f && flash <= 0f) {
            return;
        }

        ModelPart arm = enterHand(event, player);
        if (arm == null) {
            return;
        }
        // Seed varies per player and limb.
        LimbGlowShells.draw(event.getPoseStack(), sinkOf(event), arm, intensity, flash, uTime, player.getId() * 7 + limb.ordinal(), glow.color());
        // Balances the push in enterHand.
        event.getPoseStack().popPose();
    }

    /**
     * Resets the arm part and pushes a pose at its pivot with a small outward roll, ready for the
     * shell to be drawn. The caller pops the pose.
     *
     * @return the arm part to draw on, or null when the player's model cannot be found.
     */
    static ModelPart enterHand(RenderArmEvent event, AbstractClientPlayer player) {
        ModelPart arm = armPart(player, event.getArm());
        if (arm == null) {
            return null;
        }
        // Reset before reading arm.x, y and z, so the translate uses the default pivot rather than
        // the last animated pose.
        resetLikeVanilla(player, arm);
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Model units are sixteenths of a block.
        poseStack.translate(arm.x / 16f, arm.y / 16f, arm.z / 16f);
        // The left side negates the roll so both hands tilt outward.
        poseStack.mulPose(new Quaternionf().rotationZYX(event.getArm() == HumanoidArm.LEFT ? -HAND_ROLL : HAND_ROLL, 0f, 0f));
        return arm;
    }

    /** The sink the shell quads are submitted to. */
    static VfxDraw.Sink sinkOf(RenderArmEvent event) {
        return new VfxDraw.Sink(event.getSubmitNodeCollector());
    }

    /**
     * Resets the arm part to its default pose.
     */
    private static void resetLikeVanilla(AbstractClientPlayer player, ModelPart arm) {
        arm.resetPose();
    }

    /** This limb's {@link ModelPart} on the player's current model, or null when there is none. */
    private static ModelPart armPart(AbstractClientPlayer player, HumanoidArm side) {
        PlayerModel model = playerModel(player);
        if (model == null) {
            return null;
        }
        return side == HumanoidArm.LEFT ? model.leftArm : model.rightArm;
    }

    /** The player's rendered model, or null when no player renderer is found. */
    private static PlayerModel playerModel(AbstractClientPlayer player) {
        AvatarRenderer<AbstractClientPlayer> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getPlayerRenderer(player);
        return renderer == null ? null : renderer.getModel();
    }

    // Roll applied to the hand pose, outward on each side.
    private static final float HAND_ROLL = 0.1f;
}
