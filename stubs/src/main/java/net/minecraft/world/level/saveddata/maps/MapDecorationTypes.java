package net.minecraft.world.level.saveddata.maps;

/** Stand-in for net.minecraft.world.level.saveddata.maps.MapDecorationTypes, the host's class of that name: only what the mod calls. */
public class MapDecorationTypes {
}
