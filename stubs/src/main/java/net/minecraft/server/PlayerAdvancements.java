package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for net.minecraft.server.PlayerAdvancements: the criteria a player was awarded, per advancement; the
 * award that completes one with a display tells every player in chat. The player list keeps one per player across
 * respawns; the player's save holds it.
 */
public class PlayerAdvancements {
    private final Map<Identifier, Set<String>> awarded = new HashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    /** The player object the progress now belongs to (a respawned player is a new one). */
    public void setPlayer(ServerPlayer player) { this.player = player; }

    /** The criteria awarded, a list per advancement id. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        awarded.forEach((id, got) -> {
            ListTag list = new ListTag();
            got.forEach(c -> list.add(new StringTag(c)));
            tag.put(id.toString(), list);
        });
        return tag;
    }

    /** Reads back what save wrote, in place of the progress held. */
    public void load(CompoundTag tag) {
        awarded.clear();
        for (String id : tag.keySet()) {
            Set<String> got = awarded.computeIfAbsent(Identifier.parse(id), k -> new HashSet<>());
            for (Tag t : tag.getListOrEmpty(id)) if (t instanceof StringTag c) got.add(c.value());
        }
    }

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
