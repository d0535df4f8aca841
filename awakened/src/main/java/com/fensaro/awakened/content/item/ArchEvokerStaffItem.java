/*
 * On the server, a cast is refused while the item is on cooldown. Otherwise it raises a line of
 * FANG_COUNT fangs from the caster toward the point aimed at within FANG_RANGE, then starts the
 * cooldown and swings the hand. The fangs' damage is rescaled as it lands by ArchEvokerStaffFangs.
 * On the client, use only reports success.
 */
package com.fensaro.awakened.content.item;

import com.fensaro.awakened.content.entity.archevoker.ArchEvokerMoves;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.progression.BalanceKeyed;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Arch-Evoker's staff, issued to the player: use it and a line of fangs erupts toward where the player is looking.
 * Damage is scaled by {@code ArchEvokerStaffFangs.onIncomingDamage} before the fang hits anyone.
 */
public final class ArchEvokerStaffItem extends Item implements BalanceKeyed {

  /** Cooldown between casts, in ticks. */
  private static final int FANG_COOLDOWN = 55;

  /** Aim reach passed to {@link AimUtil#aimedPosition}. */
  private static final double FANG_RANGE = 22;

  /** Fangs per cast. */
  private static final int FANG_COUNT = 11;

  public ArchEvokerStaffItem(Item.Properties properties) {
    super(properties);
  }

  @Override
  public List<String> balanceKeys() {
    // Reports the key that ArchEvokerStaffFangs scales fang damage by.
    return List.of(ArchEvokerStaffFangs.BALANCE_KEY);
  }

  @Override
  public InteractionResult use(Level level, Player player, InteractionHand hand) {
    ItemStack held = player.getItemInHand(hand);
    if (player instanceof ServerPlayer sp) {
      if (sp.getCooldowns().isOnCooldown(held))
        return InteractionResult.FAIL;
      castFangLine(sp);
      // Set after the cast: 55 ticks is 2.75 seconds at 20 ticks per second.
      sp.getCooldowns().addCooldown(held, FANG_COOLDOWN);
      sp.swing(hand);
      return InteractionResult.SUCCESS;
    }
    // The client always reports success; the server path above decides whether anything is cast.
    return InteractionResult.SUCCESS;
  }

  private void castFangLine(ServerPlayer sp) {
    ServerLevel level = Dmg.serverLevel(sp);
    Vec3 aim = AimUtil.aimedPosition(sp, FANG_RANGE);
    // The fang line runs from the caster's position toward the aimed point.
    ArchEvokerMoves.fangLineToward(level, sp, sp.position(), aim, FANG_COUNT, 1.6, 1.5, 1);
    // The cast sound plays at the caster's position, not at the aimed point.
    Fx.sound(level, sp.position(), SoundEvents.EVOKER_CAST_SPELL, net.minecraft.sounds.SoundSource.PLAYERS,
        1f, 1f);
  }
}
