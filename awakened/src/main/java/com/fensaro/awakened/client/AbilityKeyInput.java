package com.fensaro.awakened.client;

import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.Arrays;

import net.minecraft.client.Minecraft;

/**
 * Rebuilds each slot's held and pressed state every client tick from two sources: the quick slot
 * keys and the activate key.
 */
public final class AbilityKeyInput {
    private static final int SLOTS = AwakenedKeybinds.SLOT_KEYS.length;

    /**
     * After markTap a slot reads as down for two ticks, so a tap shorter than a tick still
     * produces one press edge.
     */
    private static final int TAP_TICKS = 2;

    private static final boolean[] held = new boolean[SLOTS];
    private static final boolean[] pressed = new boolean[SLOTS];
    private static final boolean[] quickPrev = new boolean[SLOTS];
    private static boolean activatePrev;
    private static final int[] tapTicks = new int[SLOTS];

    private static int lastDriven = -1;

    private AbilityKeyInput() {
    }

    static void tick(Minecraft mc) {
        // Without a player all state is cleared, so nothing carries into the next world.
        if (mc.player == null) {
            reset();
            return;
        }
        ClientPowerState state = ClientPowerState.get();
        Power power = PowerRegistry.get(state.powerId());

        boolean usable = mc.screen == null;
        boolean activateNow = usable && AwakenedKeybinds.ACTIVATE.isDown();
        boolean quickFires = usable && ClientConfig.QUICK_KEY_MODE.get();
        int active = state.activeSlot();
        for (int slot = 0; slot < SLOTS; slot++) {
            boolean quickNow = quickFires && (AwakenedKeybinds.SLOT_KEYS[slot].isDown() || tapTicks[slot] > 0);
            // The activate key only drives the currently active slot.
            boolean activateDrives = activateNow && slot == active;
            // Pressed is a rising edge of either source. Each source keeps its own previous state,
            // so it yields its own edge.
            pressed[slot] = (quickNow && !quickPrev[slot]) || (activateDrives && !activatePrev);
            held[slot] = quickNow || activateDrives;
            quickPrev[slot] = quickNow;
            // The counter is decremented after it is read. With TAP_TICKS = 2 the slot reads down
            // on this tick and the next one, and is released on the third.
            if (tapTicks[slot] > 0) {
                tapTicks[slot]--;
            }
        }
        activatePrev = activateNow;

        // Release the latch once the driving slot is no longer held or no longer client driven.
        if (lastDriven >= 0 && !(held[lastDriven] && isClientDriven(power, lastDriven))) {
            lastDriven = -1;
        }
        // A fresh press on a client-driven slot latches the controls to that slot.
        for (int slot = 0; slot < SLOTS; slot++) {
            if (pressed[slot] && isClientDriven(power, slot)) {
                lastDriven = slot;
            }
        }
    }

    /**
     * Slots outside the key range are ignored.
     */
    static void markTap(int slot) {
        if (slot >= 0 && slot < SLOTS) {
            tapTicks[slot] = TAP_TICKS;
        }
    }

    static void reset() {
        Arrays.fill(held, false);
        Arrays.fill(pressed, false);
        Arrays.fill(quickPrev, false);
        Arrays.fill(tapTicks, 0);
        activatePrev = false;
        lastDriven = -1;
    }

    public static boolean heldFor(int slot) {
        return slot >= 0 && slot < SLOTS && held[slot];
    }

    public static boolean pressedFor(int slot) {
        return slot >= 0 && slot < SLOTS && pressed[slot];
    }

    /**
     * The slot whose press latched the controls; falls back to the active slot once nothing is driving.
     */
    public static int drivingSlot() {
        return lastDriven >= 0 ? lastDriven : ClientPowerState.get().activeSlot();
    }

    /**
     * The {@link Ability} that owns the current input stream, or {@code null} when not awakened or no power is known.
     */
    public static Ability driving() {
        ClientPowerState state = ClientPowerState.get();
        if (!state.awakened()) {
            return null;
        }
        Power power = PowerRegistry.get(state.powerId());
        return power != null ? power.ability(drivingSlot()) : null;
    }

    /**
     * True while clicks belong to the ability input: the activate key is down, or a held slot
     * uses grip controls or is client driven.
     */
    public static boolean ownsClick(Minecraft mc) {
        if (mc.screen != null) {
            return false;
        }
        if (AwakenedKeybinds.ACTIVATE.isDown()) {
            return true;
        }
        Power power = PowerRegistry.get(ClientPowerState.get().powerId());
        if (power == null) {
            return false;
        }
        // Bounded by both the key count and the ability count, so neither the arrays nor the power
        // are indexed past their end.
        int slots = Math.min(SLOTS, power.abilityCount());
        for (int slot = 0; slot < slots; slot++) {
            Ability ability = power.ability(slot);
            if (held[slot] && ability != null && (ability.usesGripControls() || ability.clientDriven())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClientDriven(Power power, int slot) {
        if (power == null || slot < 0 || slot >= power.abilityCount()) {
            return false;
        }
        Ability ability = power.ability(slot);
        return ability != null && ability.clientDriven();
    }
}
