/*
 * Turns each team request from a player or an operator into a series of checks, one state change
 * in TeamService, and the notices that follow it. The player methods check in a fixed order and
 * return a Result at the first check that fails, carrying a lang key and the values for its slots,
 * so TeamService is only called once every check passes. After a change, TeamChat tells the
 * members and TeamSync re-sends panes, either to the whole team through sync or to a single
 * player. The force methods skip the leader checks and return a boolean instead. Invites are held
 * by TeamService; tickInvites and inviteesForget clear them when they lapse or when a player
 * leaves.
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

/** Team operations, one code path for the commands and the invite buttons. */
public final class TeamActions {
    private TeamActions() {}

    /** What the caller should tell the player. {@code key} names a lang key; {@code args} fill its slots. */
    public record Result(boolean ok, String key, Object... args) {
        /**
         * The factories are package-private, so only code in this package builds a Result; callers
         * elsewhere only read ok, key and args.
         */
        static Result fail(String key, Object... args) { return new Result(false, key, args); }
        static Result ok(String key, Object... args) { return new Result(true, key, args); }
    }

    /**
     * The checks run in this order: inviting oneself, a target already in a team, then a full
     * team. For example, with TEAM_MAX_MEMBERS at 4 and a team of 4, the third check fails before
     * any invite is stored. A player with no team skips the size check, since the team made for
     * them would hold only one.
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
        if (teamId != null && TeamService.membersOf(server, teamId).size() >= Config.TEAM_MAX_MEMBERS.get()) {
            return Result.fail("commands.awakened.team.full", Config.TEAM_MAX_MEMBERS.get());
        }
        if (teamId == null) {
            // A party of one about to grow. Make it real up front, so the UI matches the state it is in.
            teamId = TeamService.createTeam(server, self);
            sync(server, teamId);
        }
        // The invite is stored only once the inviter has a team, so accept can find that team
        // through teamOf(inviter) unless the inviter has left it in the meantime.
        TeamService.invite(self.getUUID(), target.getUUID());
        TeamChat.sendInvite(self, target);
        TeamSync.send(target); // the invite now shows on their team row
        return Result.ok("commands.awakened.team.invite.sent", target.getName().getString());
    }

    /**
     * The checks run in this order: a live invite, the inviter still in a team, self not yet in
     * one, then room in the team. Only the first check goes through noLiveInvite, which tells an
     * expired invite from one that was never sent.
     */
    public static Result accept(ServerPlayer self, UUID inviter) {
        MinecraftServer server = server(self);
        if (!TeamService.hasInvite(self.getUUID(), inviter)) return noLiveInvite(server, self, inviter);
        UUID teamId = TeamService.teamOf(server, inviter);
        if (teamId == null) return Result.fail("commands.awakened.team.accept.gone");
        if (TeamService.teamOf(server, self.getUUID()) != null) return Result.fail("commands.awakened.team.accept.already");
        if (TeamService.membersOf(server, teamId).size() >= Config.TEAM_MAX_MEMBERS.get()) {
            return Result.fail("commands.awakened.team.full", Config.TEAM_MAX_MEMBERS.get());
        }
        // Consumed before the join, so the same invite cannot be used twice.
        TeamService.consumeInvite(self.getUUID(), inviter);
        // join can still refuse even after the size check above, and that refusal is reported the
        // same way as a full team.
        if (!TeamService.join(server, self, teamId)) {
            return Result.fail("commands.awakened.team.full", Config.TEAM_MAX_MEMBERS.get());
        }
        TeamChat.broadcast(server, teamId, self.getUUID(), TeamChat.note("awakened.team.joined", self.getName().getString()));
        log(teamId, "{} joined", self);
        sync(server, teamId); // one message now tells everyone, the joiner included
        return Result.ok("commands.awakened.team.accept.joined");
    }

    /**
     * consumeInvite both tests and removes the invite in one call, so a false result means nothing
     * live was there to deny. The inviter is told only when online, and the denier's own pane is
     * re-sent so the invite disappears from it.
     */
    public static Result deny(ServerPlayer self, UUID inviter) {
        MinecraftServer server = server(self);
        if (!TeamService.consumeInvite(self.getUUID(), inviter)) return noLiveInvite(server, self, inviter);
        String name = nameOf(server, inviter);
        ServerPlayer online = server.getPlayerList().getPlayer(inviter);
        if (online != null) TeamChat.tell(online, "awakened.team.denied", self.getName().getString());
        TeamSync.send(self); // the invite just left my pane
        return Result.ok("commands.awakened.team.deny.done", name);
    }

    /**
     * "team accept" with no-one named. Takes it when there is exactly one live invite, and otherwise does not guess.
     * Several invites re-posts the picker, which shows only the still-live ones.
     */
    public static Result accept(ServerPlayer self) { return answerSole(self, TeamActions::accept); }

