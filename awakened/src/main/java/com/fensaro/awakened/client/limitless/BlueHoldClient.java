/*
 * Steers the local player's own motion toward the Blue hold target each client tick. BlueHoldState
 * supplies whether a hold is live, its start tick and its target. A change of start tick starts a
 * new hold and resets the step counter and the done flag. Steering stops for the rest of that hold
 * once the player arrives or the key is released. Logging out resets all three statics.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.OwnAbilityKey;
import com.fensaro.awakened.content.limitless.blue.BlueHoldState;
import com.fensaro.awakened.content.limitless.blue.BlueMotion;
import com.fensaro.awakened.core.PulledBody;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Blue hold, client side: while the key is held, {@link BlueMotion} steers the local
 *  player's own motion towards the hold target each tick until it arrives. */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class BlueHoldClient {
    private BlueHoldClient() { }

    /** Start tick of the hold being flown; -1 when there is none. */
    private static int hold = -1;

    /** Ticks flown into the current hold. */
    private static int ticks;

    /** Set once the hold has arrived or the key was released; no more steering. */
    private static boolean done;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.isPaused()) {
            return;
        }
        BlueHoldState state = BlueHoldState.of(p);
        // Resetting to -1 means the next live hold always registers as new, even if its start tick
        // matches the old one.
        if (!state.live()) {
            hold = -1;
            return;
        }
        // A different start tick marks a new hold.
        if (state.started() != hold) {
            hold = state.started();
            ticks = 0;
            done = false;
        }
        // Once done is set it stays set until the start tick changes, so pressing the key again
        // during the same hold does not resume steering.
        if (done || !OwnAbilityKey.held("limitless_blue")) {
            // Finished or key released: stop steering for the rest of this hold.
            done = true;
            return;
        }
        // This tick is skipped without setting done, so steering picks up again once the let-go
        // condition clears.
        if (PulledBody.mustLetGo(p)) {
            return;
        }
        Vec3 target = state.target();
        if (BlueMotion.arrived(p.position(), target, 0)) {
            done = true;
            return;
        }
        // ticks++ passes the current count and then increments it, so the first steered step
        // receives 0.
        p.setDeltaMovement(BlueMotion.step(p.position(), p.getDeltaMovement(), target, ticks++));
        // Fall distance is cleared on every steered tick, so the steered flight builds up none.
        p.resetFallDistance();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // These statics outlive the connection, so they are reset here, and the next session
        // starts with no hold.
        hold = -1;
        ticks = 0;
        done = false;
    }
}
