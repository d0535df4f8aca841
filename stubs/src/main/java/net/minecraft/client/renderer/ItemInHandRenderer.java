package net.minecraft.client.renderer;

import net.minecraft.world.InteractionHand;

/** Stand-in for net.minecraft.client.renderer.ItemInHandRenderer: the first-person hands; it draws nothing. */
public class ItemInHandRenderer {
    /** Restarts the hand's equip swing after an item use; there is no swing to restart here. */
    public void itemUsed(InteractionHand hand) {
    }
}
