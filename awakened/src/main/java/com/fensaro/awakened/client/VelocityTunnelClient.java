package com.fensaro.awakened.client;

import com.fensaro.awakened.client.render.VelocityPhaseLayer;
import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Two enforcements while a player is in the tunnel, both gated on the synced state:
 * <ul>
 * <li>Player rendering is cancelled for avatars in the tunnel, except the local player's own
 *     first-person pass during a lane transit, which is made visible and fully lit.</li>
 * <li>The local player's camera is forced to first person while in the tunnel, unless a
 *     {@link ForcedCamera} is active. The previous camera type is restored on exit.</li>
 * </ul>
 */
public final class VelocityTunnelClient {
    /** Whether we are currently forcing first person. */
    private static boolean forced;
    /** The camera type we displaced, restored when the forcing ends. */
    private static CameraType saved;

    private VelocityTunnelClient() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(VelocityTunnelClient::onRenderPlayer);
        gameBus.addListener(VelocityTunnelClient::onClientTick);
    }

    /** Camera enforcement, once per client tick. */
    private static void onClientTick(final ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer local = mc.player;
        boolean inside = local != null && VelocityVisualState.of(local).tunnel()
            // A forced camera takes precedence.
            && !ForcedCamera.active();
        if (inside) {
            // The camera is saved only on the first forced tick, so it holds the pre-tunnel view
            // rather than the forced first person.
            if (!forced) {
                saved = mc.options.getCameraType();
                forced = true;
            }
            // This is re-checked every tick, so switching view inside the tunnel is undone on the
            // next tick.
            if (!mc.options.getCameraType().isFirstPerson()) {
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
        } else if (forced) {
            forced = false;
            if (saved != null) {
                mc.options.setCameraType(saved);
            }
            saved = null;
        }
    }

    /** Cancels rendering of avatars whose visual state says they are in the tunnel. */
    private static void onRenderPlayer(final RenderPlayerEvent.Pre<?> event) {
        AvatarRenderState state = (AvatarRenderState) (Object) event.getRenderState();
        // The state comes from render data, so this applies to every rendered avatar, not just the
        // local one.
        VelocityVisual vis = state.getRenderData(VelocityPhaseLayer.VISUAL);
        if (vis == null || !vis.tunnel()) {
            return;
        }
        // Our own first-person pass during a lane transit stays visible and fully lit; everything else is
        // hidden, shadow included.
        if (ownArms(state)) {
            state.isInvisible = false;
            state.isInvisibleToPlayer = false;
            state.lightCoords = 15728880; // full bright
        } else {
            // Shadow pieces are cleared as well as cancelling the render, so no shadow is left for
            // a hidden avatar.
            state.shadowPieces.clear();
            event.setCanceled(true);
        }
    }

    /** True for the local player's first-person render pass during an active lane transit. */
    private static boolean ownArms(final AvatarRenderState state) {
        LocalPlayer local = Minecraft.getInstance().player;
        // The render state carries only an entity id, so the local player is matched by id.
        return VelocityLaneTransitClient.active() && local != null && state.id == local.getId()
            && state instanceof IAvatarAnimationState anim && anim.playerAnimLib$isFirstPersonPass();
    }
}
