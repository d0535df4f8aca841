package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Clash;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.content.command.vocab.Trigger;
import com.fensaro.awakened.content.graviton.GravitySupport;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared base for the drag words: the target drifts along the line between it and
 * the caster.
 *
 * <p>The sign is all that differs between subclasses: a positive sign pulls the
 * target toward the caster, a negative one pushes it away. A pull stops a block
 * short of the caster and never overshoots. The caster, and anything carrying the
 * caster, is never moved.</p>
 */
public abstract class DragEffect implements Effect {
    /** Pull strength per level. */
    private static final double STRENGTH_PER_LEVEL = 0.15;
    /** Below this squared speed the target counts as no longer moved. */
    private static final double WORKED_SQR = 1.0E-4;
    /** The pull stops this many blocks short of the caster. */
    private static final double STOP_SHORT = 1.0;

    private final String id;
    private final double sign;

    /**
     * A positive sign pulls and is limited by the stop-short gap; a negative one pushes with no
     * limit. The sign's size also scales the strength.
     */
    protected DragEffect(final String id, final double sign) {
        this.id = id;
        this.sign = sign;
    }

    @Override
    public final String id() {
        return id;
    }

    @Override
    public final int unlockLevel() {
        return 3;
    }

    @Override
    public final double defaultWeight() {
        return 15;
    }

    @Override
    public final boolean hasLevel() {
        return true;
    }

    @Override
    public final boolean supports(final TargetKind kind) {
        // You cannot drag yourself.
        return kind != TargetKind.SELF;
    }

    @Override
    public final boolean apply(final ServerPlayer caster, final LivingEntity target, final int level, final int age) {
        // This also keeps a mount or vehicle carrying the caster from being dragged out from under
        // them.
        if (target == caster || target.hasIndirectPassenger(caster)) {
            return false;   // never move the caster or what carries them
        }
        // For example, level 2 with sign 1 gives 0.15 * 2 = 0.3. Level 0 or below counts as 1.
        double strength = STRENGTH_PER_LEVEL * Math.max(1, level) * sign;
        if (sign > 0) {
            // Measured feet to feet, so the pull ends once the positions are within one block.
            final double gap = target.position().distanceTo(caster.position()) - STOP_SHORT;
            if (gap <= 0) {
                // Already at hand: damp horizontal motion and stop pulling.
                target.setDeltaMovement(target.getDeltaMovement().multiply(0.2, 1, 0.2));
                // Flags the changed motion to be sent to clients.
                target.hurtMarked = true;
                return false;
            }
            // Do not overshoot: spend only what it takes to reach the stopping point.
            strength = Math.min(strength, gap);
        }
        // After the pull, the target counts as moved while its speed is above 0.01 blocks per
        // tick, the root of WORKED_SQR.
        GravitySupport.pull(target, caster.position(), strength, 0);
        // Alive only while the target is still being moved.
        return target.getDeltaMovement().lengthSqr() > WORKED_SQR;
    }

    /**
     * Null means no clash, so every target that does not carry the caster may be dragged.
     */
    @Override
    public final Clash clash(final Target target, final Effect onBody, final Trigger trigger) {
        // A target that carries the caster cannot be dragged.
        return target.carriesCaster() ? Clash.CARRIES_YOU : null;
    }
}
