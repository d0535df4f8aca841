package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.RadialWheelScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * The press-and-hold machine behind the tap-vs-hold bindings: a key held for
 * {@link #holdTicks} fires the hold action once; releasing before that taps instead.
 * It samples the raw key state and drains the key's click queue every tick, so clicks
 * queued while a screen is open do not resurface as taps afterwards. A press made while
 * a screen is up never fires an action.
 */
public final class KeyTapHold {
    private final KeyMapping key;
    private final int holdTicks;
    private int heldTicks;
    private boolean wasDown;
    private boolean spent;
    /** Shift state at the press that began the current hold — stable while held/releasing. */
    private boolean shiftAtPress;
    private boolean rawWasDown;

    public KeyTapHold(KeyMapping key, int holdTicks) {
        this.key = key;
        this.holdTicks = holdTicks;
    }

    /** Clears this hold's machine. */
    public void reset() {
        heldTicks = 0;
        wasDown = false;
        spent = false;
        shiftAtPress = false;
        rawWasDown = false;
    }

    /** Shift state at the press currently being resolved — valid until the next press. */
    public boolean pressedWithShift() {
        return shiftAtPress;
    }

    /** 0..1 hold progress for the countdown bar; 0 when not holding. */
    public float heldProgress() {
        return wasDown && !spent ? Math.min(1f, (float) heldTicks / holdTicks) : 0f;
    }

    /**
     * Advances the machine one tick. Runs {@code onHold} once when the key has been held
     * for {@code holdTicks}; runs {@code onTap} when the key is released sooner, or when a
     * click arrived without the key ever being seen down.
     */
    public void tick(Minecraft mc, Runnable onTap, Runnable onHold) {
        boolean rawDown = RadialWheelScreen.keyHeld(key);
        boolean clicked = false;
        while (key.consumeClick()) clicked = true;
        // A click that arrives without the key having been down last tick means the whole
        // press fell between two ticks — recover it as a tap instead of losing it.
        boolean freshClick = clicked && !rawWasDown;
        // Updated only after freshClick is computed, so freshClick compares against the previous
        // tick's raw state.
        rawWasDown = rawDown;

        // Up edge: a spent press may start again on the next press.
        if (!rawDown) spent = false;

        // Only a press made with no screen open counts.
        boolean down = rawDown && mc.screen == null && !spent;
        if (down) {
            // Shift is sampled only on the first counted tick of a press.
            if (!wasDown) shiftAtPress = mc.options.keyShift.isDown();
            // An exact match fires the hold once. Spent then stops counting until the key goes up.
            if (++heldTicks == holdTicks) {
                spent = true;
                onHold.run();
            }
            wasDown = true;
            return;
        }
        // A release seen while a screen is open drops the tap.
        if (mc.screen == null) {
            if (wasDown && heldTicks < holdTicks) {
                // Released before the threshold — a tap.
                onTap.run();
            } else if (!wasDown && !rawDown && freshClick) {
                // The key-down was missed between ticks.
                shiftAtPress = mc.options.keyShift.isDown();
                onTap.run();
            }
        }
        // Any tick that is not counted as down resets the count, including a screen opening
        // mid-hold.
        heldTicks = 0;
        wasDown = false;
    }
}
