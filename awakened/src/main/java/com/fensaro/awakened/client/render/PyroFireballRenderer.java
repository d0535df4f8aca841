/*
 * Renders the Pyro fireball projectile as a few camera-facing soft discs with rotating cubes
 * scattered around them, coloured from palettes blended by the blue fraction decoded from the
 * style byte. extractRenderState copies the style byte, the entity id as a noise seed and a
 * first-person hand bridge offset into the render state, and submit draws from that state alone.
 * Each piece's layout comes from noise01 keyed on the seed, a piece index and a salt, so a
 * projectile keeps the same shape from frame to frame while age drives the motion.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.PyroSourceAnchors;
import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.content.pyrokinetic.FlameTone;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The fireball projectile: soft discs surrounded by cube tongues on the {@link FlameTone}
 * ladders, animated from its age.
 */
public final class PyroFireballRenderer extends EntityRenderer<KineticProjectile, PyroFireballRenderState> {

    private static final float SCALE = 0.35f;

    /** Projectile tuning: 140 alpha, 5–8 cubes + 2–3 discs. */
    private static final float CUBE_ALPHA = 140f;
    private static final float DISC_ALPHA = 45f;
    private static final float BLINK = 0.035f;
    private static final float POP_AT = 0.95f;
    private static final int DISCS_MIN = 2;

    /** For the first few ticks the fireball is drawn offset toward the live first-person hand
     *  anchor, the offset decaying to zero. */
    private static final float BRIDGE_TICKS = 3f;

    public PyroFireballRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public PyroFireballRenderState createRenderState() {
        return new PyroFireballRenderState();
    }

    @Override
    protected boolean affectedByCulling(KineticProjectile entity) {
        // Returning false skips frustum culling, so the fireball is drawn even when its bounding
        // box is off-screen.
        return false;
    }

    @Override
    public void extractRenderState(KineticProjectile entity, PyroFireballRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.styleByte = entity.visualStyle();
        // The entity id serves as the noise seed, giving each projectile its own stable layout.
        state.seed = entity.getId();
        Vec3 bridge = bridgeOffset(entity, partialTick);
        state.bridgeX = (float) bridge.x;
        state.bridgeY = (float) bridge.y;
        state.bridgeZ = (float) bridge.z;
    }

    @Override
    public void submit(PyroFireballRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        draw(poseStack, new VfxDraw.Sink(collector), state.styleByte, state.seed, state.ageInTicks,
                state.bridgeX, state.bridgeY, state.bridgeZ);
    }

    /** World-space offset from the fireball's current position back to the live first-person hand
     *  anchor, shrinking linearly over {@link #BRIDGE_TICKS}; zero elsewhere. */
    private static Vec3 bridgeOffset(KineticProjectile entity, float partialTick) {
        float age = entity.tickCount + partialTick;
        if (age >= BRIDGE_TICKS) return Vec3.ZERO;
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own fireball seen in first person is bridged; third-person views
        // and other players see the true position.
        if (mc.player == null || entity.getOwner() != mc.player || !mc.options.getCameraType().isFirstPerson()) {
            return Vec3.ZERO;
        }
        // Bit 0x10 of the style byte selects the left-arm anchor.
        boolean leftArm = (entity.visualStyle() & 0x10) != 0;
        Vec3 anchor = PyroSourceAnchors.fireballFpAnchor(mc.player, partialTick, leftArm);
        Vec3 toAnchor = anchor.subtract(entity.getPosition(partialTick));
        // At age 1.5 the scale is 1 - 1.5/3 = 0.5, so the fireball is drawn halfway between its
        // true position and the hand anchor.
        return toAnchor.scale(1f - age / BRIDGE_TICKS);
    }

