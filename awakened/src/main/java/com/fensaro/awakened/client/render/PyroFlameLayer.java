package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.client.PyroBackdraftClock;
import com.fensaro.awakened.client.PyroClientHeat;
import com.fensaro.awakened.client.PyroNozzleTracker;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Pyro flame on a humanoid: cubes and soft discs along each arm while the entity is hot or in a
 * backdraft, and nozzle flames on the hands and feet while it is jetting.
 */
public final class PyroFlameLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {

    private static final int BD_CUBES_GAIN = 6;     // extra arm cubes at full backdraft
    private static final float BD_HEIGHT_GAIN = 0.25f; // the swell climbs along the arm, not just denser
    private static final float BD_PALM_GAIN = 2.5f;  // palm disc growth at full backdraft
    private static final float BD_RING_GAIN = 1.0f;  // arm disc and cube ring growth at full backdraft
    private static final float BD_CUBE_GAIN = 0.6f;  // cube size growth at full backdraft
    private static final float SMOLDER_MIN = 0.25f;
    private static final float HAND_Y = 0.6f;
    private static final float HAND_OUT = 0.094f;
    private static final float ARM_LEN = 0.75f;      // upper limit of the flame's reach along the arm
    private static final float HAND_TIP = 0.025f;    // start offset of the flame below the hand plane
    private static final float COVER = 0.86f;
    private static final float ALONG_BIAS = 2.2f;    // seat exponent: flame pools at the hands, far cubes stay sparse
    private static final float FAR_SCALE = 0.3f;     // seat scale of the farthest reaches
    private static final float FAR_ALPHA_FALL = 0.45f; // alpha falloff toward the far end of the arm
    private static final float SURF = 0.145f;
    private static final float LICK_LIFT = 0.03f;
    private static final float GOLDEN = 2.39996f;
    private static final int CUBES_MIN = 7;
    private static final int CUBES_GAIN = 10;
    private static final int CUBES_BLUE_MIN = 11;   // minimum cubes at heat 0.7 and above
    private static final float LICK_MIN = 0.12f;
    private static final float LICK_GAIN = 0.12f;
    private static final float CUBE_HALF_MIN = 0.026f;
    private static final float CUBE_HALF_SPAN = 0.017f;
    private static final float SCROLL = 0.045f;
    private static final float POP_AT = 0.95f;
    private static final float ALPHA_BASE = 70f;
    private static final float ALPHA_GAIN = 85f;
    private static final int DISCS_MIN = 3;         // soft arm discs, gaining with heat
    private static final int DISCS_GAIN = 3;
    private static final float DISC_R = 0.098f;
    private static final float DISC_FRAC = 0.45f;    // disc alpha as a fraction of the cube alpha
    private static final float DISC_SCROLL = 0.012f;
    private static final float DISC_DRIFT = 0.6f;
    private static final float DISC_FORWARD = 0.14f; // plane offset toward the camera
    private static final int DISC_SALT = 20;
    private static final float PALM_R = 0.06f;
    private static final float PALM_FRAC = 0.6f;
    private static final float JET_NOZZLE_R = 0.085f; // hand nozzle radius
    private static final float JET_NOZZLE_ALPHA = 150f;
    private static final float JET_FOOT_NOZZLE = 1.3f; // foot nozzle radius relative to the hand nozzle
    private static final float FOOT_Y = 0.75f;       // nozzle offset down the leg

    /** Pyro heat of the entity, from {@link PyroClientHeat}. */
    public static final ContextKey<Float> PYRO_HEAT =
            new ContextKey<>(AwId.of("pyro_heat"));
    /** Whether the entity is jetting. */
    public static final ContextKey<Boolean> PYRO_JETTING =
            new ContextKey<>(AwId.of("pyro_jetting"));
    /** Backdraft progress ({@link PyroBackdraftClock}); a negative value means no backdraft.
     */
    public static final ContextKey<Float> PYRO_BACKDRAFT =
            new ContextKey<>(AwId.of("pyro_backdraft"));
    public static final Identifier BACKDRAFT =
            AwId.of("backdraft");

