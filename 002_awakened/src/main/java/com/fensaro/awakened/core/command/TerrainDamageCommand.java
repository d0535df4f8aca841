/*
 * Adds an operator-only terraindamage branch under the awakened prefix that reports or changes the
 * terrain-damage flag in Config. With no further word it reports the current value. The on, off
 * and toggle branches all go through set, which writes and saves the flag before echoing it back.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.Config;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Op toggle for terrain damage: {@code /awakened terraindamage on|off|toggle}. */
public final class TerrainDamageCommand {
    private TerrainDamageCommand() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(TerrainDamageCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier merges literals of the same name, so this awakened root sits alongside the
        // other commands under that prefix. The requires check on terraindamage gates every branch
        // below it. Toggle reads the flag when it runs, so a flag that is on is passed to set as
        // false.
        dispatcher.register(Commands.literal("awakened")
                .then(Commands.literal("terraindamage")
                        .requires(RealisticMovementCommand::isOp)
                        .executes(ctx -> report(ctx.getSource()))
                        .then(Commands.literal("on")
                                .executes(ctx -> set(ctx.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(ctx -> set(ctx.getSource(), false)))
                        .then(Commands.literal("toggle")
                                .executes(ctx -> set(ctx.getSource(), !Config.ALLOW_TERRAIN_DAMAGE.get())))));
    }

    private static int report(CommandSourceStack source) {
        boolean on = Config.ALLOW_TERRAIN_DAMAGE.get();
        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.terraindamage.status", RealisticMovementCommand.onOff(on)), false);
        // Returning 1 for on and 0 for off lets the command result carry the flag value.
        return on ? 1 : 0;
    }

    private static int set(CommandSourceStack source, boolean value) {
        Config.ALLOW_TERRAIN_DAMAGE.set(value);
        // Saving right after set persists the change to the config file instead of holding it only
        // in memory.
        Config.ALLOW_TERRAIN_DAMAGE.save();
        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.terraindamage.set", RealisticMovementCommand.onOff(value)), true);
        return value ? 1 : 0;
    }
}
