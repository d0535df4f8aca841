package com.fensaro.awakened.client.screen.wheel;

import com.fensaro.awakened.client.screen.RadialWheelScreen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * How the ring looks: its layout, hit-testing and drawing.
 */
public interface WheelSkin {

    /** Computes the ring's geometry for the given screen size and option count. */
    void layout(int width, int height, int count);

    /** The wedge under (dx, dy) relative to centre, or -1 over the hub / nothing. */
    int hover(double dx, double dy);

    /**
     * hovered is a value returned by hover, or -1. Options are matched to wedges by index, and
     * layout must have run first.
     */
    void draw(GuiGraphics g, Font font, List<RadialWheelScreen.RadialOption> options, int hovered);
}