    public PyroFlameLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    /**
     * Stamp the entity's live Pyro state into the render state.
     */
    public static void stamp(LivingEntity entity, net.minecraft.client.renderer.entity.state.EntityRenderState state) {
        state.setRenderData(PYRO_HEAT, PyroClientHeat.heat(entity));
        state.setRenderData(PYRO_JETTING, AwakenedAnimations.isJetting(entity.getId()));
        state.setRenderData(PYRO_BACKDRAFT, PyroBackdraftClock.progress(entity));
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight, S renderState, float yRot, float xRot) {
        // Invisible entities show no flame.
        if (renderState.isInvisible) return;
        Float heatF = renderState.getRenderData(PYRO_HEAT);
        float heat = heatF == null ? 0f : heatF;
        Boolean jettingF = renderState.getRenderData(PYRO_JETTING);
        boolean jetting = jettingF != null && jettingF;
        Float backdraftF = renderState.getRenderData(PYRO_BACKDRAFT);
        // Negative means no backdraft; 0 already counts as one.
        float backdraft = backdraftF == null ? -1f : backdraftF; // -1 when absent
        Integer id = renderState.getRenderData(ExosavantSuitLayer.ENTITY_ID);
        // Only the low 8 bits seed the noise. Without an entity id the age is used instead.
        int seed = (id != null ? id : (int) renderState.ageInTicks) & 0xFF;
        draw(poseStack, new VfxDraw.Sink(nodeCollector), heat, renderState.ageInTicks, seed, jetting, backdraft,
                id == null ? -1 : id);
    }

    private void draw(PoseStack ps, VfxDraw.Sink sink, float heat, float age, int seed, boolean jetting, float backdraft, int entityId) {
        boolean smolder = heat >= SMOLDER_MIN;
        boolean drawing = backdraft >= 0;
        // Nothing is drawn unless heat is at least 0.25, the entity is jetting, or a backdraft is
        // running.
        if (!smolder && !jetting && !drawing) return;
        VoxelFlameDraw.Palette ladders = VoxelFlameDraw.laddersFor(heat);
        Vector3f[] cam = VoxelFlameDraw.cameraAxes();

        if (smolder || drawing) {
            float swell = drawing ? Math.min(1f, backdraft) : 0f;
            // Heat 0.25..1 maps to strength 0..1; heat 0.625 gives 0.5.
            float t = smolder ? Math.min(1f, (heat - SMOLDER_MIN) / (1f - SMOLDER_MIN)) : 0f;
            t = Math.max(t, swell); // a backdraft drives the flame at least as hard as heat
            // Alpha runs from 70 at strength 0 to 155 at strength 1.
            int alpha = VfxDraw.ia(ALPHA_BASE + ALPHA_GAIN * t, 1f);
            if (alpha > 1) {
                // At full strength and full backdraft this gives 7 + 10 + 6 = 23 cubes per arm.
                int cubes = CUBES_MIN + Math.round(t * CUBES_GAIN);
                if (heat >= .7f) cubes = Math.max(cubes, CUBES_BLUE_MIN);
                cubes += Math.round(swell * BD_CUBES_GAIN);
                int discs = DISCS_MIN + Math.round(t * DISCS_GAIN);
                float lick = LICK_MIN + LICK_GAIN * t + BD_HEIGHT_GAIN * swell; // the climb swells too
                drawArm(ps, sink, ((HumanoidModel<?>) getParentModel()).leftArm, HAND_OUT, cubes, discs, lick, age, seed, ladders, alpha, t, swell, cam);
                // Each arm gets its own seed so the two arms don't match, and the opposite hand
                // offset.
                drawArm(ps, sink, ((HumanoidModel<?>) getParentModel()).rightArm, -HAND_OUT, cubes, discs, lick, age, seed + 77, ladders, alpha, t, swell, cam);
            }
        }
        if (jetting) {
            M model = getParentModel();
            // Slots 0 and 1 are the hands and 2 and 3 the feet. Each nozzle has its own seed so
            // they breathe out of step.
            drawNozzle(ps, sink, model.leftArm, HAND_OUT, HAND_Y, JET_NOZZLE_R, age, seed + 131, ladders, cam, entityId, 0);
            drawNozzle(ps, sink, model.rightArm, -HAND_OUT, HAND_Y, JET_NOZZLE_R, age, seed + 208, ladders, cam, entityId, 1);
            drawNozzle(ps, sink, model.leftLeg, 0f, FOOT_Y, JET_NOZZLE_R * JET_FOOT_NOZZLE, age, seed + 59, ladders, cam, entityId, 2);
            drawNozzle(ps, sink, model.rightLeg, 0f, FOOT_Y, JET_NOZZLE_R * JET_FOOT_NOZZLE, age, seed + 167, ladders, cam, entityId, 3);
        }
    }

