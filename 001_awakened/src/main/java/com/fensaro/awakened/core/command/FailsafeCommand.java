/*
 * Registers /awakened failsafe on the game event bus and sends each of its four forms to a
 * handler. Each handler reads or writes the issuing player's failsafe flag through Failsafe, using
 * that player's PowerService data. toggle reads the flag and passes the inverse to set, so writes
 * and their reply share one path. Every handler needs a player as the source and fails the command
 * otherwise. Replies go only to the issuer.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.content.exosavant.Failsafe;
import com.fensaro.awakened.core.PowerService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /awakened failsafe} — available to <em>any player</em>, no operator rights needed. It is <strong>per-player</strong>: it
 * switches the issuing player's own failsafe state through {@link Failsafe}. No argument reports the current state instead.
 */
public final class FailsafeCommand {

    private FailsafeCommand() {}

    public static void register(IEventBus gameBus) {
        // The listener attaches the tree each time RegisterCommandsEvent hands out a dispatcher,
        // so one call at setup is enough.
        gameBus.addListener(FailsafeCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Several command classes register the literal "awakened", and Brigadier merges literals
        // with the same name, so each class adds its own branch under one root. There is no
        // requires call here, so any source can reach this branch.
        dispatcher.register(Commands.literal("awakened").then(Commands.literal("failsafe")
            // No argument: report this player's failsafe state.
            .executes(ctx -> report(ctx.getSource()))
            .then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), true)))
            .then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), false)))
            .then(Commands.literal("toggle")
                .executes(ctx -> toggle(ctx.getSource())))));
    }

    private static int report(CommandSourceStack source) throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player,
        // such as the console, and Brigadier reports that as a failed command.
        ServerPlayer player = source.getPlayerOrException();
        boolean on = Failsafe.enabled(PowerService.data(player));
        source.sendSuccess(() -> Component.translatable("commands.awakened.failsafe.status", state(on)), false);
        // The result mirrors the state, 1 for on and 0 for off, so command blocks or execute store
        // can read it.
        return on ? 1 : 0;
    }

    private static int toggle(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Reading the current flag and passing its inverse keeps one write path: if failsafe is
        // on, set receives false.
        return set(source, !Failsafe.enabled(PowerService.data(player)));
    }

    private static int set(CommandSourceStack source, boolean value) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Failsafe.setEnabled(player, value);
        // Passing false as the broadcast flag keeps the message with the issuer instead of echoing
        // it to operators.
        source.sendSuccess(() -> Component.translatable("commands.awakened.failsafe.set", state(value)), false);
        return value ? 1 : 0;
    }

    /**
     * Builds the green or red state word that both replies embed.
     */
    private static Component state(boolean on) {
        return on
            ? Component.translatable("commands.awakened.failsafe.on").withStyle(ChatFormatting.GREEN)
            : Component.translatable("commands.awakened.failsafe.off").withStyle(ChatFormatting.RED);
    }
}
