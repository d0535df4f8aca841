/*
 * Applies one soul-menu action to the player's SoulData and stores it back with setData. Only the
 * bank-lock toggle, action 3, skips the type check; unknown actions return before storing.
 */
package com.fensaro.awakened.content.summoning;

import net.minecraft.server.level.ServerPlayer;

/** Server handling for soul menu actions (selection, loadout, discard, bank lock, blacklist). */
public final class SoulMenu {

    private SoulMenu() {}

    public static void handle(final ServerPlayer player, final int action, final String type, final int amount) {
        if (player == null) {
            return;
        }
        final SoulData souls = SummonAttachments.souls(player);
        if (action == 3) { // toggle bank lock (global)
            souls.setBankLocked(!souls.bankLocked());
            player.setData(SummonAttachments.SOULS, souls);
            return;
        }
        if (type == null || type.isEmpty()) {
            return;
        }
        switch (action) {
            case 0 -> { // select active type
                if (souls.count(type) > 0) {
                    souls.setActive(type);
                }
            }
            case 1 -> { // adjust loadout
                final int current = souls.loadout().getOrDefault(type, 0);
                // The cap is the larger of souls held and the current loadout. Example: current 2,
                // holding 5, amount +10 gives min(12, 5) = 5; amount -3 gives 0, which removes the
                // entry.
                final int max = Math.max(souls.count(type), current);
                souls.setLoadout(type, Math.max(0, Math.min(current + amount, max)));
            }
            case 2 -> { // discard
                // An amount of zero or less discards every soul of the type, dropping its loadout
                // and clearing it as active.
                souls.discard(type, amount);
            }
            case 4 -> souls.addBlacklist(type); // blacklist
            case 5 -> souls.removeBlacklist(type); // unblacklist
            default -> {
                return;
            }
        }
        player.setData(SummonAttachments.SOULS, souls);
    }
}
