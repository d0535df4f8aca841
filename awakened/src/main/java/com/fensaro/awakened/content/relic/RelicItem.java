package com.fensaro.awakened.content.relic;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.core.ItemGrant;
import com.fensaro.awakened.core.relic.Relic;
import com.fensaro.awakened.core.relic.RelicRegistry;
import com.fensaro.awakened.core.relic.RelicSystem;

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
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The item that carries a {@link Relic} into the player's Relic Belt — one item per relic.
 *
 * <p>A per-relic item is bound to its relic, and {@link #relicId} trusts that binding before
 * reading the {@link DataComponents#CUSTOM_DATA} back-link. The back-link remains as the fallback
 * for the relic-less conduit produced by {@link #legacy}. Name and tooltip read from the live
 * {@link RelicRegistry} definition.
 */
public final class RelicItem extends Item {

    /**
     * This is the same "relic" key that RelicLegacyMigration converts from.
     */
    private static final String RELIC_KEY = "relic";

    /**
     * Null marks the relic-less conduit. Non-null ids always take precedence over any back-link.
     */
    private final String boundRelicId;

    /** A relic-less conduit that carries its relic only in the back-link. */
    public RelicItem(Properties properties) {
        this(properties, null);
    }

    /** The per-relic item for {@code relicId}, created by {@link RelicItems#registerAll}. */
    public RelicItem(Properties properties, String relicId) {
        super(properties);
        this.boundRelicId = relicId;
    }

    /** The relic this item is bound to, or {@code null} for the relic-less conduit. */
    public String boundRelicId() {
        return boundRelicId;
    }

    /** One stack of the relic {@code relicId}: the per-relic item, or the legacy conduit if none is registered. */
    public static ItemStack of(String relicId) {
        ItemStack stack = RelicItems.stack(relicId);
        // Falls back to the conduit when no per-relic item is registered, including before
        // RelicItems.registerAll has run.
        return stack.isEmpty() ? legacy(relicId) : stack;
    }

    /**
     * A relic-less {@link AwakenedItems#RELIC} conduit carrying {@code relicId} in its back-link.
     * An unknown id is written as given. For a known relic the stack is also tinted with the
     * relic's theme colour and given the id as custom model data.
     */
    public static ItemStack legacy(String relicId) {
        ItemStack stack = new ItemStack(AwakenedItems.RELIC.get());
        CompoundTag tag = new CompoundTag();
        // The back-link is always written, even for an unknown id, so relicId can still return it.
        tag.putString(RELIC_KEY, relicId);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        Relic relic = RelicRegistry.get(relicId);
        if (relic != null) {
            // Alpha bits are dropped, e.g. 0xFF3366CC becomes 0x3366CC.
            stack.set(DataComponents.DYED_COLOR, new DyedItemColor(relic.themeColor() & 0xFFFFFF));
            stack.set(DataComponents.CUSTOM_MODEL_DATA,
                    new CustomModelData(List.of(), List.of(), List.of(relicId), List.of()));
        }
        return stack;
    }

    /** The relic id — the item's own binding when it has one, else the back-link; {@code null} if neither. */
    public static String relicId(ItemStack stack) {
        // The binding wins even if a bound stack also carries a different back-link.
        if (stack.getItem() instanceof RelicItem relicItem && relicItem.boundRelicId != null) {
            return relicItem.boundRelicId;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        // A custom data entry without the key yields null, the same as no custom data.
        return data.copyTag().getString(RELIC_KEY).orElse(null);
    }

    /** How many of {@code relicId} are in the player's inventory. */
    public static int count(Player player, String relicId) {
        Inventory inv = player.getInventory();
        int n = 0;
        // relicId must be non-null here. Both per-relic and conduit stacks of the same id are
        // counted across all slots.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof RelicItem && relicId.equals(relicId(s))) {
                n += s.getCount();
            }
        }
        return n;
    }

    /** Consumes one copy of {@code relicId}. Returns whether one was there to spend. */
    public static boolean take(Player player, String relicId) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Removes only one item from the first matching slot, though count may sum several
            // stacks.
            if (s.getItem() instanceof RelicItem && relicId.equals(relicId(s))) {
                s.shrink(1);
                return true;
            }
        }
        return false;
    }

    /** Gives one copy of {@code relicId} to the player. */
    public static void give(Player player, String relicId) {
        ItemGrant.to(player, of(relicId));
    }

    // ---- Item ----

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Right-click with a known relic opens the Relic Belt.
        if (player instanceof ServerPlayer serverPlayer) {
            // A missing or unregistered id fails without opening the belt. The client side always
            // reports SUCCESS.
            String id = relicId(player.getItemInHand(hand));
            if (id == null || RelicRegistry.get(id) == null) {
                return InteractionResult.FAIL;
            }
            RelicSystem.openBelt(serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public Component getName(ItemStack stack) {
        Relic relic = RelicRegistry.get(relicId(stack));
        // No registered relic, or no id at all: fall back to the static lang name.
        if (relic == null) {
            return super.getName(stack);
        }
        return relic.displayName().copy().withStyle(s -> s.withColor(relic.themeColor()));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> tooltipAdder, TooltipFlag tooltipFlag) {
        // With no registry entry, no lines are added beyond the default tooltip.
        Relic relic = RelicRegistry.get(relicId(stack));
        if (relic == null) {
            return;
        }
        tooltipAdder.accept(relic.description().copy().withStyle(ChatFormatting.GRAY));
        for (Component line : RelicTooltip.effectLines(relic)) {
            tooltipAdder.accept(line);
        }
    }
}
