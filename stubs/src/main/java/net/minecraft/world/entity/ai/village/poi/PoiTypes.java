package net.minecraft.world.entity.ai.village.poi;

/** Stand-in for net.minecraft.world.entity.ai.village.poi.PoiTypes, the host's class of that name: only what the mod calls. */
public class PoiTypes {
}
