/*
 * The Focused Catalyst works in two steps. On use, the server checks CatalystItem's gates and
 * sends the client a payload with the pick count, XP cost, hand, locked ids and unavailable ids.
 * The client's confirmed ids come back through handleConfirm, which re-derives everything from
 * current state. It requires the same hand to still hold a focused catalyst, the ids to resolve to
 * exactly the current pick count, no locked pick, and passing gates. Only then does it reroll from
 * that pool and charge the stack. selectable feeds both picks and lockedPicks, so the screen and
 * the server check share one computation.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.net.OpenCatalystSelectPayload;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Focused Catalyst: opens a selection screen on the client and rerolls the player's
 * power from the picks they confirm. Pick count and XP cost come from the suppliers given
 * at construction.
 */
public final class FocusedCatalystItem extends Item {

	/**
	 * Both suppliers are read on every call, so the values follow whatever they return at that
	 * moment. The raw pick value is clamped only in picks and addTooltip.
	 */
	private final IntSupplier picks;
	private final IntSupplier xpCost;

	public FocusedCatalystItem(Properties props, IntSupplier picks, IntSupplier xpCost) {
		super(props);
		this.picks = picks;
		this.xpCost = xpCost;
	}

	/**
	 * How many picks to offer right now: the configured count, capped at the number of
	 * selectable powers, and never below one.
	 */
	public int picks(ServerPlayer player) {
		// Example: with 3 configured and 2 selectable, the result is 2. With 0 configured, it is
		// 1. With no selectable powers, min gives 0 and max raises it to 1.
		return Math.max(1, Math.min(picks.getAsInt(), selectable(player).size()));
	}

	public int xpCost() {
		return xpCost.getAsInt();
	}

	/**
	 * Handles the client's confirmed selection. An invalid selection is logged and the
	 * selection screen is sent again; picks no longer selectable are refused. The catalyst
	 * gates are checked again before rerolling and charging the stack in the given hand.
	 */
	public static void handleConfirm(ServerPlayer player, boolean offHand, List<String> ids) {
		if (player == null) return;
		InteractionHand hand = offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		ItemStack stack = player.getItemInHand(hand);
		// If the player swapped the item away since the screen opened, the confirmation is dropped
		// silently.
		if (!(stack.getItem() instanceof FocusedCatalystItem fc)) return;
		// The pick count is recomputed now. If the selectable set shrank since the screen opened,
		// the id count no longer matches and the screen is resent.
		var pool = resolvePool(ids, fc.picks(player));
		if (pool == null) {
			Awakened.LOGGER.warn("Invalid Focused Catalyst selection from {}: {}", player.getName().getString(), ids);
			player.displayClientMessage(Component.translatable("item.awakened.catalyst.stale"), true);
			// The resent payload reflects current locked and unavailable powers, so the player can
			// choose again.
			PacketDistributor.sendToPlayer(player, fc.openPayload(player, hand));
			return;
		}
		// A pick that is no longer selectable is refused with a message.
		Set<String> locked = lockedPicks(player);
		// Example: if the player's current power is among the picks while other powers remain, it
		// is locked, so the whole selection is refused and nothing is charged.
		if (pool.stream().anyMatch(p -> locked.contains(p.id()))) {
			player.displayClientMessage(Component.translatable("item.awakened.catalyst.taken"), true);
			return;
		}
		// The gates run again because XP, cooldown or an open offer may have changed while the
		// screen was open.
		if (!CatalystItem.canUse(player, fc.xpCost(), stack)) return;
		// The flag passed to reroll is true only when the pool holds more than one power.
		PowerService.reroll(player, pool.size() > 1, pool);
		CatalystItem.charge(player, fc.xpCost(), stack);
	}

