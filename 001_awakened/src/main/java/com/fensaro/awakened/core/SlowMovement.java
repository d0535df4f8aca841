/*
 * Slows a server player's movement to match their TickFreeze divisor: each player tick sets a
 * movement-speed modifier, and each sprint jump loses the same share of its forward boost. Both
 * read the divisor fresh each time, so the effect ends as soon as the divisor falls below 2.
 */
package com.fensaro.awakened.core;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Scales a slowed player's movement speed by their tick divisor and takes back the matching share of the
 * sprint-jump boost.
 */
@EventBusSubscriber(modid = "awakened")
public final class SlowMovement {

    /**
     * A fixed modifier id, so each tick replaces the same modifier instead of stacking new ones.
     */
    private static final ResourceLocation SPEED_ID = AwId.of("slowed_movement");

    /** Horizontal boost of a sprint jump, in blocks per tick. */
    private static final double SPRINT_JUMP_KICK = 0.2;

    private SlowMovement() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcile(player);
        }
    }

    /** Sets the speed multiplier to 1/divisor, or removes its effect when not slowed. */
    private static void reconcile(ServerPlayer player) {
        int divisor = TickFreeze.divisorOf(player);
        // Example: divisor 4 gives 1/4 - 1 = -0.75, which as ADD_MULTIPLIED_TOTAL leaves speed at
        // 25 percent; a divisor of 1 or less gives 0, no change.
        double amount = divisor > 1 ? 1.0 / divisor - 1.0 : 0.0;
        Attrs.set(player, Attributes.MOVEMENT_SPEED, SPEED_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Player) || !entity.isSprinting()) {
            return;
        }
        int rate = TickFreeze.divisorOf(entity);
        if (rate < 2) {
            return;
        }
        float yaw = entity.getYRot() * Mth.DEG_TO_RAD;
        // Example: rate 2 keeps half of the 0.2 boost, so 0.1 is taken back; rate 4 takes back
        // 0.15.
        double lost = SPRINT_JUMP_KICK * (1.0 - 1.0 / rate);
        // (-sin yaw, 0, cos yaw) is the direction the player faces, so the subtraction removes
        // boost along the facing direction and leaves vertical speed alone.
        entity.setDeltaMovement(entity.getDeltaMovement()
                .subtract(new Vec3(-Mth.sin(yaw) * lost, 0.0, Mth.cos(yaw) * lost)));
    }
}
