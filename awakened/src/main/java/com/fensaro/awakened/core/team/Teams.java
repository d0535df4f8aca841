package com.fensaro.awakened.core.team;

import com.fensaro.awakened.Config;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * The consumer-facing harm predicate: entity-to-entity "is this hit forbidden because
 * of teams?". Stateless over {@link TeamService}; entities are mapped to their owning
 * players through {@link EntityOwners}.
 */
public final class Teams {

    private Teams() {}

    /**
     * True when teams are on and the hit is between entities of two different owners
     * who share a team with friendly fire disabled. Environment damage (no entity
     * attacker) and hits between entities of the same owner are never forbidden.
     *
     * @param attacker the attacking entity, or null for environment damage
     * @param victim   the victim entity
     * @return true when the hit should be cancelled
     */
    public static boolean harmForbidden(Entity attacker, Entity victim) {
        // The config check comes first, so with teams off nothing else is evaluated.
        if (!Config.TEAMS_ENABLED.get()) {
            return false;
        }
        if (attacker == null || victim == null || attacker == victim) {
            return false;
        }
        // Only server-side levels have team state. On any other level no hit is forbidden.
        if (!(victim.level() instanceof ServerLevel level)) {
            return false;
        }
        UUID attackerOwner = EntityOwners.ownerOf(attacker);
        // An attacker without an owner is never restricted.
        if (attackerOwner == null) {
            return false;
        }
        UUID victimOwner = EntityOwners.ownerOf(victim);
        // Hits between two entities of the same owner are never forbidden, whatever the team
        // setting.
        if (victimOwner == null || attackerOwner.equals(victimOwner)) {
            return false; // no owner or the same owner: not a teammate hit
        }
        MinecraftServer server = level.getServer();
        // Friendly fire is read from the attacker owner's team, and both owners must share that
        // team.
        return TeamService.friendlyFireBlocked(server, attackerOwner, victimOwner);
    }

    /**
     * Structured breakdown of {@link #harmForbidden} for diagnostics.
     *
     * @param attackerOwner the attacking owner, or null
     * @param attackerVia   the resolver that produced the attacker owner
     * @param victimOwner   the victim owner, or null
     * @param victimVia     the resolver that produced the victim owner
     * @param sameTeam      whether both owners share a team
     * @param friendlyFire  whether the attacker's team has friendly fire (true when teamless)
     * @param forbidden     the final decision, equal to {@link #harmForbidden}
     */
    public record Explanation(UUID attackerOwner, String attackerVia, UUID victimOwner, String victimVia,
                              boolean sameTeam, boolean friendlyFire, boolean forbidden) {
    }

    /**
     * A structured breakdown of {@link #harmForbidden} for diagnostics (the same
     * decision, inputs included).
     *
     * @param attacker the attacking entity, or null
     * @param victim   the victim entity
     * @return the decision breakdown
     */
    public static Explanation explain(Entity attacker, Entity victim) {
        // Runs with nulls as they come, since TeamService maps a null server or owner to teamless,
        // not same team, and friendly fire on.
        UUID attackerOwner = EntityOwners.ownerOf(attacker);
        UUID victimOwner = EntityOwners.ownerOf(victim);
        // Without a server-side victim level the server stays null, and every team field then
        // reads as teamless.
        MinecraftServer server = victim != null && victim.level() instanceof ServerLevel level
                ? level.getServer() : null;
        boolean same = TeamService.sameTeam(server, attackerOwner, victimOwner);
        UUID team = TeamService.teamOf(server, attackerOwner);
        return new Explanation(attackerOwner,
                EntityOwners.resolverFor(attacker),
                victimOwner,
                EntityOwners.resolverFor(victim),
                same,
                TeamService.friendlyFire(server, team),
                harmForbidden(attacker, victim));
    }
}
