/*
 * Lets a target fall without harm while the effect holds. Each tick sets a fall-damage modifier
 * that scales the total to zero and resets the fall distance built up so far. release sets the
 * modifier's amount back to zero, so fall damage is counted in full again.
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

/**
 * {@code lands_softly}: removes the keeper's fall damage by zeroing the fall-damage multiplier for the duration.
 */
public final class LandsSoftlyEffect implements Effect {
    private static final ResourceLocation NO_FALL_ID = AwId.of("command_lands_softly");
    /**
     * Fall distance above which clearing it counts as the effect having acted.
     */
    private static final double WORKED_FALL = 0.6;

    @Override public String id()         { return "lands_softly"; }
    @Override public boolean hostile()   { return false; }
    @Override public int unlockLevel()   { return 1; }
    @Override public double defaultWeight()  { return 5.0; }

    @Override public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // With ADD_MULTIPLIED_TOTAL the total is multiplied by 1 + amount, so −1.0 makes it zero;
        // the modifier is set again on every tick.
        Attrs.set(target, Attributes.FALL_DAMAGE_MULTIPLIER, NO_FALL_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        double fallen = target.fallDistance;
        // Clear the fall built up so far.
        target.resetFallDistance();
        // Success is reported only when a real fall was cleared: a fall of 0.4 blocks returns
        // false, while 2 blocks returns true.
        return fallen > WORKED_FALL;
    }

    @Override public void release(LivingEntity target) {
        // An amount of 0.0 multiplies by 1, which leaves fall damage as it was without the effect.
        Attrs.set(target, Attributes.FALL_DAMAGE_MULTIPLIER, NO_FALL_ID, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
