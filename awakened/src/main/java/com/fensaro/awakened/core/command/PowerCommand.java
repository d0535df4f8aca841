/*
 * Registers the operator-only power branch, where give assigns a registered power to a selected
 * player and take clears it. give looks the id up in PowerRegistry first and stops with an unknown
 * failure if it is absent. Otherwise it sets the power, resets the quest board for the change, and
 * then syncs power and quest state. take clears the power and performs the same two syncs.
 * Successes return 1 and are logged to operators.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /awakened power give <target> <power>} and {@code take <target>} (operator).
 * {@code give} awakens {@code target} in {@code power} through {@link PowerService#setPower},
 * then resets the quest board and syncs the target. {@code take} removes the power.
 */
public final class PowerCommand {
    private PowerCommand() {
    }

    /** Tab-completes the registered power ids. */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_POWERS = (ctx, builder) ->
            SharedSuggestionProvider.suggest(PowerRegistry.all().stream().map(Power::id), builder);

    public static void register(IEventBus gameBus) {
        gameBus.addListener(PowerCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * StringArgumentType.word takes one unquoted token of letters, digits and the characters _ - .
     * +, so only ids made of those characters can be typed; tab suggestions come from the
     * registry's ids.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var node = Commands.literal("awakened")
                .then(Commands.literal("power")
                        .requires(RealisticMovementCommand::isOp)
                        .then(Commands.literal("give")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .then(Commands.argument("power", StringArgumentType.word())
                                                .suggests(SUGGEST_POWERS)
                                                .executes(ctx -> give(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "target"),
                                                        StringArgumentType.getString(ctx, "power"))))))
                        .then(Commands.literal("take")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> take(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "target"))))));
        dispatcher.register(node);
    }

    private static int give(CommandSourceStack source, ServerPlayer target, String powerId) {
        // A null lookup means the id is not registered, so nothing changes and the result is 0.
        Power power = PowerRegistry.get(powerId);
        if (power == null) {
            source.sendFailure(Component.translatable("commands.awakened.power.unknown", powerId));
            return 0;
        }
        PowerService.setPower(target, powerId);
        // The quest reset runs before both syncs, so the state sent to the target already reflects
        // the new power and the reset board.
        QuestSystem.resetForPowerChange(target);
        PowerService.sync(target);
        QuestSystem.sync(target);
        // The confirmation shows the looked-up power's displayName, not the raw typed id.
        source.sendSuccess(() -> Component.translatable("commands.awakened.power.given",
                target.getName(), power.displayName()), true);
        return 1;
    }

    private static int take(CommandSourceStack source, ServerPlayer target) {
        // There is no power check, so take reports success and returns 1 whether or not the target
        // had a power.
        PowerService.clearPower(target);
        PowerService.sync(target);
        QuestSystem.sync(target);
        source.sendSuccess(() -> Component.translatable("commands.awakened.power.taken",
                target.getName()), true);
        return 1;
    }
}
