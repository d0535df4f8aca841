package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Stand-in for net.minecraft.world.level.ItemLike, the host's interface of that name: only what the mod calls. */
public interface ItemLike {
    Item asItem();
}
