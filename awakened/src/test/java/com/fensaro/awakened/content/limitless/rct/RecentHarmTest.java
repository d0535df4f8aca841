/*
 * Tests RecentHarm with a 20-tick window: healing repays recorded damage oldest first, and damage
 * older than the window can no longer be repaid.
 */
package com.fensaro.awakened.content.limitless.rct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RecentHarmTest {
    @Test
    void healingRepaysOldestDamageFirstWithinTheWindow() {
        RecentHarm harm = new RecentHarm(20);
        harm.add(0, 3f);
        harm.add(10, 2f);
        harm.add(10, 0f);
        // Healing 4 takes all 3 from tick 0 and 1 of the 2 from tick 10.
        assertEquals(4f, harm.consume(10, 4f));
        assertEquals(1f, harm.consume(30, 5f));
        assertTrue(harm.isEmpty(30));
        harm.add(40, 6f);
        assertFalse(harm.isEmpty(60));
        // At tick 61 the damage from tick 40 is 21 ticks old, past the window, so nothing is
        // repaid.
        assertEquals(0f, harm.consume(61, 5f));
    }
}
