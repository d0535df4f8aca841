package net.minecraft.client.renderer.entity.layers;

/** Stand-in for net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer: draws worn equipment; a no-op here. */
public class EquipmentLayerRenderer {
}
