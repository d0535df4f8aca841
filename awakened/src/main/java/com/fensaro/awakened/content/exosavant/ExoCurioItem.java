package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * An Exo Curios item. Equipping, unequipping or changing its state resyncs the {@link ExoSuit}
 * state and the client visuals of the wearing player.
 */
public final class ExoCurioItem extends Item implements ICurioItem {
  public ExoCurioItem(Properties properties) {
    super(properties);
  }

  @Override
  public void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
    // All three Curios hooks resync, so suit state and visuals follow any slot change.
    resync(slotContext);
  }

  @Override
  public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
    resync(slotContext);
  }

  @Override
  public void onStateChange(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
    resync(slotContext);
  }

  /** Reconciles the suit state + client visuals after the slot changes. */
  private static void resync(SlotContext slotContext) {
    // Slot callbacks can fire for non-players or on the client. Only a server player is resynced.
    if (slotContext.entity() instanceof ServerPlayer player) {
      PowerData data = PowerService.data(player);
      ExoSuit.update(player, data);
      ExoVisualState.sync(player, data);
    }
  }
}
