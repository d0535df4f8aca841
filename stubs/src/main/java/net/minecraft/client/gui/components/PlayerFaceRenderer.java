package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.PlayerSkin;

/** Stand-in for net.minecraft.client.gui.components.PlayerFaceRenderer: draws nothing. */
public class PlayerFaceRenderer {
    /**
     * Unlike the game, draws nothing.
     */
    public static void draw(GuiGraphics g, PlayerSkin skin, int x, int y, int size) {}
}
