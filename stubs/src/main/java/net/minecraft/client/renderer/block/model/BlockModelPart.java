package net.minecraft.client.renderer.block.model;

import java.util.List;
import net.minecraft.core.Direction;

/** Stand-in for net.minecraft.client.renderer.block.model.BlockModelPart: quads by culling face (null: unculled). */
public interface BlockModelPart {
    List<BakedQuad> getQuads(Direction side);
}
