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
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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
 * The picks and cost suppliers are read on every call rather than stored as numbers.
 */
public final class FocusedCatalystItem extends Item {
    private final IntSupplier picks;
    private final IntSupplier xpCost;

    public FocusedCatalystItem(Properties properties, IntSupplier picks, IntSupplier xpCost) {
        super(properties);
        this.picks = picks;
        this.xpCost = xpCost;
    }

    /** Picks to offer right now — the configured count, capped by how many selectable powers remain. */
    public int picks(ServerPlayer player) {
        // Never below 1, even with a zero setting. For example, 3 configured picks with 2
        // selectable powers gives 2.
        return Math.max(1, Math.min(picks.getAsInt(), selectable(player).size()));
    }

    public int xpCost() {
        return xpCost.getAsInt();
    }

    /**
     * Server side of the chosen powers the picker sent back. Re-derives the offered
     * pool from the live item and re-checks that every id is still free before
     * spending, so a forged or stale packet cannot claim a power another player
     * already holds.
     */
    public static void handleConfirm(ServerPlayer player, boolean offHand, List<String> powerIds) {
        if (player == null) return;
        InteractionHand hand = offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        // The hand must still hold a Focused Catalyst; the stack may have been moved or used up
        // while the picker was open.
        if (!(stack.getItem() instanceof FocusedCatalystItem item)) return;

        // The pick count is recomputed from live state, so a list sized for a pool that has since
        // shrunk fails here and the picker reopens with current numbers.
        List<Power> pool = resolvePool(powerIds, item.picks(player));
        if (pool == null) {
            Awakened.LOGGER.warn("Invalid Focused Catalyst selection from {}: {}", player.getName().getString(), powerIds);
            player.displayClientMessage(Component.translatable("item.awakened.catalyst.stale"), true);
            // Reopen with fresh counts and locked ids so the client can choose again.
            PacketDistributor.sendToPlayer(player, item.openPayload(player, hand));
            return;
        }

        // A re-check at confirm time, not just at open: the pool may have been
        // claimed while this player was choosing.
        Set<String> locked = lockedPicks(player);
        if (pool.stream().anyMatch(p -> locked.contains(p.id()))) {
            player.displayClientMessage(Component.translatable("item.awakened.catalyst.taken"), true);
            return;
        }

        // Payment is checked before the reroll and charged after it, so a player who can no longer
        // pay changes nothing.
        if (!CatalystItem.canUse(player, item.xpCost(), stack)) return;
        PowerService.reroll(player, pool.size() > 1, pool);
        CatalystItem.charge(player, item.xpCost(), stack);
    }

    // ===== helpers =============================================================

    /** The roll pool: claimed powers are never offered, unless that would empty it. */
    private static List<Power> selectable(ServerPlayer player) {
        List<Power> rollable = PowerRegistry.rollable();
        List<Power> free = PowerService.unclaimed(player, rollable);
        // Falling back to the full list keeps the pool non-empty whenever any power is rollable.
        if (free.isEmpty()) free = rollable; // a solo server, or an exhausted pool
        // Leave out the power the player already holds, unless nothing else is left.
        String current = PowerService.data(player).powerId();
        List<Power> changed = free.stream().filter(p -> !p.id().equals(current)).toList();
        // If the only free power is the current one, it stays offered rather than leaving the
        // picker empty.
        return changed.isEmpty() ? free : changed;
    }

    /** Ids grayed out in the picker: in the pool in principle, unavailable in fact. */
    private static Set<String> lockedPicks(ServerPlayer player) {
        // Locked is the rollable set minus the selectable one. It is empty when selectable fell
        // back to every rollable power.
        Set<String> free = selectable(player).stream().map(Power::id).collect(Collectors.toSet());
        return PowerRegistry.rollable().stream()
                .map(Power::id)
                .filter(id -> !free.contains(id))
                .collect(Collectors.toSet());
    }

    private OpenCatalystSelectPayload openPayload(ServerPlayer player, InteractionHand hand) {
        return new OpenCatalystSelectPayload(picks(player), xpCost(),
                hand == InteractionHand.OFF_HAND, List.copyOf(lockedPicks(player)));
    }

    /** The chosen powers, in order — or null when the list is the wrong size, repeats one, or names something that isn't a rollable power. */
    private static List<Power> resolvePool(List<String> powerIds, int picks) {
        // The distinct count catches repeats: with picks 2, ["a","a"] has size 2 but only 1
        // distinct id, so it is refused.
        if (powerIds.size() != picks || powerIds.stream().distinct().count() != picks) return null;
        List<Power> pool = new ArrayList<>(picks);
        for (String id : powerIds) {
            Power power = PowerRegistry.get(id);
            if (power == null || !power.rollable()) return null;
            pool.add(power);
        }
        return pool;
    }

    // ===== item behaviour ======================================================

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> adder, TooltipFlag flag) {
        addTooltip(adder::accept);
    }

    private void addTooltip(Consumer<Component> lines) {
        // With no player here, the tooltip shows the configured count, not the pool-capped one.
        int picks = Math.max(1, this.picks.getAsInt());
        int cost = xpCost();
        Component line;
        if (picks == 1) {
            line = cost > 0
                    ? Component.translatable("item.awakened.catalyst.tooltip.exact", cost)
                    : Component.translatable("item.awakened.catalyst.tooltip.exact.free");
        } else {
            line = cost > 0
                    ? Component.translatable("item.awakened.catalyst.tooltip.focused", picks, cost)
                    : Component.translatable("item.awakened.catalyst.tooltip.focused.free", picks);
        }
        lines.accept(line.copy().withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client does nothing. Only the server sends the picker.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        // The payment check also runs at open, so a picker is never shown to someone who cannot
        // pay. Confirm checks it again.
        if (!CatalystItem.canUse(sp, xpCost(), stack)) return InteractionResult.FAIL;
        // Opening the picker costs nothing: the cost is charged on confirm.
        PacketDistributor.sendToPlayer(sp, openPayload(sp, hand));
        return InteractionResult.SUCCESS;
    }
}
