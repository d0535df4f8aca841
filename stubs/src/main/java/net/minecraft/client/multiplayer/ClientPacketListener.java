package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for net.minecraft.client.multiplayer.ClientPacketListener: the connection's player list. */
public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }
    /**
     * Always true here, while the real listener checks the connection's negotiated channels.
     */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return true; }
}
