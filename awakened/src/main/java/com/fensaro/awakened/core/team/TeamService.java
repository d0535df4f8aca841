package com.fensaro.awakened.core.team;

import com.fensaro.awakened.Config;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The teams service: UUID based membership and teams on the overworld's
 * {@link SavedData}.
 *
 * <p>Names are stored purely as a display cache; never as an identifier.
 *
 * <p>Transient invites live in an in-memory table with a deadline evaluated lazily on read,
 * so no scheduled timeout is needed.
 */
public final class TeamService {

    /**
     * One key holds this service's whole saved state. Renaming it makes existing worlds load as a
     * fresh, empty state.
     */
    private static final String DATA_ID = "awakened_teams";

    private TeamService() {}

    // ---- persisted state ----

    /** A member's current team plus the name last seen for them (display cache only). */
    public record Membership(UUID teamId, String lastKnownName) {
        /**
         * Saves the UUID as a string and the cached name under "name". Renaming either field makes
         * older saves fail to decode.
         */
        static final Codec<Membership> CODEC = RecordCodecBuilder.create(i -> i.group(
                        State.UUID_STRING_CODEC.fieldOf("teamId").forGetter(Membership::teamId),
                        Codec.STRING.fieldOf("name").forGetter(Membership::lastKnownName))
                .apply(i, Membership::new));
    }

    /** Per-team metadata: the acting leader and the friendly-fire switch. */
    public record TeamMeta(UUID leader, boolean friendlyFire) {
        static final Codec<TeamMeta> CODEC = RecordCodecBuilder.create(i -> i.group(
                        State.UUID_STRING_CODEC.fieldOf("leader").forGetter(TeamMeta::leader),
                        Codec.BOOL.fieldOf("friendlyFire").forGetter(TeamMeta::friendlyFire))
                .apply(i, TeamMeta::new));
    }

    /** The whole persisted overworld state. */
    public static final class State extends SavedData {
        /**
         * Stores UUIDs in canonical string form. A malformed string makes UUID.fromString throw
         * while decoding.
         */
        static final Codec<UUID> UUID_STRING_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

