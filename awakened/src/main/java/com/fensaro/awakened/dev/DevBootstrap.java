/*
 * Registers the dev-only commands: the brawler sim, the brawler dojo and the pyrokinetic preview,
 * each handed the game event bus.
 */
package com.fensaro.awakened.dev;

import com.fensaro.awakened.content.brawler.BrawlerDojoCommand;
import com.fensaro.awakened.content.brawler.BrawlerSimCommand;
import com.fensaro.awakened.content.pyrokinetic.PyroPreviewCommand;

import net.neoforged.bus.api.IEventBus;

/** Started by DevTools when present: registers the dev-only commands. */
public final class DevBootstrap {
    /**
     * Private, so the class is used only through its static register method.
     */
    private DevBootstrap() {
    }

    public static void register(IEventBus modBus, IEventBus gameBus) {
        BrawlerSimCommand.register(gameBus);
        BrawlerDojoCommand.register(gameBus);
        PyroPreviewCommand.register(gameBus);
    }
}
