package net.minecraft.client.model.geom;

/** Stand-in for net.minecraft.client.model.geom.ModelLayers, the host's class of that name: only what the mod calls. */
public class ModelLayers {
}