        /**
         * Both maps are optional and default to empty, so a save missing either key still loads.
         */
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                        Codec.unboundedMap(UUID_STRING_CODEC, Membership.CODEC)
                                .optionalFieldOf("members", Map.of()).forGetter(s -> s.members),
                        Codec.unboundedMap(UUID_STRING_CODEC, TeamMeta.CODEC)
                                .optionalFieldOf("teams", Map.of()).forGetter(s -> s.teams))
                .apply(i, State::new));

        private final Map<UUID, Membership> members;
        private final Map<UUID, TeamMeta> teams;

        /** A fresh state for {@link SavedDataType}. */
        State() {
            // Map.of() is immutable, so the two-map constructor must copy before anything is put.
            this(Map.of(), Map.of());
        }

        /**
         * @param members the player to membership map
         * @param teams   the team to metadata map
         */
        State(Map<UUID, Membership> members, Map<UUID, TeamMeta> teams) {
            // Copies into mutable HashMaps because every mutation below calls put or remove on
            // these fields.
            this.members = new HashMap<>(members);
            this.teams = new HashMap<>(teams);
        }
    }

    private static final SavedDataType<State> TYPE = new SavedDataType<>(DATA_ID, State::new, State.CODEC);

    private static State state(MinecraftServer server) {
        // Always reads the overworld's storage, so every dimension shares one team table. The
        // first call in a world creates an empty State.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    // ---- inspection ----

    /**
     * @param server the server
     * @param player the player
     * @return the team id for the player, or null when teamless
     */
    public static UUID teamOf(MinecraftServer server, UUID player) {
        // Null inputs read as teamless rather than throwing, and the predicates below rely on
        // that.
        if (server == null || player == null) {
            return null;
        }
        Membership membership = state(server).members.get(player);
        return membership == null ? null : membership.teamId();
    }

    /**
     * @param server the server
     * @param team   the team id
     * @return the acting leader for the team, or null when unknown
     */
    public static UUID leaderOf(MinecraftServer server, UUID team) {
        if (server == null || team == null) {
            return null;
        }
        TeamMeta meta = state(server).teams.get(team);
        return meta == null ? null : meta.leader();
    }

    /**
     * @param server the server
     * @param player the player
     * @return true when the player currently leads their team
     */
    public static boolean isLeader(MinecraftServer server, UUID player) {
        UUID team = teamOf(server, player);
        // When the player is null, teamOf returns null, so the equals call is never reached.
        return team != null && player.equals(leaderOf(server, team));
    }

    /**
     * @param server the server
     * @param team   the team id
     * @return whether teammates can hurt each other (true when unknown)
     */
    public static boolean friendlyFire(MinecraftServer server, UUID team) {
        if (server == null || team == null) {
            return true;
        }
        TeamMeta meta = state(server).teams.get(team);
        // An unknown team counts as friendly fire on, which means "not blocked" for
        // friendlyFireBlocked.
        return meta == null || meta.friendlyFire();
    }

    /**
     * @param server the server
     * @param team   the team id
     * @return the team's membership with the leader first, then by name
     */
    public static List<UUID> membersOf(MinecraftServer server, UUID team) {
        if (server == null || team == null) {
            return List.of();
        }
        State state = state(server);
        UUID leader = leaderOf(server, team);
        List<UUID> result = new ArrayList<>();
        // Scans every stored membership, so the cost grows with all teamed players, not just this
        // team.
        state.members.forEach((uuid, membership) -> {
            if (team.equals(membership.teamId())) {
                result.add(uuid);
            }
        });
        // The leader sorts first and the rest follow in case-insensitive cached-name order. If
        // there is no leader, it is name order alone.
        result.sort((a, b) -> {
            if (a.equals(leader)) {
                return -1;
            }
            if (b.equals(leader)) {
                return 1;
            }
            return nameOf(server, a).compareToIgnoreCase(nameOf(server, b));
        });
        return result;
    }

    /**
     * The plain player name.
     *
     * @param player the player
     * @return the player's name
     */
    private static String displayName(ServerPlayer player) {
        return player.getName().getString();
    }

    /**
     * @param server the server
     * @param player the player
     * @return the cached display name (stored as-is), or the uuid fallback when unknown
     */
    public static String nameOf(MinecraftServer server, UUID player) {
        if (server == null || player == null) {
            return "?";
        }
        Membership membership = state(server).members.get(player);
        // A player with no membership has no cached name, so the UUID string is shown instead.
        return membership == null ? player.toString() : membership.lastKnownName();
    }

    /**
     * @param server the server
     * @param a      the first player
     * @param b      the second player
     * @return true when both players are on the same team
     */
    public static boolean sameTeam(MinecraftServer server, UUID a, UUID b) {
        if (a == null || b == null) {
            return false;
        }
        // Two teamless players are not on the same team, because ta must be non-null.
        UUID ta = teamOf(server, a);
        return ta != null && ta.equals(teamOf(server, b));
    }

    /**
     * True only when {@code a} and {@code b} are distinct players on the same team whose
     * team has friendly fire disabled – the single decision behind blocking teammate harm.
     *
     * @param server the server
     * @param a      the first player
     * @param b      the second player
     * @return true when friendly fire must be blocked between them
     */
    public static boolean friendlyFireBlocked(MinecraftServer server, UUID a, UUID b) {
        // Self-harm is never blocked, even on a team with friendly fire off.
        if (a == null || b == null || a.equals(b)) {
            return false;
        }
        UUID team = teamOf(server, a);
        // Only the attacker's team setting counts, and both players must share that team.
        return team != null && team.equals(teamOf(server, b)) && !friendlyFire(server, team);
    }

    // ---- mutations ----

    /**
     * @param server the server
     * @param leader the creating leader
     * @return the new team's id, or the existing one when already teamed
     */
    public static UUID createTeam(MinecraftServer server, ServerPlayer leader) {
        // Idempotent: a player who is already in a team gets that team's id back, and nothing new
        // is created.
        UUID existing = teamOf(server, leader.getUUID());
        if (existing != null) {
            return existing;
        }
        State state = state(server);
        UUID team = UUID.randomUUID();
        // New teams take friendly fire from the config default. Later changes to that default do
        // not touch existing teams.
        state.teams.put(team, new TeamMeta(leader.getUUID(), Config.TEAM_FRIENDLY_FIRE_DEFAULT.get()));
        state.members.put(leader.getUUID(), new Membership(team, displayName(leader)));
        // Without setDirty the change lives only in memory and is not written with the world save.
        state.setDirty();
        return team;
    }

    /**
     * Hard-enforces the size cap at acceptance time.
     *
     * @param server the server
     * @param joiner the joining player
     * @param team   the team id
     * @return true when the player joined the team
     */
    public static boolean join(MinecraftServer server, ServerPlayer joiner, UUID team) {
        State state = state(server);
        // The joiner must not be in any team, not just this one. The cap check counts current
        // members, so with a cap of 4 a fourth join succeeds and a fifth fails.
        if (team == null || !state.teams.containsKey(team) || state.members.containsKey(joiner.getUUID())
                || membersOf(server, team).size() >= Config.TEAM_MAX_MEMBERS.get()) {
            return false;
        }
        state.members.put(joiner.getUUID(), new Membership(team, displayName(joiner)));
        state.setDirty();
        return true;
    }

    /** Leaves the team; a successor takes over a vacant leadership, an empty team dissolves. */
    public static UUID leave(MinecraftServer server, UUID player) {
        State state = state(server);
        // Removal comes first so that the remaining list and the successor exclude the leaver.
        Membership membership = state.members.remove(player);
        if (membership == null) {
            // Returns null when the player was not in a team. kick uses that null as failure.
            return null;
        }
        UUID team = membership.teamId();
        List<UUID> remaining = membersOf(server, team);
        // The last member leaving deletes the team's metadata, so the team id stops resolving.
        if (remaining.isEmpty()) {
            state.teams.remove(team);
        } else if (player.equals(leaderOf(server, team))) {
            TeamMeta old = state.teams.get(team);
            // Membership is already removed, so pick the successor from everyone left,
            // preferring an online member.
            state.teams.put(team, new TeamMeta(successor(server, remaining), old != null && old.friendlyFire()));
        }
        state.setDirty();
        return team;
    }

    /** The first online remaining member, else the first remaining member in roster order. */
    private static UUID successor(MinecraftServer server, List<UUID> remaining) {
        for (UUID member : remaining) {
            // Needs a non-null server for its player list.
            if (server.getPlayerList().getPlayer(member) != null) {
                return member;
            }
        }
        // remaining is never empty here. It comes from membersOf, so with the leader already gone
        // this is the first name in case-insensitive order.
        return remaining.get(0);
    }

    /**
     * Uses the same path as {@link #leave}.
     *
     * @param server the server
     * @param leader the kicking leader
     * @param target the player to kick
     * @return true when the target was kicked
     */
    public static boolean kick(MinecraftServer server, UUID leader, UUID target) {
        // isLeader is checked first, so leader is non-null before equals. Leaders cannot kick
        // themselves, and a null target fails the sameTeam check.
        if (!isLeader(server, leader) || leader.equals(target) || !sameTeam(server, leader, target)) {
            return false;
        }
        // The kicked player goes through leave, so the team dissolves or leadership moves exactly
        // as on a voluntary leave.
        return leave(server, target) != null;
    }

    /**
     * Hands leadership to an existing member.
     *
     * @param server the server
     * @param teamId the team's id
     * @param player the new leader; must already be a member
     * @return true when leadership changed
     */
    public static boolean setLeader(MinecraftServer server, UUID teamId, UUID player) {
        // A null player is never a member because teamOf returns null, so no separate null check
        // is needed.
        if (server == null || teamId == null || !sameTeamId(server, player, teamId)) {
            return false;
        }
        State state = state(server);
        TeamMeta old = state.teams.get(teamId);
        // Re-appointing the current leader reports false, which tells callers nothing changed.
        if (old == null || old.leader().equals(player)) {
            return false;
        }
        // Keeps the team's friendly-fire setting and replaces only the leader.
        state.teams.put(teamId, new TeamMeta(player, old.friendlyFire()));
        state.setDirty();
        return true;
    }

    /**
     * True when the player is currently a member of the given team.
     *
     * @param server the server
     * @param player the player
     * @param teamId the team's id
     * @return whether the player belongs to that team
     */
    private static boolean sameTeamId(MinecraftServer server, UUID player, UUID teamId) {
        return teamId.equals(teamOf(server, player));
    }

    /**
     * @param server the server
     * @param leader the disbanding leader
     * @return true when the team was disbanded
     */
    public static boolean disband(MinecraftServer server, UUID leader) {
        if (!isLeader(server, leader)) {
            return false;
        }
        State state = state(server);
        UUID team = teamOf(server, leader);
        // Removes every member's entry for the team before the metadata, so no membership is left
        // pointing at a deleted team.
        state.members.entrySet().removeIf(e -> team.equals(e.getValue().teamId()));
        state.teams.remove(team);
        state.setDirty();
        return true;
    }

    /**
     * @param server the server
     * @param leader the acting leader
     * @param on     true to enable friendly fire
     * @return true when the caller leads a team and the switch was set
     */
    public static boolean setFriendlyFire(MinecraftServer server, UUID leader, boolean on) {
        if (!isLeader(server, leader)) {
            return false;
        }
        State state = state(server);
        UUID team = teamOf(server, leader);
        // The caller passed isLeader, so writing it back as leader keeps the current leadership.
        state.teams.put(team, new TeamMeta(leader, on));
        state.setDirty();
        return true;
    }

    // ---- transient invites (in-memory; deadline evaluated lazily on read) ----

    // The grace window past the deadline during which an expired invite still reads
    // as EXPIRED (so an owner gets a one-time warning) before it is reaped silently.
    private static final long INVITE_GRACE_MILLIS = 5 * 60_000L;

    /**
     * One pending invite: the deadline plus whether the owner was already told.
     *
     * @param expiresAt the absolute expiry deadline, in epoch milliseconds
     * @param announced whether the owner was already told it expired
     */
    private record Invite(long expiresAt, boolean announced) {}

    /** How visible an invite currently is, judged from its deadline. */
    public enum InviteStatus {
        /** Before its deadline – still joinable. */
        LIVE,
        /** Past its deadline and inside the grace window – dead, but its owner is told once. */
        EXPIRED,
        /** No such invite, or past the grace window – treated as gone. */
        NONE
    }

    /**
     * A lapsed invite queued for its one owner message.
     *
     * @param invitee the lapsed invitee whose invite expired
     * @param inviter the owner to tell about it
     */
    public record Lapsed(UUID invitee, UUID inviter) {}

    /**
     * Transient invites keyed invitee to (inviter to invite record). Never persisted;
     * every invite dies with the process.
     */
    private static final Map<UUID, Map<UUID, Invite>> INVITES = new ConcurrentHashMap<>();

    /**
     * @param inviter the inviting player
     * @param invitee the invited player
     */
    public static void invite(UUID inviter, UUID invitee) {
        // The cast to long comes before × 1000, so large timeouts cannot overflow int. For
        // example, 60 s gives a deadline of now + 60,000 ms.
        long expiry = System.currentTimeMillis()
                + (long) Config.TEAM_INVITE_TIMEOUT_SECONDS.get() * 1000L;
        // compute makes creating the table and adding to it atomic per invitee. A repeat invite
        // from the same inviter replaces the deadline and clears the announced flag.
        INVITES.compute(invitee, (k, pending) -> {
            Map<UUID, Invite> map = pending == null ? new ConcurrentHashMap<>() : pending;
            map.put(inviter, new Invite(expiry, false));
            return map;
        });
    }

    /**
     * How the invite from the given inviter reads right now. {@link InviteStatus#EXPIRED}
     * means dead but still inside the grace window, when the owner is told once; past
     * that it is {@link InviteStatus#NONE}.
     *
     * @param invitee the invitee
     * @param inviter the inviter
     * @return the invite's current status
     */
    public static InviteStatus inviteStatus(UUID invitee, UUID inviter) {
        Invite invite = peek(invitee, inviter);
        if (invite == null) {
            return InviteStatus.NONE;
        }
        long now = System.currentTimeMillis();
        // At exactly the deadline the invite is already EXPIRED, not LIVE.
        if (invite.expiresAt() > now) {
            return InviteStatus.LIVE;
        }
        // Uses the same cutoff as sweepInvites. With a deadline of T, the invite is EXPIRED over
        // [T, T + 300,000) and NONE from T + 300,000.
        return now < invite.expiresAt() + INVITE_GRACE_MILLIS ? InviteStatus.EXPIRED : InviteStatus.NONE;
    }

    /**
     * True only while the invite from the given inviter is still before its deadline.
     *
     * @param invitee the invitee
     * @param inviter the inviter
     * @return whether a live invite exists
     */
    public static boolean hasInvite(UUID invitee, UUID inviter) {
        return inviteStatus(invitee, inviter) == InviteStatus.LIVE;
    }

    /**
     * @param invitee the invitee
     * @return the still-live inviters for the invitee, soonest expiry first
     */
    public static List<UUID> pendingInviters(UUID invitee) {
        return invitersMatching(invitee, InviteStatus.LIVE, true);
    }

    /**
     * @param invitee the invitee
     * @return the dead-but-in-grace inviters for the invitee, most recently expired first
     */
    public static List<UUID> expiredInviters(UUID invitee) {
        return invitersMatching(invitee, InviteStatus.EXPIRED, false);
    }

    /**
     * Live invites sent by the given inviter.
     *
     * @param inviter the inviter
     * @return the invitees holding a live invite from the inviter
     */
    public static List<UUID> inviteesOf(UUID inviter) {
        List<UUID> result = new ArrayList<>();
        // Scans every invitee's table to find those holding this inviter.
        INVITES.forEach((invitee, pending) -> {
            if (hasInvite(invitee, inviter)) {
                result.add(invitee);
            }
        });
        return result;
    }

    /**
     * Consumes the invite from the given inviter on accept or deny. Atomically removes
     * it only while its deadline has not passed, so an expiry sweeper that touched the
     * same entry first can never double-process the invite, and a dead invite is never
     * acted on.
     *
     * @param invitee the invitee
     * @param inviter the inviter
     * @return true when the live invite was consumed
     */
    public static boolean consumeInvite(UUID invitee, UUID inviter) {
        Map<UUID, Invite> pending = INVITES.get(invitee);
        if (pending == null) {
            return false;
        }
        Invite live = pending.get(inviter);
        // The two-argument remove deletes only if the stored record equals the one read, so a
        // concurrent replace or consume makes this return false.
        return live != null && live.expiresAt() > System.currentTimeMillis() && pending.remove(inviter, live);
    }

    /**
     * Sweeps lapsed invites: removes every entry past its grace window, and marks and
     * returns the expired-but-not-yet-announced ones. Marking uses an atomic replace, so
     * each lapsed invite is reported once. In-grace expired invites stay until the window
     * closes; empty invitee tables are dropped.
     *
     * @return the lapsed entries to notify their owners about
     */
    public static List<Lapsed> sweepInvites() {
        List<Lapsed> lapsed = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Iterating ConcurrentHashMap while removing from it is allowed. Entries changed
        // concurrently may or may not be seen in this pass.
        INVITES.forEach((invitee, pending) -> {
            pending.forEach((inviter, invite) -> {
                if (now >= invite.expiresAt() + INVITE_GRACE_MILLIS) {
                    // The conditional remove spares an entry that a re-invite replaced after it
                    // was read.
                    pending.remove(inviter, invite);
                } else if (invite.expiresAt() <= now && !invite.announced()
                        && pending.replace(inviter, invite, new Invite(invite.expiresAt(), true))) {
                    lapsed.add(new Lapsed(invitee, inviter));
                }
            });
            // computeIfPresent drops an emptied table atomically, so a concurrent invite cannot
            // lose its entry into a removed map.
            INVITES.computeIfPresent(invitee, (k, map) -> map.isEmpty() ? null : map);
        });
        return lapsed;
    }

    /**
     * Cancels every live invite the given inviter sent and returns the affected
     * invitees so callers can resync them.
     *
     * @param inviter the inviter
     * @return the invitees whose invites were cancelled
     */
    public static List<UUID> cancelInvitesFrom(UUID inviter) {
        // Only live invites are cancelled and returned. Expired ones still in grace stay until the
        // sweep reaps them.
        List<UUID> holders = inviteesOf(inviter);
        for (UUID invitee : holders) {
            Map<UUID, Invite> pending = INVITES.get(invitee);
            if (pending != null) {
                pending.remove(inviter);
            }
        }
        return holders;
    }

    /**
     * Clears everything purely transient for one player: every pending invite
     * held by or sent from them.
     *
     * @param player the player
     */
    public static void forget(UUID player) {
        // Drops the invites the player holds. The next line drops those the player sent, and may
        // leave empty tables for the sweep to remove.
        INVITES.remove(player);
        INVITES.values().forEach(pending -> pending.remove(player));
    }

    /** Clears every transient invite. */
    public static void clearInvites() {
        INVITES.clear();
    }

    /**
     * Reads an invite without checking its deadline (see {@link #inviteStatus} for that).
     *
     * @param invitee the invitee
     * @param inviter the inviter
     * @return the invite record, or null when none was recorded
     */
    private static Invite peek(UUID invitee, UUID inviter) {
        if (invitee == null || inviter == null) {
            return null;
        }
        Map<UUID, Invite> pending = INVITES.get(invitee);
        return pending == null ? null : pending.get(inviter);
    }

    /**
     * The inviters holding an invite of the exact given status, ordered by expiry.
     *
     * @param invitee      the invitee
     * @param wanted       the status to match
     * @param soonestFirst whether the earliest deadline comes first, else the latest
     * @return the matching inviters, ordered by expiry
     */
    private static List<UUID> invitersMatching(UUID invitee, InviteStatus wanted, boolean soonestFirst) {
        Map<UUID, Invite> pending = INVITES.get(invitee);
        if (pending == null) {
            return List.of();
        }
        List<UUID> result = new ArrayList<>();
        pending.forEach((inviter, invite) -> {
            // Status is read again here rather than from the iterated record, so the deadline is
            // judged at this moment.
            if (inviteStatus(invitee, inviter) == wanted) {
                result.add(inviter);
            }
        });
        result.sort((a, b) -> {
            Invite left = pending.get(a);
            Invite right = pending.get(b);
            // An entry removed between filtering and sorting compares equal instead of throwing.
            if (left == null || right == null) {
                return 0;
            }
            return soonestFirst
                    ? Long.compare(left.expiresAt(), right.expiresAt())
                    : Long.compare(right.expiresAt(), left.expiresAt());
        });
        return result;
    }

    // ---- display-name cache ----

    /** Refreshes the cached display name when it changed. */
    public static void refreshName(ServerPlayer player) {
        // No server means no saved state to update.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        State state = state(server);
        Membership membership = state.members.get(player.getUUID());
        String name = displayName(player);
        // Only team members have a cached name. setDirty runs only on an actual change, so a
        // rejoin with the same name causes no save.
        if (membership != null && !membership.lastKnownName().equals(name)) {
            state.members.put(player.getUUID(), new Membership(membership.teamId(), name));
            state.setDirty();
        }
    }
}
