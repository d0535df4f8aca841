package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Moves souls out of and back into a Reaper's soul bank. Two forms share this class:
 * <ul>
 *   <li>the <b>empty</b> Soul Vessel takes {@link #SOUL_COST} souls from the bank and becomes a
 *       Soul Core;</li>
 *   <li>the <b>filled</b> Soul Core, used while sneaking, returns {@link #SOUL_COST} souls to the
 *       bank and becomes an empty vessel again.</li>
 * </ul>
 * Only Reapers can use either form.
 */
public final class SoulVesselItem extends Item {
    /** One full Soul Core's worth of charge. */
    public static final long SOUL_COST = 500L;

    /** Durability bar colour of the filled core. */
    private static final int BAR_COLOR = 0x5FC8E0;

    /**
     * Picks the form; the empty vessel and the Soul Core are two items backed by this one class.
     */
    private final boolean filled;

    public SoulVesselItem(Properties properties, boolean filled) {
        super(properties);
        this.filled = filled;
    }

    /** {@code true} for the Soul Core form, {@code false} for the empty vessel. */
    public boolean isFilled() {
        return filled;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success. All bank changes happen on the server.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        ItemStack held = run(sp, stack);
        // null = refused; otherwise the held stack is replaced by the result.
        if (held == null) return InteractionResult.FAIL;
        // For a core used without sneaking, withdraw() hands back the same stack, so the item in
        // hand stays unchanged.
        return InteractionResult.SUCCESS.heldItemTransformedTo(held);
    }

    private ItemStack run(ServerPlayer player, ItemStack stack) {
        // Only Reapers can use the vessel in either form.
        if (!"reaper".equals(PowerService.data(player).powerId())) {
            // fail() returns null, which use() turns into FAIL.
            return fail(player, "item.awakened.soul_vessel.not_reaper");
        }
        return filled ? withdraw(player, stack) : fill(player, stack);
    }

    /** Empty vessel: moves {@link #SOUL_COST} souls from the bank into a Soul Core. */
    private ItemStack fill(ServerPlayer player, ItemStack stack) {
        ReaperSoulData bank = ReaperAttachments.souls(player);
        // Checked before withdrawing, so the bank never goes negative. Exactly 500 souls is
        // enough.
        if (bank.souls() < SOUL_COST) {
            return fail(player, "item.awakened.soul_vessel.not_enough");
        }
        // Charge moves to the filled vessel.
        ReaperAttachments.withdraw(player, SOUL_COST);
        // Syncs right after the bank changes so the client shows the new soul count.
        PowerService.sync(player);
        feedback(player, SoundEvents.SOUL_ESCAPE.value(), 0.7f, "item.awakened.soul_vessel.filled");
        // Uses up one vessel from the held stack. With a larger stack, the rest stays in hand and
        // the core goes to the inventory.
        return ItemUtils.createFilledResult(stack, player, new ItemStack(AwakenedItems.SOUL_CORE.get()));
    }

    /** Soul Core: returns its charge to the bank. Sneaking is the deliberate gate. */
    private ItemStack withdraw(ServerPlayer player, ItemStack stack) {
        // Without sneaking, nothing is added and the core stays as it is.
        if (!player.isShiftKeyDown()) {
            // Name the shift affordance rather than leaving a silent, broken-looking item.
            player.displayClientMessage(Component.translatable("item.awakened.soul_core.shift_hint")
                    .withStyle(ChatFormatting.DARK_GRAY), true);
            return stack;
        }
        // Always returns exactly SOUL_COST, the same amount fill() took.
        ReaperAttachments.add(player, SOUL_COST);
        PowerService.sync(player);
        feedback(player, SoundEvents.SOUL_ESCAPE.value(), 1.2f, "item.awakened.soul_core.emptied");
        return ItemUtils.createFilledResult(stack, player, new ItemStack(AwakenedItems.SOUL_VESSEL.get()));
    }

    private static void feedback(ServerPlayer player, SoundEvent sound, float pitch, String key) {
        Vec3 at = player.position();
        // Volume stays fixed; pitch tells the two actions apart, 0.7 for filling and 1.2 for
        // emptying.
        Fx.sound(player.level(), at, sound, SoundSource.PLAYERS, 0.9f, pitch);
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.AQUA), true);
    }

    private static ItemStack fail(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        return null;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return filled; // the empty vessel shows no bar
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        if (!filled) return 0;
        // SOUL_COST / SOUL_COST is 1, so a filled core always shows the full 13-pixel bar.
        return Math.min(13, (int) ((long) 13 * SOUL_COST / SOUL_COST));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return BAR_COLOR;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay tooltipDisplay,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        addTooltip(tooltip::accept);
    }

    private void addTooltip(Consumer<Component> tooltip) {
        if (filled) {
            // The stored charge and how to release it.
            tooltip.accept(Component.translatable("item.awakened.soul_core.souls", SOUL_COST)
                    .withStyle(ChatFormatting.AQUA));
            tooltip.accept(Component.translatable("item.awakened.soul_core.shift_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // How many souls filling the vessel takes.
            tooltip.accept(Component.translatable("item.awakened.soul_vessel.fill", SOUL_COST)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
