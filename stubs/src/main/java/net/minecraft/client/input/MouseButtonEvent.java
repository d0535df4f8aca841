package net.minecraft.client.input;

/** Stand-in for net.minecraft.client.input.MouseButtonEvent: a click at a GUI position, with the modifier keys held (bit 1: shift). */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public MouseButtonEvent(double x, double y, int button) { this(x, y, button, 0); }

    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
}
