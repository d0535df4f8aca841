/*
 * Registers the operator-only /awakened power branch: give assigns a registered power to a player
 * and take clears it. give looks the id up in PowerRegistry first. It then writes through
 * PowerService, resets quest progress, and syncs power and quest state to the client, in that
 * order. take clears the power and syncs the same way. Tab completion offers the ids that
 * PowerRegistry lists when suggestions are requested.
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

/** {@code /awakened power ...} — op command to give or clear a character's power. */
public final class PowerCommand {

    private PowerCommand() {}

    /**
     * The lambda queries PowerRegistry.all each time suggestions are requested, so it lists
     * whatever is registered at that moment.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_POWERS =
        (ctx, builder) -> SharedSuggestionProvider.suggest(
            PowerRegistry.all().stream().map(Power::id), builder);

    public static void register(IEventBus gameBus) {
        gameBus.addListener(PowerCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Behind the same permission-level-2 gate as the other control branches. word() accepts
        // only a single unquoted token, so ids with spaces cannot be typed. Suggestions are only
        // hints, so an unknown id still reaches give.
        dispatcher.register(Commands.literal("awakened").then(Commands.literal("power")
            .requires(RealisticMovementCommand::isOp)
            .then(Commands.literal("give").then(Commands.argument("target", EntityArgument.player())
                .then(Commands.argument("power", StringArgumentType.word()).suggests(SUGGEST_POWERS)
                    .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                        StringArgumentType.getString(ctx, "power"))))))
            .then(Commands.literal("take").then(Commands.argument("target", EntityArgument.player())
                .executes(ctx -> take(ctx.getSource(), EntityArgument.getPlayer(ctx, "target")))))));
    }

    private static int give(CommandSourceStack source, ServerPlayer target, String powerId) {
        Power power = PowerRegistry.get(powerId);
        // An unknown id fails with result 0 before any state is touched, so the target keeps its
        // current power.
        if (power == null) {
            source.sendFailure(Component.translatable("commands.awakened.power.unknown", powerId));
            return 0;
        }
        // Both syncs come after the power write and the quest reset, so the client receives the
        // state those two steps leave.
        PowerService.setPower(target, powerId);
        // Reset quest progress for the newly given power.
        QuestSystem.resetForPowerChange(target);
        PowerService.sync(target);
        QuestSystem.sync(target);
        source.sendSuccess(() -> Component.translatable("commands.awakened.power.given", target.getName(), power.displayName()), true);
        return 1;
    }

    private static int take(CommandSourceStack source, ServerPlayer target) {
        // take has no hasPower check, so it succeeds with result 1 even on a player that has no
        // power.
        PowerService.clearPower(target);
        PowerService.sync(target);
        QuestSystem.sync(target);
        source.sendSuccess(() -> Component.translatable("commands.awakened.power.taken", target.getName()), true);
        return 1;
    }
}
