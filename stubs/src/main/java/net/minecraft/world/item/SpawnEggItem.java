package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

/** Stand-in for net.minecraft.world.item.SpawnEggItem, the host's class of that name: only what the mod calls. */
public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) { super(properties); }

    public static SpawnEggItem byId(EntityType<?> type) { return null; }
}
