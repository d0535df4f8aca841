package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * First-person "gathering static", built from the same {@link VelocityChargeStatic} as the
 * third-person view. With an empty main hand the field is drawn at the palm of the rendered arm;
 * with an item in the main hand it is drawn at the fist holding it.
 *
 * <p>Active while the player is charging and no animation library owns the first-person view.
 */
public final class VelocityFirstPersonCharge {
    // Arm pivot in model pixels (1/16 block); the palm offset is applied from here.
    private static final float[] ARM_PIVOT = {-5.0F, 2.0F, 0.0F};
    /** Scale of the first-person field. */
    private static final float FP_SCALE = 0.75F;

    // Held-item placement: translate(side * 0.56, -0.52 + equip * -0.6, -0.72), then the swing arc.
    private static final float ITEM_X = 0.56F, ITEM_Y = -0.52F, ITEM_Z = -0.72F, ITEM_EQUIP_DROP = -0.6F;
    // Offset from the held-item point to the fist, followed by the fixed yaw/pitch aim.
    private static final float FIST_X = 0.0F, FIST_Y = 0.04F, FIST_Z = 0.04F;
    private static final float HELD_PITCH_DEG = -80.0F;
    private static final float HELD_YAW_DEG = -8.0F;

    private VelocityFirstPersonCharge() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(VelocityFirstPersonCharge::onRenderArm);
        // Held item: the arm render only hosts the empty-hand case, so a held item gets its charge
        // from the hand event instead.
        gameBus.addListener(VelocityFirstPersonCharge::onRenderHand);
    }

    /** Empty main hand → the open hand hosts the field. */
    private static void onRenderArm(RenderArmEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the main arm hosts the field, and only with an empty main hand.
        if (mc.player == null || !mc.player.getMainHandItem().isEmpty() || event.getArm() != mc.player.getMainArm()) return;
        VelocityVisual vis = charging();
        if (vis == null) return;
        float side = event.getArm() == HumanoidArm.LEFT ? -1.0F : 1.0F;
        PoseStack ps = event.getPoseStack();
        // From the arm pivot to the palm, then scale the field.
        ps.pushPose();
        // Model pixels to blocks, e.g. -5 px becomes -0.3125, mirrored by side for the left arm.
        ps.translate(side * ARM_PIVOT[0] / 16.0F, ARM_PIVOT[1] / 16.0F, ARM_PIVOT[2] / 16.0F);
        VelocityChargeStatic.palm(ps, side);
        // Scaling comes after both translations, so it shrinks the field but not the palm offset.
        ps.scale(FP_SCALE, FP_SCALE, FP_SCALE);
        VelocityChargeStatic.draw(ps, new VfxDraw.Sink(event.getSubmitNodeCollector()), palette(),
                vis.chargeFraction(), age(), seed());
        // Pairs with pushPose, so the arm render continues with its own transform. The early
        // returns all happen before the push.
        ps.popPose();
    }

    /** Item in the main hand → the field is drawn at the fist. */
    private static void onRenderHand(RenderHandEvent event) {
        // RenderHandEvent fires for each hand, and this check keeps the field from being drawn
        // twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        Minecraft mc = Minecraft.getInstance();
        // Empty main hands are handled by onRenderArm.
        if (mc.player == null || mc.player.getMainHandItem().isEmpty()) return;
        VelocityVisual vis = charging();
        if (vis == null) return;
        float side = mc.player.getMainArm() == HumanoidArm.LEFT ? -1.0F : 1.0F;
        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        poseHeldFist(ps, side, event.getEquipProgress(), event.getSwingProgress());
        ps.scale(FP_SCALE, FP_SCALE, FP_SCALE);
        VelocityChargeStatic.draw(ps, new VfxDraw.Sink(event.getSubmitNodeCollector()), palette(),
                vis.chargeFraction(), age(), seed());
        ps.popPose();
    }

    /** Held-item transform: position with equip drop and swing arc, then the fist offset and aim. */
    private static void poseHeldFist(PoseStack ps, float side, float equip, float swing) {
        // equip 1 drops the point to -0.52 - 0.6 = -1.12, so the fist sinks out of view while the
        // item is being equipped.
        ps.translate(side * ITEM_X, ITEM_Y + equip * ITEM_EQUIP_DROP, ITEM_Z);
        // With no swing, the arc is skipped and only the fist offset and aim apply.
        if (swing > 0.0F) {
            float root = net.minecraft.util.Mth.sqrt(swing);
            ps.translate(side * -0.4F * net.minecraft.util.Mth.sin(root * (float) Math.PI),
                    0.2F * net.minecraft.util.Mth.sin(root * ((float) Math.PI * 2F)),
                    -0.2F * net.minecraft.util.Mth.sin(swing * (float) Math.PI));
            float snap = net.minecraft.util.Mth.sin(swing * swing * (float) Math.PI);
            ps.mulPose(Axis.YP.rotationDegrees(side * (45.0F + snap * -20.0F)));
            float arc = net.minecraft.util.Mth.sin(root * (float) Math.PI);
            ps.mulPose(Axis.ZP.rotationDegrees(side * arc * -20.0F));
            ps.mulPose(Axis.XP.rotationDegrees(arc * -80.0F));
            ps.mulPose(Axis.YP.rotationDegrees(side * -45.0F));
        }
        // Offset onto the fist, then the fixed aim.
        ps.translate(side * FIST_X, FIST_Y, FIST_Z);
        ps.mulPose(Axis.YP.rotationDegrees(side * HELD_YAW_DEG));
        ps.mulPose(Axis.XP.rotationDegrees(HELD_PITCH_DEG));
    }

    /** The live charge, or null when not charging or an animation library owns the first-person view. */
    private static VelocityVisual charging() {
        Minecraft mc = Minecraft.getInstance();
        // The player check comes first because the helpers below read the player without a null
        // check.
        if (mc.player == null || AwakenedAnimations.libraryOwnsFirstPerson()) return null;
        VelocityVisual vis = VelocityVisualState.of(mc.player);
        // Returns null when not charging, so both handlers exit before pushPose.
        return vis.charging() ? vis : null;
    }

    private static VelocityPalette palette() { return VelocityPalette.of(Minecraft.getInstance().player); }
    /**
     * tickCount is a whole number of ticks with no partial tick, so the static's windows advance
     * in whole-tick steps.
     */
    private static float age() { return Minecraft.getInstance().player.tickCount; }
    /**
     * The entity id stays the same for the player, so the strand layout only changes when the
     * window does.
     */
    private static int seed() { return Minecraft.getInstance().player.getId(); }
}