    /**
     * Picks the invite the same way as accept(self) and then denies it instead of accepting it.
     */
    public static Result deny(ServerPlayer self) { return answerSole(self, TeamActions::deny); }

    /**
     * One live invite goes straight to the chosen action. Two or more post the picker and fail
     * with accept.many and the count, even when the call came from deny. With none, the first
     * expired inviter is named, and failing that nothing. For example, live [A] runs choice(self,
     * A), and live [A, B] lists both and fails with 2.
     */
    private static Result answerSole(ServerPlayer self, BiFunction<ServerPlayer, UUID, Result> choice) {
        MinecraftServer server = server(self);
        List<UUID> live = TeamService.pendingInviters(self.getUUID());
        if (live.size() == 1) return choice.apply(self, live.get(0));
        if (live.size() > 1) {
            TeamChat.sendInvitePicker(server, self, live);
            return Result.fail("commands.awakened.team.accept.many", live.size());
        }
        List<UUID> lapsed = TeamService.expiredInviters(self.getUUID());
        if (!lapsed.isEmpty()) return Result.fail("commands.awakened.team.accept.expired", nameOf(server, lapsed.get(0)));
        return Result.fail("commands.awakened.team.accept.nothing");
    }

    /** Not-invited and expired read differently: this one had a window and missed it. */
    private static Result noLiveInvite(MinecraftServer server, ServerPlayer self, UUID inviter) {
        // Any status other than EXPIRED, including no invite at all, reads as "none".
        String name = nameOf(server, inviter);
        return TeamService.inviteStatus(self.getUUID(), inviter) == TeamService.InviteStatus.EXPIRED
                ? Result.fail("commands.awakened.team.accept.expired", name)
                : Result.fail("commands.awakened.team.accept.none", name);
    }

    /**
     * An online player's current name wins; otherwise the lookup falls to TeamService, which also
     * gets the null server when none is given. TeamChat's picker uses this as well.
     */
    public static String nameOf(MinecraftServer server, UUID player) {
        ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(player);
        return online != null ? online.getName().getString() : TeamService.nameOf(server, player);
    }

    /**
     * {@code inviter} left those who would have joined them holding an invitation to nowhere: tell each that it is
     * void, and re-sync so the pane stops offering Accept on it.
     */
    private static void voidInvitesFrom(MinecraftServer server, UUID inviter) {
        // cancelInvitesFrom removes the invites and returns the invitees who held them. Only those
        // online are told and re-synced; an offline invitee simply no longer has the invite.
        String name = nameOf(server, inviter);
        for (UUID invitee : TeamService.cancelInvitesFrom(inviter)) {
            ServerPlayer online = server.getPlayerList().getPlayer(invitee);
            if (online != null) {
                TeamChat.tell(online, "awakened.team.invite_void", name);
                TeamSync.send(online);
            }
        }
    }

    /** Tell whoever never answered that their window shut. Called once a second. */
    public static void tickInvites(MinecraftServer server) {
        // sweepInvites hands back each invite that lapsed since the last sweep. The invitee is
        // told and re-synced, since their pane lists the invite, while the inviter is only told. A
        // side that is offline is skipped.
        for (TeamService.Lapsed lapsed : TeamService.sweepInvites()) {
            ServerPlayer invitee = server.getPlayerList().getPlayer(lapsed.invitee());
            ServerPlayer inviter = server.getPlayerList().getPlayer(lapsed.inviter());
            if (invitee != null) {
                TeamChat.tell(invitee, "awakened.team.invite_expired", nameOf(server, lapsed.inviter()));
                TeamSync.send(invitee);
            }
            if (inviter != null) {
                TeamChat.tell(inviter, "awakened.team.invite_expired_sent", nameOf(server, lapsed.invitee()));
            }
        }
    }

    /** A player leaving the realm: void everything outstanding, in both directions. */
    public static void inviteesForget(ServerPlayer player) {
        // The first loop covers the players this one invited and the second covers those who
        // invited this one, and both read the invites before forget is called. holders delays the
        // re-sync of online invitees until after forget, so their rebuilt panes no longer list
        // this player's invites.
        MinecraftServer server = server(player);
        String name = player.getName().getString();
        List<ServerPlayer> holders = new ArrayList<>();
        for (UUID invitee : TeamService.inviteesOf(player.getUUID())) {
            ServerPlayer online = server.getPlayerList().getPlayer(invitee);
            if (online != null) {
                TeamChat.tell(online, "awakened.team.invite_gone", name);
                holders.add(online);
            }
        }
        for (UUID inviter : TeamService.pendingInviters(player.getUUID())) {
            ServerPlayer online = server.getPlayerList().getPlayer(inviter);
            if (online != null) {
                TeamChat.tell(online, "awakened.team.invite_gone_sent", name);
            }
        }
        TeamService.forget(player.getUUID());
        // Their outgoing invites are gone; re-sync so the invitees' panes stop saying otherwise
        holders.forEach(TeamSync::send);
    }

