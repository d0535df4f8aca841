package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.item.MapItem, the host's class of that name: only what the mod calls. */
public class MapItem extends Item {
    public MapItem(Item.Properties properties) { super(properties); }

    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackPosition, boolean unlimitedTracking) {
        return new ItemStack(Items.FILLED_MAP);
    }

    public static void renderBiomePreviewMap(ServerLevel level, ItemStack map) {}
}
