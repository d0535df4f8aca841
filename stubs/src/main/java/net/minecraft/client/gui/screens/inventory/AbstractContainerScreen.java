package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

/** Stand-in for net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a screen centred over a menu's slots; a click on a slot clicks it in the menu. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176, imageHeight = 166, leftPos, topPos, inventoryLabelY = imageHeight - 94;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() { return menu; }
    public int getGuiLeft() { return leftPos; }
    public int getGuiTop() { return topPos; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBg(graphics, partialTick, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** A click its widgets don't take goes to the slot under it: a pick-up click, or a quick move with shift held. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click outside every slot does nothing here, where the game throws the carried stack
        // when the click is outside the panel and also handles drag-splitting and double-click
        // collecting.
        if (super.mouseClicked(event, doubleClick)) return true;
        for (Slot slot : menu.slots) {
            if (event.x() >= leftPos + slot.x - 1 && event.x() < leftPos + slot.x + 17 && event.y() >= topPos + slot.y - 1 && event.y() < topPos + slot.y + 17) {
                slotClicked(slot, slot.index, event.button(), event.hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
                return true;
            }
        }
        return false;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, type, minecraft.player);
    }

    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);
    /**
     * No tooltip is drawn for the hovered slot, unlike the game.
     */
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {}
    @Override public boolean isPauseScreen() { return false; }
}
