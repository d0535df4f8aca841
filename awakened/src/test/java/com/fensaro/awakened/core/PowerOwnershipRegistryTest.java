package com.fensaro.awakened.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.awakened.core.rules.ServerRules;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PowerOwnershipRegistryTest {
    @TempDir
    Path dir;

    @Test
    void claimsOlderThanTheStaleCutoffAreLeftOutButKept() throws Exception {
        MinecraftServer server = new MinecraftServer();
        server.addLevel(Level.OVERWORLD, new ServerLevel(server));
        UUID idle = UUID.randomUUID(), active = UUID.randomUUID(), gone = UUID.randomUUID();
        assertEquals(0L, PowerOwnershipRegistry.staleAfterMillis());
        ServerRules.SPEC.load(dir.resolve("server.toml"));
        ServerRules.STALE_AFTER_DAYS.set(1.0e-5);
        try {
            assertEquals(864L, PowerOwnershipRegistry.staleAfterMillis());
            PowerOwnershipRegistry.set(server, idle, "old_pyro");
            PowerOwnershipRegistry.set(server, gone, "cryo");
            PowerOwnershipRegistry.clear(server, gone);
            Thread.sleep(1000);
            PowerOwnershipRegistry.set(server, active, "hydro");
            PowerOwnershipRegistry.renameAll(server, "old_pyro", "pyro");
            assertTrue(PowerOwnershipRegistry.isStale(server, idle));
            assertFalse(PowerOwnershipRegistry.isStale(server, active));
            assertEquals(Map.of(active, "hydro"),
                    PowerOwnershipRegistry.all(server, PowerOwnershipRegistry.staleAfterMillis()));
            assertEquals(Map.of(active, "hydro", idle, "pyro"), PowerOwnershipRegistry.all(server));
        } finally {
            ServerRules.STALE_AFTER_DAYS.set(0.0);
        }
    }
}
