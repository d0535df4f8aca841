package net.minecraft.client.gui;

/** Stand-in for net.minecraft.client.gui.GuiGraphics, the host's class of that name: only what the mod calls. */
public class GuiGraphics {
}