    private static void draw(PoseStack ps, VfxDraw.Sink sink, int styleByte, int seed, float age,
            float bridgeX, float bridgeY, float bridgeZ) {
        VoxelFlameDraw.Palette ladders = VoxelFlameDraw.blend(FlameTone.blueFractionFromSyncByte(styleByte));
        int[] tiers = ladders.base();
        Vector3f[] cam = VoxelFlameDraw.cameraAxes();
        Vector3f right = cam[0], up = cam[1];
        float breathe = VoxelFlameDraw.breathe(age, seed & 0xFF);
        // With a noise value of 0.5 this gives 5 + (int) 1.9995 = 6 cubes.
        int cubes = 5 + (int) (VoxelFlameDraw.noise01(seed, 0, 90) * 3.999f); // 5–8
        int discs = DISCS_MIN + (VoxelFlameDraw.noise01(seed, 0, 91) > 0.5f ? 1 : 0);

        ps.pushPose();
        // The 0.125 lift raises the flame's centre above the entity origin, and the bridge offset
        // shares this translation so every disc and cube moves with it.
        ps.translate(bridgeX, 0.125f + bridgeY, bridgeZ);
        VfxDraw.flame(ps, sink, (pose, vc) -> {
            // heart: the soft discs
            int aDisc = VfxDraw.ia(DISC_ALPHA * breathe, 1f);
            // When the integer disc alpha is 1 or less, the whole disc pass is skipped.
            if (aDisc > 1) {
                for (int m = 0; m < discs; m++) {
                    // A noise value of 1 gives an offset of 0.5 × 0.35 × 0.4 = 0.07 on this axis.
                    float ox = (VoxelFlameDraw.noise01(seed, m, 60) - 0.5f) * SCALE * 0.4f;
                    float oy = (VoxelFlameDraw.noise01(seed, m, 61) - 0.5f) * SCALE * 0.4f;
                    float oz = (VoxelFlameDraw.noise01(seed, m, 62) - 0.5f) * SCALE * 0.4f;
                    float r = SCALE * (0.85f + 0.35f * VoxelFlameDraw.noise01(seed, m, 63)) * breathe;
                    int rgb = VoxelFlameDraw.gradient(tiers, 0.15f + 0.45f * VoxelFlameDraw.noise01(seed, m, 64));
                    VoxelFlameDraw.disc(pose, vc, ox, oy, oz, right, up, r, aDisc, rgb);
                }
            }
            // tongues: cubes placed around the heart
            for (int c = 0; c < cubes; c++) {
                // u is the tongue's life phase: a per-cube noise offset plus BLINK per tick of
                // age, wrapped to the fractional part, so one life lasts about 1/0.035 ≈ 28.6
                // ticks and the part above POP_AT hides the cube.
                float u = VoxelFlameDraw.noise01(seed, c, 70) + age * BLINK;
                u -= Mth.floor(u);
                if (u > POP_AT) continue; // this tongue's hidden between lives
                // Flicker is rounded to quarter steps; at u = 0 it is round(0.72 × 4)/4 = 0.75.
                float flicker = Math.round((0.72f + 0.28f * Mth.sin(u * 6.2832f)) * 4f) / 4f;
                float dist = SCALE * (0.12f + 0.55f * VoxelFlameDraw.noise01(seed, c, 71));
                float yawA = VoxelFlameDraw.noise01(seed, c, 72) * 6.2832f;
                float pitchA = (VoxelFlameDraw.noise01(seed, c, 73) - 0.5f) * 3.1416f;
                float cx = Mth.cos(yawA) * Mth.cos(pitchA) * dist;
                float cy = Mth.sin(pitchA) * dist;
                float cz = Mth.sin(yawA) * Mth.cos(pitchA) * dist;
                // Nearer cubes get higher tiers: dist = 0.35·SCALE gives (int)(0.35/0.67 × 4) = 2,
                // so tier 1, and dist at or beyond 0.67·SCALE clamps to tier 0.
                int tier = 3 - Math.min(3, (int) (dist / (SCALE * 0.67f) * 4f));
                // Tier 3 keeps 0.76 of the alpha, so flicker 0.75 gives (int)(140 × 0.75 × 0.76) =
                // 79.
                int a = (int) (CUBE_ALPHA * flicker * (1f - 0.08f * tier));
                if (a <= 1) continue;
                float half = SCALE * (0.16f + 0.14f * VoxelFlameDraw.noise01(seed, c, 74)) * (1f - 0.08f * tier);
                // The % 3 keeps the axis within 0..2 even if the noise value is exactly 1.
                int axis = (int) (VoxelFlameDraw.noise01(seed, c, 75) * 3f) % 3;
                float spin = (0.12f + 0.18f * VoxelFlameDraw.noise01(seed, c, 76))
                        * (VoxelFlameDraw.noise01(seed, c, 77) > 0.5f ? 1f : -1f);
                // Spin adds 0.12 to 0.30 radians per tick of age, with a noise-chosen sign.
                float ang = VoxelFlameDraw.noise01(seed, c, 78) * 6.2832f + age * spin;
                VoxelFlameDraw.cube(pose, vc, cx, cy, cz, half, axis, ang, a, ladders.pick(seed + c)[tier]);
            }
        });
        // popPose undoes the lift and bridge translation, leaving the pose stack as submit
        // received it.
        ps.popPose();
    }
}
