package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.PhaseState;
import com.fensaro.awakened.core.TempFlight;
import com.fensaro.awakened.core.net.VelocityScreenFxPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** The player's body while tunnelling: HIDDEN, then PHASED, then FLIGHT-LIFTED, all
 *  undone together on release. */
final class TunnelBody {

    /** Fall grace, ticks. */
    static final int FALL_GRACE_TICKS = 60;
    /** Radius within which aggro on the player is dropped when hiding. */
    private static final double AGGRO_RADIUS = 32;

    private TunnelBody() {}

    /** Invisible, marked as tunnelling, aggro dropped and the screen effect on. */
    static void hide(ServerPlayer player) {
        player.setInvisible(true);
        VelocityVisualState.setTunnel(player, true);
        PhaseState.dropAggro(player, AGGRO_RADIUS);
        screenFx(player, true);
    }

    /** Intangible and invulnerable. */
    static void phase(ServerPlayer player) {
        PhaseState.setServerFull(player.getUUID(), true);
        player.setInvulnerable(true);
    }

    /** Temporary flight, unless the player can fly anyway; then only the fall distance is reset. */
    static void fly(ServerPlayer player) {
        // Creative and spectator players get no flight grant, but release still calls revoke for
        // them.
        if (canFlyAnyway(player)) { player.resetFallDistance(); return; }
        TempFlight.grant(player);
    }

    /** Undoes every beat and clears the tunnel visuals and screen effect. */
    static void release(ServerPlayer player) {
        // Every flag is cleared whether or not its beat ran, including diving and transit, which
        // this class never sets.
        PhaseState.setServerFull(player.getUUID(), false);
        player.setInvulnerable(false);
        player.setInvisible(false);
        TempFlight.revoke(player, false);
        VelocityVisualState.setDiving(player, false);
        VelocityVisualState.setTunnel(player, false);
        VelocityVisualState.setTransit(player, false);
        screenFx(player, false);
    }

    /** Whether the player is currently tunnelling. */
    static boolean inside(ServerPlayer player) {
        return VelocityVisualState.of(player).tunnelling();
    }

    /** Creative and spectator players fly on their own. */
    private static boolean canFlyAnyway(ServerPlayer player) {
        return player.isCreative() || player.isSpectator();
    }

    private static void screenFx(ServerPlayer player, boolean on) {
        // A player without a connection gets no packet; the rest of hide or release still applies.
        if (player.connection != null) {
            PacketDistributor.sendToPlayer(player,
                VelocityScreenFxPayload.tunnel(on), new CustomPacketPayload[0]);
        }
    }
}
