package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * SHADOW BLADE — the Shadow Monarch's physical arm. Pressing the ability while not holding the
 * blade manifests it into the main hand (drop-proof via {@link ShadowBladeBinding}); pressing it
 * while holding the blade fires a Monarch Slash. Secondary action 3 sheathes the blade.
 *
 * <p>{@link #clearPlayer} removes every shadow blade from the player's inventory.
 */
public final class ShadowBladeAbility extends Ability {
    private static final float COST = 4f;

    public ShadowBladeAbility() { super("shadow_blade", COST, 0); }

    @Override public AbilityScaling scalingInfo() { return AbilityScaling.of().boostsDamage().build(); }

    @Override public boolean activate(ServerPlayer player) {
        // Only the main hand counts as holding the blade. A blade in the off hand or the inventory
        // leads to manifest, which moves it rather than firing.
        if (player.getMainHandItem().is(AwakenedItems.SHADOW_BLADE.get())) {
            // Already manifested → press fires the blade's Monarch Slash.
            ShadowSlash.shoot(player);
            return true;
        }
        return manifest(player);
    }

    /** Manifest the blade into the main hand, reusing one already in the inventory if present. */
    private static boolean manifest(ServerPlayer player) {
        Inventory inv = player.getInventory();
        ItemStack blade = ItemStack.EMPTY;
        // The scan covers every inventory slot and takes the first blade it finds. A second blade
        // already elsewhere is left where it is.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(AwakenedItems.SHADOW_BLADE.get())) {
                blade = inv.removeItemNoUpdate(i); break;
            }
        }
        // A new stack is made only when no blade was found, so one press never adds a blade while
        // another is already held.
        if (blade.isEmpty()) blade = ShadowBladeItem.stack();

        // Move whatever was in the hand into the inventory, or drop it if there is no room.
        ItemStack displaced = player.getMainHandItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, blade);
        // A blade is never stashed back, so manifesting cannot leave the player with two.
        if (!displaced.isEmpty() && !displaced.is(AwakenedItems.SHADOW_BLADE.get())) {
            // When the stack does not fit in the inventory, it falls at the player's feet.
            if (!inv.add(displaced)) player.drop(displaced, false);
        }
        return true;
    }

    @Override public boolean usesSneakActivate() { return true; }

    @Override public void onSecondaryAction(ServerPlayer player, int action) {
        // Only action 3 is handled; every other secondary action does nothing.
        if (action == AbilityActionPayload.SNEAK_ACTIVATE) sheathe(player);
    }

    /** Power ends: no shadow blade survives in this player's inventory. */
    @Override public void clearPlayer(ServerPlayer player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).is(AwakenedItems.SHADOW_BLADE.get())) inv.setItem(i, ItemStack.EMPTY);
        super.clearPlayer(player);
    }

    private static void sheathe(ServerPlayer player) {
        InteractionHand hand = null;
        // The main hand is checked first, and only one blade is removed per sheathe. No sound
        // plays when neither hand holds one.
        if (player.getMainHandItem().is(AwakenedItems.SHADOW_BLADE.get())) hand = InteractionHand.MAIN_HAND;
        else if (player.getOffhandItem().is(AwakenedItems.SHADOW_BLADE.get())) hand = InteractionHand.OFF_HAND;
        if (hand == null) return;
        player.setItemInHand(hand, ItemStack.EMPTY);    // the blade simply vanishes
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.5f, 0.6f);
    }

    @Override public String activationAnimation(ServerPlayer player) { return null; }   // no activation animation
}
