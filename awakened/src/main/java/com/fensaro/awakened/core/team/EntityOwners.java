package com.fensaro.awakened.core.team;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Who "owns" an entity, for the team checks. Registered callbacks report ownership the engine cannot read itself,
 * and the feature reads that instead of guessing. Adding a summon system means registering it here, not changing
 * anyone's code.
 */
public final class EntityOwners {
    private EntityOwners() {}

    /** A recognizer paired with the name it shows under, so the log can report which one fired. */
    private record Resolver(String label, Function<Entity, UUID> fn) {}

    /**
     * Copy-on-write, so a register call from another thread cannot break a lookup that is already
     * iterating. Resolvers are asked in registration order.
     */
    private static final List<Resolver> RESOLVERS = new CopyOnWriteArrayList<>();

    /** How many owner links to follow, so a cycle in the chain cannot recurse forever. */
    private static final int MAX_DEPTH = 2;

    /**
     * Register a recognizer for an ownership the engine cannot read itself, with a name that tells the server's log
     * which one claimed the entity. Return the owner's UUID, or null to pass.
     */
    public static void register(String label, Function<Entity, UUID> resolver) {
        RESOLVERS.add(new Resolver(label, resolver));
    }

    /**
     * The player behind {@code entity}, or null. A player is their own owner.
     */
    public static UUID ownerOf(Entity entity) {
        return resolve(entity, 0);
    }

    /**
     * Which recognizer credited this entity, for the server's log. A player credits itself, and says nothing about
     * a recognizer. Null when nobody claims it.
     */
    public static String resolverFor(Entity entity) {
        if (entity instanceof Player) return "player";
        for (Resolver r : RESOLVERS) {
            // Unlike ownerOf, this asks only the resolvers and never follows projectile or owner
            // links. An arrow traced to its shooter still gives null here.
            if (entity != null && r.fn().apply(entity) != null) return r.label();
        }
        return null;
    }

    /** Every registered name, for the startup line. */
    public static List<String> labels() {
        return RESOLVERS.stream().map(Resolver::label).toList();
    }

    private static UUID resolve(Entity entity, int depth) {
        // The entity itself is depth 0, so up to two links are followed. An arrow (0) from a
        // summon (1) owned by a player (2) resolves; one more link gives null.
        if (entity == null || depth > MAX_DEPTH) return null;
        // Checked before the resolvers, so no resolver can credit a player to someone else.
        if (entity instanceof Player player) return player.getUUID();
        // The first non-null answer wins, and it overrides the engine's projectile and owner links
        // below.
        for (Resolver r : RESOLVERS) {
            UUID by = r.fn().apply(entity);
            if (by != null) return by;
        }
        if (entity instanceof Projectile projectile) {
            return resolve(projectile.getOwner(), depth + 1);
        }
        if (entity instanceof TraceableEntity tracked && !(entity instanceof ItemEntity)) {
            // An item's owner is whoever threw it, which is not who the engine is asking about.
            return resolve(tracked.getOwner(), depth + 1);
        }
        return null;
    }
}
