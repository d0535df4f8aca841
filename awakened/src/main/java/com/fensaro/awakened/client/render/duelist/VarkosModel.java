package com.fensaro.awakened.client.render.duelist;

import com.fensaro.awakened.content.entity.duelist.VarkosEntity;
import com.fensaro.awakened.core.AwId;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

/**
 * Varkos, the duelist: a tall swordsman with a blade in his right hand and a sheath at his left hip. Poses
 * follow his moves: the opening bow, the slash, the lunge and the iai draw.
 */
public class VarkosModel extends EntityModel<VarkosModel.State> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("varkos"), "main");

    private static final float DEG = (float) (Math.PI / 180.0);

    /** What the pose reads: the running move and its progress. */
    public static class State extends LivingEntityRenderState {
        public byte action;
        public float actionProgress;
    }

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart rightArm, leftArm;
    private final ModelPart rightLeg, leftLeg;

    public VarkosModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.head = root.getChild("head");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(16, 16).addBox(-4F, 0F, -2F, 8F, 12F, 4F), PartPose.ZERO);
        body.addOrReplaceChild("sheath", CubeListBuilder.create()
                .texOffs(0, 48).addBox(-0.5F, 0F, -0.5F, 1F, 14F, 1F),
                PartPose.offsetAndRotation(4.5F, 10F, 0F, 0F, 0F, 1.1F));
        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4F, -8F, -4F, 8F, 8F, 8F), PartPose.ZERO);
        PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(40, 16).addBox(-3F, -2F, -2F, 4F, 12F, 4F), PartPose.offset(-5F, 2F, 0F));
        // The blade leaves the fist pointing forward.
        rightArm.addOrReplaceChild("sword", CubeListBuilder.create()
                .texOffs(8, 48).addBox(-0.5F, -0.5F, -18F, 1F, 1F, 18F), PartPose.offset(-1F, 9F, 0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().mirror()
                .texOffs(40, 16).addBox(-1F, -2F, -2F, 4F, 12F, 4F), PartPose.offset(5F, 2F, 0F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-2F, 0F, -2F, 4F, 12F, 4F), PartPose.offset(-1.9F, 12F, 0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().mirror()
                .texOffs(0, 16).addBox(-2F, 0F, -2F, 4F, 12F, 4F), PartPose.offset(1.9F, 12F, 0F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(State state) {
        super.setupAnim(state);
        head.yRot = state.yRot * DEG;
        head.xRot = state.xRot * DEG;
        float speed = Math.min(state.walkAnimationSpeed, 1F);
        float swing = Mth.cos(state.walkAnimationPos * 0.6662F) * speed;
        rightLeg.xRot = 1.4F * swing;
        leftLeg.xRot = -1.4F * swing;
        // The sword arm is held ready; the free arm swings.
        rightArm.xRot = -0.5F;
        leftArm.xRot = 0.8F * swing;

        float p = state.actionProgress;
        float k = Mth.sin(p * (float) Math.PI);
        switch (state.action) {
            case VarkosEntity.ACTION_INTRO -> {
                // The bow: bent at the waist, blade lowered, head down.
                body.xRot = 0.6F * k;
                head.xRot += 0.6F * k;
                rightArm.xRot = -0.5F + 0.5F * k;
                leftArm.xRot = -0.6F * k;
                leftArm.yRot = 0.6F * k;
            }
            case VarkosEntity.ACTION_SLASH -> {
                // A flat cut from the right across to the left.
                rightArm.xRot = -1.5F;
                rightArm.yRot = Mth.lerp(p, -0.8F, 1.1F);
                body.yRot = 0.4F * k;
            }
            case VarkosEntity.ACTION_LUNGE -> {
                // A straight thrust with the body leaning in.
                rightArm.xRot = -1.57F * k - 0.5F * (1F - k);
                body.xRot = 0.3F * k;
                rightLeg.xRot = -0.8F * k;
                leftLeg.xRot = 0.5F * k;
            }
            case VarkosEntity.ACTION_IAI -> {
                // Crouched with the hand at the left hip until the draw, then one sweeping cut.
                float draw = p < 0.7F ? 0F : (p - 0.7F) / 0.3F;
                rightArm.xRot = Mth.lerp(draw, -0.9F, -1.6F);
                rightArm.yRot = Mth.lerp(draw, 0.9F, -1.0F);
                body.xRot = 0.25F * (1F - draw);
                body.yRot = Mth.lerp(draw, 0.4F, -0.3F);
            }
            default -> {
            }
        }
    }
}
