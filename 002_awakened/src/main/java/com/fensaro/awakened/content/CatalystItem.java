package com.fensaro.awakened.content;

import com.fensaro.awakened.core.CatalystConfig;
import com.fensaro.awakened.core.PowerService;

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
 * The Catalyst: rerolls the player's power for an XP-level price, subject to a configured
 * cooldown ({@link CatalystConfig}).
 */
public final class CatalystItem extends Item {
    public CatalystItem(Properties properties) {
        super(properties);
    }

    private static int xpCost() {
        return CatalystConfig.xpCost();
    }

    /**
     * Checks that the player is off cooldown and can afford the price, telling them why not otherwise.
     */
    static boolean canUse(ServerPlayer player, int xpLevels, ItemStack stack) {
        return offCooldown(player) && canAfford(player, xpLevels, stack);
    }

    private static boolean offCooldown(ServerPlayer player) {
        int seconds = CatalystConfig.cooldownSeconds();
        // A cooldown of zero or less turns the check off. Creative players skip it entirely.
        if (seconds <= 0 || player.getAbilities().instabuild) {
            return true;
        }
        long now = player.level().getGameTime();
        // Seconds become game ticks at 20 per second, in long arithmetic, e.g. 30 s gives a ready
        // time 600 ticks after last use.
        long ready = PowerService.data(player).lastCatalystUse() + seconds * 20L;
        // a last-use time ahead of the world clock clears instead of locking
        if (now < ready && now >= PowerService.data(player).lastCatalystUse()) {
            // Remaining ticks round up to whole seconds, never below 1, e.g. 21 ticks left shows
            // 2.
            player.displayClientMessage(Component.translatable(
                    "item.awakened.catalyst.cooldown",
                    Math.max(1L, (ready - now + 19) / 20)
            ), true);
            return false;
        }
        return true;
    }

    static boolean canAfford(ServerPlayer player, int xpLevels, ItemStack stack) {
        if (player.getAbilities().instabuild || player.experienceLevel >= xpLevels) {
            return true;
        }
        player.displayClientMessage(Component.translatable(
                "item.awakened.catalyst.no_xp",
                xpLevels,
                stack.getHoverName()
        ), true);
        return false;
    }

    /** Starts the cooldown and takes the price. */
    static void charge(ServerPlayer player, int xpLevels, ItemStack stack) {
        // The cooldown starts even for creative players, though they skip the check.
        PowerService.data(player).setLastCatalystUse(player.level().getGameTime());
        if (player.getAbilities().instabuild) {
            return; // creative players keep the item and their XP
        }
        // A zero cost leaves the level untouched.
        if (xpLevels > 0) {
            player.giveExperienceLevels(-xpLevels);
        }
        stack.shrink(1);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> adder,
            TooltipFlag flag
    ) {
        addTooltip(adder::accept);
    }

    /** A single gray line with the XP cost, or the free variant when the cost is zero. */
    private void addTooltip(Consumer<Component> adder) {
        int cost = xpCost();
        Component line = cost > 0
                ? Component.translatable("item.awakened.catalyst.tooltip", cost)
                : Component.translatable("item.awakened.catalyst.tooltip.free");
        adder.accept(line.copy().withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            int cost = xpCost();
            // The checks run before the reroll, and the price is taken only after it returns.
            if (!canUse(serverPlayer, cost, stack)) {
                return InteractionResult.FAIL;
            }
            PowerService.reroll(serverPlayer, true);
            charge(serverPlayer, cost, stack);
        }
        // The client reports success without checking; the server side decides and may return
        // FAIL.
        return InteractionResult.SUCCESS;
    }
}
