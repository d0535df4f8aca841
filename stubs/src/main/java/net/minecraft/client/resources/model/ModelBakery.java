package net.minecraft.client.resources.model;

import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.resources.model.ModelBakery: only the ten block-breaking stages. */
public class ModelBakery {
    public static final List<Identifier> BREAKING_LOCATIONS = IntStream.range(0, 10)
            .mapToObj(i -> Identifier.withDefaultNamespace("block/destroy_stage_" + i)).toList();
    public static final List<RenderType> DESTROY_TYPES = IntStream.range(0, 10)
            .mapToObj(i -> new RenderType("crumbling", Identifier.withDefaultNamespace("textures/block/destroy_stage_" + i + ".png"))).toList();
}
