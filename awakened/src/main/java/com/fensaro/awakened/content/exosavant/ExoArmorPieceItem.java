package com.fensaro.awakened.content.exosavant;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

/**
 * One exo-armor piece, equippable in the given slot.
 */
public class ExoArmorPieceItem extends Item {

  /**
   * The properties are amended before super(), so every instance is equippable in the given slot.
   */
  public ExoArmorPieceItem(Item.Properties properties, EquipmentSlot slot) {
    // equippable() makes it wearable in its slot.
    super(properties.equippable(slot));
  }
}
