package net.neoforged.fml.loading;

/** Stand-in for net.neoforged.fml.loading.FMLPaths, the host's class of that name: only what the mod calls. */
public class FMLPaths {
}
