package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

/** Stand-in for net.minecraft.client.MouseHandler: where the cursor is, in window pixels; the host moves it. */
public class MouseHandler {
    private double xpos = -1, ypos = -1;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public double getScaledXPos(Window window) { return xpos * Minecraft.getInstance().guiWidth() / window.getWidth(); }
    public double getScaledYPos(Window window) { return ypos * Minecraft.getInstance().guiHeight() / window.getHeight(); }

    /** The cursor moves to (x, y) in window pixels. */
    public void onMove(double x, double y) {
        xpos = x;
        ypos = y;
    }

    /** A screen opens: the cursor is let go at the middle of the window. */
    public void releaseMouse() { onMove(Minecraft.getInstance().getWindow().getWidth() / 2.0, Minecraft.getInstance().getWindow().getHeight() / 2.0); }
}
