package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** Stand-in for net.minecraft.server.level.ServerBossEvent, the host's server boss bar: keeps the players who see it. */
public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { super(UUID.randomUUID(), name, color, overlay); }

    /**
     * This stub only records the player, whereas the game also sends the bar to that player's
     * client when the bar is visible.
     */
    public void addPlayer(ServerPlayer p) { if (!players.contains(p)) players.add(p); }
    public void removePlayer(ServerPlayer p) { players.remove(p); }
    public Collection<ServerPlayer> getPlayers() { return List.copyOf(players); }
}
