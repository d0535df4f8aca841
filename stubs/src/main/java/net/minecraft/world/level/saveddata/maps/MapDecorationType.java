package net.minecraft.world.level.saveddata.maps;

/** Stand-in for net.minecraft.world.level.saveddata.maps.MapDecorationType, the host's record of that name: only what the mod calls. */
public record MapDecorationType(String name) {
}
