package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;

/**
 * The hue a Velocity rolls once and keeps, stored as a power var.
 */
public final class VelocityColor {

  private static final String VAR = "velocity_color";
  /**
   * Any negative stored value means no colour has been rolled yet.
   */
  private static final float UNSET = -1.0F;

  private VelocityColor() {
  }

  /**
   * The hue to colour with: the rolled colour, or {@link VelocityPalette#DEFAULT_DYE} before any colour is rolled.
   */
  public static DyeColor of(final PowerData data) {
    final float stored = data == null ? UNSET : data.var(VAR, UNSET);
    if (stored < 0.0F) {
      return VelocityPalette.DEFAULT_DYE;
    }
    // The var is a float, so it is rounded back to the dye id.
    return DyeColor.byId(Math.round(stored));
  }

  /** Whether this Velocity has a colour yet. */
  public static boolean rolled(final PowerData data) {
    return data != null && data.var(VAR, UNSET) >= 0.0F;
  }

  /** Write the hue to the power var and sync the client onto it. */
  public static DyeColor set(final ServerPlayer player, final DyeColor dye) {
    // Null input writes nothing and reports the default dye.
    if (player == null || dye == null) {
      return VelocityPalette.DEFAULT_DYE;
    }
    PowerService.data(player).setVar(VAR, dye.getId());
    VelocityVisualState.sync(player);
    return dye;
  }

  /** Roll a fresh hue uniformly over all dyes and sync the client. */
  public static DyeColor roll(final ServerPlayer player) {
    final DyeColor[] all = DyeColor.values();
    // Uniform over every dye, so a reroll can produce the current colour again.
    return set(player, all[player.getRandom().nextInt(all.length)]);
  }

  /**
   * Roll a colour only when {@link #rolled} is false, so an existing colour is never rerolled.
   */
  public static void rollIfUnset(final ServerPlayer player, final PowerData data) {
    if (!rolled(data)) {
      roll(player);
    }
  }

  /** The chat message naming the new colour. */
  public static Component recoloured(final DyeColor dye) {
    return Component.translatable("awakened.velocity.recolored",
        Component.translatable("color.minecraft." + dye.getSerializedName()));
  }
}
