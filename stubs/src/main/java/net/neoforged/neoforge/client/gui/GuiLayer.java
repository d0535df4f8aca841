package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

/** Stand-in for NeoForge's GuiLayer: one HUD layer the host draws each frame. */
@FunctionalInterface
public interface GuiLayer {
    void render(GuiGraphics graphics, DeltaTracker deltaTracker);
}
