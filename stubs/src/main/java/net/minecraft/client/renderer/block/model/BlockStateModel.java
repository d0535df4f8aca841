package net.minecraft.client.renderer.block.model;

/** Stand-in for net.minecraft.client.renderer.block.model.BlockStateModel, the host's class of that name: only what the mod calls. */
public class BlockStateModel {
}
