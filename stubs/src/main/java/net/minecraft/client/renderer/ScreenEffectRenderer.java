package net.minecraft.client.renderer;

/** Stand-in for net.minecraft.client.renderer.ScreenEffectRenderer, the host's class of that name: only what the mod calls. */
public class ScreenEffectRenderer {
}