    /**
     * Only the leader may kick. The target is found by a case-insensitive name match among the
     * members, and naming oneself is refused. Once the kick succeeds, the removed player's
     * outgoing invites are voided, the remaining team hears of it, and the removed player is told
     * and re-synced on their own if online.
     */
    public static Result kick(ServerPlayer self, String name) {
        MinecraftServer server = server(self);
        UUID teamId = TeamService.teamOf(server, self.getUUID());
        if (teamId == null) return Result.fail("commands.awakened.team.none");
        if (!TeamService.isLeader(server, self.getUUID())) return Result.fail("commands.awakened.team.notleader");
        UUID target = memberNamed(server, teamId, name);
        if (target == null) return Result.fail("commands.awakened.team.kick.notmember", name);
        if (target.equals(self.getUUID())) return Result.fail("commands.awakened.team.kick.self");
        if (!TeamService.kick(server, self.getUUID(), target)) {
            return Result.fail("commands.awakened.team.kick.notmember", name);
        }
        voidInvitesFrom(server, target);
        TeamChat.broadcast(server, teamId, null, TeamChat.note("awakened.team.kicked", name));
        ServerPlayer online = server.getPlayerList().getPlayer(target);
        if (online != null) {
            TeamChat.tell(online, "awakened.team.you_kicked");
            TeamSync.send(online);
        }
        log(teamId, "{} kicked " + name, self);
        sync(server, teamId);
        return Result.ok("commands.awakened.team.kick.done", name);
    }

    /**
     * TeamService.leave removes the player and returns the team they left, or null when they were
     * in none, so no separate membership check is needed. The leaver is re-synced on their own at
     * the end, since sync covers the team they just left.
     */
    public static Result leave(ServerPlayer self) {
        MinecraftServer server = server(self);
        UUID teamId = TeamService.leave(server, self.getUUID());
        if (teamId == null) return Result.fail("commands.awakened.team.none");
        TeamChat.broadcast(server, teamId, null, TeamChat.note("awakened.team.left", self.getName().getString()));
        voidInvitesFrom(server, self.getUUID());
        sync(server, teamId);
        log(teamId, "{} left", self);
        TeamSync.send(self);
        return Result.ok("commands.awakened.team.leave.done");
    }

    /**
     * The broadcast goes out before disband, skipping the leader, who gets the command's own reply
     * instead. The member list is captured into former first, so the loop can still void each
     * member's invites and re-sync their pane after the team is gone.
     */
    public static Result disband(ServerPlayer self) {
        MinecraftServer server = server(self);
        UUID teamId = TeamService.teamOf(server, self.getUUID());
        if (teamId == null) return Result.fail("commands.awakened.team.none");
        if (!TeamService.isLeader(server, self.getUUID())) return Result.fail("commands.awakened.team.notleader");
        TeamChat.broadcast(server, teamId, self.getUUID(), TeamChat.note("awakened.team.disbanded"));
        List<UUID> former = TeamService.membersOf(server, teamId);
        TeamService.disband(server, self.getUUID());
        for (UUID member : former) {
            // The party is gone, so the invites it spawned are too
            voidInvitesFrom(server, member);
            ServerPlayer online = server.getPlayerList().getPlayer(member);
            if (online != null) TeamSync.send(online);
        }
        log(teamId, "{} disbanded it", self);
        return Result.ok("commands.awakened.team.disband.done");
    }

    /**
     * The leader check lives inside TeamService.setFriendlyFire, so a false result from it is
     * reported as "not leader".
     */
    public static Result setFriendlyFire(ServerPlayer self, boolean on) {
        MinecraftServer server = server(self);
        UUID teamId = TeamService.teamOf(server, self.getUUID());
        if (teamId == null) return Result.fail("commands.awakened.team.none");
        if (!TeamService.setFriendlyFire(server, self.getUUID(), on)) {
            return Result.fail("commands.awakened.team.notleader");
        }
        TeamChat.broadcast(server, teamId, null, TeamChat.note(on ? "awakened.team.ff_on" : "awakened.team.ff_off"));
        log(teamId, "{} set friendlyFire=" + on, self);
        sync(server, teamId);
        return Result.ok(on ? "commands.awakened.team.ff.on" : "commands.awakened.team.ff.off");
    }

