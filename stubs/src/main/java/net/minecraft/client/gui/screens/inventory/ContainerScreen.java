package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/** Stand-in for net.minecraft.client.gui.screens.inventory.ContainerScreen: the plain screen the host shows a game menu with (a chest's, a crafting table's): a panel with a frame under each slot. */
public class ContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public ContainerScreen(AbstractContainerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageHeight = menu.slots.stream().mapToInt(s -> s.y + 24).max().orElse(imageHeight);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        for (Slot s : menu.slots) g.fill(leftPos + s.x, topPos + s.y, leftPos + s.x + 16, topPos + s.y + 16, 0xFF8B8B8B);
    }
}
