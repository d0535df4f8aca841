/*
 * Keeps the latest team snapshot from the server and answers every query from it through the
 * single static state field, which apply replaces whole. Team actions are wrapped as action
 * payloads and sent to the server. Only apply writes the snapshot, so an action's effect shows up
 * here only after the server sends a new sync.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.net.SyncTeamPayload;
import com.fensaro.awakened.core.net.TeamActionPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client mirror of the local player's team, fed by {@link SyncTeamPayload}; team actions are sent to the server
 * from here.
 */
public final class ClientTeamState {
    /**
     * Starts as the NONE snapshot, so the getters have an object to read before the first sync
     * arrives.
     */
    private static SyncTeamPayload state = SyncTeamPayload.NONE;

    private ClientTeamState() {}

    public static void apply(SyncTeamPayload payload) {
        state = payload;
    }

    public static boolean enabled() {
        return state.enabled();
    }

    public static boolean inTeam() {
        return state.inTeam();
    }

    /** The nameplate tint for {@code player}: teammates green (orange-red while friendly fire is on), else untinted. */
    public static Integer nameplateTint(UUID player) {
        // Null means untinted. A disabled team, no team, a null id, or a player who is not among
        // the members all end up returning it.
        if (!state.enabled() || !state.inTeam() || player == null) {
            return null;
        }
        for (SyncTeamPayload.Member m : state.members()) {
            if (player.equals(m.id())) {
                return state.friendlyFire() ? 0xFFD08A2C : 0xFF57C46A;
            }
        }
        return null;
    }

    public static boolean friendlyFire() {
        return state.friendlyFire();
    }

    public static boolean youLead() {
        return state.youLead();
    }

    public static List<SyncTeamPayload.Member> members() {
        return state.members();
    }

    public static List<String> invites() {
        return state.invites();
    }

    public static void invite(String name) {
        send(new TeamActionPayload(TeamActionPayload.ACTION_INVITE, name));
    }

    public static void acceptInvite(String name) {
        send(new TeamActionPayload(TeamActionPayload.ACTION_ACCEPT, name));
    }

    public static void denyInvite(String name) {
        send(new TeamActionPayload(TeamActionPayload.ACTION_DENY, name));
    }

    public static void kick(String name) {
        send(new TeamActionPayload(TeamActionPayload.ACTION_KICK, name));
    }

    /**
     * Leave and disband need no target, so they send an empty name.
     */
    public static void leave() {
        send(new TeamActionPayload(TeamActionPayload.ACTION_LEAVE, ""));
    }

    public static void disband() {
        send(new TeamActionPayload(TeamActionPayload.ACTION_DISBAND, ""));
    }

    public static void toggleFriendlyFire() {
        // The action is picked from the mirrored flag. Until the next sync arrives, repeated
        // toggles all send the same action rather than alternating.
        send(new TeamActionPayload(friendlyFire() ? TeamActionPayload.ACTION_FF_OFF : TeamActionPayload.ACTION_FF_ON, ""));
    }

    private static void send(CustomPacketPayload payload) {
        // Every team action reaches the server through this one call.
        ClientPacketDistributor.sendToServer(payload);
    }
}