    /**
     * Naming oneself or a non-member gets the same reply, reusing the kick lang key, and a refused
     * setLeader gets that reply too.
     */
    public static Result promote(ServerPlayer self, String name) {
        MinecraftServer server = server(self);
        UUID teamId = TeamService.teamOf(server, self.getUUID());
        if (teamId == null) return Result.fail("commands.awakened.team.none");
        if (!TeamService.isLeader(server, self.getUUID())) return Result.fail("commands.awakened.team.notleader");
        UUID target = memberNamed(server, teamId, name);
        if (target == null || target.equals(self.getUUID())) {
            return Result.fail("commands.awakened.team.kick.notmember", name);
        }
        if (!TeamService.setLeader(server, teamId, target)) {
            return Result.fail("commands.awakened.team.kick.notmember", name);
        }
        TeamChat.broadcast(server, teamId, null, TeamChat.note("awakened.team.leads", name));
        log(teamId, "{} promoted " + name, self);
        sync(server, teamId);
        return Result.ok("commands.awakened.team.promote.done", name);
    }

    /**
     * Allowed only when the team has no leader or its leader is offline. For example, with the
     * leader online this fails with claim.online and their name; with the leader offline, self
     * becomes leader. Claiming a team one already leads fails with claim.self.
     */
    public static Result claim(ServerPlayer self) {
        MinecraftServer server = server(self);
        UUID teamId = TeamService.teamOf(server, self.getUUID());
        if (teamId == null) return Result.fail("commands.awakened.team.none");
        UUID leader = TeamService.leaderOf(server, teamId);
        if (self.getUUID().equals(leader)) return Result.fail("commands.awakened.team.claim.self");
        if (leader != null && server.getPlayerList().getPlayer(leader) != null) {
            return Result.fail("commands.awakened.team.claim.online", TeamService.nameOf(server, leader));
        }
        if (!TeamService.setLeader(server, teamId, self.getUUID())) return Result.fail("commands.awakened.team.none");
        TeamChat.broadcast(server, teamId, null, TeamChat.note("awakened.team.leads", self.getName().getString()));
        log(teamId, "{} claimed leadership from an offline leader", self);
        sync(server, teamId);
        return Result.ok("commands.awakened.team.promote.done", self.getName().getString());
    }

    /** The operator path: act without being the leader, announce the same. False if nobody leads the team or the change is refused. */
    public static boolean forceFriendlyFire(MinecraftServer server, UUID teamId, boolean on) {
        // The change is made in the current leader's name, so TeamService's leader check passes; a
        // team with no leader cannot be changed this way.
        UUID leader = TeamService.leaderOf(server, teamId);
        if (leader == null || !TeamService.setFriendlyFire(server, leader, on)) return false;
        TeamChat.broadcast(server, teamId, null, TeamChat.note(on ? "awakened.team.ff_on" : "awakened.team.ff_off"));
        Awakened.LOGGER.info("Team {}: an operator set friendlyFire={}", teamId, on);
        sync(server, teamId);
        return true;
    }

    /** The operator path: hand over the leadership of any team. False if the change is refused. */
    public static boolean forceLeader(MinecraftServer server, UUID teamId, UUID newLeader) {
        // No membership check is made here; whether newLeader has to belong to the team is left to
        // setLeader.
        if (!TeamService.setLeader(server, teamId, newLeader)) return false;
        String name = TeamService.nameOf(server, newLeader);
        TeamChat.broadcast(server, teamId, null, TeamChat.note("awakened.team.leads", name));
        Awakened.LOGGER.info("Team {}: an operator made {} leader", teamId, name);
        sync(server, teamId);
        return true;
    }

    /** The operator path: remove a member, wherever they sit. False if they are in no team. */
    public static boolean forceRemove(MinecraftServer server, UUID player) {
        // The name is looked up before leave so the broadcast and the log still have it. Like
        // kick, the removed player's outgoing invites are voided and the player is told apart from
        // the team.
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

    /** The operator path: dissolve any team, leader or not. False if the team has no leader. */
    public static boolean forceDisband(MinecraftServer server, UUID teamId) {
        // The team is disbanded in its leader's name. Unlike disband, the broadcast excludes no
        // one, so the leader hears it too.
        UUID leader = TeamService.leaderOf(server, teamId);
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

    /** Who actually changed something, so the log names the player, not just the team. */
    private static void log(UUID teamId, String what, ServerPlayer actor) {
        Awakened.LOGGER.info("Team {}: " + what, teamId, actor.getName().getString());
    }

    /**
     * Returns the first member whose stored name matches, ignoring case, so "alex" finds "Alex";
     * null when no member matches.
     */
    public static UUID memberNamed(MinecraftServer server, UUID teamId, String name) {
        for (UUID member : TeamService.membersOf(server, teamId)) {
            if (TeamService.nameOf(server, member).equalsIgnoreCase(name)) return member;
        }
        return null;
    }

    /** State changed: every member's pane should show it. */
    private static void sync(MinecraftServer server, UUID teamId) {
        TeamSync.sendToTeam(server, teamId);
    }

    private static MinecraftServer server(ServerPlayer player) {
        return player.level().getServer();
    }
}
