/*
 * Builds a single cuff part for the web gauntlets, drawn in arm space with the arm's axis at x = z
 * = 0.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/** The web gauntlets' cuff, in an arm's space centred on the arm: a band around the wrist. */
public final class GauntletModel {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("web_gauntlets"), "main");

    private GauntletModel() {}

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The 5x5 box rings a 4-wide arm with half a pixel of clearance per side, and its y
        // 6.5..9.5 span sits on the wrist end of the arm.
        mesh.getRoot().addOrReplaceChild("cuff", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.5F, 6.5F, -2.5F, 5F, 3F, 5F), PartPose.ZERO);
        // A 5x3x5 box unfolds to 20x8 texels, which fits the 32x16 sheet.
        return LayerDefinition.create(mesh, 32, 16);
    }
}
