/*
 * Draws a three-segment plating bar on item slots for any stack with positive plating rounds.
 * register attaches one shared decorator to every registered item; render then reads the round
 * count, paints a two-pixel-tall black backdrop, and lays one-pixel segments on its top row,
 * plated up to the count and empty after it.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.adamantium.AdamantiumPlating;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;

/**
 * 3-segment armor-plating bar drawn on item slots:
 * dark slate = empty, light steel = plated. Only drawn when
 * {@code AdamantiumPlating.rounds(stack) > 0}.
 */
public final class PlatingBarDecorator implements IItemDecorator {
  private static final int TRACK_X = 2;
  private static final int TRACK_Y = 11;
  private static final int TRACK_W = 13;
  private static final int SEGMENT_GAP = 2;
  /**
   * With a 13-wide track and 2-wide gaps, (13 - 4) / 3 gives 3-wide segments, so BAR_W comes to 9
   * + 4 = 13 and fills the track exactly.
   */
  private static final int SEGMENT_W =
      Math.max(1, (TRACK_W - SEGMENT_GAP * (3 - 1)) / 3);
  private static final int BAR_W = Math.min(TRACK_W,
      3 * SEGMENT_W + SEGMENT_GAP * (3 - 1));

  // Opaque ARGB colours.
  private static final int COLOR_BACKDROP = 0xFF000000;
  private static final int COLOR_PLATED = 0xFFCBD8E6;
  private static final int COLOR_EMPTY = 0xFF566776;

  private static final PlatingBarDecorator INSTANCE = new PlatingBarDecorator();

  private PlatingBarDecorator() {
  }

  public static void register(RegisterItemDecorationsEvent event) {
    for (Item item : BuiltInRegistries.ITEM) event.register(item, INSTANCE);
  }

  // Always returns false, leaving the rest of the item's decorations alone.
  @Override
  public boolean render(GuiGraphics g, Font font, ItemStack stack, int xOffset, int yOffset) {
    int rounds = AdamantiumPlating.rounds(stack);
    if (rounds <= 0) return false;
    int x = xOffset + TRACK_X;
    int y = yOffset + TRACK_Y;
    fill(g, x, y, x + BAR_W, y + 2, COLOR_BACKDROP);
    for (int i = 0; i < 3; i++) {
      int sx = x + i * (SEGMENT_W + SEGMENT_GAP);
      // Segments start at offsets 0, 5 and 10, so with these sizes the last one ends at 13 and
      // none is skipped.
      if (sx + SEGMENT_W > x + TRACK_W) break;
      // With rounds = 2, segments 0 and 1 are plated and segment 2 is empty; any count above 3
      // plates all three.
      fill(g, sx, y, sx + SEGMENT_W, y + 1, i < rounds ? COLOR_PLATED : COLOR_EMPTY);
    }
    return false;
  }

  private static void fill(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
    g.fill(x0, y0, x1, y1, color);
  }
}
