package net.minecraft.client.renderer.item;

/** Stand-in for net.minecraft.client.renderer.item.ItemModelResolver, the host's class of that name: only what the mod calls. */
public class ItemModelResolver {
}
