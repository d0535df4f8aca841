package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Lands Softly — falls deal no damage, and the distance already fallen is forgiven. */
public final class LandsSoftlyEffect implements Effect {
    /**
     * apply and release both address the fall modifier by this one id.
     */
    private static final Identifier NO_FALL_ID = AwId.of("command_lands_softly");

    /** A forgiven fall shorter than this does not count as the word having done anything. */
    private static final double WORKED_FALL = 0.6;

    @Override
    public String id() {
        return "lands_softly";
    }

    @Override
    public boolean hostile() {
        return false;
    }

    @Override
    public int unlockLevel() {
        return 1;
    }

    @Override
    public double defaultWeight() {
        return 5;
    }

    @Override
    public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // -1 total multiplier cancels fall damage entirely.
        Attrs.set(target, Attributes.FALL_DAMAGE_MULTIPLIER, NO_FALL_ID, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // The distance already fallen is forgiven too; a standing body's fallDistance is ~0.
        double fallen = target.fallDistance;
        // fallDistance was read before this reset, and the saved value decides the return.
        target.resetFallDistance();
        // A forgiven fall of 0.6 or less, such as stepping off a slab, does not count as the word
        // having worked.
        return fallen > WORKED_FALL;
    }

    // Fall damage returns to normal.
    @Override
    public void release(LivingEntity target) {
        // With ADD_MULTIPLIED_TOTAL an amount of 0 multiplies by 1 and leaves fall damage
        // unchanged.
        Attrs.set(target, Attributes.FALL_DAMAGE_MULTIPLIER, NO_FALL_ID, 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
