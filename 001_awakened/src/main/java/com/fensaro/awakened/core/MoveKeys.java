/*
 * Stores the movement keys each player last sent, keyed by UUID in a concurrent map. relay records
 * the keys, of reads them with NONE as the fallback, and logout removes the entry. Keys packs the
 * five flags into one byte for the network and unpacks them again.
 */
package com.fensaro.awakened.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Holds the movement keys each player relays to the server, so server-side code can read a player's held keys.
 */
@EventBusSubscriber(modid = "awakened")
public final class MoveKeys {

    private MoveKeys() {
    }

    /** The five movement keys (WASD + jump). {@code moving} = any horizontal key held. */
    public record Keys(boolean forward, boolean backward, boolean left, boolean right, boolean jump) {

        public static final Keys NONE = new Keys(false, false, false, false, false);

        public boolean moving() {
            return forward || backward || left || right;
        }

        /** One byte for the wire: bit 0 forward, 1 backward, 2 left, 3 right, 4 jump. */
        public byte bits() {
            // Example: forward plus right gives 1 | 8 = 9.
            return (byte) ((forward ? 1 : 0) | (backward ? 2 : 0) | (left ? 4 : 0) | (right ? 8 : 0) | (jump ? 16 : 0));
        }

        public static Keys fromBits(byte bits) {
            // Bits 5 to 7 are ignored, so fromBits(k.bits()) always equals k.
            return new Keys((bits & 1) != 0, (bits & 2) != 0, (bits & 4) != 0, (bits & 8) != 0, (bits & 16) != 0);
        }
    }

    /** Last keys relayed by each player, cleared on logout. Absent = {@link Keys#NONE}. */
    private static final java.util.Map<java.util.UUID, Keys> RELAYED = new java.util.concurrent.ConcurrentHashMap<>();

    /** A player's last relayed keys. */
    public static Keys of(ServerPlayer player) {
        return RELAYED.getOrDefault(player.getUUID(), Keys.NONE);
    }

    /** Records the keys a player sent. */
    public static void relay(ServerPlayer player, Keys keys) {
        // A null player is silently ignored rather than stored.
        if (player != null) {
            RELAYED.put(player.getUUID(), keys);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry makes a rejoining player read as NONE until they relay again.
        RELAYED.remove(event.getEntity().getUUID());
    }
}
