/*
 * Tallies damage per attacker UUID on each victim through a data attachment, then picks out the
 * attackers whose running total reaches a given share of the victim's maximum health.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.core.data.AwakenedAttachments;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public final class DamageLedger {
    private DamageLedger() {
    }

    public static void record(LivingEntity victim, UUID attacker, float amount) {
        // Non-positive amounts are dropped, so they never add an attacker to the tally.
        if (amount <= 0f) return;
        victim.getData(AwakenedAttachments.DAMAGE_LEDGER)
                .merge(attacker, amount, Float::sum);
    }

    public static Map<UUID, Float> contributions(LivingEntity victim) {
        return victim.getData(AwakenedAttachments.DAMAGE_LEDGER);
    }

    public static Set<UUID> creditedPlayers(LivingEntity victim, float fraction) {
        Map<UUID, Float> ledger = victim.getData(AwakenedAttachments.DAMAGE_LEDGER);
        if (ledger.isEmpty()) return Set.of();
        // With max health 20 and fraction 0.25 the threshold is 5, and a total of exactly 5 still
        // counts.
        float threshold = victim.getMaxHealth() * fraction;
        Set<UUID> out = new HashSet<>();
        for (var e : ledger.entrySet()) {
            if (e.getValue() >= threshold) out.add(e.getKey());
        }
        return out;
    }
}
