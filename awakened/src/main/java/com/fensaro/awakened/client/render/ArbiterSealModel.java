/*
 * Builds the Arbiter's Seal mesh as two parts posed at the origin: a cage of two 10x10 plates
 * joined by four corner bars, and a separate core cube.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The Arbiter's Seal: a barred cage around a glowing core, both centred on the renderer's spin pivot. */
public final class ArbiterSealModel {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("arbiter_seal"), "main");

    private ArbiterSealModel() {}

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Top and bottom plates joined by four corner bars.
        root.addOrReplaceChild("cage", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-5F, -6F, -5F, 10F, 1F, 10F)
                .texOffs(0, 11).addBox(-5F, 5F, -5F, 10F, 1F, 10F)
                .texOffs(40, 0).addBox(-5F, -5F, -5F, 1F, 10F, 1F)
                .texOffs(40, 0).addBox(4F, -5F, -5F, 1F, 10F, 1F)
                .texOffs(40, 0).addBox(-5F, -5F, 4F, 1F, 10F, 1F)
                .texOffs(40, 0).addBox(4F, -5F, 4F, 1F, 10F, 1F), PartPose.ZERO);
        // Being its own part, the core can be looked up and posed apart from the cage; it spans
        // -2.5..2.5 on each axis, well inside the cage's -5..5 bars.
        root.addOrReplaceChild("core", CubeListBuilder.create()
                .texOffs(0, 22).addBox(-2.5F, -2.5F, -2.5F, 5F, 5F, 5F), PartPose.ZERO);
        // The 64x32 sheet fits the boxes exactly: each 10x1x10 plate unfolds to 40x11 (rows 0 and
        // 11), the core's 5x5x5 to 20x10 from row 22 down to 32, and all four bars share one 4x11
        // patch at column 40.
        return LayerDefinition.create(mesh, 64, 32);
    }
}
