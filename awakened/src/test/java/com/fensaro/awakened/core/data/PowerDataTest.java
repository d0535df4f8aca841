/*
 * Tests PowerData's per-power records: switching powers, clearing, migrating a power id and
 * decoding from a map. holding builds data that holds one power at a given mastery level and
 * progress, the starting point for most cases.
 */
package com.fensaro.awakened.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.JavaOps;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PowerDataTest {
    private static PowerData holding(String power, int level, double progress) {
        PowerData d = new PowerData();
        d.assignPower(power, false);
        d.currentMastery().set(level, progress);
        return d;
    }

    @Test
    void switchingPowersKeepsEachPowersRecordsUnlessStartedFresh() {
        PowerData d = holding("pyro", 4, 10);
        d.setBankedVar("heat", 3f);
        d.setVar("charge", 1f);
        d.setActiveSlot(2);
        d.setStamina(50f);
        // cryo starts at level 0 while pyro's level 4 stays on record; banked vars, plain vars and
        // the active slot follow the new power, but stamina stays at 50.
        d.assignPower("cryo", false);
        assertEquals(0, d.masteryLevel());
        assertEquals(4, d.masteryLevelOf("pyro"));
        assertEquals(0f, d.bankedVar("heat", 0f));
        assertFalse(d.hasVar("charge"));
        assertEquals(0, d.activeSlot());
        assertEquals(50f, d.stamina());
        // With true, pyro's earlier records come back: level 4 and banked heat 3.
        d.assignPower("pyro", true);
        assertEquals(4, d.masteryLevel());
        assertEquals(3f, d.bankedVar("heat", 0f));
        // With false the same power starts over at level 0 with no banked heat.
        d.assignPower("pyro", false);
        assertEquals(0, d.masteryLevel());
        assertEquals(0f, d.bankedVar("heat", 0f));
    }

    @Test
    void clearingThePowerKeepsMasteryButDropsStamina() {
        PowerData d = holding("pyro", 4, 10);
        d.setStamina(50f);
        d.clearPower();
        assertFalse(d.hasPower() || d.awakened());
        assertEquals(0f, d.stamina());
        assertEquals(0, d.masteryLevel());
        assertEquals(4, d.masteryLevelOf("pyro"));
        // NONE keeps no mastery record of its own.
        assertEquals(0, d.masteryLevelOf(PowerData.NONE));
    }

    @Test
    void migrationCarriesRecordsAndKeepsTheFurtherAlongMastery() {
        PowerData d = holding("hydro", 2, 5);
        d.assignPower("old", false);
        d.currentMastery().set(2, 8);
        d.setBankedVar("tide", 1f);
        // The old id does not match the held power, so nothing moves and false is returned.
        assertFalse(d.migratePowerId("other", "hydro"));
        assertEquals("old", d.powerId());
        // Both records sit at level 2, with progress 5 for hydro and 8 for old; the merged record
        // keeps 8, carries old's banked tide and leaves nothing under old.
        assertTrue(d.migratePowerId("old", "hydro"));
        assertEquals(2, d.masteryLevel());
        assertEquals(8.0, d.currentMastery().progress());
        assertEquals(1f, d.bankedVar("tide", 0f));
        assertEquals(0, d.masteryLevelOf("old"));

        PowerData keep = holding("old", 3, 0);
        // With the extra false the record is not carried: new starts at 0 and old keeps its level
        // 3.
        assertTrue(keep.migratePowerId("old", "new", false));
        assertEquals(0, keep.masteryLevel());
        assertEquals(3, keep.masteryLevelOf("old"));
    }

    @Test
    void decodedDataStaysWritable() {
        PowerData d = PowerData.MAP_CODEC.codec().parse(JavaOps.INSTANCE, Map.of("powerId", "pyro",
                "banked", Map.of("pyro", Map.of("heat", 2f)),
                "mastery", Map.of("pyro", Map.of("level", 5, "peak", 2)))).getOrThrow();
        // Writing after decoding shows that the decoded maps accept new entries.
        d.setBankedVar("cool", 1f);
        d.setVar("x", 1f);
        assertEquals(2f, d.bankedVar("heat", 0f));
        assertEquals(5, d.currentMastery().peak());
        // After levelUp(-2) the level is 6, one above the decoded 5, and progress is 0.
        d.currentMastery().levelUp(-2);
        assertEquals(6, d.masteryLevel());
        assertEquals(0.0, d.currentMastery().progress());
    }
}
