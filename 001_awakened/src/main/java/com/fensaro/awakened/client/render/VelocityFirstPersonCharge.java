/*
 * Draws the Velocity charge in the local player's own first-person view, and uses one of two
 * NeoForge hooks so the effect appears once. An empty main hand goes through the arm-render event
 * and sits at the arm pivot. A held item goes through the hand-render event, with a fist pose
 * built from vanilla's held-item transform. Both paths first call charging(), then scale by
 * FP_SCALE and hand the pose stack to VelocityChargeStatic. register must be given the game event
 * bus for either path to run.
 */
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
 * The first-person counterpart of {@link VelocityChargeLayer}.
 *
 * <p>Empty hand: {@link RenderArmEvent}, anchored at the arm pivot. Held item:
 * {@link RenderHandEvent}, posed like vanilla's held item and then turned into
 * a fist.
 */
public final class VelocityFirstPersonCharge {

    /**
     * Pivot in model pixels: onRenderArm divides by 16 to get blocks and negates x for a left arm,
     * so a right arm moves by (-0.3125, 0.125, 0).
     */
    private static final float[] ARM_PIVOT = {-5.0f, 2.0f, 0.0f};
    private static final float FP_SCALE = 0.75f;

    private static final float ITEM_X = 0.56f;
    private static final float ITEM_Y = -0.52f;
    private static final float ITEM_Z = -0.72f;
    private static final float ITEM_EQUIP_DROP = -0.6f;
    private static final float FIST_X = 0.0f;
    private static final float FIST_Y = 0.04f;
    private static final float FIST_Z = 0.04f;
    private static final float HELD_PITCH_DEG = -80.0f;
    private static final float HELD_YAW_DEG = -8.0f;

    private VelocityFirstPersonCharge() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(VelocityFirstPersonCharge::onRenderArm);
        gameBus.addListener(VelocityFirstPersonCharge::onRenderHand);
    }

    /** Empty main hand: draws the charge at the arm's palm. */
    private static void onRenderArm(RenderArmEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the main arm, and only while the main hand is empty; with an item onRenderHand
        // draws instead, so the two paths never both draw.
        if (mc.player == null
                || !mc.player.getMainHandItem().isEmpty()
                || event.getArm() != mc.player.getMainArm()) {
            return;
        }
        VelocityVisual vis = charging();
        if (vis == null) {
            return;
        }

        // side mirrors every placement for a left-handed player: +1 for right, -1 for left.
        float side = event.getArm() == HumanoidArm.LEFT ? -1.0f : 1.0f;
        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        ps.translate(side * ARM_PIVOT[0] / 16f, ARM_PIVOT[1] / 16f, ARM_PIVOT[2] / 16f);
        // The palm offset is applied before scaling, so FP_SCALE shrinks only the effect and not
        // its placement.
        VelocityChargeStatic.palm(ps, side);
        ps.scale(FP_SCALE, FP_SCALE, FP_SCALE);
        VelocityChargeStatic.draw(
                ps,
                new VfxDraw.Sink(event.getMultiBufferSource()),
                palette(),
                vis.chargeFraction(),
                age(),
                seed());
        ps.popPose();
    }

    /** Main hand holding an item: draws the charge at a posed fist. */
    private static void onRenderHand(RenderHandEvent event) {
        // The event fires once per hand, so the off hand is skipped here; an empty main hand is
        // left to onRenderArm.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.getMainHandItem().isEmpty()) {
            return;
        }
        VelocityVisual vis = charging();
        if (vis == null) {
            return;
        }

        float side = mc.player.getMainArm() == HumanoidArm.LEFT ? -1.0f : 1.0f;
        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        // Equip and swing progress come from the event, so the fist follows the item as it is
        // lowered, raised and swung.
        poseHeldFist(ps, side, event.getEquipProgress(), event.getSwingProgress());
        ps.scale(FP_SCALE, FP_SCALE, FP_SCALE);
        VelocityChargeStatic.draw(
                ps,
                new VfxDraw.Sink(event.getMultiBufferSource()),
                palette(),
                vis.chargeFraction(),
                age(),
                seed());
        ps.popPose();
    }

    /**
     * Mirrors vanilla's item pose up to the held-item origin, then rotates
     * into the fist pose.
     */
    private static void poseHeldFist(
            PoseStack ps, float side, float equip, float swing) {
        // Equip progress lowers the origin: at 0 the y offset is -0.52, at 1 it is -0.52 + -0.6 =
        // -1.12.
        ps.translate(side * ITEM_X, ITEM_Y + equip * ITEM_EQUIP_DROP, ITEM_Z);
        if (swing > 0.0f) {
            // Vanilla's ItemInHandRenderer.applyItemArmAttackTransform.
            float root = Mth.sqrt(swing);
            ps.translate(
                    side * -0.4f * Mth.sin(root * (float) Math.PI),
                    0.2f * Mth.sin(root * (float) (Math.PI * 2.0)),
                    -0.2f * Mth.sin(swing * (float) Math.PI));
            float snap = Mth.sin(swing * swing * (float) Math.PI);
            // Mirroring for the left arm negates x translations and rotations about Y and Z but
            // leaves rotations about X alone, which is why side multiplies only some of these
            // terms.
            ps.mulPose(Axis.YP.rotationDegrees(side * (45.0f + snap * -20.0f)));
            float arc = Mth.sin(root * (float) Math.PI);
            ps.mulPose(Axis.ZP.rotationDegrees(side * arc * -20.0f));
            ps.mulPose(Axis.XP.rotationDegrees(arc * -80.0f));
            ps.mulPose(Axis.YP.rotationDegrees(side * -45.0f));
        }
        // Fist offset and held angle.
        ps.translate(side * FIST_X, FIST_Y, FIST_Z);
        // The yaw is mirrored by side and the pitch is not, for the same reason as in the swing
        // block.
        ps.mulPose(Axis.YP.rotationDegrees(side * HELD_YAW_DEG));
        ps.mulPose(Axis.XP.rotationDegrees(HELD_PITCH_DEG));
    }

    /**
     * The local player's visual while charging, or null when not charging or
     * when the animation library owns first person.
     */
    private static VelocityVisual charging() {
        Minecraft mc = Minecraft.getInstance();
        // Returning null for every blocking case lets both handlers share one early-out.
        if (mc.player == null || AwakenedAnimations.libraryOwnsFirstPerson()) {
            return null;
        }
        VelocityVisual vis = VelocityVisualState.of(mc.player);
        return vis.charging() ? vis : null;
    }

    private static VelocityPalette palette() {
        return VelocityPalette.of(Minecraft.getInstance().player);
    }

    private static float age() {
        return Minecraft.getInstance().player.tickCount;
    }

    private static int seed() {
        // Seeded by entity id, the same value VelocityChargeLayer passes for this player.
        return Minecraft.getInstance().player.getId();
    }
}
