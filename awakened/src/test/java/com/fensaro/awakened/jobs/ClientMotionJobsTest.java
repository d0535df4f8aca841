package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.player;
import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client moves its own player and the server's follows (region x = 800). */
class ClientMotionJobsTest {
    @AfterEach
    void restore() throws Exception {
        type("/tp Dev 0.5 64 0.5 0 0", "/awakened power take Dev", "tick 2");
    }

    /** Gravity Well's flight is computed on the client (GravityWellClient); the server's Dev arrives at the well nine blocks ahead. */
    @Test
    void gravityWellCarriesDevToTheWell() throws Exception {
        type("close", "/tp Dev 800.5 64 0.5 0 10", "/awakened power give Dev graviton", "/awakened mastery set Dev 100", "key key.awakened.slot_2", "tick 2");
        String said = type("key key.awakened.activate", "tick 20");
        assertTrue(player("Dev").getZ() > 8, "at z " + player("Dev").getZ() + ": " + said);
    }
}
