package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

/** Stand-in for net.minecraft.world.level.saveddata.maps.MapDecorationTypes, the host's class of that name: only what the mod calls. */
public final class MapDecorationTypes {
    public static final Holder<MapDecorationType> RED_X = Holder.direct(new MapDecorationType("red_x"));
}
