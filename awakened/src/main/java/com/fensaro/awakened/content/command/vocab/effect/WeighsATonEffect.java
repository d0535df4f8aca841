package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Weighs a Ton — multiplies the body's gravity by {@code level + 1} (at least 2) through an
 * {@link AttributeModifier.Operation#ADD_MULTIPLIED_TOTAL} modifier on {@link Attributes#GRAVITY}.
 *
 * <p>Non-player bodies the attribute can't pull (no-gravity bodies, {@link FlyingAnimal}s, or anything not falling
 * fast) are pushed downward directly each tick instead.
 */
public final class WeighsATonEffect implements Effect {

    private static final Identifier GRAVITY_ID = AwId.of("command_weighs_a_ton");
    private static final double FLIER_PULL_PER_LEVEL = 0.03;
    private static final double HOVERING_DY = -0.05;

    @Override public String id() { return "weighs_a_ton"; }
    @Override public int unlockLevel() { return 3; }
    @Override public double defaultWeight() { return 15; }
    @Override public boolean hasLevel() { return true; }
    @Override public String numberUnit() { return "awakened.command.unit.bare"; }

    @Override
    public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // Example: level 0 or 1 gives times 2 and amount 1.0, so gravity is doubled; level 3 gives
        // times 4 and amount 3.0.
        int times = Math.max(1, level) + 1;
        Attrs.set(target, Attributes.GRAVITY, GRAVITY_ID, times - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // The modifier is set before this check, so it stays in place while grounded even though
        // apply reports false.
        if (target.onGround()) {
            return false;
        }
        if (ignoresGravity(target)) {
            // The attribute can't pull these — haul them down directly.
            Vec3 v = target.getDeltaMovement();
            // The extra pull grows with times, e.g. 0.03 × 4 = 0.12 per tick at level 3.
            target.setDeltaMovement(v.x, v.y - FLIER_PULL_PER_LEVEL * times, v.z);
            target.hurtMarked = true;
        }
        return true;
    }

    /** A non-player body out of water and lava that has no gravity, flies, or isn't falling fast. */
    private static boolean ignoresGravity(LivingEntity target) {
        // Players and bodies in water or lava never get the direct push, only the attribute.
        if (target instanceof Player || target.isInWater() || target.isInLava()) {
            return false;
        }
        // A vertical speed above -0.05 (rising, hovering or falling slowly) counts as not falling
        // fast.
        return target.isNoGravity() || target instanceof FlyingAnimal || target.getDeltaMovement().y > HOVERING_DY;
    }

    @Override
    public void release(LivingEntity target) {
        // With ADD_MULTIPLIED_TOTAL an amount of 0.0 multiplies gravity by 1.
        Attrs.set(target, Attributes.GRAVITY, GRAVITY_ID, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
