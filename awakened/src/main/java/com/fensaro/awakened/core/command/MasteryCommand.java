/*
 * Registers the operator-only mastery branch with add, set and remove subcommands. Each takes a
 * player selected by EntityArgument and acts on the mastery of that player's current power. Every
 * handler first checks PowerData.hasPower; if the target has none, it sends the nopower failure
 * with the target's name and returns 0 without touching data. add hands points to
 * MasterySystem.grant, while set and remove edit currentMastery directly and then sync both
 * PowerService and QuestSystem state to the target. Successes return 1 and are logged to
 * operators.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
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

/**
 * {@code /awakened mastery} (operator) — direct control over a player's <b>current power's</b>
 * mastery:
 * <ul>
 *   <li>{@code add <target> <points>} — grant raw points through {@link MasterySystem#grant};</li>
 *   <li>{@code set <target> <level> [progress]} — force the exact level/progress;</li>
 *   <li>{@code remove <target>} — reset the current power's mastery.</li>
 * </ul>
 * The target must have a power chosen. After {@code set} and {@code remove} the power and quest
 * state are re-synced to the target.
 */
public final class MasteryCommand {
    private MasteryCommand() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(MasteryCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Parser bounds reject bad input before any handler runs: points, level and progress must each
     * be at least 0, so a level of -1 or negative points fails at parse time.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var node = Commands.literal("awakened")
                .then(Commands.literal("mastery")
                        .requires(RealisticMovementCommand::isOp)
                        .then(Commands.literal("add")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .then(Commands.argument("points", DoubleArgumentType.doubleArg(0))
                                                .executes(ctx -> add(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "target"),
                                                        DoubleArgumentType.getDouble(ctx, "points"))))))
                        .then(Commands.literal("set")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .then(Commands.argument("level", IntegerArgumentType.integer(0))
                                                .executes(ctx -> set(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "target"),
                                                        IntegerArgumentType.getInteger(ctx, "level"), 0.0))
                                                .then(Commands.argument("progress", DoubleArgumentType.doubleArg(0))
                                                        .executes(ctx -> set(ctx.getSource(),
                                                                EntityArgument.getPlayer(ctx, "target"),
                                                                IntegerArgumentType.getInteger(ctx, "level"),
                                                                DoubleArgumentType.getDouble(ctx, "progress")))))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> remove(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "target"))))));
        dispatcher.register(node);
    }

    private static int add(CommandSourceStack source, ServerPlayer target, double points) {
        if (!PowerService.data(target).hasPower()) {
            source.sendFailure(Component.translatable("commands.awakened.mastery.nopower", target.getName()));
            return 0;
        }
        // Raw points go to MasterySystem.grant, and no sync call is made here, whereas set and
        // remove sync after their direct edits.
        MasterySystem.grant(target, points);
        // The message shows points as the parsed double, for example 12.5, together with the
        // target's name.
        source.sendSuccess(() -> Component.translatable("commands.awakened.mastery.added",
                points, target.getName()), true);
        return 1;
    }

    /**
     * Called with progress 0.0 when the optional progress argument is omitted, so set with target
     * and level 5 behaves the same as set with target, level 5 and progress 0.
     */
    private static int set(CommandSourceStack source, ServerPlayer target, int level, double progress) {
        PowerData data = PowerService.data(target);
        if (!data.hasPower()) {
            source.sendFailure(Component.translatable("commands.awakened.mastery.nopower", target.getName()));
            return 0;
        }
        // Writes level and progress straight into the current power's mastery record, bypassing
        // grant.
        data.currentMastery().set(level, progress);
        // After the direct edit, power data and then quest state are re-sent to the target through
        // their sync calls.
        PowerService.sync(target);
        QuestSystem.sync(target);
        source.sendSuccess(() -> Component.translatable("commands.awakened.mastery.set",
                target.getName(), level), true);
        return 1;
    }

    private static int remove(CommandSourceStack source, ServerPlayer target) {
        PowerData data = PowerService.data(target);
        if (!data.hasPower()) {
            source.sendFailure(Component.translatable("commands.awakened.mastery.nopower", target.getName()));
            return 0;
        }
        // reset clears only the current power's mastery; the chosen power itself stays, and the
        // same two syncs follow.
        data.currentMastery().reset();
        PowerService.sync(target);
        QuestSystem.sync(target);
        source.sendSuccess(() -> Component.translatable("commands.awakened.mastery.removed", target.getName()), true);
        return 1;
    }
}
