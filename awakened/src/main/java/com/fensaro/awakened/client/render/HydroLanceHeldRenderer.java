/*
 * Draws the charging hydro lance in the world for any player the water frame pass hands it,
 * skipping the local player whose first-person lance comes from the hand event. The tip position
 * comes from `HydroLanceAnchors` using the rendered length, and light is sampled at the tip. The
 * pose is camera-relative and turned by the player's view yaw and pitch, so the lance tracks where
 * the player looks. `register` wires up the first-person renderer as well.
 */
package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;

/**
 * The held hydro lance in the world, drawn each frame at the player's lance tip.
 */
public final class HydroLanceHeldRenderer {
    private HydroLanceHeldRenderer() {}

    /**
     * Three times the first-person reach, so in the world the drops are pulled in from farther
     * around the lance.
     */
    private static final float GATHER_REACH = 0.8F;  // how far out gathering drops start

    /** Registers the first-person lance and the world water pass. */
    public static void register(IEventBus gameBus) {
        HydroLanceFirstPerson.register(gameBus);
        WaterFramePass.register(gameBus, HydroLanceHeldRenderer::draw);
    }

    private static void draw(
        ClientLevel level, Player p, float pt, PoseStack poseStack, MultiBufferSource buffers, Vec3 cam
    ) {
        // A negative age is treated as "not charging".
        long ageT = HydroLanceAnchors.chargeAge(p);
        // The local player's first-person lance is drawn from the hand event instead
        if (ageT < 0 || HydroHands.ownFirstPerson(p)) return;

        float age = ageT + pt;
        // Charge and form are the same fraction here, so both reach 1 at 40 ticks.
        float charge = Math.min(1f, age / 40f);
        boolean wet = HydroLanceAnchors.wet(p);
        float form = Math.min(1f, age / 40f);
        // Uses the default 35% start length; the first-person view starts shorter.
        HydroLanceMesh.Dims dims = HydroLanceMesh.Dims.of(charge, wet, form);
        // The tip position takes the rendered length, so the mesh origin (the point) is placed
        // where a lance of that length ends.
        Vec3 tip = HydroLanceAnchors.tip(p, pt, age, HydroHands.mainArmLeft(p), dims.length());
        // Light from the block containing the tip.
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(tip));
        // Unlike first person, there is no fade floor: at age 3 the fade is 0.65.
        float ramp = Math.min(1f, age / 6f);
        // Fade the lance in over the first ticks of the charge
        HydroLanceMesh.Paints paints = HydroLanceMesh.Paints.of(wet,
            Mth.lerp(ramp, 0.3f, 1f), light);

        // Same seed formula as first person, so both views show the same noise pattern.
        int seed = p.getId() * 31 + 7;
        float time = p.tickCount + pt;
        poseStack.pushPose();
        // Camera-relative translation, as the level pass expects.
        poseStack.translate(tip.x - cam.x, tip.y - cam.y, tip.z - cam.z);
        // Yaw is negated for the Y rotation and pitch is applied unchanged; no extra scale is
        // applied here.
        poseStack.mulPose(Axis.YP.rotationDegrees(-p.getViewYRot(pt)));
        poseStack.mulPose(Axis.XP.rotationDegrees(p.getViewXRot(pt)));
        WaterMesh.submit(poseStack, buffers, (pose, vc) -> {
            HydroLanceMesh.spear(pose, vc, paints, dims, seed, time);
            HydroLanceMesh.gather(pose, vc, paints, dims, seed, time, form, GATHER_REACH);
        });
        poseStack.popPose();
    }

}
