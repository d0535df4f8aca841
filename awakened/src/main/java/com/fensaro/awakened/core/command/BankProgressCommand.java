/*
 * Adds the /awakened bankprogress on/off toggle, built by OnOffCommand, which reads the setting
 * from CatalystConfig and writes it back through setBankProgress. register must be called on the
 * game bus before commands are registered.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.CatalystConfig;

import net.minecraft.commands.Commands;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Command {@code /awakened bankprogress}, an on/off toggle for the {@link CatalystConfig#BANK_PROGRESS} config option.
 */
public final class BankProgressCommand {
    private BankProgressCommand() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(BankProgressCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        // Brigadier merges literals of the same name, so other awakened subcommands remain.
        event.getDispatcher().register(Commands.literal("awakened")
                .then(OnOffCommand.node("bankprogress", "commands.awakened.bankprogress",
                        server -> CatalystConfig.bankProgress(), CatalystConfig::setBankProgress,
                        CatalystConfig.BANK_PROGRESS)));
    }
}
