/*
 * Builds the baked geometry of a single missile part for a 32 by 32 texture, and publishes the
 * layer location, part name and pivot that the missile renderer uses to find and re-centre it. The
 * renderer bakes LAYER, takes the child named BONE, and translates by the negated pivot, so these
 * constants and the part pose below must stay in step.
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

public final class ExoMissileModel {
    private ExoMissileModel() {}

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("exo_missile"), "main");

    /**
     * Must equal the literal name given to addOrReplaceChild in createBodyLayer, because the
     * renderer looks the part up by this string.
     */
    public static final String BONE = "RightMissile";

    // Pivot of the missile bone in model pixels; the renderer translates by it to centre the model.
    public static final float PIVOT_X = 0.5F;
    public static final float PIVOT_Y = 24.0F;
    public static final float PIVOT_Z = 0.0F;

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Every box is shrunk by a negative CubeDeformation, so each renders smaller than its
        // nominal size. The -1.5708 radian turn about X lays the boxes' long Y extent along the Z
        // axis, which the renderer then aims along the velocity.
        partdefinition.addOrReplaceChild("RightMissile", CubeListBuilder.create().texOffs(10, 5).addBox(-1.324F, -0.449F, -1.351F, 2.0F, 4.0F, 2.0F, new CubeDeformation(-0.66F))
                .texOffs(0, 11).addBox(-1.3375F, 2.1125F, -1.3375F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.75F))
                .texOffs(0, 0).addBox(-1.325F, -0.9998F, -2.0542F, 2.0F, 3.0F, 3.0F, new CubeDeformation(-0.955F))
                .texOffs(0, 6).addBox(-1.65F, -1.0105F, -1.3075F, 3.0F, 3.0F, 2.0F, new CubeDeformation(-0.95F))
                .texOffs(10, 0).addBox(-2.0F, -1.0105F, -1.3075F, 3.0F, 3.0F, 2.0F, new CubeDeformation(-0.951F)),
                PartPose.offsetAndRotation(PIVOT_X, PIVOT_Y, PIVOT_Z, -1.5708F, 0.0F, 0.0F));
        // The texOffs values above are pixel offsets into a texture of this 32 by 32 size.
        return LayerDefinition.create(meshdefinition, 32, 32);
    }

}
