/*
 * Draws a fireball projectile as procedural voxel flame with no texture: a few camera-facing discs
 * under several spinning cubes around the core. Every position, size and phase comes from noise
 * seeded by the entity id, so each ball keeps a stable look while it animates with age. Colours
 * come from palette ladders blended by the blue fraction encoded in the synced style byte. For the
 * caster's own first-person view, the ball is drawn shifted toward the hand anchor at first and
 * slides to its real position.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.PyroSourceAnchors;
import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.content.pyrokinetic.FlameTone;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PyroFireballRenderer extends EntityRenderer<KineticProjectile> {

    private static final float SCALE = 0.35F;
    private static final float CUBE_ALPHA = 140.0F;
    /**
     * Alpha values are on the 0..255 scale, and discs stay much fainter than cubes.
     */
    private static final float DISC_ALPHA = 45.0F;
    /**
     * Phase advance per tick of each cube's blink cycle, so one full cycle lasts about 28.6 ticks.
     */
    private static final float BLINK = 0.035F;
    /**
     * Cubes whose phase is past this are skipped, so each blinks out for the last 5% of its cycle.
     */
    private static final float POP_AT = 0.95F;
    private static final int DISCS_MIN = 2;
    /** Ticks over which the first-person launch offset blends out. */
    private static final float BRIDGE_TICKS = 3.0F;

    public PyroFireballRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation getTextureLocation(KineticProjectile entity) {
        return null;
    }

    /** Always render, regardless of the frustum. */
    @Override
    public boolean shouldRender(KineticProjectile entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Returning true skips frustum culling, so the ball is drawn even when its bounding box is
        // off screen.
        return true;
    }

    @Override
    public void render(KineticProjectile entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);

        // The offset is applied only as a translation while drawing, so only the drawn position
        // moves, never the entity.
        Vec3 bridge = bridgeOffset(entity, partialTick);
        draw(poseStack, new VfxDraw.Sink(buffers), entity.visualStyle(), entity.getId(),
                entity.tickCount + partialTick, (float) bridge.x, (float) bridge.y, (float) bridge.z);
    }

    /**
     * Slides the ball from the caster's first-person hand anchor to its real position over the
     * first {@link #BRIDGE_TICKS}. Applied only to the caster's own first-person view.
     */
    private static Vec3 bridgeOffset(KineticProjectile entity, float partialTick) {
        float age = entity.tickCount + partialTick;
        // Past the bridge window the offset is zero for every viewer.
        if (age >= BRIDGE_TICKS) {
            return Vec3.ZERO;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || entity.getOwner() != mc.player
                || !mc.options.getCameraType().isFirstPerson()) {
            return Vec3.ZERO;
        }
        // Bit 0x10 of the style byte selects the left hand's anchor instead of the right.
        boolean leftArm = (entity.visualStyle() & 0x10) != 0;
        Vec3 anchor = PyroSourceAnchors.fireballFpAnchor(mc.player, partialTick, leftArm);
        Vec3 toAnchor = anchor.subtract(entity.getPosition(partialTick));
        // The offset shrinks linearly: at age 1.5 ticks it is half the gap to the anchor, and at 3
        // ticks it is gone.
        return toAnchor.scale(1.0F - age / BRIDGE_TICKS);
    }

    private static void draw(PoseStack ps, VfxDraw.Sink sink, int styleByte, int seed, float age,
                             float bridgeX, float bridgeY, float bridgeZ) {
        VoxelFlameDraw.Palette ladders =
                VoxelFlameDraw.blend(FlameTone.blueFractionFromSyncByte(styleByte));
        int[] tiers = ladders.base();
        Vector3f[] cam = VoxelFlameDraw.cameraAxes();
        Vector3f right = cam[0];
        Vector3f up = cam[1];

        // Only the low byte of the id feeds breathe, so that phase repeats every 256 ids.
        float breathe = VoxelFlameDraw.breathe(age, seed & 0xFF);
        // Gives 5 to 8 cubes; the 3.999 factor keeps a noise value of 1 from producing 9.
        int cubes = 5 + (int) (VoxelFlameDraw.noise01(seed, 0, 90) * 3.999F);
        int discs = 2 + (VoxelFlameDraw.noise01(seed, 0, 91) > 0.5F ? 1 : 0);

        ps.pushPose();
        ps.translate(bridgeX, 0.125F + bridgeY, bridgeZ);
        VfxDraw.flame(ps, sink, (pose, vc) -> {
            // Sparse disc underlay beneath the cubes.
            int aDisc = VfxDraw.ia(DISC_ALPHA * breathe, 1.0F);
            if (aDisc > 1) {
                for (int m = 0; m < discs; m++) {
                    // Each disc centre is jittered within plus or minus 0.07 blocks (0.35 * 0.4 *
                    // 0.5) on each axis.
                    float ox = (VoxelFlameDraw.noise01(seed, m, 60) - 0.5F)
                            * SCALE * 0.4F;
                    float oy = (VoxelFlameDraw.noise01(seed, m, 61) - 0.5F)
                            * SCALE * 0.4F;
                    float oz = (VoxelFlameDraw.noise01(seed, m, 62) - 0.5F)
                            * SCALE * 0.4F;
                    float r = SCALE * (0.85F + 0.35F * VoxelFlameDraw.noise01(seed, m, 63))
                            * breathe;
                    int rgb = VoxelFlameDraw.gradient(tiers,
                            0.15F + 0.45F * VoxelFlameDraw.noise01(seed, m, 64));
                    VoxelFlameDraw.disc(pose, vc, ox, oy, oz, right, up, r, aDisc, rgb);
                }
            }

            // Scattered spinning cubes around the core.
            for (int c = 0; c < cubes; c++) {
                // The fractional part of seed noise plus scrolled age gives the cube's phase in
                // [0, 1).
                float u = VoxelFlameDraw.noise01(seed, c, 70) + age * BLINK;
                u -= Mth.floor(u);
                if (u > POP_AT) {
                    continue;
                }
                // Brightness follows a sine over the phase, snapped to quarters: 0.72 +/- 0.28
                // times 4 rounds to 2, 3 or 4, so flicker is 0.5, 0.75 or 1.0.
                float flicker = Math.round(
                        (0.72F + 0.28F * Mth.sin(u * 6.2832F)) * 4.0F) / 4.0F;
                float dist = SCALE * (0.12F + 0.55F * VoxelFlameDraw
                        .noise01(seed, c, 71));
                float yawA = VoxelFlameDraw.noise01(seed, c, 72)
                        * 6.2832F;
                float pitchA = (VoxelFlameDraw.noise01(seed, c, 73) - 0.5F)
                        * 3.1416F;
                float cx = Mth.cos(yawA) * Mth.cos(pitchA) * dist;
                float cy = Mth.sin(pitchA) * dist;
                float cz = Mth.sin(yawA) * Mth.cos(pitchA) * dist;
                // Maps distance to a palette tier, with inner cubes on the highest tier: dist
                // 0.042 gives 0.72, truncated to 0, so tier 3; dist 0.2345 gives 4, capped at 3,
                // so tier 0.
                int tier = 3 - Math.min(3, (int) (dist / 0.2345F * 4.0F));
                // Each tier step costs 8% alpha, so inner cubes are slightly fainter than outer
                // ones.
                int a = (int) (CUBE_ALPHA * flicker * (1.0F - 0.08F * tier));
                if (a <= 1) {
                    continue;
                }
                float half = SCALE * (0.16F + 0.14F * VoxelFlameDraw
                        .noise01(seed, c, 74))
                        * (1.0F - 0.08F * tier);
                // The modulo keeps the axis in 0..2 even if the noise is exactly 1.
                int axis = (int) (VoxelFlameDraw.noise01(seed, c, 75) * 3.0F) % 3;
                // Spin rate is 0.12 to 0.30 radians per tick, with a random sign.
                float spin = (0.12F + 0.18F * VoxelFlameDraw
                        .noise01(seed, c, 76))
                        * (VoxelFlameDraw.noise01(seed, c, 77) > 0.5F
                        ? 1.0F : -1.0F);
                float ang = VoxelFlameDraw.noise01(seed, c, 78)
                        * 6.2832F + age * spin;
                VoxelFlameDraw.cube(pose, vc, cx, cy, cz, half, axis, ang,
                        a, ladders.pick(seed + c)[tier]);
            }
        });
        ps.popPose();
    }
}
