package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.content.relic.RelicBeltMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The relic belt: its relic slots over the player's inventory, drawn as a plain panel with a frame behind every
 * slot of the menu. Opened from the character screen's relics face, closing it goes back there.
 */
public class RelicBeltScreen extends AbstractContainerScreen<RelicBeltMenu> {

    /** Set by whoever asks for the belt from the character screen; consumed when this screen goes away. */
    public static boolean returnToCharacterScreen;

    private static final int PANEL = 0xFFC6C6C6, EDGE_LIGHT = 0xFFFFFFFF, EDGE_DARK = 0xFF555555;
    private static final int SLOT = 0xFF8B8B8B, SLOT_SHADE = 0xFF373737, RELIC_RIM = 0xFFB08A3C;

    public RelicBeltScreen(RelicBeltMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The menu lays its slots out like a hopper's: one row up top, the inventory from y 51.
        this.imageHeight = 133;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        g.fill(x, y, x + imageWidth, y + imageHeight, EDGE_DARK);
        g.fill(x, y, x + imageWidth - 1, y + imageHeight - 1, EDGE_LIGHT);
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, PANEL);
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            int sx = x + slot.x, sy = y + slot.y;
            // Belt slots get a gold rim so they read apart from the inventory.
            if (i < RelicBeltMenu.SLOTS) g.fill(sx - 2, sy - 2, sx + 18, sy + 18, RELIC_RIM);
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, SLOT_SHADE);
            g.fill(sx, sy, sx + 17, sy + 17, EDGE_LIGHT);
            g.fill(sx, sy, sx + 16, sy + 16, SLOT);
        }
    }

    @Override
    public void onClose() {
        boolean back = returnToCharacterScreen;
        super.onClose();
        if (back && minecraft != null) minecraft.setScreen(new CharacterScreen(CharacterScreen.RELICS_TAB));
    }

    @Override
    public void removed() {
        super.removed();
        returnToCharacterScreen = false;
    }
}
