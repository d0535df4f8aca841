/*
 * Operator commands that show and change whether unique powers are rolled, plus the per-power and
 * default holder limits. Every change goes through a setter that returns an AwakenedConfigs.Saved,
 * which ConfigFeedback checks and turns into either the failure or "already" message or a scope
 * note. Reports combine live holder counts from PowerService with the limits in PowerLimits. A
 * limit of 0 is always shown with the "any" text rather than as a number. Whenever unique powers
 * are off, most replies add a gray note that the limits are saved but have no effect.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.AwakenedConfigs;
import com.fensaro.awakened.core.PowerLimits;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.UniquePowerRoll;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.rules.ServerRules;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Comparator;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /awakened uniquepowers ...} -- who's holding what, what's allowed to be
 * held, and whether anyone is being stopped from holding it.
 */
public final class UniquePowersCommand {

	private UniquePowersCommand() {
	}

	/** Largest count the limit commands accept. */
	private static final int MAX_LIMIT = 1000;

	/**
	 * Suggests only rollable power ids, but the word argument accepts any text; each handler then
	 * checks the id with PowerRegistry.get.
	 */
	private static final SuggestionProvider<CommandSourceStack> SUGGEST_POWERS =
			(ctx, builder) -> SharedSuggestionProvider.suggest(
					PowerRegistry.rollable().stream().map(Power::id), builder);

	public static void register(IEventBus gameBus) {
		gameBus.addListener(UniquePowersCommand::onRegister);
	}

	private static void onRegister(RegisterCommandsEvent event) {
		register(event.getDispatcher());
	}

