package com.fensaro.awakened.client;

import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client input for grip-controlled abilities: the click claim and the scroll, both sent to the server as actions.
 */
public final class TelekinesisInput {

    private TelekinesisInput() {
    }

    public static void register(IEventBus gameBus) {
        // A click is claimed only while gripping, and the claim sends action 0 for the active
        // slot.
        ClickClaims.add(TelekinesisInput::gripping, () -> send(AbilityActionPayload.FLING));
        gameBus.addListener(TelekinesisInput::onScroll);
    }

    /**
     * While gripping, a scroll is taken from the game and sent as an action instead.
     */
    private static void onScroll(InputEvent.MouseScrollingEvent event) {
        if (!gripping()) return;
        double dy = event.getScrollDeltaY();
        // A scroll with no vertical movement is left to the game and sends nothing.
        if (dy == 0) return;
        event.setCanceled(true);
        // A positive delta means scrolling up and sends action 1. A negative delta sends action 2.
        send(dy > 0 ? AbilityActionPayload.EXTEND : AbilityActionPayload.RETRACT);
    }

    /**
     * The action sent for the active slot: 0 for a claimed click, 1 scrolling up, 2 scrolling down.
     */
    private static void send(int action) {
        // No further payloads go with the action.
        ClientPacketDistributor.sendToServer(
                new AbilityActionPayload(ClientPowerState.get().activeSlot(), action), new CustomPacketPayload[0]);
    }

    /**
     * A grip-controlled ability is the active one and its key held.
     */
    private static boolean gripping() {
        ClientPowerState state = ClientPowerState.get();
        if (!state.awakened()) return false;
        Power power = PowerRegistry.get(state.powerId());
        if (power == null) return false;
        Ability ability = power.ability(state.activeSlot());
        // The key must be held for the active slot itself. A grip ability in that slot with its
        // key up does not take clicks or scrolls.
        return ability != null && ability.usesGripControls() && AbilityKeyInput.heldFor(state.activeSlot());
    }
}
