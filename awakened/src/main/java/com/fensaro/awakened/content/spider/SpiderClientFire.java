package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.net.SpiderForceStopPayload;
import com.fensaro.awakened.core.power.Ability;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Resolves a client-fired Spider ability; when resolution is refused for a
 * player, the client is told to stop.
 */
final class SpiderClientFire {

    private SpiderClientFire() {}

    /** A refused resolve on a player sends a force-stop to that player. */
    static <T extends Ability> T resolve(ServerPlayer player, int slot, Class<T> type) {
        // A null result is returned either way. The force-stop is sent only when there is a player
        // to send it to.
        T a = Ability.resolveClientFire(player, slot, type);
        if (a == null && player != null)
            PacketDistributor.sendToPlayer(player, SpiderForceStopPayload.INSTANCE);
        return a;
    }
}
