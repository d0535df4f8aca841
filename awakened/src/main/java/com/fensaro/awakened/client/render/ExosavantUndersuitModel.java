/*
 * Builds a six-part undersuit mesh, one box per vanilla limb, each at its limb's own origin and
 * inflated by 0.15 per face.
 */
package com.fensaro.awakened.client.render;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The body under the Exosavant plates: one part per vanilla limb, in that limb's own space (the layer
 * applies the limb's transform first), slightly inflated over the skin.
 */
public final class ExosavantUndersuitModel {
    /**
     * A 0.15 inflation lifts the undersuit just off the skin, below the 0.3 plate inflation used
     * for the Exosavant armour plates.
     */
    private static final CubeDeformation SKIN = new CubeDeformation(0.15F);

    private ExosavantUndersuitModel() {}

    /**
     * Texture offsets follow the standard 64x64 player skin layout: head at 0,0, body at 16,16,
     * right arm at 40,16, left arm at 32,48, right leg at 0,16 and left leg at 16,48.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4F, -8F, -4F, 8F, 8F, 8F, SKIN), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(16, 16).addBox(-4F, 0F, -2F, 8F, 12F, 4F, SKIN), PartPose.ZERO);
        // The arms are mirror images about their shoulder pivots: the right arm spans x -3..1,
        // reaching out toward -x, and the left spans -1..3, reaching toward +x.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(40, 16).addBox(-3F, -2F, -2F, 4F, 12F, 4F, SKIN), PartPose.ZERO);
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(32, 48).addBox(-1F, -2F, -2F, 4F, 12F, 4F, SKIN), PartPose.ZERO);
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-2F, 0F, -2F, 4F, 12F, 4F, SKIN), PartPose.ZERO);
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(16, 48).addBox(-2F, 0F, -2F, 4F, 12F, 4F, SKIN), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }
}
