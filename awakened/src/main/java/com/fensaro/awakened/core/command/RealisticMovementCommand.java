/*
 * Adds the operator-only realisticmovement on/off/toggle branch under /awakened through
 * OnOffCommand. RealisticMovement is the reader and writer, and ServerRules.REALISTIC_MOVEMENT is
 * passed for scope feedback. The class also holds the operator check that the other control
 * commands share.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.RealisticMovement;
import com.fensaro.awakened.core.rules.ServerRules;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /awakened realisticmovement} — operator toggle for the server-wide realistic-movement rule
 * ({@link ServerRules#REALISTIC_MOVEMENT}).
 */
public final class RealisticMovementCommand {

    private RealisticMovementCommand() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RealisticMovementCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("awakened")
            .then(OnOffCommand.node("realisticmovement", "commands.awakened.realisticmovement",
                RealisticMovement::enabled, RealisticMovement::set, ServerRules.REALISTIC_MOVEMENT)));
    }

    /** Operator check (permission level 2) used by the {@code /awakened} control commands. */
    public static boolean isOp(CommandSourceStack src) {
        // Level 2 is the vanilla game-master level. The mastery, power and skill branches and
        // every OnOffCommand node call this method, so changing it changes who can run all of
        // them.
        return src.hasPermission(2);
    }
}
