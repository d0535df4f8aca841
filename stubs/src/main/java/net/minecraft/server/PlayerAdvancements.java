package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for net.minecraft.server.PlayerAdvancements: the criteria a player was awarded, per advancement; the
 * award that completes one with a display tells every player in chat.
 */
public class PlayerAdvancements {
    private final Map<Identifier, Set<String>> awarded = new HashMap<>();
    private final ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    /** Awards one of the advancement's criteria; false when it has no such criterion or it was awarded already. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        Set<String> all = advancement.value().criteria(), got = awarded.computeIfAbsent(advancement.id(), id -> new HashSet<>());
        if (!all.contains(criterion) || !got.add(criterion)) return false;
        if (got.containsAll(all)) advancement.value().name().ifPresent(name -> {
            for (ServerPlayer p : player.level().getServer().getPlayerList().getPlayers())
                p.sendSystemMessage(Component.translatable("chat.type.advancement.task", player.getDisplayName(), name));
        });
        return true;
    }
}
