/*
 * Widens the local player's field of view in proportion to horizontal speed. This applies only
 * while the player is awakened with the "ruin" power and either the ruin_rush or ruin_rush_drag
 * clip is playing.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.AwId;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

public final class RuinRushClient {

    private static final Identifier RUSH_CLIP = AwId.of("ruin_rush");
    private static final Identifier DRAG_CLIP = AwId.of("ruin_rush_drag");

    private RuinRushClient() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RuinRushClient::onComputeFov);
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || event.getPlayer() != mc.player || !isRuin()) return;
        if (!AwakenedAnimations.isPlaying(mc.player.getId(), RUSH_CLIP)
                && !AwakenedAnimations.isPlaying(mc.player.getId(), DRAG_CLIP)) return;

        // widen is 0 at a horizontal speed of 0.45 or less and rises linearly to 1 at 0.9. For
        // example, 0.675 gives 0.5, which multiplies the existing modifier by 1.06; the most it
        // can add is ×1.12. It stacks on whatever earlier listeners have set.
        double speed = mc.player.getDeltaMovement().horizontalDistance();
        float widen = (float) Mth.clamp((speed - 0.45) / 0.45, 0.0, 1.0);
        if (widen > 0f) event.setNewFovModifier(event.getNewFovModifier() * (1f + 0.12f * widen));
    }

    /**
     * Requires both the awakened flag and the "ruin" power id.
     */
    private static boolean isRuin() {
        ClientPowerState state = ClientPowerState.get();
        return state.awakened() && "ruin".equals(state.powerId());
    }
}
