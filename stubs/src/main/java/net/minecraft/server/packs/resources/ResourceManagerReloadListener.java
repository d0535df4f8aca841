package net.minecraft.server.packs.resources;

/** Stand-in for net.minecraft.server.packs.resources.ResourceManagerReloadListener: called after resources reload. */
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
