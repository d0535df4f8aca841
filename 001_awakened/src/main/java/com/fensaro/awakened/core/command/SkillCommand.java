/*
 * Registers the operator-only /awakened skill branch. Its add, set and remove forms each make one
 * SkillSystem call on a chosen player and then broadcast a success message. Unlike the mastery
 * commands there is no power check, so every form returns 1 for any player the selector resolves.
 * This class makes no sync calls of its own.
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

/** {@code /awakened skill ...} — op command to grant/set/reset a character's skill XP + level. */
public final class SkillCommand {

    private SkillCommand() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(SkillCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Uses the same permission gate as the other control branches. doubleArg(0) rejects
        // negative XP while parsing. level starts at 1 here, not 0 as in mastery. "set <target> 5"
        // sends level 5 with 0 XP, and the longer form passes the given XP instead.
        dispatcher.register(Commands.literal("awakened").then(Commands.literal("skill")
            .requires(RealisticMovementCommand::isOp)
            .then(Commands.literal("add").then(Commands.argument("target", EntityArgument.player())
                .then(Commands.argument("xp", DoubleArgumentType.doubleArg(0))
                    .executes(ctx -> add(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                        DoubleArgumentType.getDouble(ctx, "xp"))))))
            .then(Commands.literal("set").then(Commands.argument("target", EntityArgument.player())
                .then(Commands.argument("level", IntegerArgumentType.integer(1))
                    .executes(ctx -> set(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                        IntegerArgumentType.getInteger(ctx, "level"), 0))
                    .then(Commands.argument("xp", DoubleArgumentType.doubleArg(0))
                        .executes(ctx -> set(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                            IntegerArgumentType.getInteger(ctx, "level"),
                            DoubleArgumentType.getDouble(ctx, "xp")))))))
            .then(Commands.literal("remove").then(Commands.argument("target", EntityArgument.player())
                .executes(ctx -> remove(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"))))))
        );
    }

    private static int add(CommandSourceStack source, ServerPlayer target, double xp) {
        // Any XP amount of zero or more reaches award unchanged. This handler only reports and
        // always returns 1.
        SkillSystem.award(target, xp);
        source.sendSuccess(() -> Component.translatable("commands.awakened.skill.added", xp, target.getName()), true);
        return 1;
    }

    private static int set(CommandSourceStack source, ServerPlayer target, int level, double xp) {
        // Level and XP go to SkillSystem together in one call, so the reply names only the level.
        SkillSystem.setLevel(target, level, xp);
        source.sendSuccess(() -> Component.translatable("commands.awakened.skill.set", target.getName(), level), true);
        return 1;
    }

    private static int remove(CommandSourceStack source, ServerPlayer target) {
        // resetCharacter is the whole effect of remove. The reply names the target, not what was
        // cleared.
        SkillSystem.resetCharacter(target);
        source.sendSuccess(() -> Component.translatable("commands.awakened.skill.removed", target.getName()), true);
        return 1;
    }
}