    /** One nozzle flame: a camera-facing disc at the given offset on the limb. The limb frame is
     *  also sampled into {@link PyroNozzleTracker}. */
    private static void drawNozzle(PoseStack ps, VfxDraw.Sink sink, net.minecraft.client.model.geom.ModelPart limb, float out, float along, float radius, float age, int seed,
                                   VoxelFlameDraw.Palette ladders, Vector3f[] cam, int entityId, int slot) {
        ps.pushPose();
        limb.translateAndRotate(ps);
        ps.translate(out, along, 0f);
        // Sampling needs a real entity id; -1 means none was stamped.
        if (entityId >= 0) PyroNozzleTracker.sample(entityId, slot, ps.last());
        // The inverse of the limb pose carries the camera axes into limb space, so the disc faces
        // the camera. The result is normalized because the pose may carry scale.
        org.joml.Matrix3f inv = new org.joml.Matrix3f(ps.last().pose()).invert();
        Vector3f right = inv.transform(new Vector3f(cam[0])).normalize();
        Vector3f up = inv.transform(new Vector3f(cam[1])).normalize();
        float breathe = VoxelFlameDraw.breathe(age, seed, ALONG_BIAS);
        VfxDraw.flame(ps, sink, (pose, vc) ->
                VoxelFlameDraw.disc(pose, vc, 0f, 0f, 0f, right, up, radius * breathe, (int) (JET_NOZZLE_ALPHA * breathe), ladders.base()[3]));
        ps.popPose();
    }

    /** @param t flame strength 0..1 */
    private static void drawArm(PoseStack ps, VfxDraw.Sink sink, ModelPart arm, float out, int cubes, int discs,
                                float lick, float age, int seed, VoxelFlameDraw.Palette ladders, int alpha, float t, float swell, Vector3f[] cam) {
        ps.pushPose();
        arm.translateAndRotate(ps);
        ps.translate(out, HAND_Y, 0f);
        // The flip makes positive local Y run from the hand back toward the shoulder, which is the
        // direction the seats climb.
        ps.mulPose(com.mojang.math.Axis.XP.rotationDegrees(180f));
        // Camera axes expressed in the hand's local frame, so the discs face the camera.
        org.joml.Matrix3f inv = new org.joml.Matrix3f(ps.last().pose()).invert();
        Vector3f right = inv.transform(new Vector3f(cam[0])).normalize();
        Vector3f up = inv.transform(new Vector3f(cam[1])).normalize();
        // The facing normal. Discs are pushed 0.14 along it so they sit in front of the arm
        // instead of inside it.
        Vector3f toCam = new Vector3f(right).cross(up).normalize();
        float breathe = VoxelFlameDraw.breathe(age, seed);

        // Palm: a bright disc on the hand.
        int aPalm = (int) (alpha * PALM_FRAC * breathe);
        int palmRgb = ladders.base()[3];
        // How far up the arm the flame may reach; grows with the backdraft swell.
        float reach = Math.min(ARM_LEN, 0.645f + BD_HEIGHT_GAIN * swell); // ARM_LEN stays the hard ceiling
        VfxDraw.flame(ps, sink, (pose, vc) -> {
            // Discs are drawn before cubes inside one flame batch, so this order decides what
            // overlaps what.
            float palmR = PALM_R * (0.9f + 0.5f * t) * (1f + BD_PALM_GAIN * swell) * breathe;
            VoxelFlameDraw.disc(pose, vc, toCam.x * DISC_FORWARD, toCam.y * DISC_FORWARD, toCam.z * DISC_FORWARD, right, up,
                    palmR, aPalm, palmRgb);
            // Discs first, then cubes.
            for (int j = 0; j < discs; j++) {
                armDisc(pose, vc, j, reach, lick, age, seed, ladders.base(), alpha, t, swell, right, up, toCam);
            }
            for (int i = 0; i < cubes; i++) {
                armCube(pose, vc, i, reach, lick, age, seed, ladders.pick(seed + i), alpha, t, swell);
            }
        });
        ps.popPose();
    }

    /** Seat along the arm, biased toward the hand. */
    private static float seat(int seed, int i, int salt) {
        // An exponent of 2.2 packs seats near the hand: noise 0.5 gives about 0.22.
        return (float) Math.pow(VoxelFlameDraw.noise01(seed, i, salt), ALONG_BIAS);
    }

    /** Seat scale: `1` at the hand, {@link #FAR_SCALE} at the far end. */
    private static float farScale(float s) {
        // Linear: a seat of 0.5 gives 0.65.
        return 1f - (1f - FAR_SCALE) * s;
    }

