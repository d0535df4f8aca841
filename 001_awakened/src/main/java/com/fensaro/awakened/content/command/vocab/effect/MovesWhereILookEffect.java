/*
 * Drives a living body along the caster's view each tick the effect is applied, and the path
 * depends on who the body is. Any other body is set straight to the look times the speed. The
 * caster flies only while forward is held, along a heading kept in three power-data variables that
 * carve bends towards the look. Every push zeroes gravity through one shared attribute modifier
 * id, which both the forward-released branch and release reset. Whenever forward is up the stored
 * heading is reseeded to the look, so the next flight starts from where the caster is looking.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.CommandSupport;
import com.fensaro.awakened.content.command.vocab.Clash;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Posture;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.content.command.vocab.Trigger;
import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * {@code moves_where_i_look}: pushes the target along the caster's look.
 *
 * <h3>The caster</h3>
 *
 * When the target is the caster, the push only runs while forward is held.
 * The held direction is steered towards the look by a fixed fraction each
 * tick, so a quick turn swings the flight round instead of snapping it.
 *
 * <h3>Other targets</h3>
 *
 * Any other target is pushed straight along the caster's look.
 *
 * <h3>Gravity</h3>
 *
 * A pushed body has its gravity cancelled while the push runs, and gets
 * it back on release or, for the caster, when forward is let go.
 */
public final class MovesWhereILookEffect implements Effect {

    /** Blocks per tick per level. */
    private static final double SPEED_PER_LEVEL = 0.5;
    /** The fraction of the gap between the held direction and the look
     *  that is closed each tick. */
    private static final double TURN_RATE = 0.35;
    /** The speed above which an application counts as having worked. */
    private static final double WORKED_DISTANCE = 0.1;
    /** What another body is charged relative to the caster's own body. */
    private static final double OTHERS_COST_FACTOR = 2.0;

    /**
     * One modifier id for every body this effect lifts, so writing it again replaces rather than
     * stacks, and the reset in weightless clears the same entry.
     */
    private static final ResourceLocation GRAVITY_ID = AwId.of("command_moves_where_i_look");

    /** The carried direction, stored as three component variables in the
     *  caster's power data. */
    private static final String K_HEAD_X = "cmd_head_x";
    private static final String K_HEAD_Y = "cmd_head_y";
    private static final String K_HEAD_Z = "cmd_head_z";

    @Override public String id() { return "moves_where_i_look"; }
    @Override public boolean holds() { return true; }
    @Override public int unlockLevel() { return 6; }
    @Override public double defaultWeight() { return 40.0; }
    @Override public boolean hasLevel() { return true; }
    @Override public String numberUnit() { return "awakened.command.unit.speed"; }
    @Override public boolean supports(final TargetKind kind) { return true; }
    /**
     * Pushing the caster costs the base amount, and any other target kind costs double.
     */
    @Override public double costFactor(final TargetKind kind) {
        return kind == TargetKind.SELF ? 1.0 : OTHERS_COST_FACTOR;
    }

    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity body,
                         final int level, final int age) {
        // A missing or removed caster has no look to follow, so nothing is pushed and the
        // application counts as not worked.
        if (caster == null || caster.isRemoved()) return false;
        // Levels below one are clamped to one, so levels 0 and 1 both give 0.5 blocks per tick and
        // level 4 gives 2.0.
        final double speed = SPEED_PER_LEVEL * Math.max(1, level);
        // This is an identity check, so only the caster's own body takes the steered,
        // forward-gated path.
        if (body == caster) return flySelf(caster, speed);
        drive(body, caster.getLookAngle(), speed);
        return speed > WORKED_DISTANCE;
    }

    /** The caster flies along his steered heading while forward is held.
     *  Otherwise the heading is reset to the look and gravity restored. */
    private static boolean flySelf(final ServerPlayer pilot, final double speed) {
        final PowerData data = PowerService.data(pilot);
        if (!CommandSupport.forwardHeld(pilot)) {
            seed(pilot, data);
            weightless(pilot, false);
            return false;
        }
        // carve both advances the stored heading and returns it, so it must run once per tick for
        // TURN_RATE to mean one step per tick.
        drive(pilot, carve(pilot, data), speed);
        return speed > WORKED_DISTANCE;
    }

    /** One tick of motion: a pure push along the heading, no gravity. */
    private static void drive(final LivingEntity body, final Vec3 heading,
                              final double speed) {
        // Velocity is replaced, not added to, so the body moves at exactly speed along the unit
        // heading whatever it was doing before.
        body.setDeltaMovement(heading.scale(speed));
        // Flags the entity so the new server-side velocity is sent to clients.
        body.hurtMarked = true;
        // Clears built-up fall distance so landing after a flight deals no damage for the height
        // climbed.
        body.resetFallDistance();
        weightless(body, true);
    }

    private static void weightless(final LivingEntity body, final boolean on) {
        // ADD_MULTIPLIED_TOTAL scales the total by one plus the amount, so -1.0 makes gravity zero
        // and 0.0 leaves it unchanged.
        Attrs.set(body, Attributes.GRAVITY, GRAVITY_ID, on ? -1.0 : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public void release(final LivingEntity target) {
        // Only gravity is restored here; the stored heading stays as it is until the caster next
        // has forward up and seed runs.
        weightless(target, false);
    }

    /** One tick of steering: bend the carried direction towards the look
     *  and return the unit heading to fly along. */
    private static Vec3 carve(final ServerPlayer pilot, final PowerData data) {
        final Vec3 look = pilot.getLookAngle();
        // Missing variables read as zero, which the next check treats as having no heading.
        Vec3 dir = new Vec3(
                data.var(K_HEAD_X, 0.0F),
                data.var(K_HEAD_Y, 0.0F),
                data.var(K_HEAD_Z, 0.0F));
        // no stored heading yet: adopt the look
        if (dir.lengthSqr() < 1.0E-4) dir = look;
        // Moves the heading 35% of the way to the look: a heading of (1,0,0) and a look of (0,0,1)
        // give (0.65,0,0.35), about (0.88,0,0.47) once normalised.
        final Vec3 carved = dir.add(look.subtract(dir).scale(TURN_RATE));
        // heading and look cancel out: fall back to the look
        final Vec3 next = (carved.lengthSqr() < 1.0E-6 ? look : carved).normalize();
        // The unit heading is stored, so the next tick starts from it.
        store(data, next);
        return next;
    }

    /** Resets the stored heading to the current look. */
    private static void seed(final ServerPlayer pilot, final PowerData data) {
        store(data, pilot.getLookAngle());
    }

    private static void store(final PowerData data, final Vec3 dir) {
        // The components are narrowed to float, matching the float defaults read back in carve.
        data.setVar(K_HEAD_X, (float) dir.x);
        data.setVar(K_HEAD_Y, (float) dir.y);
        data.setVar(K_HEAD_Z, (float) dir.z);
    }

    @Override
    public Clash clash(final Target target, final Effect effect, final Trigger trigger) {
        // A target that does not move with the caster cannot conflict with the caster's posture,
        // so no clash is reported.
        if (!target.movesWithCaster()) return null;
        // A trigger that needs the caster standing still cannot fire while the caster is pushed,
        // and this check takes precedence over the falling one.
        if (trigger.postures().contains(Posture.STILL)) return Clash.NEEDS_MOVING;
        // A falling trigger clashes because the push cancels gravity and sets the velocity, ending
        // the fall.
        return trigger.postures().contains(Posture.FALLING) ? Clash.STOPS_THE_FALL : null;
    }
}
