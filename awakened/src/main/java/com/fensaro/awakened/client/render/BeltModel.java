package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The Relic Belt in the body part's space: a band at the waist and three gem sockets across its front. */
public final class BeltModel {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("relic_belt"), "main");

    /** Gem sockets on the band. */
    private static final int GEMS = 3;

    private BeltModel() {}

    /** Part name of gem slot {@code i}. */
    public static String gem(int i) {
        return "gem" + i;
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("band", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.5F, 9.5F, -2.5F, 9F, 2F, 5F), PartPose.ZERO);
        // Sockets 2.5 pixels apart, centred on the buckle, proud of the band's front face.
        for (int i = 0; i < GEMS; i++) {
            root.addOrReplaceChild(gem(i), CubeListBuilder.create()
                    .texOffs(0, 8).addBox(-0.75F, -0.75F, -0.5F, 1.5F, 1.5F, 1F),
                    PartPose.offset((i - (GEMS - 1) / 2F) * 2.5F, 10.5F, -2.6F));
        }
        return LayerDefinition.create(mesh, 32, 16);
    }
}
