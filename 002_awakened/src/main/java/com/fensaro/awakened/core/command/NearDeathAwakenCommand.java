/*
 * Adds an operator-only neardeathawaken branch under the shared awakened command when the
 * command-registration event fires. The state is read and written through NearDeathAwaken for the
 * running server, so it applies to every player at once. report reads NearDeathAwaken.enabled,
 * while on, off and toggle go through set, which calls NearDeathAwaken.set. Results are 1 for on
 * and 0 for off.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.NearDeathAwaken;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /awakened neardeathawaken [on|off|toggle]} (operator) — reports or switches the
 * {@link NearDeathAwaken} feature for the whole server at runtime; see {@link NearDeathAwaken#set}.
 */
public final class NearDeathAwakenCommand {
    private NearDeathAwakenCommand() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(NearDeathAwakenCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The isOp requirement sits on the neardeathawaken literal, so even the bare status query is
     * hidden from and refused to non-operators.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var node = Commands.literal("awakened")
                .then(Commands.literal("neardeathawaken")
                        .requires(RealisticMovementCommand::isOp)
                        .executes(ctx -> report(ctx.getSource()))
                        .then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), true)))
                        .then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), false)))
                        .then(Commands.literal("toggle").executes(ctx -> toggle(ctx.getSource()))));
        dispatcher.register(node);
    }

    private static int report(CommandSourceStack source) {
        boolean on = NearDeathAwaken.enabled(source.getServer());
        source.sendSuccess(() -> Component.translatable("commands.awakened.neardeathawaken.status", state(on)), false);
        return on ? 1 : 0;
    }

    private static int toggle(CommandSourceStack source) {
        // Reads the current server value and passes its negation into set, so toggling shares
        // set's messaging and result value.
        return set(source, !NearDeathAwaken.enabled(source.getServer()));
    }

    private static int set(CommandSourceStack source, boolean value) {
        MinecraftServer server = source.getServer();
        // The setter returns nothing to check, unlike the bank-progress one, so every on or off
        // request is reported as applied.
        NearDeathAwaken.set(server, value);
        // true logs the change to other operators, whereas the status report passes false and
        // stays private.
        source.sendSuccess(() -> Component.translatable("commands.awakened.neardeathawaken.set", state(value)), true);
        return value ? 1 : 0;
    }

    private static Component state(boolean on) {
        return on
                ? Component.translatable("commands.awakened.neardeathawaken.on").withStyle(ChatFormatting.GREEN)
                : Component.translatable("commands.awakened.neardeathawaken.off").withStyle(ChatFormatting.RED);
    }
}
