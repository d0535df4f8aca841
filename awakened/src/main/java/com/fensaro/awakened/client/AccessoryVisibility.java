/*
 * Reads an entity's cosmetic-armor skin mask once and answers, from that snapshot, whether a worn
 * accessory should render and which armor slots are hidden.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.client.compat.CosmeticArmorCompat;
import com.fensaro.awakened.core.curios.CuriosSlots;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public record AccessoryVisibility(LivingEntity entity, int skinnedMask) {

    public static AccessoryVisibility of(LivingEntity entity) {
        return new AccessoryVisibility(entity, CosmeticArmorCompat.skinnedMask(entity));
    }

    public boolean shows(String slot, Item item) {
        // An accessory is drawn only if the curios check says it renders worn and not every slot
        // is skinned.
        return CuriosSlots.rendersWorn(entity, slot, item) && !hidesAccessories();
    }

    public boolean hidesArmor(EquipmentSlot slot) {
        return CosmeticArmorCompat.skinned(skinnedMask, slot);
    }

    public boolean hidesAccessories() {
        return CosmeticArmorCompat.allSkinned(skinnedMask);
    }
}
