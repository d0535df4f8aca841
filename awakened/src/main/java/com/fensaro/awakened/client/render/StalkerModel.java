/*
 * Builds a low four-legged mesh and poses it every frame from a StalkerRenderState. The head
 * follows the look angles, the legs swing in diagonal pairs scaled by walk speed, and an attack
 * drives the head forward and tips the body. The constructor fetches body, head and leg0 to leg3
 * by the names createBodyLayer gives them, so the two must change together.
 */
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
 * A low four-legged prowler: a long body slung between splayed legs, the head thrust forward. Its attack is
 * a lunge: the head darts out and the body rears.
 */
public class StalkerModel extends EntityModel<StalkerRenderState> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("stalker"), "main");

    private static final float DEG = (float) (Math.PI / 180.0);
    /**
     * Rest z of the head; setupAnim assigns head.z from this each frame instead of adding to it,
     * so the lunge never drifts.
     */
    private static final float HEAD_Z = -8F;

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart[] legs = new ModelPart[4];

    public StalkerModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.head = root.getChild("head");
        for (int i = 0; i < legs.length; i++) legs[i] = root.getChild("leg" + i);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-5F, -3F, -8F, 10F, 6F, 16F), PartPose.offset(0F, 14F, 0F));
        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 22).addBox(-3F, -3F, -7F, 6F, 6F, 7F), PartPose.offset(0F, 13F, HEAD_Z));
        // Legs 0..3: front right, front left, back right, back left, splayed outward.
        for (int i = 0; i < 4; i++) {
            // Even legs sit at x -5 and odd ones at +5, legs 0 and 1 at z -5; the roll of side
            // times -0.35 tilts the two sides opposite ways.
            float side = (i % 2 == 0) ? -1F : 1F;
            float z = i < 2 ? -5F : 5F;
            root.addOrReplaceChild("leg" + i, CubeListBuilder.create()
                    .texOffs(26, 22).addBox(-1F, 0F, -1F, 2F, 9F, 2F),
                    PartPose.offsetAndRotation(side * 5F, 16F, z, 0F, 0F, side * -0.35F));
        }
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(StalkerRenderState state) {
        super.setupAnim(state);
        head.yRot = state.yRot * DEG;
        head.xRot = state.xRot * DEG;

        // Diagonal pairs step together.
        float speed = Math.min(state.walkAnimationSpeed, 1F);
        // Speed is capped at 1, so the swing peaks at 1.1 radians; at speed 0 the legs stay
        // straight.
        float step = Mth.cos(state.walkAnimationPos * 0.9F) * 1.1F * speed;
        legs[0].xRot = step;
        legs[3].xRot = step;
        legs[1].xRot = -step;
        legs[2].xRot = -step;

        // Lunge: the head darts out and up, the body rears at the front.
        float lunge = Mth.sin(state.attackProgress * (float) Math.PI);
        // At attackProgress 0.5 the sine is 1 and the head sits at z -12; at 0 or 1 it is back at
        // -8.
        head.z = HEAD_Z - 4F * lunge;
        // Subtracts from the look pitch set above, so the dart adds to where the head already
        // points.
        head.xRot -= 0.5F * lunge;
        body.xRot = -0.2F * lunge;
    }
}
