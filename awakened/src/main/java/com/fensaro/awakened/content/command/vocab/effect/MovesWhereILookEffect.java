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

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Moves Where I Look — on yourself, holding forward flies you weightless along a course that bends
 *  toward where you look; letting go of forward stops the flight. On another body, it is driven along
 *  the caster's look direction. */
public final class MovesWhereILookEffect implements Effect {
    /** Blocks/tick per level. */
    private static final double SPEED_PER_LEVEL = 0.5;
    /** Each tick the carried course turns this fraction of the way toward where the pilot looks. */
    private static final double TURN_RATE = 0.35;
    /** A speed at or below this counts as the word having done nothing. */
    private static final double WORKED_DISTANCE = 0.1;
    /** Steering another body costs twice as much as steering yourself. */
    private static final double OTHERS_COST_FACTOR = 2;

    /**
     * drive and release share this id, so release restores any gravity modifier that drive set.
     */
    private static final Identifier GRAVITY_ID = AwId.of("command_moves_where_i_look");

    /** The pilot's carried course, kept in PowerData vars between ticks. */
    private static final String K_HEAD_X = "cmd_head_x";
    private static final String K_HEAD_Y = "cmd_head_y";
    private static final String K_HEAD_Z = "cmd_head_z";

    @Override
    public String id() {
        return "moves_where_i_look";
    }

    @Override
    public int unlockLevel() {
        return 6;
    }

    @Override
    public double defaultWeight() {
        return 40;
    }

    @Override
    public boolean hasLevel() {
        return true;
    }

    @Override
    public String numberUnit() {
        return "awakened.command.unit.speed";
    }

    @Override
    // Every target kind is allowed; steering others is priced through costFactor instead.
    public boolean supports(TargetKind kind) {
        return true;
    }

    @Override
    public double costFactor(TargetKind kind) {
        return kind == TargetKind.SELF ? 1 : OTHERS_COST_FACTOR;
    }

    @Override
    public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // A caster who is gone has no look direction to steer by.
        if (caster == null || caster.isRemoved()) return false;
        // Level 0 or below flies at level 1, which is 0.5 blocks/tick. Level 4 gives 2
        // blocks/tick.
        double speed = SPEED_PER_LEVEL * Math.max(1, level);

        if (target == caster) {
            return flySelf(caster, speed);
        }

        drive(target, caster.getLookAngle(), speed);
        // With the level floor, speed is at least 0.5, so while the constants stand this is true
        // whenever the caster is present.
        return speed > WORKED_DISTANCE;
    }

    /** Flies the pilot while forward is held; otherwise resets the course to the current look and
     *  restores gravity. */
    private static boolean flySelf(ServerPlayer pilot, double speed) {
        PowerData data = PowerService.data(pilot);
        // Letting go reseeds the course, so the next flight starts along the current look and not
        // the old heading.
        if (!CommandSupport.forwardHeld(pilot)) {
            seed(pilot, data);
            weightless(pilot, false);
            return false;
        }
        drive(pilot, carve(pilot, data), speed);
        return speed > WORKED_DISTANCE;
    }

    /** Moves a body along a heading for this tick, weightless and with no fall damage building up. */
    private static void drive(LivingEntity body, Vec3 heading, double speed) {
        // Velocity is replaced outright each tick, so the body's own momentum is discarded.
        body.setDeltaMovement(heading.scale(speed));
        // hurtMarked makes the server send the new velocity to the client, which a player needs to
        // actually move.
        body.hurtMarked = true;
        body.resetFallDistance();
        weightless(body, true);
    }

    private static void weightless(LivingEntity body, boolean on) {
        // -1 under ADD_MULTIPLIED_TOTAL scales gravity to zero. 0 leaves it normal.
        Attrs.set(body, Attributes.GRAVITY, GRAVITY_ID, on ? -1 : 0,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    // Gravity comes back when the word lapses.
    @Override
    public void release(LivingEntity target) {
        weightless(target, false);
    }

    /** One tick of steering: bend the carried course toward where the pilot looks, store it and return it.
     *  With no carried course yet, the look itself is taken. */
    private static Vec3 carve(ServerPlayer pilot, PowerData data) {
        Vec3 head = pilot.getLookAngle();
        // Vars that have not been set read as 0, which gives a zero course.
        Vec3 course = new Vec3(data.var(K_HEAD_X, 0), data.var(K_HEAD_Y, 0), data.var(K_HEAD_Z, 0));
        // A course shorter than 0.1 blocks (squared length below 1e-4) is not usable, as on a
        // first flight, so start from the look.
        if (course.lengthSqr() < 1e-4) {
            course = head;
        }
        // Each tick covers 35% of the remaining gap. The gap shrinks by 0.65 per tick, to about
        // 0.12 after five ticks.
        course = course.add(head.subtract(course).scale(TURN_RATE));
        if (course.lengthSqr() < 1e-6) {
            course = head; // exactly opposed mid-turn: take the look, don't normalize a zero vector
        }
        // Normalizing means speed alone sets the velocity magnitude, however short the blend came
        // out.
        course = course.normalize();
        store(data, course);
        return course;
    }

    /** A fresh start: the course begins where the pilot looks. */
    private static void seed(ServerPlayer pilot, PowerData data) {
        store(data, pilot.getLookAngle());
    }

    private static void store(PowerData data, Vec3 course) {
        // Stored as floats, so the course loses a little precision between ticks.
        data.setVar(K_HEAD_X, (float) course.x);
        data.setVar(K_HEAD_Y, (float) course.y);
        data.setVar(K_HEAD_Z, (float) course.z);
    }

    /** For a body that moves with the caster, a still trigger needs moving and a falling trigger would
     *  be stopped by the flight itself. */
    @Override
    public Clash clash(Target target, Effect effect, Trigger trigger) {
        // Bodies that do not move with the caster are driven along the look whatever their
        // posture.
        if (!target.movesWithCaster()) return null;
        if (trigger.postures().contains(Posture.STILL)) return Clash.NEEDS_MOVING;
        return trigger.postures().contains(Posture.FALLING) ? Clash.STOPS_THE_FALL : null;
    }
}
