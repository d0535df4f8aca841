/*
 * Registers the player trade commands under the shared awakened root and routes each one through a
 * single guard. The guard checks the power-trading rule before handing the calling player to the
 * matching PowerTrades action. The on/off switch for that rule is built by OnOffCommand.node, so
 * it does not go through this guard.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.trade.PowerTrades;
import com.fensaro.awakened.core.trade.TradeConfig;
import com.fensaro.awakened.core.trade.TradeRule;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The player-facing trade commands:
 *
 * <pre>
 *   /awakened trade review    look at the offer that's in front of you
 *   /awakened trade decline   reject the offer that's in front of you
 *   /awakened trade cancel    withdraw the offer you've put out
 * </pre>
 *
 * <p>Also registers {@code /awakened trading}, the on/off switch for power trading.
 */
public final class TradeCommand {

	/**
	 * Built once and reused; each create() call makes a fresh exception that Brigadier reports to
	 * the sender as the command's error.
	 */
	private static final SimpleCommandExceptionType DISABLED = new SimpleCommandExceptionType(
			Component.translatable("awakened.trade.reason.disabled"));

	private TradeCommand() {
	}

	/**
	 * Must be called on the game event bus before commands are registered, or none of these nodes
	 * will exist.
	 */
	public static void register(IEventBus gameBus) {
		gameBus.addListener(TradeCommand::onRegister);
	}

	private static void onRegister(RegisterCommandsEvent event) {
		register(event.getDispatcher());
	}

	private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Brigadier merges literals with the same name, so this awakened root can share its tree
		// with the roots registered by the other command classes.
		dispatcher.register(Commands.literal("awakened")
				.then(Commands.literal("trade")
						.then(Commands.literal("review")
								.executes(ctx -> run(ctx.getSource(), PowerTrades::review)))
						.then(Commands.literal("decline")
								.executes(ctx -> run(ctx.getSource(), PowerTrades::decline)))
						.then(Commands.literal("cancel")
								.executes(ctx -> run(ctx.getSource(), PowerTrades::cancelByCommand))))
				.then(OnOffCommand.node("trading", "commands.awakened.trading",
						TradeRule::allowed, TradeRule::set, TradeConfig.ALLOW_POWER_TRADING)));
	}

	/**
	 * Trading-disabled is checked before the player lookup, so a disabled server gives the
	 * disabled message even to non-player sources.
	 */
	private static int run(CommandSourceStack source, Consumer<ServerPlayer> action) throws CommandSyntaxException {
		// Every trade command comes through here, so the rule is enforced in one place.
		if (!TradeRule.allowed(source.getServer())) {
			throw DISABLED.create();
		}

		// getPlayerOrException throws a CommandSyntaxException for non-player sources such as the
		// console, so the action only ever receives a real player.
		action.accept(source.getPlayerOrException());
		// Returns 1 after any action that did not throw, whatever the action itself did.
		return 1;
	}
}
