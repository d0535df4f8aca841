package com.fensaro.awakened.core.power;

import com.fensaro.awakened.core.net.AbilityFeedbackPayload;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side answers to refused ability presses: sends the reason to the client and tracks which
 * players' current activation attempt has already been answered.
 */
public final class AbilityFeedback {

    /** Players whose current activation attempt already has a spoken answer (cleared at begin). */
    private static final Set<UUID> SPOKEN = ConcurrentHashMap.newKeySet();

    private AbilityFeedback() {}

    /** Sends the reason the press was declined and marks the attempt as answered. */
    public static void fail(ServerPlayer player, String langKey, Object... args) {
        // The mark is what consumeSpoken later reports; the packet only carries the reason to the
        // client.
        SPOKEN.add(player.getUUID());
        PacketDistributor.sendToPlayer(player, AbilityFeedbackPayload.reason(langKey, args));
    }

    /** A press is arriving for real — forget whatever answer the last one carried. */
    public static void beginActivation(ServerPlayer player) {
        // Without this, a mark left by an earlier refused press would make the new attempt look
        // already answered.
        SPOKEN.remove(player.getUUID());
    }

    /** Marks the current attempt as answered without sending anything. */
    public static void spoke(ServerPlayer player) {
        SPOKEN.add(player.getUUID());
    }

    /** Clears the mark and returns whether the current attempt had already been answered. */
    public static boolean consumeSpoken(ServerPlayer player) {
        // Set.remove reports whether the mark was there, so reading and clearing happen in one
        // call. A second call returns false.
        return SPOKEN.remove(player.getUUID());
    }
}
