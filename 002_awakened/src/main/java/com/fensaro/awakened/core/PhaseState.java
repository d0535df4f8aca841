package com.fensaro.awakened.core;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Tracks which entities are phasing, on each side, in a normal and a full variant, plus the client
 * sources that report phasing and its fog colour.
 */
@EventBusSubscriber(modid = "awakened")
public final class PhaseState {

    /** Block tag for blocks that cannot be phased through. */
    public static final TagKey<Block> UNPHASABLE = BlockTags.create(AwId.of("unphasable"));

    // Client sets are keyed by entity id, server sets by UUID.
    private static final Set<Integer> CLIENT = ConcurrentHashMap.newKeySet();
    /**
     * Concurrent sets let membership be queried and changed from different threads without
     * external locking.
     */
    private static final Set<UUID> SERVER = ConcurrentHashMap.newKeySet();
    /**
     * The full variants are tracked separately: marking an entity full does not mark it as
     * normally phasing.
     */
    private static final Set<Integer> CLIENT_FULL = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> SERVER_FULL = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write lets clientSource iterate safely even if a source registers meanwhile.
     * Registration order sets priority.
     */
    private static final List<ClientSource> CLIENT_SOURCES = new CopyOnWriteArrayList<>();

    private PhaseState() {}

    public record ClientSource(java.util.function.Predicate<Player> phasing,
            java.util.function.ToIntFunction<Player> fogColor) {
        public int fogColor(Player player) { return fogColor.applyAsInt(player); }
    }

    /** Registers a client source with a fixed fog colour. */
    public static void registerClientSource(java.util.function.Predicate<Player> phasing, int fogColor) {
        // A fixed colour becomes a function that ignores the player.
        registerClientSource(phasing, player -> fogColor);
    }

    public static void registerClientSource(java.util.function.Predicate<Player> phasing,
            java.util.function.ToIntFunction<Player> fogColor) {
        CLIENT_SOURCES.add(new ClientSource(phasing, fogColor));
    }

    /** The first registered source reporting the player as phasing, or {@code null}. */
    @Nullable
    public static ClientSource clientSource(Player player) {
        // The first matching source wins, so earlier registrations decide the fog colour when
        // several report phasing.
        for (ClientSource source : CLIENT_SOURCES) {
            if (source.phasing().test(player)) return source;
        }
        return null;
    }

    public static void setClient(int entityId, boolean phasing) {
        if (phasing) CLIENT.add(entityId); else CLIENT.remove(entityId);
    }

    public static boolean clientPhasing(int entityId) {
        return CLIENT.contains(entityId);
    }

    public static void setServer(UUID id, boolean phasing) {
        if (phasing) SERVER.add(id); else SERVER.remove(id);
    }

    public static boolean serverPhasing(UUID id) {
        return SERVER.contains(id);
    }

    public static void setClientFull(int entityId, boolean phasing) {
        if (phasing) CLIENT_FULL.add(entityId); else CLIENT_FULL.remove(entityId);
    }

    public static boolean clientFullPhasing(int entityId) {
        return CLIENT_FULL.contains(entityId);
    }

    public static void setServerFull(UUID id, boolean phasing) {
        if (phasing) SERVER_FULL.add(id); else SERVER_FULL.remove(id);
    }

    public static boolean serverFullPhasing(UUID id) {
        return SERVER_FULL.contains(id);
    }

    /** Clears the target of every mob within {@code radius} that is targeting the player. */
    public static void dropAggro(ServerPlayer player, double radius) {
        ServerLevel level = player.level();
        // The search box is the player's bounding box grown by radius on every side, so it is a
        // box, not a sphere. Only mobs targeting this player are affected.
        for (net.minecraft.world.entity.Mob mob : level.getEntitiesOfClass(
                net.minecraft.world.entity.Mob.class,
                player.getBoundingBox().inflate(radius),
                m -> m.getTarget() == player)) {
            mob.setTarget(null);
        }
    }

    /** Server state must not survive into a different world. */
    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Only server sets are cleared here. Client sets are cleared through clearClient.
        SERVER.clear();
        SERVER_FULL.clear();
    }

    public static void clearClient() {
        // Client sets are keyed by entity ids, which only mean something within the currently
        // loaded world.
        CLIENT.clear();
        CLIENT_FULL.clear();
    }
}
