package com.fensaro.awakened.client;

import com.fensaro.awakened.core.net.AbilityActionPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Upheave's input: sends the upheave action once per jump-key press while the geokinetic power's
 * upheave slot is active and the player is airborne.
 */
public final class EarthUpheaveInput {

    /**
     * This must match the power's upheave slot index on the server.
     */
    private static final int UPHEAVE_SLOT = 1;

    /** Whether the jump key was held last tick (edge detection). */
    private static boolean jumpHeld;

    private EarthUpheaveInput() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(EarthUpheaveInput::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        // Edge-triggered: fires once per press of the jump key while riding.
        boolean down = riding(mc) && mc.options.keyJump.isDown();

        // Holding jump sends only once. Because landing makes down false, holding jump through a
        // landing and takeoff fires again once airborne.
        if (down && !jumpHeld) {
            ClientPacketDistributor.sendToServer(
                    new AbilityActionPayload(UPHEAVE_SLOT, AbilityActionPayload.VAULT));
        }

        jumpHeld = down;
    }

    private static boolean riding(Minecraft mc) {
        // An open screen blocks the input, so typing a space in a text field never triggers it.
        if (mc.player == null || mc.screen != null) return false;

        ClientPowerState state = ClientPowerState.get();
        return state.awakened()
                && "geokinetic".equals(state.livePowerId())
                && state.activeSlot() == UPHEAVE_SLOT
                // Only while airborne.
                && !mc.player.onGround();
    }
}
