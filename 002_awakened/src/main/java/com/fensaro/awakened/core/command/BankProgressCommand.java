/*
 * Adds an operator-only bankprogress branch under the shared awakened command once the
 * command-registration event fires on the bus given to register. The bare branch reads
 * CatalystConfig.bankProgress and echoes it. The on, off and toggle forms all end in set, which
 * writes through CatalystConfig.setBankProgress and reports failure when that call returns false.
 * Each path returns 1 when the setting ends up on and 0 otherwise.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.CatalystConfig;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /awakened bankprogress [on|off|toggle]} (operator) — reports or switches the bank-progress
 * setting at runtime by writing the live {@link CatalystConfig#setBankProgress config value}.
 */
public final class BankProgressCommand {
    private BankProgressCommand() {
    }

    /**
     * Call once with the game bus during setup; the node is built inside the listener, so it goes
     * into whichever dispatcher each registration event supplies.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(BankProgressCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier merges literals of the same name, so this awakened root joins the other
        // command classes' roots; the isOp requirement on bankprogress also hides the bare status
        // query from non-operators.
        var node = Commands.literal("awakened")
                .then(Commands.literal("bankprogress")
                        .requires(RealisticMovementCommand::isOp)
                        .executes(ctx -> report(ctx.getSource()))
                        .then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), true)))
                        .then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), false)))
                        .then(Commands.literal("toggle").executes(ctx -> toggle(ctx.getSource()))));
        dispatcher.register(node);
    }

    private static int report(CommandSourceStack source) {
        boolean on = CatalystConfig.bankProgress();
        // false keeps a status read private to the caller instead of logging it to operators.
        source.sendSuccess(() -> Component.translatable("commands.awakened.bankprogress.status", state(on)), false);
        return on ? 1 : 0;
    }

    private static int toggle(CommandSourceStack source) {
        return set(source, !CatalystConfig.bankProgress());
    }

    private static int set(CommandSourceStack source, boolean value) {
        // When the write is refused nothing is announced and the result is 0, even for an off
        // request, so a 0 alone does not tell off from refused.
        if (!CatalystConfig.setBankProgress(value)) {
            source.sendFailure(Component.translatable("commands.awakened.bankprogress.unavailable"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.awakened.bankprogress.set", state(value)), true);
        return value ? 1 : 0;
    }

    private static Component state(boolean on) {
        return on
                ? Component.translatable("commands.awakened.bankprogress.on").withStyle(ChatFormatting.GREEN)
                : Component.translatable("commands.awakened.bankprogress.off").withStyle(ChatFormatting.RED);
    }
}
