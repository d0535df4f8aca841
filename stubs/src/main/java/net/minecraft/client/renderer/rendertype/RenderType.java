package net.minecraft.client.renderer.rendertype;

/** Stand-in for net.minecraft.client.renderer.rendertype.RenderType, the host's class of that name: only what the mod calls. */
public class RenderType {
}
