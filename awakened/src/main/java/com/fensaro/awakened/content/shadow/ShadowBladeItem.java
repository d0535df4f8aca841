/*
 * Defines the shadow blade item. Right-clicking it on the server fires a Monarch Slash, but only
 * for a player who is awakened with the "shadow" power and not refused by suppression; it then
 * spends stamina unless stamina is infinite and syncs power data. The item also refuses every
 * enchantment, builds fresh blade stacks, and stores a tier as a custom model data float.
 */
package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.AbilityFeedbackPayload;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Shadow Monarch's Blade — cannot be enchanted. Using it (right-click) while awakened with the
 * shadow power fires a Monarch Slash for stamina. Non-droppable: {@link ShadowBladeBinding}.
 */
public final class ShadowBladeItem extends Item {
    private static final float SLASH_COST = 7f;
    public ShadowBladeItem(Item.Properties props) { super(props); }

    @Override public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> e) { return false; }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // A player that is not a ServerPlayer gets SUCCESS with no effect, so the slash and the
        // stamina spend happen only on the server.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        PowerData data = PowerService.data(sp);
        // PASS leaves the item inert for anyone who is not an awakened shadow user.
        if (!data.awakened() || !"shadow".equals(data.powerId())) return InteractionResult.PASS;
        if (PowerService.refusedBySuppression(sp)) return InteractionResult.FAIL;
        // Infinite stamina skips both the affordability check and the deduction below.
        if (data.infiniteStamina() || StaminaSystem.canAfford(data, SLASH_COST)) {
            ShadowSlash.shoot(sp);
            if (!data.infiniteStamina()) {
                data.setStamina(data.stamina() - SLASH_COST);
                data.setLastSpendTime(level.getGameTime());
            }
            // Sync runs after any stamina change so the client sees the new value.
            PowerService.sync(sp);
            return InteractionResult.SUCCESS;
        }
        // When the player cannot pay, a stamina-failure feedback packet is sent and the use fails.
        PacketDistributor.sendToPlayer(sp, new AbilityFeedbackPayload(AbilityFeedbackPayload.FAIL_STAMINA));
        return InteractionResult.FAIL;
    }

    public static boolean powerExists() { return PowerRegistry.get("shadow") != null; }
    /** A fresh shadow blade item stack. */
    public static ItemStack stack() { return new ItemStack(AwakenedItems.SHADOW_BLADE.get()); }

    /** Records the blade's tier as a {@code CUSTOM_MODEL_DATA} float. No-op when the stack already
     *  carries this tier. */
    public static void setTier(ItemStack stack, int tier) {
        var current = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        // f stays null when the stack has no custom model data.
        var f = current == null ? null : current.getFloat(0);
        // Rounding makes a stored 2.0f match tier 2, so an unchanged tier is not rewritten.
        if (f != null && java.lang.Math.round(f) == tier) return;
        // This replaces any existing custom model data, keeping only the single tier float.
        stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of((float) tier), List.of(), List.of(), List.of()));
    }
}
