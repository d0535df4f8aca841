package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Stand-in for net.minecraft.world.item.ToolMaterial, the host's record of that name: a tool tier's numbers. */
public record ToolMaterial(TagKey<Block> incorrectBlocksForDrops, int durability, float speed, float attackDamageBonus,
                           int enchantmentValue, TagKey<Item> repairItems) {
    public static final ToolMaterial WOOD = new ToolMaterial(null, 59, 2, 0, 15, null);
    public static final ToolMaterial NETHERITE = new ToolMaterial(null, 2031, 9, 4, 15, null);
}