    private static void armDisc(PoseStack.Pose pose, VertexConsumer vc, int j, float reach, float lick, float age,
                                int seed, int[] tiers, int alpha, float t, float swell,
                                Vector3f right, Vector3f up, Vector3f toCam) {
        int lane = j + DISC_SALT;
        // This phase advances 0.012 per tick, so a disc lives about 83 ticks. The sine fade is
        // zero at both ends, so discs appear and vanish without a pop.
        float v = VoxelFlameDraw.noise01(seed, lane, 0) + age * DISC_SCROLL;
        v -= Mth.floor(v);
        float fade = Mth.sin(v * (float) Math.PI);
        float s = seat(seed, lane, 1);
        float scale = farScale(s);
        float breathe = VoxelFlameDraw.breathe(age, seed + lane);
        // At the far end of the arm alpha drops to 55%.
        int a = (int) (alpha * DISC_FRAC * fade * breathe * (1f - FAR_ALPHA_FALL * s));
        if (a <= 1) return;
        float climb = lick * scale;
        // The seat sets the base height between just below the hand and reach minus the climb. The
        // drift adds up to 0.6 of the climb over the disc's life.
        float cy = -HAND_TIP + s * (reach - climb) + v * DISC_DRIFT * climb;
        float r = DISC_R * scale * (0.9f + 0.5f * t) * (1f + BD_RING_GAIN * swell) * breathe;
        // Colour runs from 0.75 on the ladder at the hand to 0.25 at the far end.
        VoxelFlameDraw.disc(pose, vc, toCam.x * DISC_FORWARD, cy + toCam.y * DISC_FORWARD, toCam.z * DISC_FORWARD,
                right, up, r, a, VoxelFlameDraw.gradient(tiers, 0.75f - 0.5f * s));
    }

    private static void armCube(PoseStack.Pose pose, VertexConsumer vc, int i, float reach, float lick, float age,
                                int seed, int[] tiers, int alpha, float t, float swell) {
        // This phase advances 0.045 per tick, so a cube lives about 22 ticks and hides for the
        // last 5%.
        float u = VoxelFlameDraw.noise01(seed, i, 0) + age * SCROLL;
        u -= Mth.floor(u);
        if (u > POP_AT) return;

        // The tier follows the life phase in quarters. Each later tier is 20% dimmer and 16%
        // smaller.
        int tier = Math.min(3, (int) (u * 4));
        float s = seat(seed, i, 7); // position seat: scale, fade, and the lick length ride it
        float scale = farScale(s);
        int a = (int) (alpha * (1f - 0.2f * tier) * (1f - FAR_ALPHA_FALL * s));
        if (a <= 1) return;
        // Golden-angle steps spread consecutive cubes evenly around the arm; the noise adds a
        // little jitter.
        float ai = i * GOLDEN + VoxelFlameDraw.noise01(seed, i, 1) * 0.8f;
        float c = Mth.cos(ai), sn = Mth.sin(ai);
        // Dividing by the larger of |cos| and |sin| puts the point on a square, not a circle, so
        // cubes hug the square arm. At 45° this lands on the corner (r, r).
        float m = Math.max(Math.abs(c), Math.abs(sn));
        float r = (SURF + LICK_LIFT * u) * (1f + BD_RING_GAIN * swell);
        float sway = 0.02f * Mth.sin(u * 6.8f + seed * 0.19f + age * 0.12f);
        float cx = (c / m) * r + sway;
        float cz = (sn / m) * r;
        // The seat picks the height up the arm; the lick adds a rise over the cube's life.
        float climb = lick * scale;
        // The climb is shortened by the seat scale, so far cubes rise less. The top stays at or
        // below reach.
        float cy = -HAND_TIP + s * (reach - climb) + u * climb;
        float half = (CUBE_HALF_MIN + CUBE_HALF_SPAN * VoxelFlameDraw.noise01(seed, i, 2))
                * (1f + 0.5f * t) * (1f + BD_CUBE_GAIN * swell) * (1f - 0.16f * tier) * scale;
        // The % 3 keeps a noise value of 1.0 on a valid axis.
        int axis = (int) (VoxelFlameDraw.noise01(seed, i, 3) * 3) % 3;
        float spin = (0.06f + 0.12f * VoxelFlameDraw.noise01(seed, i, 4))
                * (VoxelFlameDraw.noise01(seed, i, 5) > 0.5f ? 1f : -1f);
        float ang = VoxelFlameDraw.noise01(seed, i, 6) * 6.2832f + age * spin;
        VoxelFlameDraw.cube(pose, vc, cx, cy, cz, half, axis, ang, a, tiers[tier]);
    }
}
