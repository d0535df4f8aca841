/*
 * Builds a single part named Chip from five boxes, each shrunk by a negative deformation, for a 32
 * by 32 texture, and publishes its layer location and part name for lookup after baking.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class ExosavantChipModel {
    private ExosavantChipModel() {}

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("exosavant_chip"), "main");

    /**
     * Must equal the literal "Chip" used in createBodyLayer, since baked parts are looked up by
     * this name.
     */
    public static final String CHIP = "Chip";

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Four boxes use -0.76 and the first uses -0.75. Where a box shares a face plane with the
        // first one, the two faces therefore end up 0.01 apart instead of in the same place.
        partdefinition.addOrReplaceChild("Chip", CubeListBuilder.create().texOffs(0, 6).addBox(-3.0F, 1.0F, -2.25F, 6.0F, 5.0F, 3.0F, new CubeDeformation(-0.75F))
                .texOffs(14, 14).addBox(-2.0F, 4.0F, -2.25F, 4.0F, 3.0F, 3.0F, new CubeDeformation(-0.76F))
                .texOffs(0, 14).addBox(-2.0F, 1.0F, -2.5F, 4.0F, 5.0F, 3.0F, new CubeDeformation(-0.76F))
                .texOffs(18, 6).addBox(-2.0F, 0.0F, -2.25F, 4.0F, 3.0F, 3.0F, new CubeDeformation(-0.76F))
                .texOffs(0, 0).addBox(-4.0F, 2.0F, -2.25F, 8.0F, 3.0F, 3.0F, new CubeDeformation(-0.76F)),
                PartPose.offset(0.0F, 0.0F, -1.0F));
        // The texOffs values above are pixel offsets into a texture of this 32 by 32 size.
        return LayerDefinition.create(meshdefinition, 32, 32);
    }

}
