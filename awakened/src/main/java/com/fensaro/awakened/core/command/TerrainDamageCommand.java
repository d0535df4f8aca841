/*
 * Registers two operator commands that read and change the world-wide BlockBreaking mode stored in
 * Config.BLOCK_BREAKING. Both forms go through set(), which writes the value with
 * AwakenedConfigs.write and leaves refusals and unchanged values to ConfigFeedback. The mode is
 * read back through TempTerrain. The terraindamage form maps on, off and toggle onto PERMANENT and
 * RESTORE, refuses to act while the mode is OFF, and adds a hint after switching to RESTORE.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.core.AwakenedConfigs;
import com.fensaro.awakened.core.terrain.BlockBreaking;
import com.fensaro.awakened.core.terrain.TempTerrain;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * How broken terrain is handled.
 *
 * {@code /awakened terraindamage} is the on/off form: with no argument it shows the current
 * setting.
 *
 * {@code /awakened blockbreaking} picks any {@link BlockBreaking} mode by name.
 *
 * Both resolve to {@link BlockBreaking} and both write {@link Config#BLOCK_BREAKING}.
 */
public final class TerrainDamageCommand {

    /**
     * All members are static, so the class is never instantiated.
     */
    private TerrainDamageCommand() {}

    public static void register(IEventBus gameBus) {
        // Registration happens only when RegisterCommandsEvent fires on the game bus.
        gameBus.addListener(TerrainDamageCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Both forms are operator only: the setting applies to the whole world.
        LiteralArgumentBuilder<CommandSourceStack> modes = Commands.literal("blockbreaking")
                .requires(RealisticMovementCommand::isOp)
                .executes(ctx -> report(ctx.getSource()));
        // One literal per mode, named after it in lower case.
        for (BlockBreaking mode : BlockBreaking.values()) {
            // The literal is built with Locale.ROOT so the lower-casing is the same in every
            // server locale; a constant PERMANENT becomes "permanent". Each lambda captures its
            // own loop variable, so every literal sets its own mode.
            modes.then(Commands.literal(mode.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> set(ctx.getSource(), mode, false)));
        }
        // Both literals attach to the shared "awakened" root, which Brigadier merges with the root
        // node registered by the other commands.
        dispatcher.register(Commands.literal("awakened")
                .then(modes)
                .then(Commands.literal("terraindamage")
                        .requires(RealisticMovementCommand::isOp)
                        // No argument: describe the current state.
                        .executes(ctx -> report(ctx.getSource()))
                        .then(Commands.literal("on")
                                .executes(ctx -> set(ctx.getSource(),
                                        BlockBreaking.PERMANENT, true)))
                        .then(Commands.literal("off")
                                .executes(ctx -> set(ctx.getSource(),
                                        BlockBreaking.RESTORE, true)))
                        .then(Commands.literal("toggle")
                                .executes(ctx -> set(ctx.getSource(),
                                        TempTerrain.permanent()
                                                ? BlockBreaking.RESTORE
                                                : BlockBreaking.PERMANENT, true)))));
    }

    /** Reports the current mode and returns its ordinal. */
    private static int report(CommandSourceStack source) {
        // The mode comes from TempTerrain at the moment of the call, not from anything cached when
        // the command was registered.
        BlockBreaking mode = TempTerrain.breaking();
        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.blockbreaking.status", name(mode)), false);
        // Returning the ordinal makes the command result equal to the mode's position in
        // BlockBreaking.values(), so a stored result can tell modes apart; the first constant
        // yields 0.
        return mode.ordinal();
    }

    /**
     * @param thisIsTheOldCommand the {@code terraindamage} form, which refuses to act while block
     *                            breaking is OFF and hints after switching to RESTORE
     */
    private static int set(CommandSourceStack source, BlockBreaking mode, boolean thisIsTheOldCommand) {
        // The on/off form does not act while block breaking is OFF.
        if (thisIsTheOldCommand
                && TempTerrain.breaking() == BlockBreaking.OFF) {
            // The check is against the current mode, so it runs before anything is written, and
            // the old form never changes the config away from OFF.
            source.sendFailure(Component.translatable("commands.awakened.terraindamage.is_off"));
            return 0;
        }

        // The returned Saved value tells both the feedback calls and the hint below whether, and
        // how, the write took effect.
        AwakenedConfigs.Saved where = AwakenedConfigs.write(
                Config.BLOCK_BREAKING, mode, source.getServer());

        // Refusals and unchanged values are reported through the shared config feedback.
        boolean changed = !ConfigFeedback.failed(source, where, () -> Component.translatable(
                "commands.awakened.blockbreaking.already", name(mode)));
        // Only a real change is broadcast to operators, followed by ConfigFeedback.scope for the
        // same key.
        if (changed) {
            source.sendSuccess(() -> Component.translatable(
                    "commands.awakened.blockbreaking.set", name(mode)), true);
            ConfigFeedback.scope(source, where, Config.BLOCK_BREAKING);
        }

        // Hint after the on/off form switches to RESTORE, also when it already was RESTORE.
        if (thisIsTheOldCommand && mode == BlockBreaking.RESTORE
                && (changed || where == AwakenedConfigs.Saved.UNCHANGED)) {
            source.sendSuccess(() -> Component.translatable(
                    "commands.awakened.terraindamage.off_hint")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        // The command succeeds with 1 only when the value changed; an unchanged value or a refused
        // write returns 0, even when the hint was shown.
        return changed ? 1 : 0;
    }

    private static Component name(BlockBreaking mode) {
        // The translation key is the lower-cased mode name appended to a fixed prefix; OFF is
        // shown in red and every other mode in green.
        return Component.translatable("commands.awakened.blockbreaking." + mode.name().toLowerCase(Locale.ROOT))
                .withStyle(mode == BlockBreaking.OFF
                        ? ChatFormatting.RED
                        : ChatFormatting.GREEN);
    }
}
