/*
 * Layers flame effects onto a humanoid model: arm flames while heat reaches the smolder threshold
 * or a backdraft is in progress, and glowing nozzle discs on both hands and feet while jetting.
 * render reads heat, jet state and backdraft progress from client-side trackers. draw turns these
 * into counts, sizes and alpha and passes each limb to drawArm or drawNozzle. Every particle is
 * placed in its limb's own pose space, with position, size and phase taken from noise keyed on a
 * per-player seed plus the age in ticks, so the pattern follows the limbs and is stable yet
 * animated. drawNozzle also records each nozzle's pose with PyroNozzleTracker.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.client.PyroBackdraftClock;
import com.fensaro.awakened.client.PyroClientHeat;
import com.fensaro.awakened.client.PyroNozzleTracker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

public final class PyroFlameLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    public static final ResourceLocation BACKDRAFT =
            com.fensaro.awakened.core.AwId.of("backdraft");

    /** Extra cubes per arm at full backdraft swell. */
    private static final int BD_CUBES_GAIN = 6;

    /** Extra lick height and reach at full backdraft swell. */
    private static final float BD_HEIGHT_GAIN = 0.25F;

    /** Palm disc growth at full backdraft swell. */
    private static final float BD_PALM_GAIN = 2.5F;

    /** Disc and ring radius growth at full backdraft swell. */
    private static final float BD_RING_GAIN = 1.0F;

    /** Cube size growth at full backdraft swell. */
    private static final float BD_CUBE_GAIN = 0.6F;

    /** Minimum heat for the smolder flames. */
    private static final float SMOLDER_MIN = 0.25F;

    /** Palm offset along the arm. */
    private static final float HAND_Y = 0.6F;
    /** Lateral offset of each hand (~1.5 px). */
    private static final float HAND_OUT = 0.094F;
    /** Cap on how far the flames reach up the arm. */
    private static final float ARM_LEN = 0.75F;
    /** Start of the flames just below the palm. */
    private static final float HAND_TIP = 0.025F;

    private static final float COVER = 0.86F;
    private static final float ALONG_BIAS = 2.2F;
    /** Size scale of particles seated farthest up the arm. */
    private static final float FAR_SCALE = 0.3F;
    /** Alpha falloff of particles seated farthest up the arm. */
    private static final float FAR_ALPHA_FALL = 0.45F;
    /** Ring radius of the cubes around the arm. */
    private static final float SURF = 0.145F;
    private static final float LICK_LIFT = 0.03F;
    /** Golden-angle stride for the ring positions. */
    private static final float GOLDEN = 2.39996F;

    private static final int CUBES_MIN = 7;
    private static final int CUBES_GAIN = 10;   // steady heat 1.0 -> 17
    private static final int CUBES_BLUE_MIN = 11; // minimum cube count at high heat
    private static final float LICK_MIN = 0.12F;
    private static final float LICK_GAIN = 0.12F;
    private static final float CUBE_HALF_MIN = 0.026F;
    private static final float CUBE_HALF_SPAN = 0.017F;
    private static final float SCROLL = 0.045F;
    private static final float POP_AT = 0.95F;
    private static final float ALPHA_BASE = 70.0F;
    private static final float ALPHA_GAIN = 85.0F;
    private static final int DISCS_MIN = 3;
    private static final int DISCS_GAIN = 3;

    /**
     * Base radius of the arm discs before seat, heat, swell and breathe scaling.
     */
    private static final float DISC_R = 0.098F;
    /**
     * Arm discs get this fraction of the layer alpha.
     */
    private static final float DISC_FRAC = 0.45F;
    /**
     * Phase advance per tick for discs, slower than the cubes' SCROLL, so one disc cycle lasts
     * about 83 ticks.
     */
    private static final float DISC_SCROLL = 0.012F;
    /** How far discs rise over their life, as a fraction of the lick. */
    private static final float DISC_DRIFT = 0.6F;
    /** Disc offset toward the camera. */
    private static final float DISC_FORWARD = 0.14F;
    /**
     * Shifts disc noise lanes so discs do not reuse the lanes of the first 20 cubes.
     */
    private static final int DISC_SALT = 20;


    private static final float PALM_R = 0.06F;
    private static final float PALM_FRAC = 0.6F;

    /** Nozzle disc radius on the hands. */
    private static final float JET_NOZZLE_R = 0.085F;
    private static final float JET_NOZZLE_ALPHA = 150.0F;
    /** Foot nozzle radius relative to the hand nozzle. */
    private static final float JET_FOOT_NOZZLE = 1.3F;
    /** Nozzle offset along the leg (~12 px). */
    private static final float FOOT_Y = 0.75F;

    public PyroFlameLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       T player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible entities get no flames at all.
        if (player.isInvisible()) {
            return;
        }
        float heat = PyroClientHeat.heat(player);
        boolean jetting = AwakenedAnimations.isJetting(player.getId());
        float backdraft = PyroBackdraftClock.progress(player);
        // The low byte of the id seeds the noise, while the full id keys the nozzle tracker.
        draw(poseStack, new VfxDraw.Sink(buffers), heat, ageInTicks, player.getId() & 0xFF,
                jetting, backdraft, player.getId());
    }

    private void draw(PoseStack ps, VfxDraw.Sink sink, float heat, float age, int seed,
                      boolean jetting, float backdraft, int entityId) {
        // A negative backdraft progress means no backdraft is in progress.
        boolean smolder = heat >= SMOLDER_MIN;
        boolean drawing = backdraft >= 0.0F;
        if (!smolder && !jetting && !drawing) {
            return;
        }
        VoxelFlameDraw.Palette ladders = VoxelFlameDraw.laddersFor(heat);
        Vector3f[] cam = VoxelFlameDraw.cameraAxes();

        // Arm flames while smoldering or during backdraft; backdraft adds a swell.
        if (smolder || drawing) {
            float swell = drawing ? Math.min(1.0F, backdraft) : 0.0F;
            // t maps heat 0.25..1.0 onto 0..1; heat 0.625 gives 0.5.
            float t = smolder ? Math.min(1.0F, (heat - SMOLDER_MIN) / 0.75F) : 0.0F;
            // Raising t to the swell gives a cool player full-strength arm flames during a
            // backdraft.
            t = Math.max(t, swell);
            // Alpha runs from 70 at t 0 to 155 at t 1.
            int alpha = VfxDraw.ia(ALPHA_BASE + ALPHA_GAIN * t, 1.0F);
            if (alpha > 1) {
                // Example: t 0.5 gives 7 + 5 = 12 cubes. Heat of 0.7 or more lifts the count to at
                // least 11, and a full swell adds 6 more.
                int cubes = CUBES_MIN + Math.round(t * CUBES_GAIN);
                if (heat >= 0.7F) {
                    cubes = Math.max(cubes, CUBES_BLUE_MIN);
                }
                cubes += Math.round(swell * BD_CUBES_GAIN);
                int discs = DISCS_MIN + Math.round(t * DISCS_GAIN);
                // Lick runs from 0.12 to 0.24 with heat, plus 0.25 at full swell.
                float lick = LICK_MIN + LICK_GAIN * t + BD_HEIGHT_GAIN * swell;
                // The cast through Object lets the generic model be used as a plain HumanoidModel
                // to reach its arms.
                drawArm(ps, sink, ((HumanoidModel<?>)(Object)this.getParentModel()).leftArm, HAND_OUT,
                        cubes, discs, lick,
                        age, seed, ladders, alpha, t, swell, cam);
                // The right arm gets a shifted seed and the opposite side offset, so the two hands
                // do not mirror each other.
                drawArm(ps, sink, ((HumanoidModel<?>)(Object)this.getParentModel()).rightArm, -HAND_OUT,
                        cubes, discs, lick,
                        age, seed + 77, ladders, alpha, t, swell, cam);
            }
        }

        // Jet nozzles: one disc per hand and per foot.
        if (jetting) {
            M model = this.getParentModel();
            // Hands use radius 0.085 and feet 0.1105 (1.3 times larger); the last argument is the
            // slot, 0 to 3, under which each nozzle's pose is recorded.
            drawNozzle(ps, sink, model.leftArm, HAND_OUT, HAND_Y, 0.085F, age, seed + 131, ladders, cam, entityId, 0);
            drawNozzle(ps, sink, model.rightArm, -HAND_OUT, HAND_Y, 0.085F, age, seed + 208, ladders, cam, entityId, 1);
            drawNozzle(ps, sink, model.leftLeg, 0.0F, 0.75F, 0.1105F, age, seed + 59, ladders, cam, entityId, 2);
            drawNozzle(ps, sink, model.rightLeg, 0.0F, 0.75F, 0.1105F, age, seed + 167, ladders, cam, entityId, 3);
        }
    }

    /** Draws a camera-facing nozzle disc at a point on a limb and records that point's pose. */
    private static void drawNozzle(PoseStack ps, VfxDraw.Sink sink,
                                   net.minecraft.client.model.geom.ModelPart limb,
                                   float out, float along, float radius, float age, int seed,
                                   VoxelFlameDraw.Palette ladders, Vector3f[] cam,
                                   int entityId, int slot) {
        ps.pushPose();
        limb.translateAndRotate(ps);
        ps.translate(out, along, 0.0F);
        // The pose is recorded at the nozzle point, before any disc drawing.
        if (entityId >= 0) {
            PyroNozzleTracker.sample(entityId, slot, ps.last());
        }
        // Inverting the limb pose maps the camera's right and up axes into limb space, so the disc
        // faces the camera however the limb is rotated.
        org.joml.Matrix3f inv = new org.joml.Matrix3f(ps.last().pose()).invert();
        Vector3f right = inv.transform(new Vector3f(cam[0])).normalize();
        Vector3f up = inv.transform(new Vector3f(cam[1])).normalize();
        float breathe = VoxelFlameDraw.breathe(age, seed, 2.2F);
        VfxDraw.flame(ps, sink, (pose, vc) ->
                VoxelFlameDraw.disc(pose, vc, 0.0F, 0.0F, 0.0F, right, up,
                        radius * breathe, (int) (JET_NOZZLE_ALPHA * breathe), ladders.base()[3]));
        ps.popPose();
    }

    /**
     * One hand: a palm disc at the hand plus discs and cubes that rise along the arm,
     * all drawn in the arm's own space so they follow its swing.
     */
    private static void drawArm(PoseStack ps, VfxDraw.Sink sink,
                                net.minecraft.client.model.geom.ModelPart arm, float out, int cubes,
                                int discs, float lick, float age, int seed,
                                VoxelFlameDraw.Palette ladders, int alpha,
                                float t, float swell, Vector3f[] cam) {
        ps.pushPose();
        arm.translateAndRotate(ps);
        ps.translate(out, HAND_Y, 0.0F);
        // Flip Y and Z (180 degrees about X) so +Y runs up the arm from the palm.
        ps.mulPose(Axis.XP.rotationDegrees(180.0F));
        org.joml.Matrix3f inv = new org.joml.Matrix3f(ps.last().pose()).invert();
        Vector3f right = inv.transform(new Vector3f(cam[0])).normalize();
        Vector3f up = inv.transform(new Vector3f(cam[1])).normalize();
        // Crossing right with up gives the axis toward the camera in arm space, used to push discs
        // out in front of the arm.
        Vector3f toCam = new Vector3f(right).cross(up).normalize();

        float breathe = VoxelFlameDraw.breathe(age, seed);
        // The palm disc gets 60% of the layer alpha, pulsed by breathe.
        int aPalm = (int) (alpha * PALM_FRAC * breathe);
        int palmRgb = ladders.base()[3];
        // Backdraft lengthens the reach, capped at the arm length.
        float reach = Math.min(ARM_LEN, 0.645F + BD_HEIGHT_GAIN * swell);

        VfxDraw.flame(ps, sink, (pose, vc) -> {
            // The palm disc sits 0.14 toward the camera and grows with t, up to 3.5 times its size
            // at full swell.
            VoxelFlameDraw.disc(pose, vc, toCam.x * 0.14F, toCam.y * 0.14F, toCam.z * 0.14F,
                    right, up, PALM_R * (0.9F + 0.5F * t) * (1.0F + BD_PALM_GAIN * swell) * breathe, aPalm, palmRgb);
            // Discs first, then the cubes on top.
            for (int j = 0; j < discs; j++) {
                armDisc(pose, vc, j, reach, lick,
                        age, seed, ladders.base(), alpha, t, swell, right, up, toCam);
            }
            for (int i = 0; i < cubes; i++) {
                armCube(pose, vc, i, reach, lick,
                        age, seed, ladders.pick(seed + i), alpha, t, swell);
            }
        });
        ps.popPose();
    }

    /** Seat of a particle along the arm in [0, 1], biased toward the palm. */
    private static float seat(int seed, int i, int salt) {
        // The 2.2 exponent pulls seats toward the palm: a noise value of 0.5 gives about 0.22.
        return (float) Math.pow(VoxelFlameDraw.noise01(seed, i, salt), 2.2f);
    }

    /** Shrinks particles seated farther up the arm. */
    private static float farScale(float s) {
        // Seat 0 keeps full size, and seat 1 shrinks to 0.3.
        return 1.0f - (1.0f - FAR_SCALE) * s;
    }

    private static void armDisc(com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                                com.mojang.blaze3d.vertex.VertexConsumer vc, int j, float reach,
                                float lick, float age, int seed, int[] tiers, int alpha, float t,
                                float swell, Vector3f right, Vector3f up, Vector3f toCam) {
        int lane = j + DISC_SALT;
        float v = VoxelFlameDraw.noise01(seed, lane, 0) + age * DISC_SCROLL;
        v -= net.minecraft.util.Mth.floor(v);
        // The fade is 0 at the start and end of the phase and full at v 0.5, so discs appear and
        // vanish smoothly.
        float fade = net.minecraft.util.Mth.sin(v * net.minecraft.util.Mth.PI);
        float s = seat(seed, lane, 1);
        float scale = farScale(s);
        float breathe = VoxelFlameDraw.breathe(age, seed + lane);
        int a = (int) (alpha * DISC_FRAC * fade * breathe * (1.0f - FAR_ALPHA_FALL * s));
        if (a <= 1) {
            return;
        }
        float climb = lick * scale;
        // Starting at s * (reach - climb) leaves room for the climb, so a disc starts just below
        // the palm when s is 0 and rises by up to 0.6 of its climb over its life.
        float cy = -HAND_TIP + s * (reach - climb) + v * DISC_DRIFT * climb;
        float r = DISC_R * scale * (0.9f + 0.5f * t) * (1.0f + BD_RING_GAIN * swell) * breathe;
        VoxelFlameDraw.disc(pose, vc, toCam.x * DISC_FORWARD, cy + toCam.y * DISC_FORWARD,
                toCam.z * DISC_FORWARD, right, up, r, a, VoxelFlameDraw.gradient(tiers, 0.75f - 0.5f * s));
    }

    private static void armCube(com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                                com.mojang.blaze3d.vertex.VertexConsumer vc, int i, float reach,
                                float lick, float age, int seed, int[] tiers, int alpha, float t,
                                float swell) {
        float u = VoxelFlameDraw.noise01(seed, i, 0) + age * SCROLL;
        u -= net.minecraft.util.Mth.floor(u);
        // Each cube cycle lasts about 22 ticks, and the cube is hidden for its last 5%.
        if (u > POP_AT) {
            return;
        }
        // Tier rises with phase: u below 0.25 is tier 0 and u of 0.75 or more is tier 3. Each tier
        // costs 20% alpha and 16% size.
        int tier = Math.min(3, (int) (u * 4.0F));
        float s = seat(seed, i, 7);
        float scale = farScale(s);
        int a = (int) (alpha * (1.0F - 0.2F * tier) * (1.0f - FAR_ALPHA_FALL * s));
        if (a <= 1) {
            return;
        }
        // Golden-angle spread around the arm, pushed out onto a square ring.
        float ai = i * GOLDEN + VoxelFlameDraw.noise01(seed, i, 1) * 0.8f;
        float c = net.minecraft.util.Mth.cos(ai);
        float sn = net.minecraft.util.Mth.sin(ai);
        float m = Math.max(Math.abs(c), Math.abs(sn));
        float r = (SURF + 0.03f * u) * (1.0f + BD_RING_GAIN * swell);
        float sway = 0.02f * net.minecraft.util.Mth.sin(u * 6.8f + seed * 0.19f + age * 0.12f);
        // Dividing by the larger of |cos| and |sin| moves the point from a circle onto a square:
        // at 45 degrees both are 0.707, so the cube lands on the corner (r, r). Sway moves only x.
        float cx = (c / m) * r + sway;
        float cz = (sn / m) * r;
        float climb = lick * scale;
        // Over one cycle the cube rises the full climb above its seat.
        float cy = -HAND_TIP + s * (reach - climb) + u * climb;
        float half = (CUBE_HALF_MIN + CUBE_HALF_SPAN
                * VoxelFlameDraw.noise01(seed, i, 2))
                * (1.0F + 0.5F * t) * (1.0F + BD_CUBE_GAIN * swell) * (1.0F - 0.16F * tier) * scale;
        // The modulo keeps the spin axis in 0..2 even if the noise is exactly 1.
        int axis = (int) (VoxelFlameDraw.noise01(seed, i, 3) * 3.0F) % 3;
        // Spin rate is 0.06 to 0.18 radians per tick with a random sign, half the fireball cubes'
        // range.
        float spin = (0.06F + 0.12F * VoxelFlameDraw
                .noise01(seed, i, 4))
                * (VoxelFlameDraw.noise01(seed, i, 5) > 0.5F
                ? 1.0F : -1.0F);
        float ang = VoxelFlameDraw.noise01(seed, i, 6)
                * 6.2832F + age * spin;
        VoxelFlameDraw.cube(pose, vc, cx, cy, cz, half, axis, ang, a, tiers[tier]);
    }
}
