/*
 * Carries out the player and operator team commands on TeamService state. Each player command
 * returns a Result holding a success flag, a translation key and the key's arguments for the
 * issuer. An action checks its preconditions in a fixed order and returns the first failure. It
 * then changes TeamService, notifies affected players through TeamChat, and refreshes clients with
 * TeamSync. Team-wide refreshes go through sync; players who just left a team, or who only hold
 * invites, get their own TeamSync.send. Invite answering, expiry and cancellation also live here,
 * and any departure voids the invites the departing player sent.
 */
package com.fensaro.awakened.core.team;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TeamActions {

    private TeamActions() {}

    /** Outcome of a single-player team action, with the message the issuer should see. */
    public record Result(boolean ok, String key, Object... args) {
        static Result fail(String key, Object... args) {
            return new Result(false, key, args);
        }

        static Result ok(String key, Object... args) {
            return new Result(true, key, args);
        }
    }

    /**
     * Checks run in this order: inviting oneself, the target already being in a team, then the
     * inviter's team being full. A teamless inviter skips the size check because the team created
     * for them holds only them.
     */
    public static Result invite(ServerPlayer self, ServerPlayer target) {
        MinecraftServer server = server(self);
        if (target.getUUID().equals(self.getUUID())) {
            return Result.fail("commands.awakened.team.invite.self");
        }
        if (TeamService.teamOf(server, target.getUUID()) != null) {
            return Result.fail("commands.awakened.team.invite.already", target.getName().getString());
        }
        UUID teamId = TeamService.teamOf(server, self.getUUID());
        if (teamId != null
                && TeamService.membersOf(server, teamId).size() >= Config.TEAM_MAX_MEMBERS.get()) {
            return Result.fail("commands.awakened.team.full", Config.TEAM_MAX_MEMBERS.get());
        }
        // An inviter without a team gets one on the first invite.
        if (teamId == null) {
            teamId = TeamService.createTeam(server, self);
            // The new team is synced at once, so the inviter's view shows it before the invite
            // goes out.
            sync(server, teamId);
        }
        TeamService.invite(self.getUUID(), target.getUUID());
        TeamChat.sendInvite(self, target);
        // Refresh the invitee's own team state so the pending invite shows.
        TeamSync.send(target);
        return Result.ok("commands.awakened.team.invite.sent", target.getName().getString());
    }

    public static Result accept(ServerPlayer self, UUID inviter) {
        MinecraftServer server = server(self);
        // Invite liveness is checked first, so a lapsed or never-sent invite is reported as such
        // rather than as a missing team.
        if (!TeamService.hasInvite(self.getUUID(), inviter)) {
            return noLiveInvite(server, self, inviter);
        }
        UUID teamId = TeamService.teamOf(server, inviter);
        // The inviter currently has no team, so there is nothing to join.
        if (teamId == null) return Result.fail("commands.awakened.team.accept.gone");
        if (TeamService.teamOf(server, self.getUUID()) != null) {
            return Result.fail("commands.awakened.team.accept.already");
        }
        // This size check runs before the invite is consumed, so a full team leaves the invite
        // pending.
        if (TeamService.membersOf(server, teamId).size() >= Config.TEAM_MAX_MEMBERS.get()) {
            return Result.fail("commands.awakened.team.full", Config.TEAM_MAX_MEMBERS.get());
        }
        // The invite is used up before join runs, so a join refused below still consumes it.
        TeamService.consumeInvite(self.getUUID(), inviter);
        // join can still refuse; don't report success on a no-op.
        if (!TeamService.join(server, self, teamId)) {
            return Result.fail("commands.awakened.team.full", Config.TEAM_MAX_MEMBERS.get());
        }
        TeamChat.broadcast(server, teamId, self.getUUID(),
                TeamChat.note("awakened.team.joined", self.getName().getString()));
        Awakened.LOGGER.info("Team {}: {} joined", teamId, self.getName().getString());
        sync(server, teamId);
        return Result.ok("commands.awakened.team.accept.joined");
    }

    /** Refuse an invite: it ends on the spot instead of waiting to lapse. */
    public static Result deny(ServerPlayer self, UUID inviter) {
        MinecraftServer server = server(self);
        // consumeInvite also serves as the liveness check. A false result means nothing was
        // pending, and noLiveInvite tells the issuer whether an invite lapsed or never existed.
        if (!TeamService.consumeInvite(self.getUUID(), inviter)) {
            return noLiveInvite(server, self, inviter);
        }
        // Resolved through nameOf, so an offline inviter's name still comes from the team records.
        String name = nameOf(server, inviter);
        ServerPlayer online = server.getPlayerList().getPlayer(inviter);
        // Let the inviter know the invite was refused.
        if (online != null) {
            TeamChat.tell(online, "awakened.team.denied", self.getName().getString());
        }
        // Refresh the invitee's own team state so the invite disappears.
        TeamSync.send(self);
        return Result.ok("commands.awakened.team.deny.done", name);
    }

    /** {@code /awakened team accept}, with no name named - only usable when one invite is live. */
    public static Result accept(ServerPlayer self) {
        return answerSole(self, TeamActions::accept);
    }

    /** Without a name, {@code /awakened team deny} acts on the single live invite. */
    public static Result deny(ServerPlayer self) {
        return answerSole(self, TeamActions::deny);
    }

    /**
     * Shared by accept and deny when no name is given. Exactly one live invite is answered with
     * the chosen action. Several open a picker and fail with their count. With none live, the
     * first lapsed inviter is named; only when there are no invites at all is nothing reported.
     */
    private static Result answerSole(ServerPlayer self, BiFunction<ServerPlayer, UUID, Result> choice) {
        MinecraftServer server = server(self);
        List<UUID> live = TeamService.pendingInviters(self.getUUID());
        if (live.size() == 1) return choice.apply(self, live.get(0));
        if (live.size() > 1) {
            // Several live invites: let the player pick one instead of guessing.
            TeamChat.sendInvitePicker(server, self, live);
            return Result.fail("commands.awakened.team.accept.many", live.size());
        }
        List<UUID> lapsed = TeamService.expiredInviters(self.getUUID());
        if (!lapsed.isEmpty()) {
            // Only the first lapsed inviter is named, even when several invites lapsed.
            return Result.fail("commands.awakened.team.accept.expired", nameOf(server, lapsed.get(0)));
        }
        return Result.fail("commands.awakened.team.accept.nothing");
    }

    /** No live invite from this inviter: either one arrived and lapsed, or none ever did. */
    private static Result noLiveInvite(MinecraftServer server, ServerPlayer self, UUID inviter) {
        String name = nameOf(server, inviter);
        return TeamService.inviteStatus(self.getUUID(), inviter) == TeamService.InviteStatus.EXPIRED
                ? Result.fail("commands.awakened.team.accept.expired", name)
                : Result.fail("commands.awakened.team.accept.none", name);
    }

    /** A player's name, taken from the online player if connected, otherwise from the team records. */
    public static String nameOf(MinecraftServer server, UUID player) {
        // A null server skips the online lookup and falls through to the team records.
        ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(player);
        return online != null ? online.getName().getString() : TeamService.nameOf(server, player);
    }

    /** Cancels every pending invite sent by {@code inviter} and tells the online invitees. */
    private static void voidInvitesFrom(MinecraftServer server, UUID inviter) {
        String name = nameOf(server, inviter);
        // Each invitee returned by cancelInvitesFrom has already lost the invite; only online
        // invitees are told and refreshed.
        for (UUID invitee : TeamService.cancelInvitesFrom(inviter)) {
            ServerPlayer online = server.getPlayerList().getPlayer(invitee);
            if (online != null) {
                TeamChat.tell(online, "awakened.team.invite_void", name);
                TeamSync.send(online);
            }
        }
    }

    /** Sweeps lapsed invites and tells both ends about each one. */
    public static void tickInvites(MinecraftServer server) {
        // Each lapsed pair is handled on its own. Either end may be offline, and then only the
        // online end hears about it. Only the invitee gets a refresh, since the invite showed on
        // their side.
        for (TeamService.Lapsed lapsed : TeamService.sweepInvites()) {
            ServerPlayer invitee = server.getPlayerList().getPlayer(lapsed.invitee());
            ServerPlayer inviter = server.getPlayerList().getPlayer(lapsed.inviter());
            if (invitee != null) {
                TeamChat.tell(invitee, "awakened.team.invite_expired", nameOf(server, lapsed.inviter()));
                // Refresh the invitee's own team state so the lapsed invite disappears.
                TeamSync.send(invitee);
            }
            if (inviter != null) {
                TeamChat.tell(inviter, "awakened.team.invite_expired_sent", nameOf(server, lapsed.invitee()));
            }
        }
    }

    /** Voids the player's outstanding invites, sent and received, and tells the other side. */
    public static void inviteesForget(ServerPlayer player) {
        // Both lists are read before TeamService.forget clears this player's invite records.
        // Holders are refreshed only after forget, so their view no longer shows this player's
        // invites.
        MinecraftServer server = server(player);
        String name = player.getName().getString();
        List<ServerPlayer> holders = new ArrayList<>();
        // Players this player invited, who lose a pending invite.
        for (UUID invitee : TeamService.inviteesOf(player.getUUID())) {
            ServerPlayer online = server.getPlayerList().getPlayer(invitee);
            if (online != null) {
                TeamChat.tell(online, "awakened.team.invite_gone", name);
                holders.add(online);
            }
        }
        // Players who invited this player, whose sent invite ends here.
        for (UUID inviter : TeamService.pendingInviters(player.getUUID())) {
            ServerPlayer online = server.getPlayerList().getPlayer(inviter);
            if (online != null) {
                TeamChat.tell(online, "awakened.team.invite_gone_sent", name);
            }
        }
        TeamService.forget(player.getUUID());
        holders.forEach(TeamSync::send);
    }

    /**
     * Checks run in this order: the issuer has a team, the issuer leads it, the name resolves to a
     * member of that same team, and that member is not the issuer.
     */
    public static Result kick(ServerPlayer self, String name) {
        MinecraftServer server = server(self);
        UUID teamId = TeamService.teamOf(server, self.getUUID());
        if (teamId == null) return Result.fail("commands.awakened.team.none");
        if (!TeamService.isLeader(server, self.getUUID())) {
            return Result.fail("commands.awakened.team.notleader");
        }
        UUID target = memberNamed(server, teamId, name);
        if (target == null) return Result.fail("commands.awakened.team.kick.notmember", name);
        if (target.equals(self.getUUID())) return Result.fail("commands.awakened.team.kick.self");
        // Report not-a-member if the kick itself doesn't go through.
        if (!TeamService.kick(server, self.getUUID(), target)) {
            return Result.fail("commands.awakened.team.kick.notmember", name);
        }
        // Cancel the kicked member's own pending invites.
        voidInvitesFrom(server, target);
        TeamChat.broadcast(server, teamId, null, TeamChat.note("awakened.team.kicked", name));
        ServerPlayer online = server.getPlayerList().getPlayer(target);
        if (online != null) {
            TeamChat.tell(online, "awakened.team.you_kicked");
            // The team-wide sync no longer reaches them, so refresh their view directly.
            TeamSync.send(online);
        }
        Awakened.LOGGER.info("Team {}: {} kicked {}", teamId, self.getName().getString(), name);
        sync(server, teamId);
        return Result.ok("commands.awakened.team.kick.done", name);
    }

    public static Result leave(ServerPlayer self) {
        MinecraftServer server = server(self);
        // TeamService.leave both removes the player and returns the team left; null is reported as
        // having no team.
        UUID teamId = TeamService.leave(server, self.getUUID());
        if (teamId == null) return Result.fail("commands.awakened.team.none");
        // The note goes out after removal and before the team sync, so the remaining members hear
        // of the departure first.
        TeamChat.broadcast(server, teamId, null, TeamChat.note("awakened.team.left", self.getName().getString()));
        // Cancel the invites the leaving player sent.
        voidInvitesFrom(server, self.getUUID());
        sync(server, teamId);
        Awakened.LOGGER.info("Team {}: {} left", teamId, self.getName().getString());
        // The team-wide sync no longer reaches them, so refresh their view directly.
        TeamSync.send(self);
        return Result.ok("commands.awakened.team.leave.done");
    }

    public static Result disband(ServerPlayer self) {
        MinecraftServer server = server(self);
        UUID teamId = TeamService.teamOf(server, self.getUUID());
        if (teamId == null) return Result.fail("commands.awakened.team.none");
        if (!TeamService.isLeader(server, self.getUUID())) {
            return Result.fail("commands.awakened.team.notleader");
        }
        // Broadcast before disbanding, so the message still has recipients.
        TeamChat.broadcast(server, teamId, self.getUUID(), TeamChat.note("awakened.team.disbanded"));
        // Members are captured before disband so the loop below still has them once the team is
        // gone. Each one's sent invites are then voided and online members are refreshed.
        List<UUID> former = TeamService.membersOf(server, teamId);
        TeamService.disband(server, self.getUUID());
        for (UUID member : former) {
            voidInvitesFrom(server, member);
            ServerPlayer online = server.getPlayerList().getPlayer(member);
            if (online != null) TeamSync.send(online);
        }
        Awakened.LOGGER.info("Team {}: {} disbanded it", teamId, self.getName().getString());
        return Result.ok("commands.awakened.team.disband.done");
    }

    public static Result setFriendlyFire(ServerPlayer self, boolean on) {
        MinecraftServer server = server(self);
        UUID teamId = TeamService.teamOf(server, self.getUUID());
        if (teamId == null) return Result.fail("commands.awakened.team.none");
        // Leadership is not checked separately here. A false from setFriendlyFire is reported as
        // not being leader.
        if (!TeamService.setFriendlyFire(server, self.getUUID(), on)) {
            return Result.fail("commands.awakened.team.notleader");
        }
        TeamChat.broadcast(server, teamId, null,
                TeamChat.note(on ? "awakened.team.ff_on" : "awakened.team.ff_off"));
        Awakened.LOGGER.info("Team {}: {} set friendlyFire={}", teamId, self.getName().getString(), on);
        sync(server, teamId);
        return Result.ok(on ? "commands.awakened.team.ff.on" : "commands.awakened.team.ff.off");
    }

    public static Result promote(ServerPlayer self, String name) {
        MinecraftServer server = server(self);
        UUID teamId = TeamService.teamOf(server, self.getUUID());
        if (teamId == null) return Result.fail("commands.awakened.team.none");
        if (!TeamService.isLeader(server, self.getUUID())) {
            return Result.fail("commands.awakened.team.notleader");
        }
        UUID target = memberNamed(server, teamId, name);
        // Naming oneself is reported as not-a-member, the same as an unknown name.
        if (target == null || target.equals(self.getUUID())) {
            return Result.fail("commands.awakened.team.kick.notmember", name);
        }
        // setLeader has the final say; report not-a-member if it refuses.
        if (!TeamService.setLeader(server, teamId, target)) {
            return Result.fail("commands.awakened.team.kick.notmember", name);
        }
        TeamChat.broadcast(server, teamId, null, TeamChat.note("awakened.team.leads", name));
        Awakened.LOGGER.info("Team {}: {} promoted {}", teamId, self.getName().getString(), name);
        sync(server, teamId);
        return Result.ok("commands.awakened.team.promote.done", name);
    }

    /**
     * Claim the lead when its holder is offline. Refused while the leader is still online.
     */
    public static Result claim(ServerPlayer self) {
        MinecraftServer server = server(self);
        UUID teamId = TeamService.teamOf(server, self.getUUID());
        if (teamId == null) return Result.fail("commands.awakened.team.none");
        // The leader may be null. Then the online check is skipped and any member can take the
        // lead.
        UUID leader = TeamService.leaderOf(server, teamId);
        if (self.getUUID().equals(leader)) return Result.fail("commands.awakened.team.claim.self");
        if (leader != null && server.getPlayerList().getPlayer(leader) != null) {
            return Result.fail("commands.awakened.team.claim.online", TeamService.nameOf(server, leader));
        }
        // A refusal here is reported as having no team.
        if (!TeamService.setLeader(server, teamId, self.getUUID())) {
            return Result.fail("commands.awakened.team.none");
        }
        TeamChat.broadcast(server, teamId, null,
                TeamChat.note("awakened.team.leads", self.getName().getString()));
        Awakened.LOGGER.info("Team {}: {} claimed leadership from an offline leader",
                teamId, self.getName().getString());
        sync(server, teamId);
        return Result.ok("commands.awakened.team.promote.done", self.getName().getString());
    }

    /** Operator override: make {@code newLeader} the team's leader. */
    public static boolean forceLeader(MinecraftServer server, UUID teamId, UUID newLeader) {
        // Skips every player-side check. The broadcast, log and team sync happen only when
        // setLeader accepts.
        if (!TeamService.setLeader(server, teamId, newLeader)) return false;
        String name = TeamService.nameOf(server, newLeader);
        TeamChat.broadcast(server, teamId, null, TeamChat.note("awakened.team.leads", name));
        Awakened.LOGGER.info("Team {}: an operator made {} leader", teamId, name);
        sync(server, teamId);
        return true;
    }

    /** Operator override: remove a player from their team. */
    public static boolean forceRemove(MinecraftServer server, UUID player) {
        // Works on a player UUID, so an offline member can be removed; their name comes from the
        // team records instead of the player list.
        String name = TeamService.nameOf(server, player);
        UUID teamId = TeamService.leave(server, player);
        if (teamId == null) return false;
        TeamChat.broadcast(server, teamId, null, TeamChat.note("awakened.team.kicked", name));
        Awakened.LOGGER.info("Team {}: an operator removed {}", teamId, name);
        voidInvitesFrom(server, player);
        sync(server, teamId);
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) {
            TeamChat.tell(online, "awakened.team.you_kicked");
            TeamSync.send(online);
        }
        return true;
    }

    /** Operator override: disband a team. */
    public static boolean forceDisband(MinecraftServer server, UUID teamId) {
        UUID leader = TeamService.leaderOf(server, teamId);
        // A team without a leader is treated as absent. Disbanding then goes through the leader's
        // UUID, because TeamService.disband is keyed on a player.
        if (leader == null) return false;
        TeamChat.broadcast(server, teamId, null, TeamChat.note("awakened.team.disbanded"));
        List<UUID> former = TeamService.membersOf(server, teamId);
        TeamService.disband(server, leader);
        Awakened.LOGGER.info("Team {}: an operator disbanded it", teamId);
        for (UUID member : former) {
            voidInvitesFrom(server, member);
            ServerPlayer online = server.getPlayerList().getPlayer(member);
            if (online != null) TeamSync.send(online);
        }
        return true;
    }

    /** Operator override: set a team's friendly fire. */
    public static boolean forceFriendlyFire(MinecraftServer server, UUID teamId, boolean on) {
        UUID leader = TeamService.leaderOf(server, teamId);
        // Acts through the leader's UUID because setFriendlyFire is keyed on a player. A missing
        // leader or a refusal returns false with no broadcast.
        if (leader == null || !TeamService.setFriendlyFire(server, leader, on)) return false;
        TeamChat.broadcast(server, teamId, null,
                TeamChat.note(on ? "awakened.team.ff_on" : "awakened.team.ff_off"));
        Awakened.LOGGER.info("Team {}: an operator set friendlyFire={}", teamId, on);
        sync(server, teamId);
        return true;
    }

    /** Resolve a member of {@code teamId} by name (case-insensitive), or null. */
    public static UUID memberNamed(MinecraftServer server, UUID teamId, String name) {
        // Linear scan that returns the first case-insensitive match. Two members with names
        // differing only in case resolve to whichever membersOf lists first.
        for (UUID member : TeamService.membersOf(server, teamId)) {
            if (TeamService.nameOf(server, member).equalsIgnoreCase(name)) return member;
        }
        return null;
    }

    private static void sync(MinecraftServer server, UUID teamId) {
        TeamSync.sendToTeam(server, teamId);
    }

    private static MinecraftServer server(ServerPlayer player) {
        return player.serverLevel().getServer();
    }
}
