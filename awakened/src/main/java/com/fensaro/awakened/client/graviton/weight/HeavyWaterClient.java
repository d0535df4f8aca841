package com.fensaro.awakened.client.graviton.weight;

import com.fensaro.awakened.client.ClientPowerState;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Client-side extra sinking for the local player while sprinting in water with the graviton power
 * at a high enough resource tier.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class HeavyWaterClient {

    /** Minimum resource tier for the extra sinking. */
    private static final int FLOOR_TIER = 2;

    private HeavyWaterClient() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player self = event.getEntity();
        Minecraft mc = Minecraft.getInstance();
        // Player ticks fire on the client for other players too; only the local player is pushed
        // down here.
        if (self != mc.player || !self.isInWater() || !self.isSprinting()) {
            return;
        }
        var state = ClientPowerState.get();
        // Constant first, so a missing power id just fails the check.
        if (!"graviton".equals(state.livePowerId()) || state.resourceTier() < FLOOR_TIER) {
            return;
        }
        Vec3 v = self.getDeltaMovement();
        // Adds a sixteenth of gravity each tick; with the default 0.08 that is 0.005 blocks per
        // tick.
        self.setDeltaMovement(v.x, v.y - self.getAttributeValue(Attributes.GRAVITY) / 16.0, v.z);
    }
}
