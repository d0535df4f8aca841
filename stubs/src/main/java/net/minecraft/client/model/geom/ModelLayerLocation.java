package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.model.geom.ModelLayerLocation: a model id plus a layer name. */
public record ModelLayerLocation(Identifier model, String layer) {
}
