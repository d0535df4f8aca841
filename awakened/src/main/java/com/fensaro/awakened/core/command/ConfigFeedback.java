/*
 * Turns the outcome of AwakenedConfigs.write into chat lines for the config commands. failed is
 * called first and stops the command on any unsaved outcome. scope is called only after a saved
 * write, to say where the value landed and whether players must rejoin.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.AwakenedConfigs;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.common.ModConfigSpec;

/** User feedback shared by config commands after saving a value. */
final class ConfigFeedback {

    /**
     * Only static helpers; never instantiated.
     */
    private ConfigFeedback() {}

    /** Reports a non-saved write and returns {@code true}; a saved write returns {@code false}. */
    static boolean failed(CommandSourceStack source, AwakenedConfigs.Saved where, Supplier<Component> already) {
        // A saved outcome needs no report here, and the caller goes on.
        if (where.saved()) return false;
        if (where == AwakenedConfigs.Saved.UNCHANGED) {
            // An unchanged value is reported as a success, not an error, but true still stops the
            // caller.
            source.sendSuccess(already, false);
            return true;
        }
        // FAILED gets the save-failed message; every other unsaved outcome is reported as
        // unavailable.
        source.sendFailure(Component.translatable(where == AwakenedConfigs.Saved.FAILED
                ? "commands.awakened.config.save_failed"
                : "commands.awakened.config.unavailable"));
        return true;
    }

    /** Reports where the saved value went and whether players need to rejoin. */
    static void scope(CommandSourceStack source, AwakenedConfigs.Saved where, ModConfigSpec.ConfigValue<?> value) {
        String file = AwakenedConfigs.fileName(value);
        Component line;
        // A dedicated server always names the config/ file path, whatever the outcome.
        if (source.getServer().isDedicatedServer()) {
            line = Component.translatable("commands.awakened.config.saved_to", "config/" + file);
        } else {
            line = switch (where) {
                case NEW_WORLD_COPY -> Component.translatable("commands.awakened.config.world_copy", file);
                case THIS_WORLD -> Component.translatable("commands.awakened.config.scope_world");
                case SHARED_FILE -> Component.translatable("commands.awakened.config.scope_all");
                // Outcomes other than these three print no scope line.
                default -> null;
            };
        }
        // A copy is styled so the component chosen above is not restyled in place.
        if (line != null) source.sendSuccess(() -> line.copy().withStyle(ChatFormatting.GRAY), false);

        // On a dedicated server, a value that reaches players gets a rejoin hint.
        if (source.getServer().isDedicatedServer() && AwakenedConfigs.reachesPlayers(value)) {
            source.sendSuccess(() -> Component.translatable("commands.awakened.config.rejoin")
                    .withStyle(ChatFormatting.GRAY), false);
        }
    }
}
