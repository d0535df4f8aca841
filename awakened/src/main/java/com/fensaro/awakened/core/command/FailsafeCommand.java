/*
 * Adds a failsafe branch under the shared awakened command with no permission requirement, so any
 * player can use it on their own character. Each handler resolves the calling player with
 * getPlayerOrException. That call throws for a console or other non-player source, and Brigadier
 * reports the error to the source. The flag is read from the player's PowerService data through
 * Failsafe.enabled and written with Failsafe.setEnabled. Results are 1 for on and 0 for off.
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
 * {@code /awakened failsafe [on|off|toggle]} (any player) — reports or switches the
 * {@link Failsafe} setting on the calling player's own character.
 */
public final class FailsafeCommand {
    private FailsafeCommand() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(FailsafeCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * There is no requires call, so unlike the operator branches this literal is visible and
     * tab-completable for every player.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var node = Commands.literal("awakened")
                .then(Commands.literal("failsafe")
                        .executes(ctx -> report(ctx.getSource()))
                        .then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), true)))
                        .then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), false)))
                        .then(Commands.literal("toggle").executes(ctx -> toggle(ctx.getSource()))));
        dispatcher.register(node);
    }

    private static int report(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        boolean on = Failsafe.enabled(PowerService.data(player));
        source.sendSuccess(() -> Component.translatable("commands.awakened.failsafe.status", state(on)), false);
        return on ? 1 : 0;
    }

    private static int toggle(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The negated current value goes through set, which repeats the player lookup and does the
        // writing and messaging.
        return set(source, !Failsafe.enabled(PowerService.data(player)));
    }

    private static int set(CommandSourceStack source, boolean value) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Failsafe.setEnabled(player, value);
        // false keeps the confirmation private, because a personal setting change is not logged to
        // operators as the server-wide toggles are.
        source.sendSuccess(() -> Component.translatable("commands.awakened.failsafe.set", state(value)), false);
        return value ? 1 : 0;
    }

    /**
     * Gives the green on word or red off word used in both the status and set messages.
     */
    private static Component state(boolean on) {
        return on
                ? Component.translatable("commands.awakened.failsafe.on").withStyle(ChatFormatting.GREEN)
                : Component.translatable("commands.awakened.failsafe.off").withStyle(ChatFormatting.RED);
    }
}
