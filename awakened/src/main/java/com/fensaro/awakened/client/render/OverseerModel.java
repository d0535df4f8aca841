package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.OverseerEntity;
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
 * A towering humanoid: long arms hanging past the knees. Walks, clubs with both arms on an attack, tucks
 * its arms back through a leap and raises them overhead for a stomp. Shared by the Enforcer at a smaller
 * scale.
 */
public class OverseerModel extends EntityModel<OverseerRenderState> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("overseer"), "main");

    private static final float DEG = (float) (Math.PI / 180.0);

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart rightArm, leftArm;
    private final ModelPart rightLeg, leftLeg;

    public OverseerModel(ModelPart root) {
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
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-9F, -20F, -5F, 18F, 20F, 10F), PartPose.offset(0F, 2F, 0F));
        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(56, 0).addBox(-5F, -10F, -5F, 10F, 10F, 10F), PartPose.offset(0F, -18F, -1F));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(0, 30).addBox(-6F, -2F, -3F, 6F, 26F, 6F), PartPose.offset(-9F, -16F, 0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().mirror()
                .texOffs(0, 30).addBox(0F, -2F, -3F, 6F, 26F, 6F), PartPose.offset(9F, -16F, 0F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(24, 30).addBox(-3.5F, 0F, -3.5F, 7F, 22F, 7F), PartPose.offset(-4.5F, 2F, 0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().mirror()
                .texOffs(24, 30).addBox(-3.5F, 0F, -3.5F, 7F, 22F, 7F), PartPose.offset(4.5F, 2F, 0F));
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(OverseerRenderState state) {
        super.setupAnim(state);
        head.yRot = state.yRot * DEG;
        head.xRot = state.xRot * DEG;

        // A heavy gait: slow leg swing, arms counter-swinging.
        float speed = Math.min(state.walkAnimationSpeed, 1F);
        float swing = Mth.cos(state.walkAnimationPos * 0.5F) * speed;
        rightLeg.xRot = swing;
        leftLeg.xRot = -swing;
        rightArm.xRot = -0.7F * swing;
        leftArm.xRot = 0.7F * swing;

        // Attack: both arms come up and club down over the swing.
        float hit = Mth.sin(state.attackProgress * (float) Math.PI);
        rightArm.xRot -= 2.0F * hit;
        leftArm.xRot -= 2.0F * hit;
        body.xRot = 0.25F * hit;

        if (state.phase == OverseerEntity.PHASE_LEAP) {
            // Airborne: arms swept back, knees drawn up.
            rightArm.xRot = leftArm.xRot = 0.9F;
            rightArm.zRot = 0.3F;
            leftArm.zRot = -0.3F;
            rightLeg.xRot = leftLeg.xRot = -0.6F;
        } else if (state.phase == OverseerEntity.PHASE_STOMP) {
            // Winding up the stomp: arms overhead, leaning back, one knee raised.
            rightArm.xRot = leftArm.xRot = -2.8F;
            body.xRot = -0.15F;
            rightLeg.xRot = -1.0F;
        }
    }
}
