/*
 * Adds a client-side /awakened controlshint command that reports or sets the
 * ClientConfig.AWAKEN_CONTROLS_CHAT flag. The public register adds onRegister to the game bus.
 * When RegisterClientCommandsEvent fires, the private overload builds the Brigadier tree, whose
 * bare branch calls report and whose on, off and toggle branches call set; both reply through
 * state().
 */
package com.fensaro.awakened.client;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Client command for the awakening controls chat hint ({@link ClientConfig#AWAKEN_CONTROLS_CHAT}):
 * {@code /awakened controlshint [on|off|toggle]} reports or sets the setting.
 */
public final class ControlsHintCommand {

    private ControlsHintCommand() {}

    /**
     * Only adds a listener, so it must run before the event is posted or the command is never
     * built.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(ControlsHintCommand::onRegister);
    }

    private static void onRegister(RegisterClientCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("awakened")
                .then(Commands.literal("controlshint")
                        .executes(ctx -> report(ctx.getSource()))
                        .then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), true)))
                        .then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), false)))
                        .then(Commands.literal("toggle").executes(ctx ->
                                set(ctx.getSource(), !ClientConfig.AWAKEN_CONTROLS_CHAT.get())))));
    }

    private static int report(CommandSourceStack source) {
        boolean on = ClientConfig.AWAKEN_CONTROLS_CHAT.get();
        source.sendSuccess(() -> Component.translatable("commands.awakened.controlshint.status", state(on)), false);
        // Returns 1 for on and 0 for off, so the command result mirrors the setting.
        return on ? 1 : 0;
    }

    private static int set(CommandSourceStack source, boolean value) {
        ClientConfig.AWAKEN_CONTROLS_CHAT.set(value);
        ClientConfig.AWAKEN_CONTROLS_CHAT.save();
        source.sendSuccess(() -> Component.translatable("commands.awakened.controlshint.set", state(value)), false);
        return value ? 1 : 0;
    }

    private static Component state(boolean on) {
        return on
                ? Component.translatable("commands.awakened.controlshint.on").withStyle(ChatFormatting.GREEN)
                : Component.translatable("commands.awakened.controlshint.off").withStyle(ChatFormatting.RED);
    }
}
