/*
 * Registers the operator-only skill branch that edits a selected player's character level and XP.
 * Each subcommand is a single SkillSystem call followed by a logged confirmation: add calls award,
 * set calls setLevel and remove calls resetCharacter. No handler checks whether the target has a
 * power, and none makes a PowerService or QuestSystem sync call of its own, unlike MasteryCommand.
 * Every handler returns 1.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.skill.SkillSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /awakened skill add|set|remove} (operator) — admin control over a player's character
 * level, the counterpart to {@link MasteryCommand}:
 * <ul>
 *   <li>{@code add <target> <xp>} — grant raw character XP through {@link SkillSystem#award};</li>
 *   <li>{@code set <target> <level> [xp]} — force the exact level/XP through
 *       {@link SkillSystem#setLevel};</li>
 *   <li>{@code remove <target>} — reset the character through {@link SkillSystem#resetCharacter}.</li>
 * </ul>
 */
public final class SkillCommand {
    private SkillCommand() {
    }

    /**
     * Call once with the game bus; the listener adds the skill branch under the awakened root that
     * the other command classes also extend.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(SkillCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The bounds differ from MasteryCommand: level starts at 1 rather than 0, so a level of 0 is
     * rejected by the parser, while xp for both add and set must be at least 0.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var node = Commands.literal("awakened")
                .then(Commands.literal("skill")
                        .requires(RealisticMovementCommand::isOp)
                        .then(Commands.literal("add")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .then(Commands.argument("xp", DoubleArgumentType.doubleArg(0))
                                                .executes(ctx -> add(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "target"),
                                                        DoubleArgumentType.getDouble(ctx, "xp"))))))
                        .then(Commands.literal("set")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .then(Commands.argument("level", IntegerArgumentType.integer(1))
                                                .executes(ctx -> set(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "target"),
                                                        IntegerArgumentType.getInteger(ctx, "level"), 0.0))
                                                .then(Commands.argument("xp", DoubleArgumentType.doubleArg(0))
                                                        .executes(ctx -> set(ctx.getSource(),
                                                                EntityArgument.getPlayer(ctx, "target"),
                                                                IntegerArgumentType.getInteger(ctx, "level"),
                                                                DoubleArgumentType.getDouble(ctx, "xp")))))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> remove(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "target"))))));
        dispatcher.register(node);
    }

    /**
     * add needs no chosen power; the parsed xp, already at least 0, goes straight to
     * SkillSystem.award.
     */
    private static int add(CommandSourceStack source, ServerPlayer target, double xp) {
        SkillSystem.award(target, xp);
        source.sendSuccess(() -> Component.translatable("commands.awakened.skill.added",
                xp, target.getName()), true);
        return 1;
    }

    /**
     * xp is 0.0 when the optional argument is omitted, so set with level 10 and no xp equals set
     * with level 10 and xp 0.
     */
    private static int set(CommandSourceStack source, ServerPlayer target, int level, double xp) {
        SkillSystem.setLevel(target, level, xp);
        // The confirmation names only the level, not the xp that was set.
        source.sendSuccess(() -> Component.translatable("commands.awakened.skill.set",
                target.getName(), level), true);
        return 1;
    }

    private static int remove(CommandSourceStack source, ServerPlayer target) {
        // resetCharacter is the whole operation; the command always reports success and returns 1.
        SkillSystem.resetCharacter(target);
        source.sendSuccess(() -> Component.translatable("commands.awakened.skill.removed", target.getName()), true);
        return 1;
    }
}
