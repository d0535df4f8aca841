/*
 * Draws a three-segment plating bar across every item slot whose stack has adamantium plating
 * rounds. One lit segment shows per remaining round, over a black backdrop.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.adamantium.AdamantiumPlating;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;

public final class PlatingBarDecorator implements IItemDecorator {

    private static final int TRACK_X = 2;
    private static final int TRACK_Y = 11;
    private static final int TRACK_W = 13;
    private static final int SEGMENT_GAP = 2;
    /**
     * SEGMENT_W = max(1, (13 - 2 * 2) / 3) = 3, and BAR_W = min(13, 3 * 3 + 2 * 2) = 13, so the
     * three segments fill the track exactly.
     */
    private static final int SEGMENT_W = Math.max(1,
            (TRACK_W - (3 - 1) * SEGMENT_GAP) / 3);
    private static final int BAR_W = Math.min(TRACK_W,
            3 * SEGMENT_W + (3 - 1) * SEGMENT_GAP);

    private static final int COLOR_BACKDROP = 0xFF000000;

    private static final int COLOR_PLATED = 0xFFCBD8E6;

    private static final int COLOR_EMPTY = 0xFF566776;

    private static final PlatingBarDecorator INSTANCE = new PlatingBarDecorator();

    private PlatingBarDecorator() {}

    public static void register(RegisterItemDecorationsEvent event) {
        // Registered on every item, since any stack can carry plating rounds.
        for (net.minecraft.world.item.Item item : BuiltInRegistries.ITEM) {
            event.register(item, INSTANCE);
        }
    }

    @Override
    public boolean render(GuiGraphics g, net.minecraft.client.gui.Font font,
                          ItemStack stack, int xOffset, int yOffset) {

        int rounds = AdamantiumPlating.rounds(stack);
        // Stacks with no rounds draw nothing.
        if (rounds <= 0) return false;
        int left = xOffset + TRACK_X;
        int top = yOffset + TRACK_Y;

        // The backdrop is 2 pixels tall, while the segments below cover only its top row, leaving
        // a dark line under them.
        fill(g, left, top, left + BAR_W, top + 2, COLOR_BACKDROP);

        // One segment per plating round, lit while the round remains.
        for (int i = 0; i < 3; i++) {
            int x = left + i * (SEGMENT_W + SEGMENT_GAP);
            // Stops any segment that would run past the track if the constants change.
            if (x + SEGMENT_W > left + TRACK_W) break;
            // With two rounds, segments 0 and 1 are lit and segment 2 is dim; more than three
            // rounds still lights only three.
            fill(g, x, top, x + SEGMENT_W, top + 1, i < rounds ? COLOR_PLATED : COLOR_EMPTY);
        }
        return false;
    }

    private static void fill(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Draws every rectangle in the GUI overlay render type.
        g.fill(RenderType.guiOverlay(), x0, y0, x1, y1, color);
    }
}
