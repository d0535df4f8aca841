package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.level.saveddata.maps.MapItemSavedData, the host's class of that name: only what the mod calls. */
public class MapItemSavedData {
    public static void addTargetDecoration(ItemStack map, BlockPos target, String key, Holder<MapDecorationType> type) {}
}
