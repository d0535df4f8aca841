/*
 * Manages a relic belt worn in a Curios slot. Equipping moves a belt from the inventory into the
 * first empty belt slot, unequipping hands it back, and writeBeltSlots swaps the worn belt for one
 * carrying a new relic list. Every change ends in refresh, which copies the worn belt's relic ids
 * into the player's RelicData attachment, reapplies the max-health modifier, clamps stamina and
 * syncs. bonus reads only that cached list, so it stays current only if refresh runs after each
 * belt change.
 */
package com.fensaro.awakened.core.relic;

import com.fensaro.awakened.content.relic.RelicBeltItem;
import com.fensaro.awakened.content.relic.RelicBeltMenu;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.ItemGrant;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.curios.CuriosSlots;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.RelicData;
import com.fensaro.awakened.core.skill.Stat;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Relics as a Curios belt. A belt sits in the player's Curios belt slot.
 *
 * <p>The attuned relic set is cached on {@link RelicData} so stat bonus lookups never
 * touch Curios; {@link #refresh} re-reads the worn belt into that cache.
 */
public final class RelicSystem {
    /**
     * A fixed id lets applyAttributes remove the previous call's modifier before adding a new one,
     * so relic health never stacks across refreshes.
     */
    private static final Identifier HEALTH_MODIFIER_ID = AwId.of("relic_max_health");

    /** Curios slot a relic belt wears in. */
    public static final String BELT_SLOT = "belt";

    private RelicSystem() {}

    public static RelicData data(Player player) {
        return AwakenedAttachments.relics(player);
    }

    /** Summed relic bonus for a stat — the hook damage/mitigation code calls. */
    public static float bonus(Player player, Stat stat) {
        RelicData data = data(player);
        // No attuned relics means no RelicContext is built and the sum is 0.
        if (data.attuned().isEmpty()) return 0f;
        RelicContext ctx = new RelicContext(player);
        float sum = 0f;
        for (String id : data.attuned()) {
            // Ids with no registered relic are skipped, so a belt holding a stale id adds nothing.
            // Example: relics giving 4 and 2 for MAX_HEALTH sum to 6.
            Relic relic = RelicRegistry.get(id);
            if (relic != null) sum += relic.statBonus(ctx, stat);
        }
        return sum;
    }

    /**
     * The right-click hook. Opens the belt menu, first equipping a belt from the inventory
     * if none is worn.
     */
    public static void openBelt(ServerPlayer player) {
        // equipBelt runs only when no belt is worn. If it fails it has already messaged the
        // player, and the menu stays closed.
        if (equippedBelt(player).isEmpty() && !equipBelt(player)) return;
        RelicBeltMenu.open(player);
    }

    /** The belt you're currently wearing, or empty. */
    public static ItemStack equippedBelt(Player player) {
        ICuriosItemHandler inv = CuriosSlots.inventory(player);
        if (inv == null) return ItemStack.EMPTY;
        // findFirstCurio looks through the player's curio slots and returns the first stack whose
        // item is a RelicBeltItem, or EMPTY when none matches.
        return inv.findFirstCurio(stack -> stack.getItem() instanceof RelicBeltItem)
                .map(SlotResult::stack)
                .orElse(ItemStack.EMPTY);
    }

    /** The belt slot's handler, or null if the slot is unavailable. */
    private static IDynamicStackHandler beltHandler(Player player) {
        return CuriosSlots.stacks(player, BELT_SLOT);
    }

    /** Wear a belt from your inventory; true if a belt is worn afterwards. */
    public static boolean equipBelt(ServerPlayer player) {
        // Already wearing a belt counts as success, so a repeated request never pulls a second
        // belt from the inventory.
        if (!equippedBelt(player).isEmpty()) return true;
        IDynamicStackHandler handler = beltHandler(player);
        // -1 stands for both cases, a missing handler and a full slot, and the message key below
        // tells them apart.
        int slot = handler == null ? -1 : firstEmptySlot(handler);
        if (slot < 0) {
            player.displayClientMessage(Component.translatable(
                    handler == null ? "awakened.relic.need_belt" : "awakened.relic.belt_slot_taken"), false);
            return false;
        }
        // The free slot is found before the belt is taken, so a belt only leaves the inventory
        // when it has somewhere to go.
        ItemStack belt = RelicBeltItem.takeStack(player);
        if (belt.isEmpty()) {
            player.displayClientMessage(Component.translatable("awakened.relic.need_belt"), false);
            return false;
        }
        // handler is non-null here, because a slot of 0 or more could only come from a real
        // handler.
        handler.setStackInSlot(slot, belt);
        refresh(player);
        player.displayClientMessage(Component.translatable("awakened.relic.belt_equipped"), true);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 0.8f, 0.9f);
        return true;
    }

    /** Take your belt off and give it back to you. */
    public static void unequipBelt(ServerPlayer player) {
        IDynamicStackHandler handler = beltHandler(player);
        if (handler == null) return;
        // Only the first belt found is removed, because the method returns right after handling
        // it.
        for (int i = 0; i < handler.getSlots(); i++) {
            if (handler.getStackInSlot(i).getItem() instanceof RelicBeltItem) {
                // The stack is copied before the slot is emptied, and ItemGrant.to receives that
                // copy rather than the instance the handler held.
                ItemStack belt = handler.getStackInSlot(i).copy();
                handler.setStackInSlot(i, ItemStack.EMPTY);
                ItemGrant.to(player, belt);
                refresh(player);
                player.displayClientMessage(Component.translatable("awakened.relic.belt_removed"), true);
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.6f, 0.9f);
                return;
            }
        }
    }

    /** Server gate for a belt wear/unwear request. */
    public static void handleBelt(ServerPlayer player, boolean equip) {
        // A null player is ignored, so both equip and unequip only ever get a real player.
        if (player == null) return;
        if (equip) equipBelt(player);
        else unequipBelt(player);
    }

    /** Write the full belt set in one shot and refresh once. */
    public static void writeBeltSlots(ServerPlayer player, List<String> relicIds) {
        if (player == null) return;
        IDynamicStackHandler handler = beltHandler(player);
        if (handler == null) return;
        // The first worn belt is replaced by a fresh belt built from relicIds. The whole set
        // changes in one write and refresh runs once. With no belt worn, nothing happens.
        for (int i = 0; i < handler.getSlots(); i++) {
            if (handler.getStackInSlot(i).getItem() instanceof RelicBeltItem) {
                handler.setStackInSlot(i, RelicBeltItem.withRelics(relicIds));
                refresh(player);
                return;
            }
        }
    }

    /**
     * Returns the index of the first empty stack, or -1 when every slot is filled, which includes
     * a handler with zero slots.
     */
    private static int firstEmptySlot(IDynamicStackHandler handler) {
        for (int i = 0; i < handler.getSlots(); i++) {
            if (handler.getStackInSlot(i).isEmpty()) return i;
        }
        return -1;
    }

    /** Re-read the equipped belt into the synced cache, then re-apply max-HP and stamina cap. */
    public static void refresh(ServerPlayer player) {
        ItemStack belt = equippedBelt(player);
        RelicData data = data(player);
        boolean worn = !belt.isEmpty();
        data.setBelt(worn);
        // Without a belt the attuned list becomes empty, so bonus returns 0 and the health
        // modifier is dropped.
        data.setAttuned(worn ? RelicBeltItem.relicIds(belt) : List.of());
        // This must come after setAttuned, because applyAttributes reads the new list through
        // bonus.
        applyAttributes(player);
        player.setData(AwakenedAttachments.RELIC_DATA, data);
        // Stamina cap may have changed with the relics — keep the bar within it.
        float max = StaminaSystem.max(player);
        // Example: if relics had raised the cap to 120 and it now falls to 100, a stamina of 110
        // is set to 100.
        if (PowerService.data(player).stamina() > max) PowerService.data(player).setStamina(max);
        // The power data is synced first, because the stamina may have just changed. The relic
        // cache is synced after it.
        PowerService.sync(player);
        PowerService.syncRelics(player);
    }

    /** Transient max-HP modifier from relics; cheap to call often. */
    public static void applyAttributes(ServerPlayer player) {
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        // A player without a MAX_HEALTH attribute instance gets no relic health change.
        if (health == null) return;
        // Removing first makes the call repeatable: each call leaves at most one modifier,
        // carrying the current sum.
        health.removeModifier(HEALTH_MODIFIER_ID);
        float bonus = bonus(player, Stat.MAX_HEALTH);
        // A zero sum adds no modifier. A negative sum adds a negative ADD_VALUE that lowers max
        // health.
        if (bonus != 0f) {
            health.addTransientModifier(new AttributeModifier(
                    HEALTH_MODIFIER_ID, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
        // Example: with max 24 and health 24, losing a +4 relic makes max 20, so health is cut to
        // 20.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }
}
