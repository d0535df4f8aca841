/*
 * Rescales damage from player-owned evoker fangs, which is how the staff's fangs get their balance
 * value. For any living entity's incoming damage, when the direct source is evoker fangs owned by
 * a player, the amount is replaced with MasteryScaling's scaled value for BALANCE_KEY. Fangs with
 * any other owner, or none, are left alone.
 */
package com.fensaro.awakened.content.item;

import com.fensaro.awakened.core.progression.MasteryScaling;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Scales the damage of player-owned evoker fangs by the configured balance value.
 */
@EventBusSubscriber(modid = "awakened")
public final class ArchEvokerStaffFangs {

  /** Balance key for the staff's fang damage. */
  static final String BALANCE_KEY = "ArchEvokerStaffFangs";

  private ArchEvokerStaffFangs() {}

  @SubscribeEvent
  public static void onIncomingDamage(LivingIncomingDamageEvent event) {
    // Both checks must pass. Fangs with a non-player owner, or none, keep their original damage.
    if (event.getSource().getDirectEntity() instanceof EvokerFangs fang
        && fang.getOwner() instanceof Player)
      event.setAmount(MasteryScaling.configScaledDamage(event.getAmount(), BALANCE_KEY));
  }
}
