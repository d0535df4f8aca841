package net.minecraft.client.gui.components;

/** Stand-in for net.minecraft.client.gui.components.Renderable, the host's class of that name: only what the mod calls. */
public class Renderable {
}
