package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.RadialWheelScreen;
import com.fensaro.awakened.core.power.Power;

import net.minecraft.client.Minecraft;

/**
 * A short press of the activate key fires the last slot. Holding it for OPEN_TICKS ticks opens the
 * wheel instead.
 */
public final class AbilityWheelInput {
    private static final int OPEN_TICKS = 2;

    private static int heldTicks;
    private static boolean wheelOpen;
    private static boolean awaitingRelease;
    private static boolean wasDown;

    private AbilityWheelInput() {
    }

    static void handle(Minecraft mc, Power power) {
        boolean clicked = false;
        // Every queued click is drained, so clicks never pile up for later ticks.
        while (AwakenedKeybinds.ACTIVATE.consumeClick()) {
            clicked = true;
        }
        boolean down = RadialWheelScreen.keyHeld(AwakenedKeybinds.ACTIVATE);
        // A fresh press is a new down edge or a queued click.
        boolean fresh = (down && !wasDown) || clicked;
        wasDown = down;
        if (fresh) {
            awaitingRelease = false;
        }

        if (wheelOpen) {
            // While the wheel is on screen it handles the input itself.
            if (mc.screen instanceof RadialWheelScreen) {
                return;
            }
            wheelOpen = false;
            heldTicks = 0;
            awaitingRelease = down && !fresh;   // wheel closed mid-hold
        }
        // Wait for the key to come up before counting a new hold.
        if (awaitingRelease) {
            awaitingRelease = down;
            heldTicks = 0;
            return;
        }
        if (down) {
            if (mc.screen != null) {
                heldTicks = 0;              // a hold caught by a screen must not fire on release
                return;
            }
            // The wheel opens on the second held tick. A shorter hold fires when the key is
            // released.
            if (++heldTicks >= OPEN_TICKS) {
                mc.setScreen(AbilityWheel.create(power));
                wheelOpen = true;
            }
            return;
        }
        // The clicked flag covers a press and release inside one tick, where down is never seen.
        if ((heldTicks > 0 || clicked) && mc.screen == null) {
            AbilityWheel.fireLast(power);
        }
        heldTicks = 0;
    }

    static void reset() {
        heldTicks = 0;
        wheelOpen = false;
        awaitingRelease = false;
        wasDown = false;
    }
}
