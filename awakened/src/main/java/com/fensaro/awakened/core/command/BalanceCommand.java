/*
 * Registers a Brigadier command tree under "awakened balance" that reports the damage-scale rules
 * and accepted ids taken from DamageScales. The event-bus overload hooks onRegister, and each
 * RegisterCommandsEvent adds the tree to that event's dispatcher. Bare "balance" and "balance
 * list" both run list, while "reload" first clears DamageScales' cached state and then lists.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.progression.DamageScales;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /awakened balance} — lists the configured {@code balance.abilityDamageScale} rules, any
 * entries the current build could not apply, and the ids each power deals damage through —
 * straight from the build's own damage-message roster and the config's rules.
 * {@code /awakened balance reload} forces the rules to be re-read first.
 */
public final class BalanceCommand {

    private BalanceCommand() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(BalanceCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check sits on the balance literal, so the list and reload children are
        // gated by it as well.
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal("awakened")
                .then(Commands.literal("balance")
                        .requires(RealisticMovementCommand::isOp)
                            .executes(ctx -> list(ctx.getSource()))
                        .then(Commands.literal("list")
                                .executes(ctx -> list(ctx.getSource())))
                        .then(Commands.literal("reload")
                                .executes(ctx -> reload(ctx.getSource()))));
        dispatcher.register(node);
    }

    /** Force a re-read of {@code balance.abilityDamageScale}, then show what it now resolves to. */
    private static int reload(CommandSourceStack source) {
        // This only clears the cached state; the table is rebuilt, and any ignored entries are
        // warned about again, inside the ruleLines call that list makes next.
        DamageScales.reload();
        source.sendSuccess(
                () -> Component.literal(
                        "Re-read balance.abilityDamageScale from the config.")
                        .withStyle(ChatFormatting.GRAY),
                true);
        // The reload command's result is the same rule count that list returns.
        return list(source);
    }

    private static int list(CommandSourceStack source) {
        // The size of this single snapshot drives both the header count and the return value, and
        // it includes ignored lines: two accepted rules plus one rejected entry shows "(3
        // entries)".
        java.util.List<String> rules = DamageScales.ruleLines();

        source.sendSuccess(() -> Component.literal("balance.abilityDamageScale")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(
                        "  (" + rules.size() + " entr" + (rules.size() == 1 ? "y" : "ies") + ")")
                        .withStyle(ChatFormatting.GRAY)), false);

        // Empty only when there are no accepted rules and no rejected entries.
        if (rules.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "  nothing configured: every power deals full damage")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        } else {
            for (String rule : rules) {
                // DamageScaleTable.ruleLines puts this prefix on rejected entries, so those
                // entries turn red.
                boolean ignored = rule.startsWith("ignored:");
                source.sendSuccess(() -> Component.literal(
                        "  " + rule)
                        .withStyle(ignored ? ChatFormatting.RED : ChatFormatting.WHITE), false);
            }
        }

        source.sendSuccess(() -> Component.literal(
                "Ids: \"<power>=<x>\" scales every ability of a power, "
                        + "\"<power>:<ability>=<x>\" one ability (both may apply and they multiply).")
                .withStyle(ChatFormatting.GRAY), false);

        for (String line : DamageScales.idLines()) {
            source.sendSuccess(() -> Component.literal("  " + line)
                    .withStyle(ChatFormatting.AQUA), false);
        }

        // Zero when nothing is configured; rejected entries count toward the total.
        return rules.size();
    }
}
