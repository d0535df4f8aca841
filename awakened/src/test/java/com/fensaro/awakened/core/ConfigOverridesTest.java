/*
 * Tests ConfigOverrides reading key=value lines through a parser that returns null for negative
 * numbers and throws on text that is not a number.
 */
package com.fensaro.awakened.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ConfigOverridesTest {
    @Test
    void entriesParseLaterWinsBadOnesSkippedAndANewListIsReRead() {
        AtomicReference<List<String>> raw = new AtomicReference<>(List.of("a=1", "b=abc", "c", "=3", "a = 2", "d=-1"));
        ConfigOverrides<Integer> limits = new ConfigOverrides<>("test.limits", raw::get,
                text -> Integer.parseInt(text) < 0 ? null : Integer.parseInt(text));
        // Only a survives: b fails to parse, c has no '=', =3 has no key, d is negative, and the
        // spaced a = 2 replaces a=1.
        assertEquals(Map.of("a", 2), limits.map());
        assertEquals(7, limits.get("missing", 7));
        assertEquals(7, limits.get(null, 7));
        assertTrue(limits.accepts("x=1"));
        assertFalse(limits.accepts(" =1") || limits.accepts("x=abc") || limits.accepts("x=-1"));
        // A new list from the supplier is read again, so the map now holds only b.
        raw.set(List.of("b=5"));
        assertEquals(Map.of("b", 5), limits.map());
        assertFalse(limits.has("a"));
    }
}