	private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The requires check sits on the uniquepowers node, so every subcommand below it is
		// operator-only. The literal reset and the integer count can share a parent because
		// Brigadier tells them apart by type, and count is limited to 0 through MAX_LIMIT before
		// any handler runs.
		LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal("awakened")
				.then(Commands.literal("uniquepowers")
						.requires(RealisticMovementCommand::isOp)

						.executes(ctx -> report(ctx.getSource()))
						.then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), true)))
						.then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), false)))
						.then(Commands.literal("toggle").executes(ctx -> toggle(ctx.getSource())))

						.then(Commands.literal("limits")
								.executes(ctx -> listLimits(ctx.getSource())))
						.then(Commands.literal("limit")
								.then(Commands.argument("power", StringArgumentType.word())
										.suggests(SUGGEST_POWERS)
										.executes(ctx -> reportLimit(ctx.getSource(), StringArgumentType.getString(ctx, "power")))
										.then(Commands.literal("reset")
												.executes(ctx -> resetLimit(ctx.getSource(), StringArgumentType.getString(ctx, "power"))))
										.then(Commands.argument("count", IntegerArgumentType.integer(0, MAX_LIMIT))
												.executes(ctx -> setLimit(ctx.getSource(), StringArgumentType.getString(ctx, "power"), IntegerArgumentType.getInteger(ctx, "count"))))))
						.then(Commands.literal("defaultlimit")
								.executes(ctx -> reportDefaultLimit(ctx.getSource()))
								.then(Commands.literal("reset")
										.executes(ctx -> resetDefaultLimit(ctx.getSource())))
								.then(Commands.argument("count", IntegerArgumentType.integer(0, MAX_LIMIT))
										.executes(ctx -> setDefaultLimit(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "count"))))));

		dispatcher.register(node);
	}

	// --- the kill switch ---------------------------------------------------

	private static int report(CommandSourceStack source) {
		// The result is 1 when on and 0 when off, so scripts can read the state from the command's
		// result.
		MinecraftServer server = source.getServer();
		boolean on = UniquePowerRoll.enabled(server);
		source.sendSuccess(() -> Component.translatable(
				"commands.awakened.uniquepowers.status", OnOffCommand.state(on)), false);
		describeLimits(source);
		noteIfInactive(source, server, "commands.awakened.uniquepowers.limits.inactive");
		return on ? 1 : 0;
	}

	/**
	 * The result is the default limit itself, so a default of 0 gives a result of 0.
	 */
	private static int reportDefaultLimit(CommandSourceStack source) {
		MinecraftServer server = source.getServer();
		source.sendSuccess(() -> Component.translatable(
				"commands.awakened.uniquepowers.defaultlimit.status", limitText(PowerLimits.defaultLimit())), false);
		noteIfInactive(source, server, "commands.awakened.uniquepowers.limits.inactive");
		return PowerLimits.defaultLimit();
	}

	private static int toggle(CommandSourceStack source) {
		// Reads the live state and delegates to set, so toggling has the same failure, feedback
		// and result handling as the on and off commands.
		return set(source, !UniquePowerRoll.enabled(source.getServer()));
	}

	private static int set(CommandSourceStack source, boolean value) {
		MinecraftServer server = source.getServer();
		AwakenedConfigs.Saved where = UniquePowerRoll.set(server, value);
		// When failed returns true it has already told the sender; the supplier only builds the
		// "already" text if it is needed, and the command returns 0 without broadcasting.
		if (ConfigFeedback.failed(source, where, () -> Component.translatable(
				"commands.awakened.uniquepowers.already", OnOffCommand.state(value)))) {
			return 0;
		}

		// The true argument also logs the change to other operators, unlike the plain status
		// replies.
		source.sendSuccess(() -> Component.translatable(
				"commands.awakened.uniquepowers.set", OnOffCommand.state(value)), true);
		ConfigFeedback.scope(source, where, ServerRules.UNIQUE_POWERS);

		describeLimits(source);

		// Turning unique powers off keeps any non-default limits; say so.
		if (!value && (customLimits() > 0 || PowerLimits.defaultLimit() != ServerRules.DEFAULT_LIMIT.getDefault())) {
			source.sendSuccess(() -> Component.translatable("commands.awakened.uniquepowers.set.off.kept")
					.withStyle(ChatFormatting.GRAY), false);
		}
		return value ? 1 : 0;
	}

	/**
	 * Always sends the default-limit line, then a gray override count only when it is above zero,
	 * with a separate key so one override reads in the singular.
	 */
	private static void describeLimits(CommandSourceStack source) {
		source.sendSuccess(() -> Component.translatable(
				"commands.awakened.uniquepowers.defaultlimit.status", limitText(PowerLimits.defaultLimit())), false);

		int own = customLimits();
		if (own > 0) {
			source.sendSuccess(() -> Component.translatable(own == 1
					? "commands.awakened.uniquepowers.overrides.one"
					: "commands.awakened.uniquepowers.overrides", own).withStyle(ChatFormatting.GRAY), false);
		}
	}

	private static int customLimits() {
		// Counts only rollable powers, so an own limit stored for a power outside rollable() is
		// not included; the long count is narrowed to int.
		return (int) PowerRegistry.rollable().stream().filter(power -> PowerLimits.hasOwnLimit(power.id())).count();
	}

	// --- per-power limits --------------------------------------------------

	private static int listLimits(CommandSourceStack source) {
		// Holder counts are fetched once and shared by every entry. Powers are sorted by id so the
		// list comes out in the same order each time, and the result is the number of rollable
		// powers.
		MinecraftServer server = source.getServer();
		Map<String, Integer> holders = PowerService.holderCounts(server, null);

		source.sendSuccess(() -> Component.translatable("commands.awakened.uniquepowers.limits.header")
				.withStyle(ChatFormatting.GOLD), false);

		PowerRegistry.rollable().stream()
				.sorted(Comparator.comparing(Power::id))
				.forEach(power -> source.sendSuccess(() -> entry(power, holders), false));

		noteIfInactive(source, server, "commands.awakened.uniquepowers.limits.inactive");
		return PowerRegistry.rollable().size();
	}

	private static int reportLimit(CommandSourceStack source, String powerId) {
		MinecraftServer server = source.getServer();
		Power power = PowerRegistry.get(powerId);
		// An unknown id fails with result 0 before any holder counts are computed.
		if (power == null) {
			source.sendFailure(Component.translatable("commands.awakened.uniquepowers.unknown", powerId));
			return 0;
		}

		Map<String, Integer> holders = PowerService.holderCounts(server, null);
		source.sendSuccess(() -> entry(power, holders), false);
		// The result is the power's effective limit, so an unlimited power gives 0.
		return PowerLimits.limit(powerId);
	}

	private static int setLimit(CommandSourceStack source, String powerId, int count) {
		MinecraftServer server = source.getServer();
		Power power = PowerRegistry.get(powerId);
		if (power == null) {
			source.sendFailure(Component.translatable("commands.awakened.uniquepowers.unknown", powerId));
			return 0;
		}

		// The power is looked up first so an unknown id is rejected before anything is written.
		AwakenedConfigs.Saved where = PowerLimits.set(server, powerId, count);
		if (ConfigFeedback.failed(source, where, () -> Component.translatable(
				"commands.awakened.uniquepowers.limit.already", power.displayName(), limitText(count)))) {
			return 0;
		}

		source.sendSuccess(() -> Component.translatable(
				"commands.awakened.uniquepowers.limit.set", power.displayName(), limitText(count)), true);
		ConfigFeedback.scope(source, where, ServerRules.LIMITS);
		noteIfInactive(source, server, "commands.awakened.uniquepowers.limit.saved");
		// Raised to at least 1 so that setting a limit of 0 still reads as success; for example, 5
		// returns 5 and 0 returns 1.
		return Math.max(1, count);
	}

	private static int resetLimit(CommandSourceStack source, String powerId) {
		MinecraftServer server = source.getServer();
		Power power = PowerRegistry.get(powerId);
		if (power == null) {
			source.sendFailure(Component.translatable("commands.awakened.uniquepowers.unknown", powerId));
			return 0;
		}

		// Passing null clears this power's own limit, and both messages show whatever
		// PowerLimits.limit returns after that.
		AwakenedConfigs.Saved where = PowerLimits.set(server, powerId, null);
		if (ConfigFeedback.failed(source, where, () -> Component.translatable(
				"commands.awakened.uniquepowers.limit.reset.already", power.displayName(), limitText(PowerLimits.limit(powerId))))) {
			return 0;
		}

		source.sendSuccess(() -> Component.translatable(
				"commands.awakened.uniquepowers.limit.reset", power.displayName(), limitText(PowerLimits.limit(powerId))), true);
		ConfigFeedback.scope(source, where, ServerRules.LIMITS);
		return 1;
	}

	private static int setDefaultLimit(CommandSourceStack source, int count) {
		MinecraftServer server = source.getServer();
		AwakenedConfigs.Saved where = PowerLimits.setDefault(server, count);
		if (ConfigFeedback.failed(source, where, () -> Component.translatable(
				"commands.awakened.uniquepowers.defaultlimit.already", limitText(count)))) {
			return 0;
		}

		source.sendSuccess(() -> Component.translatable(
				"commands.awakened.uniquepowers.defaultlimit.set", limitText(count)), true);
		ConfigFeedback.scope(source, where, ServerRules.DEFAULT_LIMIT);
		noteIfInactive(source, server, "commands.awakened.uniquepowers.limit.saved");
		// Same result rule as setLimit: a new default of 0 returns 1.
		return Math.max(1, count);
	}

	private static int resetDefaultLimit(CommandSourceStack source) {
		// Goes through setDefaultLimit, so resetting a default that is already at the rule's
		// default gets the "already" reply and returns 0.
		return setDefaultLimit(source, ServerRules.DEFAULT_LIMIT.getDefault());
	}

	// --- formatting --------------------------------------------------------

	private static Component entry(Power power, Map<String, Integer> holders) {
		// A power missing from the holder map counts as 0 holders. The line turns red when
		// PowerLimits.atCapacity returns true for that count, and a limit of 0 uses the entry text
		// that has no limit number.
		int held = holders.getOrDefault(power.id(), 0);
		boolean full = PowerLimits.atCapacity(power.id(), held);
		int limit = PowerLimits.limit(power.id());

		MutableComponent line = limit == 0
				? Component.translatable("commands.awakened.uniquepowers.limits.entry.any", power.displayName(), held)
				: Component.translatable("commands.awakened.uniquepowers.limits.entry", power.displayName(), held, limitText(limit));
		return line.withStyle(full ? ChatFormatting.RED : ChatFormatting.WHITE);
	}

	private static Component limitText(int limit) {
		// 0 gives the "any" text, 1 the singular text, and anything else the plural text with the
		// number; for example, 4 gives players.many with 4.
		if (limit == 0) {
			return Component.translatable("commands.awakened.uniquepowers.players.any");
		}
		return limit == 1
				? Component.translatable("commands.awakened.uniquepowers.players.one")
				: Component.translatable("commands.awakened.uniquepowers.players.many", limit);
	}

	/** Sends a gray note when unique powers are off, so limits currently have no effect. */
	private static void noteIfInactive(CommandSourceStack source, MinecraftServer server, String key) {
		// The caller picks the key: reports pass limits.inactive, while the setters pass
		// limit.saved to say the new value is stored but not yet used.
		if (!UniquePowerRoll.enabled(server)) {
			source.sendSuccess(() -> Component.translatable(key).withStyle(ChatFormatting.GRAY), false);
		}
	}
}
