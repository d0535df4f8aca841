/*
 * Builds and animates the Vexplode model. createBodyLayer defines a body, a 6-pixel cube with a
 * 4-pixel cube on top, and two flat wings; the constructor looks up those three parts by the same
 * names, so the names must match. setupAnim reads only the shared living state's age, flapping the
 * wings and pulsing the body each frame.
 */
package com.fensaro.awakened.client.render.archevoker;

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

/** The Vexplode: a swollen vex body on two fast-beating wings, pulsing as it flies. */
public class VexplodeModel extends EntityModel<LivingEntityRenderState> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("vexplode"), "main");

    private final ModelPart body;
    private final ModelPart rightWing, leftWing;

    public VexplodeModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.rightWing = root.getChild("right_wing");
        this.leftWing = root.getChild("left_wing");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3F, -3F, -3F, 6F, 6F, 6F)
                .texOffs(0, 12).addBox(-2F, -7F, -2F, 4F, 4F, 4F), PartPose.offset(0F, 20F, 0F));
        // The wings have zero depth: flat planes hinged at their inner edge beside the body. The
        // left wing reuses the right wing's texture, mirrored.
        root.addOrReplaceChild("right_wing", CubeListBuilder.create()
                .texOffs(24, 0).addBox(-8F, 0F, 0F, 8F, 5F, 0F), PartPose.offset(-1F, 16F, 2F));
        root.addOrReplaceChild("left_wing", CubeListBuilder.create().mirror()
                .texOffs(24, 0).addBox(0F, 0F, 0F, 8F, 5F, 0F), PartPose.offset(1F, 16F, 2F));
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        super.setupAnim(state);
        // Multiplying ageInTicks by 2.2 gives a flap period of about 2.9 ticks. Each wing rests
        // 0.4 radians open and swings 0.6 either way, and the two move as mirror images.
        float flap = Mth.cos(state.ageInTicks * 2.2F) * 0.6F;
        rightWing.yRot = 0.4F + flap;
        leftWing.yRot = -0.4F - flap;
        // The charged body swells and shrinks, a fuse about to go.
        float pulse = 1F + 0.08F * Mth.sin(state.ageInTicks * 0.9F);
        // The scale stays between 0.92 and 1.08, with a period of about 7 ticks (2π / 0.9). The
        // wings are root children, not body children, so they keep their size.
        body.xScale = body.yScale = body.zScale = pulse;
    }
}
