/*
 * Defines a tall humanoid mesh for the Sentinel and poses it each frame from a
 * SentinelRenderState. createBodyLayer builds the part tree on a 256x256 texture, and the
 * constructor fetches the animated parts by the same child names. setupAnim resets those parts to
 * a neutral stance, then layers on idle sway, the walk cycle, head look, escalation lean, hover
 * and shield. It applies the action pose from applyAction last. Later steps add to rotations with
 * +=, so the reset at the top is what stops angles piling up across frames.
 */
package com.fensaro.awakened.client.render;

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

public class SentinelModel extends EntityModel<SentinelRenderState> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("awakened", "sentinel"), "main");

    /**
     * The legs bottom out at y=0 relative to root (-66 + 26 + 33 + 7). Placing root at 24
     * therefore puts the feet on the 24-unit floor line used by vanilla entity models.
     */
    private static final float FEET_ANCHOR = 24f;
    private static final float DEG = (float) Math.PI / 180f;
    private static final float PI = (float) Math.PI;

    private final ModelPart root, pelvis, abdomen, chest, head;
    private final ModelPart rightArm, leftArm, rightFore, leftFore;
    private final ModelPart rightThigh, leftThigh, rightShin, leftShin;

    /**
     * Child names must match createBodyLayer exactly. Head, forearms and shins are looked up under
     * their parents, so they follow the chest bob and the limb swing. Fists, feet, visor, seam and
     * vent are not kept and simply ride along with their parents.
     */
    public SentinelModel(ModelPart root) {
        super(root);
        this.root = root;
        this.pelvis = root.getChild("pelvis");
        this.abdomen = root.getChild("abdomen");
        this.chest = root.getChild("chest");
        this.head = chest.getChild("head");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightFore = rightArm.getChild("right_fore");
        this.leftFore = leftArm.getChild("left_fore");
        this.rightThigh = root.getChild("right_thigh");
        this.leftThigh = root.getChild("left_thigh");
        this.rightShin = rightThigh.getChild("right_shin");
        this.leftShin = leftThigh.getChild("left_shin");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Y points down in model space, so negative offsets stack parts upward: pelvis at -60,
        // abdomen at -74, chest at -92. The head sits 18 above the chest, with its top at -122.
        root.addOrReplaceChild("pelvis",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-11f, -14f, -6f, 22f, 14f, 12f, new CubeDeformation(0f)),
                PartPose.offset(0f, -60f, 0f));

        root.addOrReplaceChild("abdomen",
                CubeListBuilder.create().texOffs(0, 32)
                        .addBox(-10f, -18f, -6f, 20f, 18f, 12f, new CubeDeformation(0f)),
                PartPose.offset(0f, -74f, 0f));

        PartDefinition chest = root.addOrReplaceChild("chest",
                CubeListBuilder.create().texOffs(0, 64)
                        .addBox(-14f, -18f, -7f, 28f, 18f, 14f, new CubeDeformation(0f)),
                PartPose.offset(0f, -92f, 0f));

        PartDefinition head = chest.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 100)
                        .addBox(-6f, -12f, -6f, 12f, 12f, 12f, new CubeDeformation(0f)),
                PartPose.offset(0f, -18f, 0f));
        // The visor's front face at z -6.6 sits 0.6 in front of the head's front at -6, so the two
        // faces do not overlap.
        head.addOrReplaceChild("visor",
                CubeListBuilder.create().texOffs(48, 100)
                        .addBox(-5f, -9f, -6.6f, 10f, 3f, 1f, new CubeDeformation(0f)),
                PartPose.offset(0f, 0f, 0f));

        // The seam likewise stands 0.6 in front of the chest's front face at -7. The vent spans z
        // 5..7 and ends on the chest's back face.
        chest.addOrReplaceChild("core_seam",
                CubeListBuilder.create().texOffs(140, 100)
                        .addBox(-2f, -16f, -7.6f, 4f, 16f, 2f, new CubeDeformation(0f)),
                PartPose.offset(0f, 0f, 0f));

        chest.addOrReplaceChild("back_vent",
                CubeListBuilder.create().texOffs(96, 100)
                        .addBox(-8f, -16f, 5f, 16f, 16f, 2f, new CubeDeformation(0f)),
                PartPose.offset(0f, 0f, 0f));

        // The shoulder block and upper arm share one pivot. The forearm hangs 30 below it and the
        // fist 26 below that, so a hanging fist ends at y -38.
        PartDefinition rightArm = root.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(90, 0)
                        .addBox(-7f, -6f, -7f, 14f, 10f, 14f, new CubeDeformation(0f))
                        .texOffs(90, 24)
                        .addBox(-5f, 0f, -5f, 10f, 30f, 10f, new CubeDeformation(0f)),
                PartPose.offset(-15f, -106f, 0f));
        PartDefinition rightFore = rightArm.addOrReplaceChild("right_fore",
                CubeListBuilder.create().texOffs(130, 0)
                        .addBox(-5f, 0f, -5f, 10f, 26f, 10f, new CubeDeformation(0f)),
                PartPose.offset(0f, 30f, 0f));
        rightFore.addOrReplaceChild("right_fist",
                CubeListBuilder.create().texOffs(172, 0)
                        .addBox(-6f, 0f, -6f, 12f, 12f, 12f, new CubeDeformation(0f)),
                PartPose.offset(0f, 26f, 0f));

        // mirror() flips the UVs so the left limbs reuse the right limbs' texture regions.
        // mirror(false) after each box stops the flag spilling onto the next box.
        PartDefinition leftArm = root.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(90, 0).mirror()
                        .addBox(-7f, -6f, -7f, 14f, 10f, 14f, new CubeDeformation(0f)).mirror(false)
                        .texOffs(90, 24).mirror()
                        .addBox(-5f, 0f, -5f, 10f, 30f, 10f, new CubeDeformation(0f)).mirror(false),
                PartPose.offset(15f, -106f, 0f));
        PartDefinition leftFore = leftArm.addOrReplaceChild("left_fore",
                CubeListBuilder.create().texOffs(130, 0).mirror()
                        .addBox(-5f, 0f, -5f, 10f, 26f, 10f, new CubeDeformation(0f)).mirror(false),
                PartPose.offset(0f, 30f, 0f));
        leftFore.addOrReplaceChild("left_fist",
                CubeListBuilder.create().texOffs(172, 0).mirror()
                        .addBox(-6f, 0f, -6f, 12f, 12f, 12f, new CubeDeformation(0f)).mirror(false),
                PartPose.offset(0f, 26f, 0f));

        // The hips sit at x ±6, y -66, inside the pelvis box that spans y -74 to -60. The shin and
        // foot are chained at 26 and 33 so they bend with the thigh.
        PartDefinition rightThigh = root.addOrReplaceChild("right_thigh",
                CubeListBuilder.create().texOffs(160, 64)
                        .addBox(-4.5f, 0f, -4.5f, 9f, 26f, 9f, new CubeDeformation(0f)),
                PartPose.offset(-6f, -66f, 0f));
        PartDefinition rightShin = rightThigh.addOrReplaceChild("right_shin",
                CubeListBuilder.create().texOffs(90, 110)
                        .addBox(-5.5f, 0f, -5.5f, 11f, 33f, 11f, new CubeDeformation(0f)),
                PartPose.offset(0f, 26f, 0f));
        rightShin.addOrReplaceChild("right_foot",
                CubeListBuilder.create().texOffs(150, 110)
                        .addBox(-6f, 0f, -9f, 12f, 7f, 16f, new CubeDeformation(0f)),
                PartPose.offset(0f, 33f, 0f));

        PartDefinition leftThigh = root.addOrReplaceChild("left_thigh",
                CubeListBuilder.create().texOffs(160, 64).mirror()
                        .addBox(-4.5f, 0f, -4.5f, 9f, 26f, 9f, new CubeDeformation(0f)).mirror(false),
                PartPose.offset(6f, -66f, 0f));
        PartDefinition leftShin = leftThigh.addOrReplaceChild("left_shin",
                CubeListBuilder.create().texOffs(90, 110).mirror()
                        .addBox(-5.5f, 0f, -5.5f, 11f, 33f, 11f, new CubeDeformation(0f)).mirror(false),
                PartPose.offset(0f, 26f, 0f));
        leftShin.addOrReplaceChild("left_foot",
                CubeListBuilder.create().texOffs(150, 110).mirror()
                        .addBox(-6f, 0f, -9f, 12f, 7f, 16f, new CubeDeformation(0f)).mirror(false),
                PartPose.offset(0f, 33f, 0f));

        return LayerDefinition.create(mesh, 256, 256);
    }

    @Override
    public void setupAnim(SentinelRenderState state) {
        super.setupAnim(state);

        float swing = state.walkAnimationPos;
        // Limb swing scales with walk speed, capped at 1 so fast movement does not overswing.
        float gait = Math.min(state.walkAnimationSpeed, 1.0f);
        float age = state.ageInTicks;
        byte action = state.action;
        float p = state.actionProgress;
        byte escalation = state.escalation;
        boolean hovering = state.hovering;
        boolean shielded = state.shielded;
        float headYaw = state.yRot;
        float headPitch = state.xRot;

        // Every rotation that later steps change with += is zeroed here first; otherwise last
        // frame's angles would accumulate.
        root.y = FEET_ANCHOR;
        root.xRot = 0f;
        // A slow idle sway of ±0.02 rad with a period of about 157 ticks (2π/0.04).
        root.zRot = Mth.cos(age * 0.04f) * 0.02f;
        chest.xRot = abdomen.xRot = rightArm.xRot = leftArm.xRot = rightArm.zRot = leftArm.zRot
                = rightFore.xRot = leftFore.xRot = rightThigh.xRot = leftThigh.xRot
                        = rightThigh.zRot = leftThigh.zRot = rightShin.xRot = leftShin.xRot = 0f;

        // A breathing bob of ±0.4 around the chest's -92 rest offset, which the head rides as a
        // child.
        chest.y = -92f + Mth.cos(age * 0.07f) * 0.4f;
        rightArm.zRot = 0.06f;
        leftArm.zRot = -0.06f;

        // The head follows 60% of yaw and 50% of pitch, converted from degrees; a 30° yaw becomes
        // 18°, about 0.31 rad.
        head.yRot = headYaw * DEG * 0.6f;
        head.xRot = headPitch * DEG * 0.5f;

        // Thighs swing ±0.7 rad in opposite phase. The shins bend only on the positive half of a
        // cosine lagging 1.2 rad behind. Each arm swings opposite to the leg on its side.
        rightThigh.xRot += Mth.cos(swing * 0.5f) * 0.7f * gait;
        leftThigh.xRot += Mth.cos(swing * 0.5f + PI) * 0.7f * gait;
        rightShin.xRot += Math.max(0f, Mth.cos(swing * 0.5f + 1.2f)) * 0.5f * gait;
        leftShin.xRot += Math.max(0f, Mth.cos(swing * 0.5f + PI + 1.2f)) * 0.5f * gait;
        rightArm.xRot += Mth.cos(swing * 0.5f + PI) * 0.4f * gait;
        leftArm.xRot += Mth.cos(swing * 0.5f) * 0.4f * gait;

        // At escalation 3 and above the body leans forward and the chest trembles, except during
        // action 14, which sets its own hunch.
        if (escalation >= 3 && action != 14) {
            root.xRot += 0.06f;
            chest.zRot = Mth.sin(age * 0.8f) * 0.015f;
        }

        // Hovering tucks the legs and replaces root.y, so the ±0.6 bob stays centred on
        // FEET_ANCHOR.
        if (hovering) {
            rightThigh.xRot += 0.7f;
            leftThigh.xRot += 0.7f;
            rightShin.xRot += 0.6f;
            leftShin.xRot += 0.6f;
            root.xRot += 0.12f;
            root.y = FEET_ANCHOR + Mth.sin(age * 0.18f) * 0.6f;
        }

        // Plain assignment discards the walk swing on the left arm, though applyAction can still
        // add to it afterwards.
        if (shielded) {
            leftArm.xRot = -1.5f;
            leftArm.zRot = -0.5f;
            leftFore.xRot = -1.1f;
        }

        applyAction(action, p, age);
    }

    /**
     * Smoothstep 3t²-2t³ on a clamped input: t=0.25 gives 0.15625, t=0.5 gives 0.5.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private void applyAction(byte action, float p, float age) {
        // env rises over p 0..0.5 and falls over 0.5..1, peaking at 1; p=0.25 gives
        // smooth(0.5)=0.5.
        float env = p < 0.5f ? smooth(p / 0.5f) : smooth((1f - p) / 0.5f);
        // recoil ramps up between p 0.45 and 0.55 and holds 1 until 0.62. It then fades to 0 at
        // 1.0; at p=0.81 it is 0.5.
        float recoil = smooth(Mth.clamp((p - 0.45f) / 0.10f, 0f, 1f))
                * (1f - smooth(Mth.clamp((p - 0.62f) / 0.38f, 0f, 1f)));
        // hold ramps in over p 0..0.30, stays at 1 until 0.80, then eases out by 1.0, for
        // sustained poses.
        float hold = smooth(Mth.clamp(p / 0.30f, 0f, 1f))
                * (1f - smooth(Mth.clamp((p - 0.80f) / 0.20f, 0f, 1f)));

        // Action values outside 1..14, including 0, leave the base pose as it is.
        switch (action) {
            case 1: // head tilts up, body leans back slightly
                head.xRot -= 0.45f * env;
                root.xRot -= 0.04f * env;
                break;

            case 2: // head raised and sweeping sideways, legs braced apart
                head.xRot -= 0.4f * hold;
                // The sweep follows sin(p·π) rather than hold, so it peaks at 0.5 rad at p=0.5 and
                // is 0 at both ends.
                head.yRot += Mth.sin(p * PI) * 0.5f;
                rightThigh.zRot = 0.1f * hold;
                leftThigh.zRot = -0.1f * hold;
                break;

            case 3: // right leg lifts, then stomps down with a body dip
                rightThigh.xRot -= 1.1f * env;
                rightShin.xRot += 0.9f * env;
                // Positive Y is downward, so recoil sinks the body by up to 1.6 units at the
                // stomp.
                root.y += 1.6f * recoil;
                root.xRot += 0.06f * recoil;
                break;

            case 4: // right arm winds up high, then swings through
                rightArm.xRot -= 1.4f * env;
                rightFore.xRot -= 0.5f * env;
                // The wind-up and the swing overlap. At p=0.55 env is about 0.97, giving -1.36 +
                // 2.3 ≈ +0.94 rad, so the arm ends past its rest angle.
                rightArm.xRot += 2.3f * recoil;
                rightFore.xRot += 0.4f * recoil;
                break;

            case 5: // right arm held forward, shaking on release
                rightArm.xRot -= 1.2f * hold;
                rightFore.xRot -= 0.3f * hold;
                // sin(p·48) gives about 7.6 shake cycles across the action, and recoil confines
                // them to the release window.
                rightArm.xRot += Mth.sin(p * 48f) * 0.10f * recoil;
                break;

            case 6: // right arm thrusts forward with a slight body roll
                rightArm.xRot -= 1.3f * env;
                rightFore.xRot -= 0.35f * env;
                rightArm.xRot += 0.5f * recoil;
                root.zRot += 0.03f * env;
                break;

            case 7: // right arm raised, then swept outward
                rightArm.xRot -= 0.9f * env;
                rightArm.zRot += env * 0.35f + recoil * 1.3f;
                break;

            case 8: // both arms high, crash forward
                rightArm.xRot -= 2.2f * env;
                leftArm.xRot -= 2.2f * env;
                rightArm.xRot += 1.6f * recoil;
                leftArm.xRot += 1.6f * recoil;
                root.xRot += 0.10f * recoil;
                break;

            case 9: // both arms up, smaller slam
                rightArm.xRot -= 1.3f * env;
                leftArm.xRot -= 1.3f * env;
                rightArm.xRot += 0.9f * recoil;
                leftArm.xRot += 0.9f * recoil;
                root.xRot += 0.08f * recoil;
                break;

            case 10: // both arms held forward, drumming
                rightArm.xRot -= 1.4f * hold;
                leftArm.xRot -= 1.4f * hold;
                // The drumming uses age rather than p, so its rate does not depend on the action's
                // length; the two arms move mirrored.
                rightArm.zRot += Mth.sin(age * 0.6f) * 0.03f * hold;
                leftArm.zRot -= Mth.sin(age * 0.6f) * 0.03f * hold;
                break;

            case 11: // both arms forward, forearms fold on release
                rightArm.xRot -= 1.4f * env;
                leftArm.xRot -= 1.4f * env;
                rightFore.xRot -= 0.5f * recoil;
                leftFore.xRot -= 0.5f * recoil;
                break;

            case 12: // both arms overhead, one big swing
                rightArm.xRot -= 2.0f * env;
                leftArm.xRot -= 2.0f * env;
                rightFore.xRot -= 0.4f * env;
                leftFore.xRot -= 0.4f * env;
                rightArm.xRot += 1.4f * recoil;
                leftArm.xRot += 1.4f * recoil;
                break;

            case 13: { // arms spread and pulsing, head bowed
                // Driven by age, so the pulse between 0.68 and 0.92 continues for as long as the
                // action lasts.
                float gather = 0.8f + Mth.sin(age * 0.3f) * 0.12f;
                rightArm.zRot += 0.9f * gather;
                leftArm.zRot -= 0.9f * gather;
                rightArm.xRot -= 0.5f * gather;
                leftArm.xRot -= 0.5f * gather;
                head.xRot += 0.4f;
                break;
            }

            case 14: // curled hunch, sunk onto the right knee
                // These are fixed offsets with no p envelope, so the hunch appears and vanishes at
                // once when the action changes. root.y +6 sinks the body.
                root.xRot += 0.5f;
                chest.xRot += 0.35f;
                abdomen.xRot += 0.2f;
                head.xRot += 0.6f;
                root.y += 6f;
                rightThigh.xRot += 1.7f;
                rightShin.xRot += 1.6f;
                leftThigh.xRot += 0.3f;
                rightArm.xRot += 0.6f;
                leftArm.xRot += 0.6f;
                rightArm.zRot += Mth.sin(age * 1.3f) * 0.05f;
                break;

            default:
                break;
        }
    }
}
