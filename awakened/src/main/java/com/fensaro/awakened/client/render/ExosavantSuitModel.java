package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The Exosavant suit's plates, one group per piece (see {@link ExosavantSuitLayer#BONES}). Each group is
 * built y-up around its seat, since the layer flips Y after seating it. The animated parts (nozzles, pods,
 * cannon, visor) are the bones {@link TechArmorAnimation} moves.
 */
public final class ExosavantSuitModel {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("exosavant_suit"), "main");

    /** Plates sit just proud of the skin. */
    private static final CubeDeformation PLATE = new CubeDeformation(0.3F);

    private ExosavantSuitModel() {}

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Upper body: waist-seated, y up from the hips.
        PartDefinition waist = root.addOrReplaceChild("Waist", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition body = waist.addOrReplaceChild("Body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4F, 0F, -2F, 8F, 12F, 4F, PLATE), PartPose.ZERO);
        // Missile pods on the shoulders, folded into the back plate until the barrage raises them.
        body.addOrReplaceChild("LeftPod", CubeListBuilder.create()
                .texOffs(24, 0).addBox(-1.5F, 0F, -1.5F, 3F, 3F, 3F), PartPose.offset(2.5F, 9F, 2.5F));
        body.addOrReplaceChild("RightPod", CubeListBuilder.create()
                .texOffs(24, 6).addBox(-1.5F, 0F, -1.5F, 3F, 3F, 3F), PartPose.offset(-2.5F, 9F, 2.5F));
        waist.addOrReplaceChild("LeftArm", CubeListBuilder.create()
                .texOffs(0, 16).addBox(4F, 2F, -2F, 4F, 8F, 4F, PLATE), PartPose.ZERO);
        waist.addOrReplaceChild("RightArm", CubeListBuilder.create()
                .texOffs(16, 16).addBox(-8F, 2F, -2F, 4F, 8F, 4F, PLATE), PartPose.ZERO);
        PartDefinition head = waist.addOrReplaceChild("Head", CubeListBuilder.create()
                .texOffs(32, 16).addBox(-4F, 13.5F, -4F, 8F, 8F, 8F, new CubeDeformation(0.5F)), PartPose.ZERO);
        // The visor hinges at the helmet's brow.
        head.addOrReplaceChild("Visor", CubeListBuilder.create()
                .texOffs(64, 0).addBox(-3.5F, -4F, -0.5F, 7F, 4F, 1F), PartPose.offset(0F, 19.5F, -4.6F));

        // Legs and boots: ground-seated, y up from the soles; the left side is +x.
        root.addOrReplaceChild("LeftLeg", CubeListBuilder.create()
                .texOffs(0, 32).addBox(0F, 4F, -2F, 4F, 8F, 4F, PLATE), PartPose.ZERO);
        root.addOrReplaceChild("RightLeg", CubeListBuilder.create()
                .texOffs(16, 32).addBox(-4F, 4F, -2F, 4F, 8F, 4F, PLATE), PartPose.ZERO);
        PartDefinition leftBoot = root.addOrReplaceChild("LeftBoot", CubeListBuilder.create()
                .texOffs(0, 48).addBox(0F, 0F, -2.5F, 4F, 4F, 5F, PLATE), PartPose.ZERO);
        PartDefinition rightBoot = root.addOrReplaceChild("RightBoot", CubeListBuilder.create()
                .texOffs(18, 48).addBox(-4F, 0F, -2.5F, 4F, 4F, 5F, PLATE), PartPose.ZERO);
        leftBoot.addOrReplaceChild("LeftNozzle", CubeListBuilder.create()
                .texOffs(36, 48).addBox(-1F, 0F, -1F, 2F, 1F, 2F), PartPose.offset(2F, 0.5F, 0.5F));
        rightBoot.addOrReplaceChild("RightNozzle", CubeListBuilder.create()
                .texOffs(36, 52).addBox(-1F, 0F, -1F, 2F, 1F, 2F), PartPose.offset(-2F, 0.5F, 0.5F));

        // Gauntlets: forearm plates seated two pixels above the shoulder, so they sit at -14..-8.
        PartDefinition gauntlets = root.addOrReplaceChild("Gauntlets", CubeListBuilder.create(), PartPose.ZERO);
        gauntlets.addOrReplaceChild("LeftGauntlet", CubeListBuilder.create()
                .texOffs(48, 32).addBox(4F, -14F, -2F, 4F, 6F, 4F, new CubeDeformation(0.45F)), PartPose.ZERO);
        PartDefinition rightGauntlet = gauntlets.addOrReplaceChild("RightGauntlet", CubeListBuilder.create()
                .texOffs(64, 32).addBox(-8F, -14F, -2F, 4F, 6F, 4F, new CubeDeformation(0.45F)), PartPose.ZERO);
        // The hand cannon, hinged at the wrist, lies folded along the forearm until it swings out past the fist.
        rightGauntlet.addOrReplaceChild("Cannon", CubeListBuilder.create()
                .texOffs(80, 32).addBox(-1F, 0F, -1F, 2F, 6F, 2F), PartPose.offset(-6F, -13F, -2.6F));

        return LayerDefinition.create(mesh, 128, 64);
    }
}
