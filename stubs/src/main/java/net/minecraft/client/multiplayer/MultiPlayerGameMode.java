package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;

/** Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode: the local game mode and block breaking state. */
public class MultiPlayerGameMode {
    public GameType gameType = GameType.SURVIVAL;
    public boolean destroying;

    public GameType getGameModeForPlayer() { return gameType; }
    public boolean isDestroying() { return destroying; }
    public void stopDestroyBlock() { destroying = false; }

    /** A slot click goes to the server, which runs it on the menu its player has open (the host's client screen shows that menu). */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        Player sender = PacketDistributor.serverSender.get();
        if (sender == null || sender.containerMenu == null || sender.containerMenu.containerId != containerId) return;
        sender.containerMenu.clicked(slotId, button, type, sender);
        sender.containerMenu.broadcastChanges();
    }
}
