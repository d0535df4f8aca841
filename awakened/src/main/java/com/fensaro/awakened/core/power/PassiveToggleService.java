package com.fensaro.awakened.core.power;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.PassiveToggleSyncPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Reads or flips a {@link PassiveToggle} against a player's CURRENT power and syncs the result to their
 * client. The toggle is looked up by key on {@code player}'s own {@link PowerData#powerId()} every call,
 * so it is inert when that power registers none.
 */
public final class PassiveToggleService {

    private PassiveToggleService() {}

    /** Flips toggle {@code key} for {@code player}'s current power and syncs. No-op for an unknown key or
     *  a power with no toggles. */
    public static void toggle(ServerPlayer player, String key) {
        if (player == null) return;
        PowerData data = PowerService.data(player);
        Power power = PowerRegistry.get(data.powerId());
        // With no registered power for the stored id, nothing is changed and nothing is synced.
        if (power == null) return;
        for (PassiveToggle toggle : power.passiveToggles()) {
            if (!toggle.key().equals(key)) continue;
            // Flips the effective state, so the first flip of a defaultOn toggle stores 0.
            boolean on = !toggle.enabled(data);
            data.setVar(toggle.var(), on ? 1f : 0f);
            // The true argument shows the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable(
                    on ? "awakened.passive.enabled" : "awakened.passive.disabled",
                    Component.translatable(toggle.nameKey())), true);
            sync(player);
            // Only the first toggle with a matching key is flipped.
            return;
        }
    }

    /** Whether toggle {@code key} is ON for {@code player}'s current power. Toggles not registered by the
     *  current power read {@code true} so effects only gate where they're registered. */
    public static boolean enabled(ServerPlayer player, String key) {
        PowerData data = PowerService.data(player);
        Power power = PowerRegistry.get(data.powerId());
        // Unknown powers and keys read as enabled, so an effect gated on a toggle stays on
        // wherever that toggle isn't registered.
        if (power == null) return true;
        for (PassiveToggle toggle : power.passiveToggles()) {
            if (toggle.key().equals(key)) return toggle.enabled(data);
        }
        return true;
    }

    /** Syncs {@code player}'s current state - every registered toggle key and its ON/OFF - to their
     *  client. */
    public static void sync(ServerPlayer player) {
        if (player == null) return;
        PowerData data = PowerService.data(player);
        Power power = PowerRegistry.get(data.powerId());
        Map<String, Boolean> states = new HashMap<>();
        if (power != null) {
            for (PassiveToggle toggle : power.passiveToggles()) states.put(toggle.key(), toggle.enabled(data));
        }
        // Sent even when the map is empty, as when the player has no registered power.
        PacketDistributor.sendToPlayer(player, new PassiveToggleSyncPayload(states));
    }
}
