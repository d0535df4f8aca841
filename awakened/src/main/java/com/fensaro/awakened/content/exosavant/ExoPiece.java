package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.content.AwakenedItems;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

/**
 * The six parts of the Exo Suit, in {@link com.fensaro.awakened.core.data.ExoGear} slot order.
 * Each part has one bit of the built mask; the four armor parts are worn in an armor slot, the
 * gauntlets and the chip in a Curios slot.
 */
public enum ExoPiece {
    GAUNTLETS(null, "hands", AwakenedItems.EXOSAVANT_GAUNTLETS),
    BOOTS(EquipmentSlot.FEET, null, AwakenedItems.EXOSAVANT_BOOTS),
    CHESTPLATE(EquipmentSlot.CHEST, null, AwakenedItems.EXOSAVANT_CHESTPLATE),
    LEGGINGS(EquipmentSlot.LEGS, null, AwakenedItems.EXOSAVANT_LEGGINGS),
    HELMET(EquipmentSlot.HEAD, null, AwakenedItems.EXOSAVANT_HELMET),
    CHIP(null, "charm", AwakenedItems.EXOSAVANT_CHIP);

    /** Every part built. */
    public static final int ALL_MASK = (1 << values().length) - 1;

    @Nullable private final EquipmentSlot armorSlot;
    @Nullable private final String curiosSlot;
    private final Supplier<? extends Item> item;

    ExoPiece(@Nullable EquipmentSlot armorSlot, @Nullable String curiosSlot, Supplier<? extends Item> item) {
        this.armorSlot = armorSlot;
        this.curiosSlot = curiosSlot;
        this.item = item;
    }

    public int bit() {
        return 1 << ordinal();
    }

    /** The armor slot the part is worn in, or null for a Curios part. */
    @Nullable
    public EquipmentSlot armorSlot() {
        return armorSlot;
    }

    /** The Curios slot the part is worn in, or null for an armor part. */
    @Nullable
    public String curiosSlot() {
        return curiosSlot;
    }

    public Item item() {
        return item.get();
    }
}
