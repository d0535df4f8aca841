package com.fensaro.awakened.content.pocket;

import com.fensaro.awakened.core.Harm;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Thread-safe registry of active Domain Expansions, keyed by caster, plus the per-caster set of
 *  revealed mobs. Backed by ConcurrentHashMap. */
public final class DomainManager {
    /**
     * Holds one dome per caster, and setting it again replaces the old one. The centre is the
     * caster's unlifted feet position.
     */
    private static final Map<UUID, Dome> DOMES = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<UUID>> REVEALED = new ConcurrentHashMap<>();

    private DomainManager() {}

    public record Dome(UUID caster, ResourceKey<Level> dim, Vec3 center, double radius) {}

    public static void set(UUID caster, Dome dome) { DOMES.put(caster, dome); }
    /**
     * Clearing also forgets every mob this caster had revealed.
     */
    public static void clear(UUID caster) { DOMES.remove(caster); REVEALED.remove(caster); }

    /** Marks a mob as revealed to this caster; ignored unless the caster has an active dome. */
    public static void reveal(UUID caster, UUID mob) {
        // Reveals are ignored unless the caster has a dome, so none are kept once the dome is
        // cleared.
        if (DOMES.containsKey(caster)) REVEALED.computeIfAbsent(caster, k -> ConcurrentHashMap.newKeySet()).add(mob);
    }
    public static boolean revealed(UUID caster, UUID mob) {
        Set<UUID> seen = REVEALED.get(caster);
        return seen != null && seen.contains(mob);
    }

    /** Whether this player currently has an active Domain in their own dimension. */
    public static boolean hasDome(ServerPlayer caster) {
        Dome dome = DOMES.get(caster.getUUID());
        // A dome left in another dimension does not count.
        return dome != null && dome.dim().equals(caster.level().dimension());
    }

    /** True if {@code who} is inside the Domain of someone other than themselves whose caster may harm them. */
    public static boolean isSealedByForeignDome(LivingEntity who) {
        if (DOMES.isEmpty()) return false;
        UUID id = who.getUUID();
        ResourceKey<Level> dim = who.level().dimension();
        Vec3 p = who.position();
        for (Dome d : DOMES.values()) {
            // A caster is never sealed by their own dome.
            if (d.caster().equals(id) || !d.dim().equals(dim)) continue;
            if (p.distanceToSqr(d.center()) <= d.radius() * d.radius()
                    && Harm.allowed(casterOf(who, d), who)) return true;
        }
        return false;
    }

    private static ServerPlayer casterOf(LivingEntity who, Dome d) {
        MinecraftServer server = who.level().getServer();
        // This is null when there is no server or the caster is not online.
        return server == null ? null : server.getPlayerList().getPlayer(d.caster());
    }

    /** True when a move from {@code from} to {@code to} in {@code player}'s dimension crosses the shell of
     *  any active Domain, in either direction. */
    public static boolean crossesDomeShell(ServerPlayer player, Vec3 from, Vec3 to) {
        if (DOMES.isEmpty()) return false;
        ResourceKey<Level> dim = player.level().dimension();
        for (Dome d : DOMES.values()) {
            if (!d.dim().equals(dim)) continue;
            double r2 = d.radius() * d.radius();
            // A point exactly on the shell counts as inside.
            boolean fromIn = from.distanceToSqr(d.center()) <= r2, toIn = to.distanceToSqr(d.center()) <= r2;
            // Only the endpoints are compared, so a move that passes through a dome with both ends
            // outside returns false.
            if (fromIn != toIn) return true;
        }
        return false;
    }

    /** True if a position in {@code dim} lies inside any active Domain or within two blocks outside its shell. */
    public static boolean isNearActiveDome(ResourceKey<Level> dim, Vec3 pos) {
        for (Dome d : DOMES.values()) {
            if (!d.dim().equals(dim)) continue;
            // Radius 9 gives a reach of 11 blocks from the centre.
            double reach = d.radius() + 2.0;
            if (pos.distanceToSqr(d.center()) <= reach * reach) return true;
        }
        return false;
    }
}
