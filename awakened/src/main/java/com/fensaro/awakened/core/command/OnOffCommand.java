/*
 * Builds an operator-only Brigadier node for a boolean server rule from a reader, a writer and a
 * config value. The reader supplies the no-argument report and the current state for toggle. The
 * writer applies on or off and returns a Saved result. ConfigFeedback inspects that result to
 * choose between a no-change failure and a broadcast success followed by a scope note. Callers
 * differ only in name, key prefix and these three hooks.
 */
package com.fensaro.awakened.core.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Builds the shared {@code [on | off | toggle]} sub-command for a boolean server rule: no argument reports the current state, and each
 * action reports what it did — or, through {@link ConfigFeedback}, that it changed nothing.
 */
final class OnOffCommand {

    private OnOffCommand() {}

    /**
     * Builds the operator-only {@code <name>} node. The shared {@code keys} prefix covers {@code .status}, {@code .set} (payload: the
     * state), and {@code .already} (payload: the state, handed to {@link ConfigFeedback#failed}).
     */
    static LiteralArgumentBuilder<CommandSourceStack> node(String name, String keys,
            Predicate<MinecraftServer> get, BiFunction<MinecraftServer, Boolean, com.fensaro.awakened.core.AwakenedConfigs.Saved> set,
            ModConfigSpec.ConfigValue<Boolean> value) {
        // toggle calls get at execution time and passes the inverse to set, so it flips whatever
        // the rule holds at that moment. With the rule on, toggle acts exactly like off.
        return Commands.literal(name).requires(RealisticMovementCommand::isOp)
            .executes(ctx -> report(ctx.getSource(), keys, get.test(ctx.getSource().getServer())))
            .then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), keys, set, value, true)))
            .then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), keys, set, value, false)))
            .then(Commands.literal("toggle")
                .executes(ctx -> set(ctx.getSource(), keys, set, value, !get.test(ctx.getSource().getServer()))));
    }

    /** The colour-coded state word used in the report and in {@code .set} payloads. */
    static Component state(boolean on) {
        return on
            ? Component.translatable("commands.awakened.on").withStyle(ChatFormatting.GREEN)
            : Component.translatable("commands.awakened.off").withStyle(ChatFormatting.RED);
    }

    private static int report(CommandSourceStack source, String keys, boolean on) {
        // The report is not broadcast, since it changes nothing.
        source.sendSuccess(() -> Component.translatable(keys + ".status", state(on)), false);
        return on ? 1 : 0;
    }

    private static int set(CommandSourceStack source, String keys,
            BiFunction<MinecraftServer, Boolean, com.fensaro.awakened.core.AwakenedConfigs.Saved> set,
            ModConfigSpec.ConfigValue<Boolean> config, boolean value) {
        var where = set.apply(source.getServer(), value);
        // When failed returns true it has already replied with the .already message. The method
        // then stops with 0, before any success message or scope note.
        if (ConfigFeedback.failed(source, where,
                () -> Component.translatable(keys + ".already", state(value)))) {
            return 0;
        }
        // The success message is broadcast to operators first, so the scope note from
        // ConfigFeedback appears after it.
        source.sendSuccess(() -> Component.translatable(keys + ".set", state(value)), true);
        ConfigFeedback.scope(source, where, config);
        // The result mirrors the new state rather than success, so a successful off also returns
        // 0.
        return value ? 1 : 0;
    }
}
