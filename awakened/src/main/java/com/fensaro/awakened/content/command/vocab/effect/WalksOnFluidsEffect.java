package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.CommandSupport;
import com.fensaro.awakened.content.command.vocab.Clash;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Posture;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.Trigger;
import com.fensaro.awakened.core.FluidFooting;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Walks on Fluids — the body can stand on the surface of fluids, held up through {@link FluidFooting}. Sneaking
 * lets it sink; a body wading in a still fluid is lifted back out.
 */
public final class WalksOnFluidsEffect implements Effect {

    /** Upward speed given to a wading body. */
    private static final double RISE_SPEED = 0.4;

    @Override public String id() { return "walks_on_fluids"; }
    @Override public boolean hostile() { return false; }
    @Override public int unlockLevel() { return 3; }
    @Override public double defaultWeight() { return 10; }

    @Override
    public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // Called on every apply, before the sneak check.
        FluidFooting.holdUp(target);
        // While sneaking, no lift is given and apply reports false.
        if (target.isShiftKeyDown()) return false;

        if (FluidFooting.wading(target) && FluidFooting.stillAtFeet(target)) {
            // Only lift while not already moving up — never cut a jump short.
            Vec3 motion = CommandSupport.motion(target);
            if (motion.y <= 0) {
                // Only the vertical speed is replaced, so horizontal motion carries over;
                // hurtMarked has the new velocity sent to the client.
                target.setDeltaMovement(motion.x, RISE_SPEED, motion.z);
                target.hurtMarked = true;
            }
            return true;
        }
        // Otherwise the result is whether the body stands on a fluid surface.
        return FluidFooting.standingOnFluid(target);
    }

    @Override
    public void release(LivingEntity target) {
        FluidFooting.letGo(target);
    }

    /** Sneaking sinks the body, so a sneaking trigger on a caster-bound target clashes. */
    @Override
    public Clash clash(Target target, Effect effect, Trigger trigger) {
        // Clashes only when the target moves with the caster and the trigger includes sneaking.
        return target.movesWithCaster() && trigger.postures().contains(Posture.SNEAKING)
                ? Clash.SNEAK_SINKS : null;
    }
}
