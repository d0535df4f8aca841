/*
 * Static registry of which entities are phased, split into four collections. The client keeps
 * entity-id sets for foot and full phase, filled by setClient and setClientFull. The server keeps
 * a UUID set for foot phase and a UUID-to-reasons map for full phase. Client predicates registered
 * in order also decide whether a player is phased, and which fog color applies. Concurrent sets
 * and copy-on-write lists let these be read and updated from different threads. onServerStopped
 * clears only the server collections, and clearClient clears only the client sets.
 */
package com.fensaro.awakened.core;

import java.util.List;
import java.util.Map;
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
 * Which entities are phased, shared between the server and the client. Each side tracks its own population (entity ids
 * on the client, player UUIDs on the server).
 *
 * <p>There are two levels. <b>Foot-phase</b> ({@link #clientPhasing}/{@link #serverPhasing}) and <b>full</b> phase
 * ({@link #clientFullPhasing}/{@link #serverFullPhasing}).</p>
 */
@EventBusSubscriber(modid = "awakened")
public final class PhaseState {

    /** Blocks that still stop intangible movement. */
    public static final TagKey<Block> UNPHASABLE = BlockTags.create(AwId.of("unphasable"));

    /** Client copy of the phased entity ids. */
    private static final Set<Integer> CLIENT = ConcurrentHashMap.newKeySet();
    /** Server-side phased player UUIDs. */
    private static final Set<UUID> SERVER = ConcurrentHashMap.newKeySet();

    /** Client copy of the <em>fully</em>-phased entity ids. */
    private static final Set<Integer> CLIENT_FULL = ConcurrentHashMap.newKeySet();

    /** Set of full-phase reasons per player (server-side) – a player can be fully phased by several things at once. */
    private static final Map<UUID, Set<String>> SERVER_FULL = new ConcurrentHashMap<>();

    /**
     * The reason used by the two-argument setServerFull. It sits in the same reason set as named
     * reasons, so clearing it leaves any named reason in force.
     */
    private static final String DEFAULT_SOURCE = "default";

    private PhaseState() {
    }

    // ── Client-side phase sources ──────────────────────────────────────────────────────────────────────────────
    /** A client phase source: whether {@code player} is phased, and the fog color to use while they are. */
    public record ClientSource(java.util.function.Predicate<Player> phasing, java.util.function.ToIntFunction<Player> fogColor) {
        /** This source's fog color for {@code player}. */
        public int fogColor(Player player) { return fogColor.applyAsInt(player); }
    }

    /**
     * Copy-on-write lists let clientSource and clientFullSource iterate a stable snapshot while
     * registrations append.
     */
    private static final List<ClientSource> CLIENT_SOURCES = new CopyOnWriteArrayList<>();
    private static final List<java.util.function.Predicate<Player>> CLIENT_FULL_SOURCES = new CopyOnWriteArrayList<>();

    /** Registers a foot-phase client source with one fog color. */
    public static void registerClientSource(java.util.function.Predicate<Player> phasing, int fogColor) {
        // Wraps the constant in a function that ignores the player.
        registerClientSource(phasing, p -> fogColor);
    }

    /**
     * Registers a foot-phase client source deriving its fog color from the player. First match wins, so order sets
     * precedence.
     */
    public static void registerClientSource(java.util.function.Predicate<Player> phasing, java.util.function.ToIntFunction<Player> fogColor) {
        // Appended to the end, so a source registered later loses to any earlier source that also
        // matches.
        CLIENT_SOURCES.add(new ClientSource(phasing, fogColor));
    }

    /** The first active client phase source for {@code player}, or {@code null} if none applies. */
    @Nullable
    public static ClientSource clientSource(Player player) {
        // Returns the first match in registration order. When two sources match the same player,
        // the earlier one's fog color is used.
        for (ClientSource source : CLIENT_SOURCES) {
            if (source.phasing().test(player)) {
                return source;
            }
        }
        return null;
    }

    /**
     * Set semantics make repeated adds and removing an absent id harmless.
     */
    public static void setClient(int entityId, boolean phasing) {
        if (phasing) {
            CLIENT.add(entityId);
        } else {
            CLIENT.remove(entityId);
        }
    }

    /** Client-side: is this synced entity phased? */
    public static boolean clientPhasing(int entityId) {
        return CLIENT.contains(entityId);
    }

    /**
     * One flag per UUID with no reason counting, unlike full phase, so a single false clears it.
     */
    public static void setServer(UUID id, boolean phasing) {
        if (phasing) {
            SERVER.add(id);
        } else {
            SERVER.remove(id);
        }
    }

    /** Server-side: is this player intangible? */
    public static boolean serverPhasing(UUID id) {
        return SERVER.contains(id);
    }

    /** Registers a client-side FULL-phase source (something that makes its wearer pass through everything). */
    public static void registerClientFullSource(java.util.function.Predicate<Player> phasing) {
        CLIENT_FULL_SOURCES.add(phasing);
    }

    /** Is this player fully intangible, per any registered full-phase source? */
    public static boolean clientFullSource(Player player) {
        // Any match returns true, so registration order does not matter here.
        for (java.util.function.Predicate<Player> source : CLIENT_FULL_SOURCES) {
            if (source.test(player)) {
                return true;
            }
        }
        return false;
    }

    /** Client-side: set one entity's full-phase. */
    public static void setClientFull(int entityId, boolean full) {
        if (full) {
            CLIENT_FULL.add(entityId);
        } else {
            CLIENT_FULL.remove(entityId);
        }
    }

    /** Client-side: is this synced entity fully phased? */
    public static boolean clientFullPhasing(int entityId) {
        return CLIENT_FULL.contains(entityId);
    }

    /** Server-side: set/clear the default full-phase reason for a player. */
    public static void setServerFull(UUID id, boolean full) {
        setServerFull(id, DEFAULT_SOURCE, full);
    }

    /** Server-side: set/clear a named full-phase reason for a player; the player stays fully phased while any remain. */
    public static void setServerFull(UUID id, String source, boolean full) {
        if (full) {
            // The per-player reasons are themselves a concurrent set. Adding the same reason twice
            // is a no-op, so one clear removes it.
            SERVER_FULL.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(source);
        } else {
            // Returning null drops the map entry once the last reason goes. Example: set "a", set
            // "b", clear "a" leaves the player phased, and clearing "b" removes the entry.
            SERVER_FULL.computeIfPresent(id, (k, sources) -> {
                sources.remove(source);
                return sources.isEmpty() ? null : sources;
            });
        }
    }

    /** Server-side: is this player fully intangible? */
    public static boolean serverFullPhasing(UUID id) {
        // containsKey is enough because setServerFull never leaves an empty reason set in the map.
        return SERVER_FULL.containsKey(id);
    }

    /** Clears the target of every mob within {@code radius} that is targeting {@code player}. */
    public static void dropAggro(ServerPlayer player, double radius) {
        ServerLevel level = player.level();
        // The search area is the player's box grown by radius on every side, so mobs near the
        // corners can sit farther than radius away. Only mobs whose target is this exact player
        // are cleared.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(radius),
                m -> m.getTarget() == player)) {
            mob.setTarget(null);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Client sets are left alone and are cleared through clearClient.
        SERVER.clear();
        SERVER_FULL.clear();
    }

    /** Drops the client-side phase sets. */
    public static void clearClient() {
        // Only the client sets are dropped; the registered client sources stay.
        CLIENT.clear();
        CLIENT_FULL.clear();
    }
}
