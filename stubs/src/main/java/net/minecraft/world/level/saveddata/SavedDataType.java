package net.minecraft.world.level.saveddata;

/** Stand-in for net.minecraft.world.level.saveddata.SavedDataType, the host's class of that name: only what the mod calls. */
public class SavedDataType<T> {
}
