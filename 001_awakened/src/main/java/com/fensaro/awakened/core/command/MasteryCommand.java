/*
 * Registers the operator-only /awakened mastery branch and sends its add, set and remove forms to
 * handlers that act on a chosen player's current mastery. Every handler first checks through
 * PowerService that the target has a power, and fails with a nopower message otherwise. add passes
 * the points to MasterySystem.grant. set and remove edit the mastery record on the power data
 * directly, then resync both power and quest state to the client. Success messages are broadcast
 * to operators.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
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

/** {@code /awakened mastery ...} — op command to grant/set/reset a character's current-mastery progress. */
public final class MasteryCommand {

    private MasteryCommand() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(MasteryCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // requires hides add, set and remove from anyone below permission level 2, using the check
        // shared with the other /awakened control commands. doubleArg(0) rejects negative points
        // and progress while parsing. level accepts 0 and up. The short form without progress
        // calls set with progress 0, so "set <target> 3" means level 3 at zero progress.
        dispatcher.register(Commands.literal("awakened").then(Commands.literal("mastery")
            .requires(RealisticMovementCommand::isOp)
            .then(Commands.literal("add").then(Commands.argument("target", EntityArgument.player())
                .then(Commands.argument("points", DoubleArgumentType.doubleArg(0))
                    .executes(ctx -> add(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                        DoubleArgumentType.getDouble(ctx, "points"))))))
            .then(Commands.literal("set").then(Commands.argument("target", EntityArgument.player())
                .then(Commands.argument("level", IntegerArgumentType.integer(0))
                    .executes(ctx -> set(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                        IntegerArgumentType.getInteger(ctx, "level"), 0))
                    .then(Commands.argument("progress", DoubleArgumentType.doubleArg(0))
                        .executes(ctx -> set(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                            IntegerArgumentType.getInteger(ctx, "level"),
                            DoubleArgumentType.getDouble(ctx, "progress")))))))
            .then(Commands.literal("remove").then(Commands.argument("target", EntityArgument.player())
                .executes(ctx -> remove(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"))))))
        );
    }

    private static int add(CommandSourceStack source, ServerPlayer target, double points) {
        // Checked before granting: a player without a power gets the nopower failure and result 0,
        // and grant is not called.
        if (!PowerService.data(target).hasPower()) {
            source.sendFailure(Component.translatable("commands.awakened.mastery.nopower", target.getName()));
            return 0;
        }
        MasterySystem.grant(target, points);
        // Passing true as the broadcast flag also reports the grant to other operators and the
        // server log.
        source.sendSuccess(() -> Component.translatable("commands.awakened.mastery.added", points, target.getName()), true);
        return 1;
    }

    private static int set(CommandSourceStack source, ServerPlayer target, int level, double progress) {
        var data = PowerService.data(target);
        if (!data.hasPower()) {
            source.sendFailure(Component.translatable("commands.awakened.mastery.nopower", target.getName()));
            return 0;
        }
        // The record is edited in place on the power data, so the two sync calls that follow are
        // what send the new level and progress to the client's power and quest state.
        data.currentMastery().set(level, progress);
        PowerService.sync(target);
        QuestSystem.sync(target);
        source.sendSuccess(() -> Component.translatable("commands.awakened.mastery.set", target.getName(), level), true);
        return 1;
    }

    private static int remove(CommandSourceStack source, ServerPlayer target) {
        var data = PowerService.data(target);
        if (!data.hasPower()) {
            source.sendFailure(Component.translatable("commands.awakened.mastery.nopower", target.getName()));
            return 0;
        }
        // The power check above means remove never runs on a player without a power. The same two
        // syncs then publish the reset.
        data.currentMastery().reset();
        PowerService.sync(target);
        QuestSystem.sync(target);
        source.sendSuccess(() -> Component.translatable("commands.awakened.mastery.removed", target.getName()), true);
        return 1;
    }
}
