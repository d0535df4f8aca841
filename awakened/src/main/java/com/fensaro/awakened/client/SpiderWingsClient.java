package com.fensaro.awakened.client;

import com.fensaro.awakened.content.spider.SpiderVisualState;
import com.fensaro.awakened.content.spider.WebWingsAbility;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Client bookkeeping for Web Wings: firework boosts while gliding and the glide hitbox of every
 * player in the client level.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class SpiderWingsClient {
    private SpiderWingsClient() {
    }

    /** Fireworks boost the local player's web glide the way they boost elytra flight. */
    @SubscribeEvent
    static void onFireworkBoost(PlayerInteractEvent.RightClickItem event) {
        // The boost goes to the local controller, so only our own client-side click may trigger
        // it.
        if (!event.getLevel().isClientSide() || event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        // The event isn't cancelled, so the rocket's usual item use still proceeds.
        if (event.getItemStack().is(Items.FIREWORK_ROCKET) && SpiderSwingController.gliding()) {
            SpiderSwingController.fireworkBoost();
        }
    }

    /** Whether a player glides, as seen on the client. */
    private static boolean isGlidingClient(Player player) {
        // The local player uses its own controller state; remote players use their replicated visual state.
        return player == Minecraft.getInstance().player ? SpiderSwingController.gliding()
                : SpiderVisualState.get(player).gliding();
    }

    /** Gliding players on the client get the glide dimensions (hitbox and eye height). */
    @SubscribeEvent
    static void onEntitySize(EntityEvent.Size event) {
        // Only the client's view is resized. The server's size events are left as they are.
        if (event.getEntity() instanceof Player player
                && player.level() != null && player.level().isClientSide()
                && isGlidingClient(player)) {
            event.setNewSize(WebWingsAbility.glideDimensions(player));
        }
    }

    /**
     * Refreshes the dimensions of any player whose current hitbox or eye height doesn't match what
     * its glide state calls for, in case a size event was missed.
     */
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        for (Player player : mc.level.players()) {
            // Players who aren't gliding are checked against their pose's normal dimensions, so a
            // leftover glide hitbox is dropped once gliding ends.
            EntityDimensions want = isGlidingClient(player) ? WebWingsAbility.glideDimensions(player)
                    : player.getDimensions(player.getPose());
            // The comparison is exact. A refresh runs only on a mismatch, so in steady state each
            // player costs two comparisons.
            if (player.getBbHeight() != want.height() || player.getEyeHeight() != want.eyeHeight()) {
                player.refreshDimensions();
            }
        }
    }
}
