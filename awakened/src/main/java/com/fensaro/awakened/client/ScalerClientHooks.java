/*
 * Scaler input hooks for the client. Each tick, a struggle payload is sent on the moment jump is
 * pressed while the player is restrained. register also pairs ScalerClientState::seizing with
 * throwSeized in ClickClaims. throwSeized sends a THROW action for the ability slot whose id is
 * "clamber_seize".
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.net.StrugglePayload;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class ScalerClientHooks {

    private ScalerClientHooks() {}

    private static boolean jumpHeld;

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ScalerClientHooks::onClientTick);
        ClickClaims.add(ScalerClientState::seizing, ScalerClientHooks::throwSeized);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player, the state and jumpHeld are cleared so stale restraint does not carry
        // into the next world, and the first press there counts as new.
        if (mc.player == null) {
            ScalerClientState.reset();
            jumpHeld = false;
            return;
        }
        // Jump counts only while no screen is open. Storing it in jumpHeld every tick means
        // holding the key sends one struggle per press, not one per tick.
        boolean down = mc.options.keyJump.isDown() && mc.screen == null;
        if (down && !jumpHeld && ScalerClientState.restrained()) {
            send(StrugglePayload.INSTANCE);
        }
        jumpHeld = down;
    }

    private static void throwSeized() {
        int slot = seizeSlot();
        if (slot >= 0) send(new AbilityActionPayload(slot, AbilityActionPayload.THROW));
    }

    /**
     * Finds the slot by ability id. It returns -1 when no power is registered under the current id
     * or no ability matches, and in that case throwSeized sends nothing.
     */
    private static int seizeSlot() {
        Power power = PowerRegistry.get(ClientPowerState.get().powerId());
        if (power == null) return -1;
        for (int slot = 0; slot < power.abilityCount(); slot++) {
            if ("clamber_seize".equals(power.ability(slot).id())) return slot;
        }
        return -1;
    }

    private static void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload, new CustomPacketPayload[0]);
    }
}