	/**
	 * The powers the picks can draw from: unclaimed rollable powers, or all rollable ones if
	 * none are unclaimed, excluding the player's current power unless nothing else is left.
	 */
	private static List<Power> selectable(ServerPlayer player) {
		var rollable = PowerRegistry.rollable();
		var unclaimed = PowerService.unclaimed(player, rollable);
		// Example: with rollable A, B and C, where A is claimed and the current power is B,
		// unclaimed is [B, C] and the result is [C]. With all three claimed, free falls back to
		// [A, B, C] and the current power is then filtered out.
		var free = (unclaimed.isEmpty() ? rollable : unclaimed);
		String current = PowerService.data(player).powerId();
		var changed = free.stream()
				.filter(p -> !p.id().equals(current))
				.toList();
		return (changed.isEmpty() ? free : changed);
	}

	/** Rollable powers that are not currently selectable for this player. */
	private static Set<String> lockedPicks(ServerPlayer player) {
		// Derived from selectable, so a power counts as locked exactly when it is rollable and
		// outside the current selectable set.
		Set<String> free = selectable(player).stream().map(Power::id).collect(Collectors.toSet());
		return PowerRegistry.rollable().stream()
				.map(Power::id)
				.filter(id -> !free.contains(id))
				.collect(Collectors.toSet());
	}

	private OpenCatalystSelectPayload openPayload(ServerPlayer player, InteractionHand hand) {
		return new OpenCatalystSelectPayload(
				picks(player),
				xpCost(),
				hand == InteractionHand.OFF_HAND,
				List.copyOf(lockedPicks(player)),
				unavailable());
	}

	/** Rollable powers that are not currently obtainable. */
	private static List<String> unavailable() {
		// The rollable flag is read from each Power over all registered powers, and only those
		// that PowerRegistry reports as not obtainable are kept.
		return PowerRegistry.all().stream()
				.filter(power -> power.rollable() && !PowerRegistry.obtainable(power))
				.map(Power::id)
				.toList();
	}

	/**
	 * Resolves the selected ids to powers. Returns null unless there are exactly {@code picks}
	 * distinct ids, each naming an obtainable power.
	 */
	private static List<Power> resolvePool(List<String> ids, int picks) {
		// Duplicates fail the distinct count. Example: ["a", "a"] with picks 2 matches in size,
		// but its distinct count is 1, so it is rejected.
		if (ids.size() != picks || ids.stream().distinct().count() != picks) return null;
		var pool = new ArrayList<Power>(picks);
		for (String id : ids) {
			var power = PowerRegistry.get(id);
			// One unknown or unobtainable id rejects the whole selection rather than just dropping
			// that id.
			if (power == null || !PowerRegistry.obtainable(power)) return null;
			pool.add(power);
		}
		return pool;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display, Consumer<Component> tip, TooltipFlag flag) {
		addTooltip(tip);
	}

	/**
	 * A single pick uses the exact-pick wording; more picks use the focused wording.
	 */
	private void addTooltip(Consumer<Component> line) {
		// The tooltip has no player, so the raw configured count is only kept at least 1 and is
		// not capped by the selectable powers.
		int picks = Math.max(1, this.picks.getAsInt());
		int xpCost = xpCost();
		Component tooltip;
		if (picks == 1)
			tooltip = xpCost > 0
					? Component.translatable("item.awakened.catalyst.tooltip.exact", xpCost)
					: Component.translatable("item.awakened.catalyst.tooltip.exact.free");
		else
			tooltip = xpCost > 0
					? Component.translatable("item.awakened.catalyst.tooltip.focused", picks, xpCost)
					: Component.translatable("item.awakened.catalyst.tooltip.focused.free", picks);
		line.accept(tooltip.copy().withStyle(ChatFormatting.GRAY));
	}

	/**
	 * Checks the catalyst gates before opening the selection screen; {@link #handleConfirm}
	 * checks them again on confirmation.
	 */
	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (player instanceof ServerPlayer sp) {
			if (!CatalystItem.canUse(sp, xpCost(), stack)) return InteractionResult.FAIL;
			// Nothing is charged here. The XP and the item are taken only after a valid
			// confirmation in handleConfirm.
			PacketDistributor.sendToPlayer(sp, openPayload(sp, hand));
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.SUCCESS;
	}
}
