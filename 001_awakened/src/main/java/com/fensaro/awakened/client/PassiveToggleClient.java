/*
 * Client copy of passive toggle states. Apply replaces it wholesale, and toggle flips a state
 * locally and asks the server to flip it too.
 */
package com.fensaro.awakened.client;

public final class PassiveToggleClient {

    private PassiveToggleClient() {}

    private static final java.util.Map<String, Boolean> STATES = new java.util.HashMap<>();

    public static void apply(java.util.Map<String, Boolean> states) {
        STATES.clear();
        STATES.putAll(states);
    }

    public static boolean enabled(
            com.fensaro.awakened.core.power.PassiveToggle toggle) {
        // Keys missing from the map fall back to the toggle's default.
        return STATES.getOrDefault(toggle.key(), toggle.defaultOn());
    }

    public static void toggle(
            com.fensaro.awakened.core.power.PassiveToggle toggle) {

        // The payload carries only the key, so the local flip shows the expected state until the
        // next apply overwrites it.
        STATES.put(toggle.key(), !enabled(toggle));
        send(new com.fensaro.awakened.core.net.PassiveTogglePayload(toggle.key()));
    }

    private static void send(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(payload);
    }
}
