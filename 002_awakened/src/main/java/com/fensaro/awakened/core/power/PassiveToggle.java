package com.fensaro.awakened.core.power;

import com.fensaro.awakened.client.PassiveToggleClient;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * A player-controlled ON/OFF for one of a power's passive traits, stored in the player's
 * {@link PowerData}.
 *
 * @param key          stable id; stamped into {@link PowerData} as {@link #var()} and passed to
 *                     {@link PassiveToggleService#toggle}.
 * @param nameKey      translatable display name for the picker/status row.
 * @param descKey      translatable one-line description for the picker.
 * @param defaultOn    state when the player has never touched it.
 */
public record PassiveToggle(String key, String nameKey, String descKey, boolean defaultOn) {

    private static final String VAR_PREFIX = "ptoggle_";

    /** The {@link PowerData} map key this toggle's state is stored under. */
    public String var() {
        // The prefix keeps toggle vars apart from other entries in the same PowerData var map.
        // Changing it strands states already stored.
        return VAR_PREFIX + key;
    }

    /** Reads this toggle's current state from the player's data, defaulting to {@link #defaultOn}. */
    public boolean enabled(PowerData data) {
        // States are stored as 1 or 0. Anything above 0.5 reads as on, and an absent var reads as
        // defaultOn.
        return data.var(var(), defaultOn ? 1f : 0f) > 0.5f;
    }

    /** {@link #enabled(PowerData)} scoped to a holder, readable on either side: a server player reads its
     *  data, a client reads the synced state, anything else falls back to {@link #defaultOn}. */
    public boolean enabled(Player holder) {
        // Only a client-side holder reads the synced client state. A non-ServerPlayer on the
        // server side gets defaultOn.
        if (holder instanceof ServerPlayer player) return enabled(PowerService.data(player));
        return holder.level().isClientSide()
                ? PassiveToggleClient.enabled(this)
                : defaultOn;
    }

}
