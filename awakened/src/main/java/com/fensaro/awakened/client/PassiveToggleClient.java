package com.fensaro.awakened.client;

import com.fensaro.awakened.core.net.PassiveTogglePayload;
import com.fensaro.awakened.core.power.PassiveToggle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-side mirror of the player's passive toggle states — applied from the sync
 * payload and flipped optimistically on a toggle.
 */
public final class PassiveToggleClient {
    private PassiveToggleClient() {}

    private static final Map<String, Boolean> STATES = new HashMap<>();

    public static void apply(Map<String, Boolean> states) {
        // The sync replaces all states. Keys it omits fall back to each toggle's defaultOn.
        STATES.clear();
        STATES.putAll(states);
    }

    public static boolean enabled(PassiveToggle toggle) {
        return STATES.getOrDefault(toggle.key(), toggle.defaultOn());
    }

    /** Flips the toggle and asks the server to do the same. */
    public static void toggle(PassiveToggle toggle) {
        // The state flips locally at once. The next sync from the server overwrites it either way.
        STATES.put(toggle.key(), !enabled(toggle));
        send(new PassiveTogglePayload(toggle.key()));
    }

    private static void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
