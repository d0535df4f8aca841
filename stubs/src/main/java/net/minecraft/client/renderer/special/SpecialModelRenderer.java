package net.minecraft.client.renderer.special;

/** Stand-in for net.minecraft.client.renderer.special.SpecialModelRenderer, the host's class of that name: only what the mod calls. */
public interface SpecialModelRenderer<T> {
}
