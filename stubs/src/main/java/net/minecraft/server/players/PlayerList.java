package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for net.minecraft.server.players.PlayerList: the players on the server, in join order and by UUID, and their advancement progress. */
public class PlayerList {
    public final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public void placeNewPlayer(ServerPlayer p) {
        players.add(p);
        playersByUUID.put(p.getUUID(), p);
    }

    public void remove(ServerPlayer p) {
        players.remove(p);
        playersByUUID.remove(p.getUUID());
    }

    /** The player's advancement progress, kept by UUID (a respawn keeps it), following this player object. */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer p) {
        PlayerAdvancements a = advancements.computeIfAbsent(p.getUUID(), id -> new PlayerAdvancements(p));
        a.setPlayer(p);
        return a;
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }
}
