package net.minecraft.client.renderer.culling;

/** Stand-in for net.minecraft.client.renderer.culling.Frustum, the host's class of that name: only what the mod calls. */
public class Frustum {
}
