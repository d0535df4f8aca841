package net.minecraft.client.model.geom;

import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.model.geom.ModelLayers: the vanilla layer ids the mod bakes. */
public class ModelLayers {
    public static final ModelLayerLocation PLAYER = vanilla("player", "main");
    public static final ModelLayerLocation PLAYER_SLIM = vanilla("player_slim", "main");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = new ArmorModelSet<>(vanilla("player", "helmet"),
            vanilla("player", "chestplate"), vanilla("player", "leggings"), vanilla("player", "boots"));

    private static ModelLayerLocation vanilla(String model, String layer) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(model), layer);
    }
}
