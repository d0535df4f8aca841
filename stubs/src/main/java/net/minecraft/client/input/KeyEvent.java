package net.minecraft.client.input;

/** Stand-in for net.minecraft.client.input.KeyEvent: a key press with its modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
}
