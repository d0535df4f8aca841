/*
 * Forces the camera to first person while the local player is in the velocity tunnel, and hides
 * tunnelling players when they render. onClientTick saves the camera type on entry and restores it
 * on exit. onRenderPlayer cancels every render of a tunnelling player except the local player's
 * first-person pass during a lane transit; for that pass it clears the invisible flag and sets
 * lifted. restoreInvisible runs at the next Pre, at Post and on each client tick to re-hide the
 * local player. None of this happens until register has added the listeners to the game bus.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * The velocity tunnel presentation: while the local player is in the tunnel the
 * camera is forced to first person, and player rendering is cancelled except
 * for the local player's own first-person pass during a lane transit.
 *
 * <p>The previous camera type is saved when forcing begins and restored once
 * the tunnel ends.
 */
public final class VelocityTunnelClient {

    /**
     * True from saving the camera type until restoring it; it keeps later ticks from overwriting
     * saved with the forced first-person type.
     */
    private static boolean forced;
    /**
     * Non-null only while forcing, once it has been saved.
     */
    private static CameraType saved;
    /** True while we lifted {@code setInvisible} for the first-person pass. */
    private static boolean lifted;

    private VelocityTunnelClient() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(VelocityTunnelClient::onRenderPlayer);
        gameBus.addListener(VelocityTunnelClient::onClientTick);
        // Re-hide the local player once its render pass has finished.
        gameBus.addListener(VelocityTunnelClient::onRenderPlayerPost);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        restoreInvisible(); // belt-and-braces: never leave an avatar un-hidden
        var mc = Minecraft.getInstance();
        LocalPlayer local = mc.player;
        // An active ForcedCamera suspends tunnel forcing; the saved camera is then restored as if
        // the tunnel had ended.
        boolean inside = local != null
                && VelocityVisualState.of(local).tunnel()
                && !ForcedCamera.active();

        if (inside) {
            // Saved only on the first forced tick, since later ticks would capture the
            // already-forced first person.
            if (!forced) {
                saved = mc.options.getCameraType();
                forced = true;
            }
            // Re-applied every tick, so switching view inside the tunnel is undone on the next
            // tick.
            if (!mc.options.getCameraType().isFirstPerson()) {
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
        } else if (forced) {
            forced = false;
            // Restored and then cleared, so the next entry saves afresh.
            if (saved != null) mc.options.setCameraType(saved);
            saved = null;
        }
    }

    private static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Anything lifted for a previous pass is hidden again first.
        restoreInvisible();

        Player player = event.getEntity();
        // Players not in the tunnel render normally.
        if (!VelocityVisualState.of(player).tunnel()) return;

        // Make the local player visible only for its own first-person pass;
        // every other render of a tunnelling player is cancelled.
        if (ownArms(player)) {
            // Cleared for this pass only; lifted tells restoreInvisible to hide the player again.
            player.setInvisible(false);
            lifted = true;
            return;
        }

        // Cancelling Pre skips this player's render for the frame.
        event.setCanceled(true);
    }

    /** The pass is done; put the avatar's invisibility back. */
    private static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        restoreInvisible();
    }

    private static void restoreInvisible() {
        // Nothing to undo unless this class cleared the flag.
        if (!lifted) return;
        lifted = false;
        LocalPlayer local = Minecraft.getInstance().player;
        // Re-hidden only while the local player is still in the tunnel.
        if (local != null && VelocityVisualState.of(local).tunnel()) {
            local.setInvisible(true);
        }
    }

    /**
     * True only for the local player's own first-person pass during a lane
     * transit, as reported by {@link FirstPersonMode#isFirstPersonPass()}.
     */
    private static boolean ownArms(Player player) {
        return VelocityLaneTransitClient.active()
                && player == Minecraft.getInstance().player
                && FirstPersonMode.isFirstPersonPass();
    }
}
