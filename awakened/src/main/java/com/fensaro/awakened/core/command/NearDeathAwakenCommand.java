/*
 * Adds the operator-only neardeathawaken on/off/toggle branch under /awakened. OnOffCommand builds
 * it, with NearDeathAwaken as reader and writer and ServerRules.NEAR_DEATH as the config value
 * passed on for scope feedback.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.NearDeathAwaken;
import com.fensaro.awakened.core.rules.ServerRules;

import net.minecraft.commands.Commands;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /awakened neardeathawaken} — operator toggle for the near-death awaken rule ({@link ServerRules#NEAR_DEATH}).
 */
public final class NearDeathAwakenCommand {

    private NearDeathAwakenCommand() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(NearDeathAwakenCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        // The key prefix needs status, set and already translations, because OnOffCommand appends
        // those suffixes to it.
        event.getDispatcher().register(Commands.literal("awakened")
            .then(OnOffCommand.node("neardeathawaken", "commands.awakened.neardeathawaken",
                NearDeathAwaken::enabled, NearDeathAwaken::set, ServerRules.NEAR_DEATH)));
    }
}
