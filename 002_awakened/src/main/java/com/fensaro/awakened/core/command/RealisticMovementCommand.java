package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.RealisticMovement;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /awakened realisticmovement [on|off|toggle]} — reports or switches
 * {@link RealisticMovement} at runtime. Operator-level: it changes how every player can move.
 */
public final class RealisticMovementCommand {
    private RealisticMovementCommand() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RealisticMovementCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every operator command in this package uses this class's isOp as its requires gate.
        // Changing isOp changes the gate for all of them.
        var node = Commands.literal("awakened")
                .then(Commands.literal("realisticmovement")
                        .requires(RealisticMovementCommand::isOp)
                        .executes(ctx -> report(ctx.getSource()))
                        .then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), true)))
                        .then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), false)))
                        .then(Commands.literal("toggle").executes(ctx -> toggle(ctx.getSource()))));
        dispatcher.register(node);
    }

    /**
     * Operator permission gate, used as the {@code requires} predicate of the admin literals:
     * requiring (rather than merely checking inside {@code executes}) keeps the node invisible to
     * <em>and not tab-completable by</em> players below operator.
     */
    public static boolean isOp(CommandSourceStack src) {
        // The gamemaster permission is the operator threshold used for cheat-level commands. Lower
        // levels cannot see these nodes.
        return src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Reports without changing — handy as a status probe. */
    private static int report(CommandSourceStack source) {
        boolean on = RealisticMovement.enabled(source.getServer());
        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.realisticmovement.status", onOff(on)), false);
        // This yields 1 for on and 0 for off, so `execute store result` can capture the state.
        return on ? 1 : 0;
    }

    private static int toggle(CommandSourceStack source) {
        return set(source, !RealisticMovement.enabled(source.getServer()));
    }

    private static int set(CommandSourceStack source, boolean value) {
        MinecraftServer server = source.getServer();
        // The setting is stored per server and applies to all players at once.
        RealisticMovement.set(server, value);
        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.realisticmovement.set", onOff(value)), true);
        return value ? 1 : 0;
    }

    /**
     * Green for on and red for off. The label text comes from the realisticmovement translation
     * keys.
     */
    public static Component onOff(boolean on) {
        return on
                ? Component.translatable("commands.awakened.realisticmovement.on").withStyle(ChatFormatting.GREEN)
                : Component.translatable("commands.awakened.realisticmovement.off").withStyle(ChatFormatting.RED);
    }
}
