package net.minecraft.client.input;

/** Stand-in for net.minecraft.client.input.MouseButtonEvent: a click at a GUI position. */
public record MouseButtonEvent(double x, double y, int button) {
}
