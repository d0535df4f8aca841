/*
 * Finds an ability id's slot in the local player's current power and checks whether that slot's
 * key is held. Slot returns -1 when the player is not awakened, the power is unknown, the id is
 * absent or mastery is below the unlock level.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.PowerRegistry;

public final class OwnAbilityKey {

    private OwnAbilityKey() {}

    public static int slot(String id) {
        ClientPowerState s = ClientPowerState.get();
        if (!s.awakened()) return -1;

        var power = PowerRegistry.get(s.powerId());
        if (power == null) return -1;

        for (int i = 0; i < power.abilityCount(); i++) {
            Ability a = power.ability(i);
            if (a == null || !a.id().equals(id)) continue;
            // The first matching ability decides; a locked match gives -1 even if a later slot
            // also has the id.
            return s.masteryLevel() >= a.unlockLevel() ? i : -1;
        }
        return -1;
    }

    public static boolean held(String id) {
        int slot = slot(id);
        return slot >= 0 && AbilityKeyInput.heldFor(slot);
    }
}
