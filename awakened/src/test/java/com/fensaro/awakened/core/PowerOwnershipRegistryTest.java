/*
 * Tests that PowerOwnershipRegistry leaves stale claims out of a filtered listing but keeps them
 * stored. The stale cutoff in ServerRules is shrunk to under a second, claims are made before and
 * after a one-second sleep, and the old value is restored at the end.
 */
package com.fensaro.awakened.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.awakened.core.rules.ServerRules;

import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class PowerOwnershipRegistryTest {
    @Test
    void claimsOlderThanTheStaleCutoffAreLeftOutButKept() throws Exception {
        MinecraftServer server = new MinecraftServer();
        server.addLevel(Level.OVERWORLD, new ServerLevel(server));
        UUID idle = UUID.randomUUID(), active = UUID.randomUUID(), gone = UUID.randomUUID();
        // The spec may be open already (the host test shares this JVM); then only the value is changed.
        if (!ServerRules.SPEC.isLoaded()) ServerRules.SPEC.load(Files.createTempDirectory("rules").resolve("server.toml"));
        // Saved so the finally block can restore the shared value for other tests.
        double was = ServerRules.STALE_AFTER_DAYS.get();
        ServerRules.STALE_AFTER_DAYS.set(1.0e-5);
        try {
            // 1.0e-5 days × 86,400,000 ms per day = 864 ms.
            assertEquals(864L, PowerOwnershipRegistry.staleAfterMillis());
            PowerOwnershipRegistry.set(server, idle, "old_pyro");
            PowerOwnershipRegistry.set(server, gone, "cryo");
            PowerOwnershipRegistry.clear(server, gone);
            // One second is past the 864 ms cutoff, so claims made before the sleep are stale and
            // active, set after it, is fresh.
            Thread.sleep(1000);
            PowerOwnershipRegistry.set(server, active, "hydro");
            PowerOwnershipRegistry.renameAll(server, "old_pyro", "pyro");
            assertTrue(PowerOwnershipRegistry.isStale(server, idle));
            assertFalse(PowerOwnershipRegistry.isStale(server, active));
            assertEquals(Map.of(active, "hydro"),
                    PowerOwnershipRegistry.all(server, PowerOwnershipRegistry.staleAfterMillis()));
            // Without a cutoff the stale claim is still listed under its renamed id; the cleared
            // claim appears in neither map.
            assertEquals(Map.of(active, "hydro", idle, "pyro"), PowerOwnershipRegistry.all(server));
        } finally {
            ServerRules.STALE_AFTER_DAYS.set(was);
        }
    }
}
