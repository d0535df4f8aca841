package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.LeviathanEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The Leviathan's body: an armored walker on two short legs, with two mirrored
 * shoulder-mounted cannons.
 *
 * <p>The ranged phases (salvo, beam, brace) and the per-cannon states are animated
 * procedurally here from the extracted {@link LeviathanRenderState}.
 *
 * <p>Both cannon part poses are assigned in full every frame, since the model is shared
 * across entities and any value not set here would carry over from the last one rendered.
 */
public class LeviathanModel extends EntityModel<LeviathanRenderState> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("awakened", "leviathan"), "main");

    /** The feet anchor: root sits here and all geometry is authored below it. */
    private static final float FEET_ANCHOR = 24.0f;

    private final ModelPart root;
    private final ModelPart pelvis;
    private final ModelPart hullLower;
    private final ModelPart hullUpper;
    private final ModelPart coreSeam;
    private final ModelPart sensorHead;
    private final ModelPart cannonR;
    private final ModelPart cannonL;
    private final ModelPart leftThigh;
    private final ModelPart rightThigh;
    private final ModelPart leftShin;
    private final ModelPart rightShin;

    /**
     * Child lookups must use the names given in createBodyLayer. core_seam, sensor_head and the
     * shins are nested, so they are fetched from their parent part, not from root.
     */
    public LeviathanModel(ModelPart root) {
        super(root);
        this.root = root;
        this.pelvis = root.getChild("pelvis");
        this.hullLower = root.getChild("hull_lower");
        this.hullUpper = root.getChild("hull_upper");
        this.coreSeam = hullLower.getChild("core_seam");
        this.sensorHead = hullUpper.getChild("sensor_head");
        this.cannonR = root.getChild("cannon_r");
        this.cannonL = root.getChild("cannon_l");
        this.rightThigh = root.getChild("right_thigh");
        this.leftThigh = root.getChild("left_thigh");
        this.rightShin = rightThigh.getChild("right_shin");
        this.leftShin = leftThigh.getChild("left_shin");
    }

    /**
     * Geometry hangs from a hip line 24 units above the feet. setupAnim puts root at y 24 and the
     * parts at -24, and thigh 12 + shin 12 reach back down to the feet.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        root.addOrReplaceChild("pelvis",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-15.0f, -10.0f, -8.0f, 30.0f, 10.0f, 16.0f, new CubeDeformation(0.0f))
                , PartPose.offset(0.0f, -FEET_ANCHOR, 0.0f));

        // Armored hull: lower body with the core seam on its front, upper hull carrying the sensor head.
        PartDefinition hullLower = root.addOrReplaceChild("hull_lower",
                CubeListBuilder.create()
                        .texOffs(0, 30).addBox(-19.0f, -18.0f, -11.0f, 38.0f, 18.0f, 22.0f, new CubeDeformation(0.0f))
                , PartPose.offset(0.0f, -34.0f, 0.0f));
        // The seam spans z -12 to -10, so it stands proud of the lower hull's front face at z -11.
        hullLower.addOrReplaceChild("core_seam", CubeListBuilder.create()
                        .texOffs(120, 0).addBox(-4.0f, -16.0f, -12.0f, 8.0f, 14.0f, 2.0f, new CubeDeformation(0.0f))
                , PartPose.offset(0.0f, 0.0f, 0.0f));

        PartDefinition hullUpper = root.addOrReplaceChild("hull_upper",
                CubeListBuilder.create()
                        .texOffs(0, 72).addBox(-22.0f, -16.0f, -12.0f, 44.0f, 16.0f, 24.0f, new CubeDeformation(0.0f))
                , PartPose.offset(0.0f, -52.0f, 0.0f));
        PartDefinition sensorHead = hullUpper.addOrReplaceChild("sensor_head",
                CubeListBuilder.create()
                        .texOffs(0, 114).addBox(-7.0f, -10.0f, -8.0f, 14.0f, 10.0f, 8.0f, new CubeDeformation(0.0f))
                , PartPose.offset(0.0f, -16.0f, -3.0f));
        // The visor's front at z -9 sits one unit ahead of the sensor head's face at z -8.
        sensorHead.addOrReplaceChild("visor",
                CubeListBuilder.create()
                        .texOffs(60, 114).addBox(-6.0f, -7.0f, -9.0f, 12.0f, 3.0f, 1.0f, new CubeDeformation(0.0f))
                , PartPose.offset(0.0f, 0.0f, 0.0f));

        // Cannons: mount block, barrel and muzzle cap, tilted back at rest; the left one is mirrored.
        root.addOrReplaceChild("cannon_r",
                CubeListBuilder.create()
                        .texOffs(120, 30).addBox(-5.0f, -2.0f, -5.0f, 10.0f, 10.0f, 10.0f, new CubeDeformation(0.0f))
                        .texOffs(120, 52).addBox(-4.0f, -26.0f, -4.0f, 8.0f, 24.0f, 8.0f, new CubeDeformation(0.0f))
                        .texOffs(160, 30).addBox(-5.0f, -30.0f, -5.0f, 10.0f, 5.0f, 10.0f, new CubeDeformation(0.0f))
                , PartPose.offsetAndRotation(-12.0f, -60.0f, 8.0f, -0.5f, 0.0f, 0.0f));
        // Mirrors cannon_r across x (12 vs -12) with flipped UVs on the same texture offsets. The
        // rest pitch -0.5 equals restPitch in setupAnim.
        root.addOrReplaceChild("cannon_l",
                CubeListBuilder.create()
                        .texOffs(120, 30).mirror().addBox(-5.0f, -2.0f, -5.0f, 10.0f, 10.0f, 10.0f, new CubeDeformation(0.0f)).mirror(false)
                        .texOffs(120, 52).mirror().addBox(-4.0f, -26.0f, -4.0f, 8.0f, 24.0f, 8.0f, new CubeDeformation(0.0f)).mirror(false)
                        .texOffs(160, 30).mirror().addBox(-5.0f, -30.0f, -5.0f, 10.0f, 5.0f, 10.0f, new CubeDeformation(0.0f)).mirror(false)
                , PartPose.offsetAndRotation(12.0f, -60.0f, 8.0f, -0.5f, 0.0f, 0.0f));

        // Legs: thigh and shin per side, hung from the hip line; the left side is mirrored.
        PartDefinition rightHip = root.addOrReplaceChild("right_thigh",
                CubeListBuilder.create()
                        .texOffs(180, 60).addBox(-6.0f, 0.0f, -6.0f, 12.0f, 12.0f, 12.0f, new CubeDeformation(0.0f))
                , PartPose.offset(-10.0f, -FEET_ANCHOR, 0.0f));
        rightHip.addOrReplaceChild("right_shin", CubeListBuilder.create()
                        .texOffs(180, 90).addBox(-7.0f, 0.0f, -7.0f, 14.0f, 12.0f, 14.0f, new CubeDeformation(0.0f))
                , PartPose.offset(0.0f, 12.0f, 0.0f));
        PartDefinition leftHip = root.addOrReplaceChild("left_thigh",
                CubeListBuilder.create()
                        .texOffs(180, 60).mirror().addBox(-6.0f, 0.0f, -6.0f, 12.0f, 12.0f, 12.0f, new CubeDeformation(0.0f)).mirror(false)
                , PartPose.offset(10.0f, -FEET_ANCHOR, 0.0f));
        leftHip.addOrReplaceChild("left_shin", CubeListBuilder.create()
                        .texOffs(180, 90).mirror().addBox(-7.0f, 0.0f, -7.0f, 14.0f, 12.0f, 14.0f, new CubeDeformation(0.0f)).mirror(false)
                , PartPose.offset(0.0f, 12.0f, 0.0f));

        // Every texOffs region above must fit inside this 256 x 256 texture.
        return LayerDefinition.create(mesh, 256, 256);
    }

    /**
     * One cannon (mount block, barrel and muzzle cap), optionally mirrored.
     */
    private static CubeListBuilder cannonBarrel(boolean mirror) {
        CubeListBuilder body = CubeListBuilder.create();
        if (mirror) {
            body.mirror();
        }
        return body.texOffs(120, 30).addBox(-5.0f, -2.0f, -5.0f, 10.0f, 10.0f, 10.0f)
                .texOffs(120, 52).addBox(-4.0f, -26.0f, -4.0f, 8.0f, 24.0f, 8.0f)
                .texOffs(160, 30).addBox(-5.0f, -30.0f, -5.0f, 10.0f, 5.0f, 10.0f);
    }

    @Override
    public void setupAnim(LeviathanRenderState state) {
        // Runs before any pose is written here, so the assignments below are the final values for
        // this frame.
        super.setupAnim(state);

        float walkPos = state.walkAnimationPos;
        // Capped so leg swing never exceeds 0.5 rad at the thigh or 0.3 rad at the shin.
        float walkSpeed = Math.min(state.walkAnimationSpeed, 1.0f);
        float age = state.ageInTicks;
        // Degrees. Scaled by 0.4 below, so a 45 degree yaw turns the head about 0.31 rad.
        float netHeadYaw = state.yRot;        // yaw in degrees (LivingEntityRenderState.yRot)
        float attackProgress = state.attackProgress;

        byte phase = state.phase;
        byte escalation = state.escalation;
        float p = state.phaseProgress;
        byte stateR = state.cannonR;
        byte stateL = state.cannonL;
        float death = state.deathTime;
        // State 3 or above counts as destroyed, and 2 as damaged. smoothedPhaseProgress uses the
        // same threshold to count live cannons.
        boolean deadR = stateR >= 3;
        boolean deadL = stateL >= 3;

        float rootPitch = 0.0f;
        float rootRoll = Mth.cos(age * 0.04f) * 0.03f;
        float rootBob = 0.0f;
        float brace = 0.0f;
        float hullRoll = 0.0f;
        float sensorTilt = 0.0f;
        float legSpread = 0.0f;
        // Assigned, not added, so the later recoil and brace offsets start from the base -52 each
        // frame.
        hullUpper.y = -52.0f + Mth.cos(age * 0.06f) * 0.6f;

        // Walk cycle: the thighs swing in opposition, the shins flex only on part of each swing.
        leftThigh.xRot = Mth.cos(walkPos * 0.5f) * 0.5f * walkSpeed;
        // The +PI offset swings the right thigh opposite the left.
        rightThigh.xRot = Mth.cos(walkPos * 0.5f + Mth.PI) * 0.5f * walkSpeed;
        // The clamp keeps only the positive half of the cosine, so the shin bends one way only. It
        // leads its thigh by 1 rad.
        leftShin.xRot = Math.max(0.0f, Mth.cos(walkPos * 0.5f + 1.0f)) * 0.3f * walkSpeed;
        rightShin.xRot = Math.max(0.0f, Mth.cos(walkPos * 0.5f + Mth.PI + 1.0f)) * 0.3f * walkSpeed;

        sensorHead.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.4f;

        // Idle cannon hold: tilted back at rest, gently swaying in opposite rolls.
        float restPitch = -0.5f;
        float sway = Mth.sin(age * 0.05f) * 0.03f;
        // Later blocks override earlier ones in order: phase, damage, destroyed, melee,
        // escalation, then death.
        float targetPitchR = restPitch;
        float targetPitchL = restPitch;
        float targetRollR = sway;
        float targetRollL = -sway;
        float targetYawR = 0.0f;
        float targetYawL = 0.0f;

        // Salvo: the length is windup plus 12 ticks, which must match case 1 of
        // smoothedPhaseProgress.
        if (phase == 1) {
            AnimEnvelopes.Phases salvo = AnimEnvelopes.Phases.of(
                    LeviathanEntity.salvoWindupTicks(escalation), 12);
            float antic = AnimEnvelopes.antic(salvo, p);
            float strike = AnimEnvelopes.strike(salvo, p);
            float jolt = AnimEnvelopes.jolt(salvo, p, 2);
            float tremor = AnimEnvelopes.tremor(salvo, p, age, 0.025f);
            // At full windup (antic 1, strike and jolt 0) the pitch is -0.5 - 1.1 = -1.6 rad.
            float elevation = restPitch - 1.1f * antic + 0.2f * strike - 0.45f * jolt;
            if (!deadR) { targetPitchR = elevation; targetRollR += tremor; }
            if (!deadL) { targetPitchL = elevation; targetRollL -= tremor; }
            rootPitch += 0.04f * antic + 0.05f * jolt;           // lean back on the volley
            hullUpper.y += 1.2f * jolt;                          // recoil kick
        } else if (phase == 2) {
            // Live cannons set the sweep length and arc. smoothedPhaseProgress counts them the
            // same way so p stays in step.
            int alive = (deadR ? 0 : 1) + (deadL ? 0 : 1);
            AnimEnvelopes.Phases beam = AnimEnvelopes.Phases.of(
                    LeviathanEntity.beamWindupTicks(escalation), LeviathanEntity.beamSweepTicks(alive));
            float antic = AnimEnvelopes.antic(beam, p);
            float strike = AnimEnvelopes.strike(beam, p);
            float tremor = AnimEnvelopes.tremor(beam, p, age, 0.02f);
            // Past hitFrac the beam is sweeping, and aim is held at 1.
            boolean sweep = p >= beam.hitFrac();
            float aim = sweep ? 1.0f : Math.min(1.0f, antic + strike);
            float elevation = restPitch + 0.7f * aim + 0.1f * strike;
            float yaw = 0.0f;
            float shudder = 0.0f;
            if (sweep) {
                // Maps the sweep part of p onto 0..1. The max guard avoids dividing by zero when
                // hitFrac is 1.
                float sp = (p - beam.hitFrac()) / Math.max(0.0001f, 1.0f - beam.hitFrac());
                // Centred on zero: a 90 degree arc runs from -0.785 to +0.785 rad. Both cannons
                // share the yaw.
                yaw = (sp - 0.5f) * (float) Math.toRadians(LeviathanEntity.beamArcDegrees(alive));
                shudder = Mth.sin(age * 1.4f) * 0.03f;   // fast shake while the beam sweeps
            }
            // During the sweep both cannons get the same shudder, and during the windup the tremor
            // is mirrored.
            if (!deadR) { targetPitchR = elevation; targetRollR += (sweep ? shudder : tremor); targetYawR = yaw; }
            if (!deadL) { targetPitchL = elevation; targetRollL += (sweep ? shudder : -tremor); targetYawL = yaw; }
            sensorTilt += 0.12f * antic;                         // the sensor head dips during the windup
            rootPitch -= 0.03f * strike;
        } else if (phase == 3) {
            // 20-tick windup plus 10, which must equal the 30 in smoothedPhaseProgress.
            AnimEnvelopes.Phases brace3 = AnimEnvelopes.Phases.of(20, 10);
            float antic = AnimEnvelopes.antic(brace3, p);
            float strike = AnimEnvelopes.strike(brace3, p);
            float jolt = AnimEnvelopes.jolt(brace3, p, 2);
            // Positive y is downward in model space, so at full windup the body sinks 8 units. On
            // the strike it rises 1.5 above rest.
            brace = 8.0f * antic - 1.5f * strike;                 // crouch, then spring back up
            hullRoll += AnimEnvelopes.tremor(brace3, p, age, 0.02f);
            rootPitch += 0.05f * antic - 0.08f * strike;          // brace forward, then shoved back
            rootBob += 2.0f * jolt;
            // Each jolt tips the guns up a little.
            if (!deadR) targetPitchR -= 0.2f * jolt;
            if (!deadL) targetPitchL -= 0.2f * jolt;
        }

        // Cannon state 2: the gun droops and jitters.
        if (stateR == 2) {
            targetPitchR += 0.3f + Mth.sin(age * 1.7f) * 0.09f;
            targetRollR += 0.12f;
        }
        // Roll sign is mirrored from the right cannon.
        if (stateL == 2) {
            targetPitchL += 0.3f + Mth.sin(age * 1.7f) * 0.09f;
            targetRollL -= 0.12f;
        }

        // Destroyed cannon: hangs limp, tilted outward.
        if (deadR) { targetPitchR = 1.2f; targetRollR = -0.5f; targetYawR = 0.0f; }
        // Assigned, not added, so a destroyed cannon ignores every phase, damage and jitter offset
        // above.
        if (deadL) { targetPitchL = 1.2f; targetRollL = 0.5f; targetYawL = 0.0f; }

        // Melee attack: the whole chassis pitches through the swing.
        if (attackProgress > 0.0f) {
            // Peaks at -0.18 rad halfway through the swing and returns to 0 at the end.
            rootPitch -= 0.18f * Mth.sin(attackProgress * Mth.PI);
        }

        if (escalation >= 3) {
            rootPitch -= 0.12f;
            if (!deadR) targetRollR += Mth.sin(age * 0.4f) * 0.06f;  // jitter on both guns
            if (!deadL) targetRollL -= Mth.sin(age * 0.4f) * 0.06f;
        }

        // Death: the idle motion stops, the sensor slumps, each cannon kicks up once (at
        // death-time 20 and 45), and the body finally lists to one side and sinks.
        if (death > 0.0f || phase == 4) {
            // Clamps a negative death time. Phase 4 with death time 0 gives the pose at the start
            // of the collapse.
            float dt = Math.max(0.0f, death);
            hullUpper.y = -52.0f;            // cancel the idle float
            rootPitch = 0.0f;
            hullRoll = 0.0f;
            brace = 0.0f;                     // no recoil crouch frozen into the corpse
            // Ramps from 0 to 1 over the first 20 death ticks.
            float seizeT = Math.min(1.0f, dt / 20.0f);
            sensorTilt = 0.5f * seizeT;
            float droop = Mth.lerp(seizeT, restPitch, 0.2f);
            // At tick 20 the factor is 1 (pitch -1.2) and it fades to 0 by tick 35. At 27.5 the
            // pitch is halfway back.
            float tumbleR = dt >= 20.0f ? Math.max(0.0f, 1.0f - (dt - 20.0f) / 15.0f) : 0.0f;
            float tumbleL = dt >= 45.0f ? Math.max(0.0f, 1.0f - (dt - 45.0f) / 15.0f) : 0.0f;
            // A cannon already destroyed settles at 0.9, and a live one at the droop angle.
            targetPitchR = Mth.lerp(tumbleR, deadR ? 0.9f : droop, -1.2f);
            targetPitchL = Mth.lerp(tumbleL, deadL ? 0.9f : droop, -1.2f);
            targetRollR = deadR ? -0.35f : 0.0f;
            targetRollL = deadL ? 0.35f : 0.0f;
            targetYawR = 0.0f;
            targetYawL = 0.0f;
            // From death-time 70 to 90 the body rolls, drops and the legs splay.
            float tB = Mth.clamp((dt - 70.0f) / 20.0f, 0.0f, 1.0f);
            // Assigned, which replaces the idle sway. At tick 80 (tB 0.5) the roll is 0.09 rad and
            // the drop is 3 units.
            rootRoll = 0.18f * tB;
            rootBob += 6.0f * tB;
            legSpread = 0.15f * tB;
        }

        // Apply the computed animation state.
        root.y = FEET_ANCHOR + rootBob;
        root.xRot = rootPitch;
        root.zRot = rootRoll;
        pelvis.y = -FEET_ANCHOR + brace;
        // -34 is the hull's layer offset. Brace lowers pelvis and both hulls together.
        hullLower.y = -FEET_ANCHOR - 10.0f + brace;
        hullUpper.y += brace;
        hullUpper.zRot = hullRoll;
        sensorHead.xRot = sensorTilt;
        // Opposite signs splay the legs outward symmetrically.
        leftThigh.zRot = -legSpread;
        rightThigh.zRot = legSpread;

        // All six cannon rotations are written every frame because the model is shared across
        // entities.
        cannonR.xRot = targetPitchR;
        cannonR.yRot = targetYawR;
        cannonR.zRot = targetRollR;
        cannonL.xRot = targetPitchL;
        cannonL.yRot = targetYawL;
        cannonL.zRot = targetRollL;
    }

    /**
     * Advances the synced phase progress by the partial tick over the phase's total length,
     * so phase animations move smoothly between ticks. Capped at 1; unchanged for phases
     * without a length.
     */
    public static float smoothedPhaseProgress(
            float prevProgress, byte phase, byte escalation, byte stateR, byte stateL, float partialTick) {
        // Same threshold as setupAnim: a state below 3 is live.
        int alive = (stateR < 3 ? 1 : 0)
                + (stateL < 3 ? 1 : 0);
        int total = switch (phase) {
            case 1 ->
                    LeviathanEntity.salvoWindupTicks(escalation) + 12;
            case 2 ->
                    LeviathanEntity.beamWindupTicks(escalation) + LeviathanEntity.beamSweepTicks(alive);
            case 3 -> 30;
            default -> 0;
        };
        // With a total of 30 and partial tick 0.5 this adds about 0.017. Phases 0 and 4 have no
        // length and pass through unchanged.
        return total > 0 ? Math.min(1.0f, prevProgress + partialTick / total) : prevProgress;
    }
}
