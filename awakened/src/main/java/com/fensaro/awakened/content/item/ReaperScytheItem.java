package com.fensaro.awakened.content.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Reaper's Scythe — forwards swings and landed hits to {@link ReaperScytheAnimator}.
 */
public final class ReaperScytheItem extends Item {
    public ReaperScytheItem(Properties properties) {
        super(properties);
    }

    /** Every swing by a player wielder — the animator reaps and throttles on its own clock. */
    private static void swing(LivingEntity entity) {
        // Only server players; swings by other entities or on the client do nothing.
        if (entity instanceof ServerPlayer player) {
            ReaperScytheAnimator.onSwing(player);
        }
    }

    /** Every landed hit — the animator fires its sweep only on a charged swing (charge &ge; 0.9). */
    private static void hit(LivingEntity target, LivingEntity attacker) {
        // Mobs landing hits with the scythe get no sweep.
        if (attacker instanceof ServerPlayer player) {
            ReaperScytheAnimator.onHit(player, target);
        }
    }

    @Override
    public boolean onEntitySwing(ItemStack stack, LivingEntity entity, InteractionHand hand) {
        swing(entity);
        return false;   // proceed with the normal swing
    }

    @Override
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Every landed hit goes on; the charge check happens in the animator.
        hit(target, attacker);
    }
}
