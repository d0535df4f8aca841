/*
 * Right-clicking the catalyst on the server runs a chain of gates through canUse. Each gate shows
 * its own action-bar message and stops the chain when it fails. If every gate passes, the player's
 * power is rerolled through PowerService and charge then takes the cost. FocusedCatalystItem
 * reuses canUse, canAfford and charge with its own XP cost. enabled tells the two items apart by
 * the stack's item type. The client-side call does nothing and only returns success.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.core.CatalystConfig;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.awaken.RerollOffers;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.function.Consumer;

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

/**
 * The Awakening Catalyst: rerolls the player's power at random, consuming one item and
 * the configured XP cost.
 *
 * <p>Its gates and charge step are shared with {@link FocusedCatalystItem}.
 */
public final class CatalystItem extends Item {

	public CatalystItem(Properties props) {
		super(props);
	}

	/** XP levels to drain per use, live from config. */
	private static int xpCost() {
		return CatalystConfig.xpCost();
	}

	/**
	 * Gates shared by the roll and the focused form: enabled, powers exist, no open offer,
	 * off cooldown, able to afford. The charge step lives in {@link #charge} instead.
	 */
	static boolean canUse(ServerPlayer player, int xpLevels, ItemStack label) {
		// The gates short-circuit in this order, so only the first failure's message appears. For
		// example, a player with an open offer and too little XP sees only offer_open.
		return enabled(player, label) && noOpenOffer(player) && offCooldown(player) && canAfford(player, xpLevels, label);
	}

	/**
	 * Refuses when this form is switched off by config or when no power can be rolled.
	 */
	private static boolean enabled(ServerPlayer player, ItemStack label) {
		// The stack's item decides which config flag applies: a Focused Catalyst stack reads
		// focusedEnabled, and any other stack reads enabled.
		boolean on = label.getItem() instanceof FocusedCatalystItem
				? CatalystConfig.focusedEnabled()
				: CatalystConfig.enabled();
		if (!on) {
			player.displayClientMessage(Component.translatable("item.awakened.catalyst.disabled"), true);
			return false;
		}
		if (PowerRegistry.rollable().isEmpty()) {
			player.displayClientMessage(Component.translatable("item.awakened.catalyst.no_powers"), true);
			return false;
		}
		return true;
	}

	private static boolean noOpenOffer(ServerPlayer player) {
		// Any open offer recorded by RerollOffers for this player refuses the use, whatever the
		// other conditions are.
		if (!RerollOffers.has(player)) return true;
		player.displayClientMessage(Component.translatable("item.awakened.catalyst.offer_open"), true);
		return false;
	}

	private static boolean offCooldown(ServerPlayer player) {
		int seconds = CatalystConfig.cooldownSeconds();
		// A zero or negative configured cooldown disables this gate entirely, and creative players
		// skip it.
		if (seconds <= 0 || player.getAbilities().instabuild) return true;
		long now = player.level().getGameTime();
		// The seconds are turned into ticks as a long, at 20 ticks per second.
		long ready = PowerService.data(player).lastCatalystUse() + seconds * 20L;
		// A current game time earlier than the stored use counts as ready, so a timestamp ahead of
		// the clock cannot block use. Example: a 10 s cooldown with last use at tick 1000 is ready
		// at 1200; at tick 1150 the message shows (50+19)/20 = 3 seconds.
		if (now >= ready || now < PowerService.data(player).lastCatalystUse()) return true;
		// Whole seconds, rounded up, never zero.
		player.displayClientMessage(Component.translatable("item.awakened.catalyst.cooldown",
				Math.max(1L, (ready - now + 19L) / 20L)), true);
		return false;
	}

	static boolean canAfford(ServerPlayer player, int xpLevels, ItemStack label) {
		// Only whole levels are compared. A cost of zero or less always passes.
		if (player.getAbilities().instabuild || player.experienceLevel >= xpLevels) return true;
		player.displayClientMessage(Component.translatable("item.awakened.catalyst.no_xp",
				xpLevels, label.getHoverName()), true);
		return false;
	}

	/** Pay for and consume one use. {@code canUse} must have passed first. */
	static void charge(ServerPlayer player, int xpLevels, ItemStack stack) {
		// The cooldown start is recorded for every use, creative included. XP and the item are
		// only taken outside creative.
		PowerService.data(player).setLastCatalystUse(player.level().getGameTime());
		if (!player.getAbilities().instabuild) {
			// A zero or negative cost drains nothing, because the negated value would otherwise
			// add levels.
			if (xpLevels > 0) player.giveExperienceLevels(-xpLevels);
			stack.shrink(1);
		}
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display, Consumer<Component> tip, TooltipFlag flag) {
		addTooltip(tip);
	}

	private void addTooltip(Consumer<Component> line) {
		int xpCost = xpCost();
		// Any cost of zero or less shows the free wording.
		Component cost = xpCost > 0
				? Component.translatable("item.awakened.catalyst.tooltip", xpCost)
				: Component.translatable("item.awakened.catalyst.tooltip.free");
		line.accept(cost.copy().withStyle(ChatFormatting.GRAY));
	}

	/**
	 * Rerolls the player's power on the server if every gate passes, then charges the cost.
	 */
	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (player instanceof ServerPlayer sp) {
			// The cost is read once, so the same value gates and charges even if the config
			// changes mid-call.
			int xp = xpCost();
			if (!canUse(sp, xp, stack)) return InteractionResult.FAIL;
			PowerService.reroll(sp, true);
			charge(sp, xp, stack);
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.SUCCESS;
	}
}
