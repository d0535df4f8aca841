/*
 * The single entry point that wires the rule classes. PowerAvailability registers its suppression
 * checks and value choices, the other three attach their listeners to the game bus, and a
 * server-started listener runs the near-death world flag migration once the server is up.
 */
package com.fensaro.awakened.core.rules;

import com.fensaro.awakened.core.NearDeathAwaken;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Registers the server rule listeners. */
public final class ServerRuleEvents {
    private ServerRuleEvents() { }

    /** Registers every rule listener against the game event bus. */
    public static void register(IEventBus gameBus) {
        PowerAvailability.register();
        AwakeningRules.register(gameBus);
        DeathRules.register(gameBus);
        PvpRules.register(gameBus);
        // Migrate the near-death world flag once the server has started.
        gameBus.addListener((ServerStartedEvent e) -> NearDeathAwaken.migrateWorldFlag(e.getServer()));
    }
}
