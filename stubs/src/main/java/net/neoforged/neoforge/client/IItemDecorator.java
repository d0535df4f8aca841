package net.neoforged.neoforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** Stand-in for NeoForge's IItemDecorator: draws extra decorations on an item slot. */
@FunctionalInterface
public interface IItemDecorator {
    boolean render(GuiGraphics graphics, Font font, ItemStack stack, int xOffset, int yOffset);
}
