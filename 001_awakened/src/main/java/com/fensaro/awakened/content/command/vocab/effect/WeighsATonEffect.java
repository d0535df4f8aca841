/*
 * Makes a target heavier by setting a gravity modifier whose factor is the level plus one. For
 * non-player bodies that hover or fly, it also subtracts from vertical speed directly, in
 * proportion to that factor. The modifier is written on every application, even on the ground, so
 * it stays until release sets it back.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * {@code weighs_a_ton}: the target's gravity is multiplied by
 * {@code level + 1} - the opposite of {@code weighs_nothing}, using the
 * same attribute mechanic.
 *
 * <p>Non-player bodies in the air that ignore gravity (no-gravity mobs,
 * flying animals, or bodies not yet falling) are also pulled down
 * directly each application.
 *
 * Removed on {@link #release(LivingEntity)}.
 */
public final class WeighsATonEffect implements Effect {

    /**
     * This id is separate from the weighs_nothing id, so both modifiers can sit on one gravity
     * attribute at once.
     */
    private static final ResourceLocation GRAVITY_ID = AwId.of("command_weighs_a_ton");

    /** Extra downward speed per tick added per gravity multiple to a body
     *  that ignores gravity. */
    private static final double FLIER_PULL_PER_LEVEL = 0.03D;
    /** A vertical speed above this counts as not falling. */
    private static final double HOVERING_DY = -0.05D;

    @Override public String id() { return "weighs_a_ton"; }
    @Override public int unlockLevel() { return 3; }
    @Override public double defaultWeight() { return 15.0; }
    @Override public boolean hasLevel() { return true; }
    @Override public String numberUnit() { return "awakened.command.unit.bare"; }

    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity target,
                         final int level, final int age) {
        // Level 2 gives 3, and levels 0 and 1 both give 2.
        final int times = Math.max(1, level) + 1;
        // The factor is one plus the amount, so writing times - 1 yields a factor of times: level
        // 2 writes 2.0 and gravity becomes three times as strong.
        Attrs.set(target, Attributes.GRAVITY, GRAVITY_ID, times - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // On the ground the extra weight has nothing to do.
        if (target.onGround()) return false;
        // Gravity alone does not bring these bodies down, so pull them
        // down directly in proportion to the weight.
        if (ignoresGravity(target)) {
            final Vec3 v = target.getDeltaMovement();
            // At level 2 the pull is 0.03 × 3 = 0.09 blocks per tick, added to whatever downward
            // speed the body already had.
            target.setDeltaMovement(v.x, v.y - FLIER_PULL_PER_LEVEL * times, v.z);
            // Marks the changed velocity to be sent to clients.
            target.hurtMarked = true;
        }
        // Any airborne target counts as affected, whether or not it was pulled.
        return true;
    }

    /** A non-player outside water and lava that has no gravity, is a
     *  flying animal, or is not yet falling. */
    private static boolean ignoresGravity(final LivingEntity target) {
        // Players and bodies in water or lava are excluded. A body whose y speed is above -0.05
        // counts even with gravity, so a mob at the top of a jump with a y speed of 0 is pulled.
        return !(target instanceof Player) && !target.isInWater() && !target.isInLava()
                && (target.isNoGravity() || target instanceof FlyingAnimal
                || target.getDeltaMovement().y > HOVERING_DY);
    }

    @Override
    public void release(final LivingEntity target) {
        // An amount of 0.0 gives a factor of one, leaving gravity as it was.
        Attrs.set(target, Attributes.GRAVITY, GRAVITY_ID, 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
