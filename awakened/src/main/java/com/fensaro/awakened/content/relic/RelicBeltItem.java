package com.fensaro.awakened.content.relic;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.core.ItemGrant;
import com.fensaro.awakened.core.relic.Relic;
import com.fensaro.awakened.core.relic.RelicRegistry;
import com.fensaro.awakened.core.relic.RelicSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * The Relic Belt: a Curios item carrying the player's equipped {@link Relic relics}.
 *
 * <p>The carried relic set is stored as a comma-separated id list under {@link #RELICS_KEY} in the
 * stack's {@link DataComponents#CUSTOM_DATA}. Using the belt opens the belt overlay, and equipping,
 * unequipping or changing it refreshes the wearer's relic state.
 */
public final class RelicBeltItem extends Item implements ICurioItem {

    /**
     * Ids are joined with commas under this key, so an id containing a comma would read back as
     * two ids.
     */
    private static final String RELICS_KEY = "relics";

    public RelicBeltItem(Properties properties) {
        super(properties);
    }

    /** The relic ids on the belt stack; empty when none are stored. */
    public static List<String> relicIds(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return List.of();
        }
        // A missing key reads as the empty string, which gives the same empty list as no custom
        // data at all.
        String joined = data.copyTag().getString(RELICS_KEY).orElse("");
        if (joined.isEmpty()) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        // Empty pieces from leading, doubled or trailing commas are skipped, e.g. "a,,b," gives
        // [a, b].
        for (String id : joined.split(",")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        // This list is mutable but the empty results are immutable, so callers must not add to
        // what they get back.
        return ids;
    }

    /** A belt stack carrying {@code relicIds}. */
    public static ItemStack withRelics(List<String> relicIds) {
        ItemStack stack = new ItemStack(AwakenedItems.RELIC_BELT.get());
        // A null or empty list writes no custom data, which relicIds reads back as empty.
        if (relicIds != null && !relicIds.isEmpty()) {
            CompoundTag tag = new CompoundTag();
            tag.putString(RELICS_KEY, String.join(",", relicIds));
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }

    /**
     * Removes one belt from {@code player}'s inventory and returns it, or {@link ItemStack#EMPTY}
     * if none is held. The caller owns the returned stack.
     */
    public static ItemStack takeStack(Player player) {
        Inventory inv = player.getInventory();
        // Takes from the first belt in slot order only.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof RelicBeltItem) {
                // The copy must come before the shrink, because shrinking to zero empties the same
                // stack object the copy is made from.
                ItemStack one = s.copyWithCount(1);
                s.shrink(1);
                return one;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Builds a belt stack carrying {@code relicIds} and gives it to the player. */
    public static void give(Player player, List<String> relicIds) {
        ItemGrant.to(player, withRelics(relicIds));
    }

    // ---- Item ----

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server opens the belt. Both sides return SUCCESS so the use goes through on
        // each side.
        if (player instanceof ServerPlayer serverPlayer) {
            RelicSystem.openBelt(serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }

    // ---- ICurioItem ----

    @Override
    public void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
        refresh(slotContext);
    }

    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
        refresh(slotContext);
    }

    @Override
    public void onStateChange(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
        refresh(slotContext);
    }

    /**
     * All three Curios callbacks land here and ignore the before and after stacks, so the wearer's
     * relics are always rebuilt from current state. Client-side entities are skipped.
     */
    private static void refresh(SlotContext slotContext) {
        if (slotContext.entity() instanceof ServerPlayer player) {
            RelicSystem.refresh(player);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> adder, TooltipFlag flag) {
        List<String> ids = relicIds(stack);
        if (ids.isEmpty()) {
            adder.accept(Component.translatable("item.awakened.relic_belt.empty")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        for (String id : ids) {
            // An id with no registry entry is still listed, as raw gray text, so an unknown id
            // stays visible.
            Relic relic = RelicRegistry.get(id);
            Component name = relic != null
                    ? relic.displayName().copy().withStyle(s -> s.withColor(relic.themeColor()))
                    : Component.literal(id).withStyle(ChatFormatting.GRAY);
            adder.accept(name);
        }
    }
}
