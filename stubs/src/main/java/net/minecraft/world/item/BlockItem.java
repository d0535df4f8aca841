package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** Stand-in for net.minecraft.world.item.BlockItem, the host's class of that name: an item that stands for a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }
}
