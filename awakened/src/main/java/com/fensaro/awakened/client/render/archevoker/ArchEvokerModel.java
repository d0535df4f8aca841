package com.fensaro.awakened.client.render.archevoker;

import com.fensaro.awakened.content.entity.archevoker.ArchEvokerEntity;
import com.fensaro.awakened.core.AwId;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

/**
 * The Arch-Evoker (and its clones): a robed illager in vanilla proportions, scaled up by its renderer. Each
 * spell has its own casting pose, swelling in and out over the action.
 */
public class ArchEvokerModel extends EntityModel<ArchEvokerModel.State> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("archevoker"), "main");

    private static final float DEG = (float) (Math.PI / 180.0);

    /** What the pose reads: the running spell and its progress (0 for a clone). */
    public static class State extends LivingEntityRenderState {
        public byte action;
        public float actionProgress;
    }

    private final ModelPart head;
    private final ModelPart rightArm, leftArm;
    private final ModelPart rightLeg, leftLeg;

    public ArchEvokerModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4F, -10F, -4F, 8F, 10F, 8F), PartPose.ZERO);
        head.addOrReplaceChild("nose", CubeListBuilder.create()
                .texOffs(24, 0).addBox(-1F, -1F, -6F, 2F, 4F, 2F), PartPose.offset(0F, -2F, 0F));
        // The robe reaches down over the legs.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(16, 20).addBox(-4F, 0F, -3F, 8F, 12F, 6F)
                .texOffs(0, 38).addBox(-4F, 0F, -3F, 8F, 20F, 6F, new CubeDeformation(0.5F)), PartPose.ZERO);
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(40, 46).addBox(-3F, -2F, -2F, 4F, 12F, 4F), PartPose.offset(-5F, 2F, 0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().mirror()
                .texOffs(40, 46).addBox(-1F, -2F, -2F, 4F, 12F, 4F), PartPose.offset(5F, 2F, 0F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 22).addBox(-2F, 0F, -2F, 4F, 12F, 4F), PartPose.offset(-2F, 12F, 0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().mirror()
                .texOffs(0, 22).addBox(-2F, 0F, -2F, 4F, 12F, 4F), PartPose.offset(2F, 12F, 0F));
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
        rightArm.xRot = -0.8F * swing;
        leftArm.xRot = 0.8F * swing;

        // Every spell swells in and out over its action, with the vanilla casting wobble on top.
        float k = Mth.sin(state.actionProgress * (float) Math.PI);
        float wobble = Mth.cos(state.ageInTicks * 0.6662F) * 0.25F;
        switch (state.action) {
            case ArchEvokerEntity.ACTION_FANGS -> {
                // Both hands thrust forward and down at the ground.
                rightArm.xRot = leftArm.xRot = -1.2F * k;
                rightArm.zRot = wobble * k;
                leftArm.zRot = -wobble * k;
            }
            case ArchEvokerEntity.ACTION_RING -> {
                // Arms spread wide to the sides.
                rightArm.zRot = 1.9F * k;
                leftArm.zRot = -1.9F * k;
                rightArm.xRot = leftArm.xRot = wobble * k;
            }
            case ArchEvokerEntity.ACTION_VEXES -> {
                // Arms raised high overhead.
                rightArm.xRot = leftArm.xRot = -2.8F * k;
                rightArm.zRot = 0.35F * k + wobble * k;
                leftArm.zRot = -0.35F * k - wobble * k;
            }
            case ArchEvokerEntity.ACTION_CLONES -> {
                // Arms crossed over the chest, flung open as the clones split off.
                float open = state.actionProgress < 0.5F ? 0F : (state.actionProgress - 0.5F) * 2F;
                rightArm.xRot = leftArm.xRot = -1.4F * k;
                rightArm.yRot = 0.8F * (1F - open) - 0.6F * open;
                leftArm.yRot = -rightArm.yRot;
            }
            case ArchEvokerEntity.ACTION_BEASTS -> {
                // One arm raised, then slammed down to call the beasts from the ground.
                rightArm.xRot = state.actionProgress < 0.6F ? -3.0F * k : -3.0F + 3.4F * (state.actionProgress - 0.6F) / 0.4F;
                leftArm.zRot = -0.6F * k;
            }
            default -> {
            }
        }
    }
}
