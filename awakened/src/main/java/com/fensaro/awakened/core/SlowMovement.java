package com.fensaro.awakened.core;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Slows a slowed player's movement: their movement speed is scaled to 1/divisor through an attribute
 * modifier, and the forward boost of a sprint jump is scaled the same way.
 */
@EventBusSubscriber(modid = "awakened")
public final class SlowMovement {

    /** Id of the movement speed modifier. */
    private static final Identifier SPEED_ID = AwId.of("slowed_movement");
    /** Forward boost of a sprint jump. */
    private static final double SPRINT_JUMP_KICK = 0.2;

    private SlowMovement() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players get the modifier.
        if (event.getEntity() instanceof ServerPlayer player)
            reconcile(player);
    }

    /**
     * Sets the speed modifier from the current divisor every tick: {@code 1/divisor - 1}, or 0 when
     * the player is not slowed.
     */
    private static void reconcile(ServerPlayer player) {
        int divisor = TickFreeze.divisorOf(player);
        // For example, divisor 4 gives 1/4 - 1 = -0.75. As ADD_MULTIPLIED_TOTAL this scales the
        // final speed by 0.25. A divisor of 1 leaves a 0 modifier with no effect.
        double amount = divisor > 1 ? 1.0 / divisor - 1.0 : 0;
        Attrs.set(player, Attributes.MOVEMENT_SPEED, SPEED_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Takes back the part of a slowed player's sprint-jump boost so that only 1/divisor of it remains. */
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity entity = event.getEntity();
        // Only a sprinting player's jump carries the forward boost.
        if (!(entity instanceof Player) || !entity.isSprinting())
            return;
        int divisor = TickFreeze.divisorOf(entity);
        if (divisor < 2)
            return;
        float yaw = entity.getYRot() * Mth.DEG_TO_RAD;
        double lost = SPRINT_JUMP_KICK * (1 - 1.0 / divisor);
        // The boost points along (-sin yaw, cos yaw). Subtracting lost along that direction leaves
        // 1/divisor of it; for example, divisor 4 gives lost 0.15 and leaves 0.05.
        entity.setDeltaMovement(entity.getDeltaMovement().subtract(-Mth.sin(yaw) * lost, 0, Mth.cos(yaw) * lost));
    }
}
