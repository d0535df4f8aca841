package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The piloted stone mech: a broad torso with a cockpit block, heavy arms and stubby legs. It rises out of
 * the ground while assembling and animates its three actions (swing, throw, pound) from their progress.
 */
public class StoneMechModel extends EntityModel<StoneMechRenderState> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("stone_mech"), "main");

    /** Action ids, as the mech syncs them. */
    private static final byte SWING = 1, THROW = 2, POUND = 3;
    /** Ticks the mech takes to assemble; its age counts from spawning. */
    private static final float ASSEMBLE_TICKS = 30F;
    private static final float GROUND_Y = 24F;

    private final ModelPart[] parts;
    private final ModelPart body;
    private final ModelPart rightArm, leftArm;
    private final ModelPart rightLeg, leftLeg;

    public StoneMechModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
        this.parts = new ModelPart[] { body, rightArm, leftArm, rightLeg, leftLeg };
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-12F, -20F, -7F, 24F, 20F, 14F), PartPose.offset(0F, 6F, 0F));
        body.addOrReplaceChild("cockpit", CubeListBuilder.create()
                .texOffs(76, 0).addBox(-5F, -6F, -5F, 10F, 6F, 10F), PartPose.offset(0F, -20F, 0F));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(0, 34).addBox(-8F, -3F, -4F, 8F, 24F, 8F), PartPose.offset(-12F, -11F, 0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().mirror()
                .texOffs(0, 34).addBox(0F, -3F, -4F, 8F, 24F, 8F), PartPose.offset(12F, -11F, 0F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(32, 34).addBox(-4.5F, 0F, -4.5F, 9F, 18F, 9F), PartPose.offset(-6F, 6F, 0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().mirror()
                .texOffs(32, 34).addBox(-4.5F, 0F, -4.5F, 9F, 18F, 9F), PartPose.offset(6F, 6F, 0F));
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(StoneMechRenderState state) {
        super.setupAnim(state);
        float speed = Math.min(state.walkAnimationSpeed, 1F);
        float stride = Mth.cos(state.walkAnimationPos * 0.45F) * 0.8F * speed;
        rightLeg.xRot = stride;
        leftLeg.xRot = -stride;
        rightArm.xRot = -0.5F * stride;
        leftArm.xRot = 0.5F * stride;

        float p = state.actionProgress;
        switch (state.action) {
            case SWING -> {
                // A flat sweep of the right arm across the front.
                rightArm.xRot = -1.5F;
                rightArm.yRot = Mth.lerp(p, 1.0F, -1.2F);
                body.yRot = 0.35F * Mth.sin(p * (float) Math.PI);
            }
            case THROW -> {
                // Both arms wind up overhead for the first half, then hurl forward.
                float arms = p < 0.5F ? -2.9F * (p / 0.5F) : -2.9F + 2.0F * ((p - 0.5F) / 0.5F);
                rightArm.xRot = leftArm.xRot = arms;
                body.xRot = p < 0.5F ? -0.15F * p / 0.5F : -0.15F + 0.4F * (p - 0.5F) / 0.5F;
            }
            case POUND -> {
                // Raise both fists, then slam them down, leaning into the blow.
                float lift = p < 0.6F ? p / 0.6F : 1F - (p - 0.6F) / 0.4F;
                rightArm.xRot = leftArm.xRot = -2.6F * lift;
                body.xRot = p < 0.6F ? 0F : 0.3F * (p - 0.6F) / 0.4F;
            }
            default -> {
            }
        }

        if (state.assembling) {
            // Every piece starts at ground level and rises into place, easing in.
            float a = 1F - Mth.clamp(state.ageInTicks / ASSEMBLE_TICKS, 0F, 1F);
            for (ModelPart part : parts) part.y += a * a * (GROUND_Y - part.y);
        }
    }
}
