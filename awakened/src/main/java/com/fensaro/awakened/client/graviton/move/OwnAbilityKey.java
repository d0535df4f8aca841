package com.fensaro.awakened.client.graviton.move;

import com.fensaro.awakened.client.AbilityKeyInput;
import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.core.power.PowerRegistry;

/**
 * Finds the local player's key slot for an ability of their current power. Ids the power does not
 * define resolve to no key.
 */
final class OwnAbilityKey {
    private OwnAbilityKey() {}

    /** The slot of ability {@code id} in the local player's current power, or -1 (absent or locked). */
    static int slot(String id) {
        var st = ClientPowerState.get();
        // A player who is not awakened has no ability keys.
        if (!st.awakened()) return -1;
        var power = PowerRegistry.get(st.powerId());
        if (power == null) return -1;
        for (int i = 0; i < power.abilityCount(); i++) {
            var a = power.ability(i);
            // Null entries are skipped and the first ability with a matching id decides the
            // result.
            if (a == null || !a.id().equals(id)) continue;
            // an ability locked at this mastery counts as absent
            return st.masteryLevel() >= a.unlockLevel() ? i : -1;
        }
        return -1;
    }

    /** Whether ability {@code id}'s key is held; a locked ability counts as not held. */
    static boolean held(String id) {
        int slot = slot(id);
        // The key is not queried at all when the ability is absent or locked.
        return slot >= 0 && AbilityKeyInput.heldFor(slot);
    }
}
