package com.fensaro.awakened.core.team;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.core.net.SyncTeamPayload;
import com.fensaro.awakened.core.net.TeamActionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pushes a team's full state (a small roster: names, uuids, leader and online
 * flags, plus pending invites) to players; {@link #sendToTeam} pushes it to every
 * online member.
 */
public final class TeamSync {

    private TeamSync() {}

    /**
     * @param player the player to sync
     */
    public static void send(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        // With teams disabled the client gets the OFF payload, so any shown team state is cleared.
        if (!Config.TEAMS_ENABLED.get()) {
            PacketDistributor.sendToPlayer(player, SyncTeamPayload.OFF, new CustomPacketPayload[0]);
            return;
        }
        List<String> invites = new ArrayList<>();
        // Inviter names come soonest-expiring first. Expired invites in grace are not sent.
        for (UUID inviter : TeamService.pendingInviters(player.getUUID())) {
            invites.add(TeamActions.nameOf(server, inviter));
        }

        UUID team = TeamService.teamOf(server, player.getUUID());
        // A teamless player still receives pending invites.
        if (team == null) {
            PacketDistributor.sendToPlayer(player, SyncTeamPayload.none(invites), new CustomPacketPayload[0]);
            return;
        }
        UUID leader = TeamService.leaderOf(server, team);
        List<SyncTeamPayload.Member> roster = new ArrayList<>();
        // The roster keeps membersOf order, leader first, then by name. The online flag reflects
        // the player list at send time.
        for (UUID member : TeamService.membersOf(server, team)) {
            roster.add(new SyncTeamPayload.Member(
                    TeamService.nameOf(server, member),
                    member,
                    member.equals(leader),
                    server.getPlayerList().getPlayer(member) != null));
        }
        // The leader flag is computed per recipient, so each member's payload differs.
        PacketDistributor.sendToPlayer(player,
                new SyncTeamPayload(true, true, TeamService.friendlyFire(server, team),
                        player.getUUID().equals(leader), roster, invites), new CustomPacketPayload[0]);
    }

    /**
     * Reuses {@link #send} per member, so each gets their own personalized payload.
     *
     * @param server the server
     * @param team   the team id
     */
    public static void sendToTeam(MinecraftServer server, UUID team) {
        if (server == null || team == null) {
            return;
        }
        // Offline members are skipped and get fresh state only when something later calls send for
        // them.
        for (UUID member : TeamService.membersOf(server, team)) {
            ServerPlayer online = server.getPlayerList().getPlayer(member);
            if (online != null) {
                send(online);
            }
        }
    }

    /**
     * Server-side handler for a team action: maps the fixed action numbers onto
     * {@link TeamActions} calls, reports a failure to the player, then resyncs.
     *
     * @param player   the sending player
     * @param ordinal  the action ordinal
     * @param argument the name argument, when any
     */
    public static void handle(ServerPlayer player, int ordinal, String argument) {
        if (player == null || !Config.TEAMS_ENABLED.get()) {
            return;
        }
        // These numbers must match the numbering the client sends. Reordering cases changes which
        // action a client request triggers.
        TeamActions.Result result = switch (ordinal) {
            case TeamActionPayload.ACTION_KICK -> TeamActions.kick(player, argument);
            case TeamActionPayload.ACTION_LEAVE -> TeamActions.leave(player);
            case TeamActionPayload.ACTION_DISBAND -> TeamActions.disband(player);
            case TeamActionPayload.ACTION_FF_ON -> TeamActions.setFriendlyFire(player, true);
            case TeamActionPayload.ACTION_FF_OFF -> TeamActions.setFriendlyFire(player, false);
            case TeamActionPayload.ACTION_INVITE -> invite(player, argument);
            case TeamActionPayload.ACTION_ACCEPT -> answer(player, argument, true);
            case TeamActionPayload.ACTION_DENY -> answer(player, argument, false);
            // An unknown number yields null: no message and no resync.
            default -> null;
        };
        if (result == null) {
            return;
        }
        // Only failures are reported here. Success is shown through the resync that follows.
        if (!result.ok()) {
            player.sendSystemMessage(Component.translatable(result.key(), result.args()));
        }
        send(player);
    }

    /** Resolves the online player by name; an offline target fails with an error. */
    private static TeamActions.Result invite(ServerPlayer self, String name) {
        // Lookup is by name among online players only, so an offline name fails before any invite
        // is made.
        ServerPlayer target = self.level().getServer().getPlayerList().getPlayerByName(name);
        return target == null
                ? TeamActions.Result.fail("commands.awakened.team.invite.offline", name)
                : TeamActions.invite(self, target);
    }

    /** Resolves the online inviter by name; an empty name answers without naming an inviter. */
    private static TeamActions.Result answer(ServerPlayer self, String name, boolean accept) {
        // An empty name uses the overloads that take no inviter.
        if (name.isEmpty()) {
            return accept ? TeamActions.accept(self) : TeamActions.deny(self);
        }
        ServerPlayer inviter = self.level().getServer().getPlayerList().getPlayerByName(name);
        // The inviter must be online for the name to resolve. An offline inviter reports "none"
        // even if an invite exists.
        if (inviter == null) {
            return TeamActions.Result.fail("commands.awakened.team.accept.none", name);
        }
        return accept ? TeamActions.accept(self, inviter.getUUID()) : TeamActions.deny(self, inviter.getUUID());
    }
}
