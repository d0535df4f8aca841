/*
 * Tests SoulData: captures stop at the shared cap, the first captured type becomes active,
 * loadouts are limited by souls held, and discards can empty a type.
 */
package com.fensaro.awakened.content.summoning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class SoulDataTest {
    @Test
    void capturesStopAtTheCapAndTheFirstTypeIsSelected() {
        SoulData souls = new SoulData();
        assertEquals(45, souls.add("zombie", 45, 50));
        // Only 5 of the 10 fit, because 45 zombies already fill 45 of the cap of 50.
        assertEquals(5, souls.add("skeleton", 10, 50));
        assertEquals(0, souls.add("spider", 1, 50));
        assertEquals("zombie", souls.active());
        souls.setLoadout("skeleton", 8);
        // The loadout of 8 is limited to the 5 skeletons held.
        assertEquals(5, souls.effectiveLoadout("skeleton"));
    }

    @Test
    void discardingEveryLastSoulDropsItsLoadoutAndSelection() {
        SoulData souls = new SoulData();
        souls.add("zombie", 5, 50);
        souls.setLoadout("zombie", 2);
        souls.discard("zombie", 3);
        assertEquals(List.of(2, "zombie"), List.of(souls.count("zombie"), souls.active()));
        // A discard count of 0 empties the type, clearing its loadout and the selection.
        souls.discard("zombie", 0);
        assertEquals(List.of(0, 0, ""), List.of(souls.count("zombie"), souls.effectiveLoadout("zombie"), souls.active()));
        assertFalse(souls.spendOne("zombie"));
    }
}
