package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PowerMelee;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Shoulder Barge: a short brace, then a run along the look direction that strikes each
 * body it meets once and carries the first liftable one. Holding the key keeps the run
 * going for stamina; releasing, running into a wall, spending or swinging ends it.
 */
public final class ShoulderBargeAbility extends BrawlerAbility {

    private static final Identifier STEP_ID = AwId.of("brawler_barge_step");
    private static final String CLIP_BRACE_GROUND = "brawler_barge_brace";
    private static final String CLIP_BRACE_AIR = "brawler_barge_air_brace";
    /** looping run stance */
    private static final String CLIP_RUN = "brawler_barge_run";
    private static final String CLIP_RECOVER_GROUND = "brawler_barge_recover";
    private static final String CLIP_RECOVER_AIR = "brawler_barge_air_recover";

    /** Brace ticks before a ground run starts. */
    private static final int BRACE_GROUND = 4;
    /** Brace ticks before an air run starts. */
    private static final int BRACE_AIR = 4;
    /** Run ticks before the barge can be released, re-pressed or cancelled. */
    private static final int BARGE_MIN_RUN = 6;
    /** Run ticks after which a held barge ends on its own. */
    private static final int BARGE_MAX_CHARGE = 120;

    /** Base damage of a barge hit. */
    private static final float POWER = 4.0F;
    /** Run speed per tick. */
    private static final double CHARGE = 0.72;
    /** Stamina drained per held run tick, before the look-up surcharge. */
    private static final float SHOVER_PAY = 0.55F;
    /** Extra step height during a ground run. */
    private static final double STEP_BOOST = 0.5;

    /** Live barges by player. */
    private final Map<UUID, Dash> dashes = activeState();

    /** One barge in flight. */
    private static final class Dash {
        /** The run travels along the full look direction instead of the flat one. */
        boolean crossed;
        /** Brace ticks so far. */
        int braceTicks;
        /** Run ticks so far; -1 while bracing. */
        int ticks = -1;
        /** The key is still held. */
        boolean held = true;
        /** Run ticks paid for with stamina while held. */
        int heldTicks;
        /** Game time of the press — spending after this cancels the run. */
        long startedAt;
        /** Travel direction. */
        Vec3 dir = Vec3.ZERO;
        /** Flat look direction. */
        Vec3 run = Vec3.ZERO;
        /** Previous chest position, for the trail effect. */
        Vec3 trailFrom;
        /** Ids of every body struck this run. */
        final Set<Integer> struck = new HashSet<>();
        /** Bodies the hit actually hurt, in order. */
        final List<LivingEntity> hit = new ArrayList<>();
        /** A mark transition was consumed this run. */
        boolean burst;
        /** The body being carried along, if any. */
        LivingEntity carried;
        /** The carried body's mark when it was picked up. */
        Mark carriedWas;
    }

    public ShoulderBargeAbility() {
        super("brawler_shoulder_barge", 8.0f, 5);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(4.0).build();
    }

    @Override
    public boolean requiresFootingWhenRealistic() {
        return true;
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        Dash dash = dashes.get(player.getUUID());
        return dash != null && dash.crossed ? CLIP_BRACE_AIR : CLIP_BRACE_GROUND;
    }

    // ------------------------------------------------------------------
    // the verb
    // ------------------------------------------------------------------

    @Override
    protected boolean press(ServerPlayer player) {
        Dash running = dashes.get(player.getUUID());
        // A press during the brace (ticks is -1) or the first six run ticks is refused. After that
        // it ends the live run without the recover clip, so the new brace clip is not overridden.
        if (running != null) {
            // too early in the run to restart
            if (running.ticks < BARGE_MIN_RUN) return false;
            end(player, running, false);
        }

        Dash dash = new Dash();
        // The barge mode is fixed at the press. A player in water or riding counts as grounded, so
        // the run starts flat.
        dash.crossed = airborne(player);
        dash.startedAt = player.level().getGameTime();
        dashes.put(player.getUUID(), dash);
        // An air start leaves any hover and a ground start gets the step bonus. steer() may swap
        // the mode later.
        if (dash.crossed) BrawlerLift.endHover(player); else stepBonus(player, true);
        BrawlerFx.bargeStart(player.level(), player, dash.crossed);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Dash dash = dashes.get(player.getUUID());
        if (dash == null) return;
        ServerLevel level = player.level();

        if (dash.ticks < 0) {
            if (dash.crossed) hang(player);
            int cast = castTicks(dash);
            // With a brace of 4, ticks 1 to 3 return here and the fourth tick launches. That same
            // tick also moves, sweeps and carries below.
            if (++dash.braceTicks < cast) return; // still bracing
            // the run starts
            dash.ticks = 0;
            BrawlerIframes.grant(player, 6);
            steer(player, dash);
            dash.trailFrom = chest(player);
            BrawlerFx.bargeLaunch(level, player, dash.dir, dash.crossed);
            PowerService.playAnimation(player, CLIP_RUN);
        } else {
            // Checked before steering, so a cancelling spend or swing stops the run before another
            // push.
            if (left(player, dash)) { end(player, dash, true); return; }
            steer(player, dash);
        }

        // The trail runs from last tick's chest to now. On the launch tick it starts where the
        // launch was recorded.
        BrawlerFx.bargeTrail(level, player, dash.trailFrom, dash.dir, dash.crossed, dash.ticks);
        dash.trailFrom = chest(player);
        sweep(player, level, dash);
        carry(player, dash);

        // Counted before the checks below. Run ticks 0 to 5 are free, and paying starts on the
        // tick that brings the count to 6.
        dash.ticks++;
        // A wall ends the run even inside the minimum run.
        if (player.horizontalCollision) { end(player, dash, true); return; }
        if (dash.ticks < BARGE_MIN_RUN) return;

        // held runs continue while stamina lasts
        if (dash.held && dash.ticks < BARGE_MAX_CHARGE) {
            if (!BrawlerStamina.take(player, chargeDrain(player))) {
                end(player, dash, true);
                PowerService.feedback(player, 0);
                return;
            }
            dash.heldTicks++;
            return;
        }
        end(player, dash, true);
    }

    private static float chargeDrain(ServerPlayer player) {
        // looking up costs more
        double up = Math.max(0.0, player.getLookAngle().y);
        // Looking straight up (y = 1) costs 0.55 × 1.5 = 0.825 per tick. Flat or downward looks
        // cost 0.55.
        return (float) (SHOVER_PAY * (1.0 + 0.5 * up));
    }

    @Override
    public void onRelease(ServerPlayer player) {
        Dash dash = dashes.get(player.getUUID());
        if (dash == null) return;
        dash.held = false;
        // before the minimum run the tick loop ends it once the floor is reached
        if (dash.ticks >= BARGE_MIN_RUN) end(player, dash, true);
    }

    // ------------------------------------------------------------------
    // in-flight
    // ------------------------------------------------------------------

    private static boolean airborne(ServerPlayer player) {
        return !player.onGround() && !player.isInWater() && !player.isPassenger();
    }

    private static int castTicks(Dash dash) {
        return dash.crossed ? BRACE_AIR : BRACE_GROUND;
    }

    private static Vec3 chest(ServerPlayer player) {
        return player.position().add(0.0, player.getBbHeight() * 0.55, 0.0);
    }

    /** Slows the player and keeps a slight rise while bracing in the air. */
    private static void hang(ServerPlayer player) {
        Vec3 v = player.getDeltaMovement();
        // Horizontal speed keeps 60% per brace tick. Vertical speed is at least 0.03, so a falling
        // player rises slightly instead.
        player.setDeltaMovement(v.x * 0.6, Math.max(v.y * 0.6, 0.03), v.z * 0.6);
        player.hurtMarked = true;
        player.resetFallDistance();
    }

    /**
     * Drives the player along the look. An air run that touches ground turns into a
     * ground run; a held ground run looking steeply up turns into an air run.
     */
    private static void steer(ServerPlayer player, Dash dash) {
        // Lifting needs the key held, the minimum run passed, and a look at least 0.26 upward.
        // While lifting, touching ground does not turn the run back to ground.
        boolean liftCalled = dash.held && dash.ticks >= BARGE_MIN_RUN
                && player.getLookAngle().y >= 0.26;
        if (dash.crossed && player.onGround() && !liftCalled) {
            dash.crossed = false;
            stepBonus(player, true);
        } else if (!dash.crossed && liftCalled) {
            dash.crossed = true;
            stepBonus(player, false);
        }
        dash.run = AimUtil.lookFlat(player);
        if (dash.crossed) {
            dash.dir = player.getLookAngle();
            // The air run goes 0.72 along the full look, plus 0.04 upward each tick.
            player.setDeltaMovement(dash.dir.scale(CHARGE).add(0.0, 0.04, 0.0));
        } else {
            dash.dir = dash.run;
            // The ground run keeps its own vertical speed, so gravity and step-ups still act.
            player.setDeltaMovement(dash.dir.x * CHARGE, player.getDeltaMovement().y, dash.dir.z * CHARGE);
        }
        // Flags the new motion to be sent to the client.
        player.hurtMarked = true;
        player.resetFallDistance();
    }

    /** Whether the player spent or swung after the minimum run, which cancels the barge. */
    private static boolean left(ServerPlayer player, Dash dash) {
        if (dash.ticks < BARGE_MIN_RUN) return false;
        // Only spends and swings strictly after the press's game time count. Anything on the press
        // tick itself does not cancel.
        return AwakenedAttachments.get(player).lastSpendTime() > dash.startedAt
                || PowerMelee.lastSwingTick(player) > dash.startedAt;
    }

    /** Adds or removes the run's step-height bonus. */
    private static void stepBonus(ServerPlayer player, boolean on) {
        AttributeInstance step = player.getAttribute(Attributes.STEP_HEIGHT);
        if (step == null) return;
        // Removing first keeps the call repeatable: the id is never added twice, and off leaves
        // none.
        step.removeModifier(STEP_ID);
        if (on) {
            step.addTransientModifier(new AttributeModifier(STEP_ID, STEP_BOOST, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    // ------------------------------------------------------------------
    // the shoulder
    // ------------------------------------------------------------------

    /** Sweep at shoulder height — bodies are met once each, by id. */
    private void sweep(ServerPlayer player, ServerLevel level, Dash dash) {
        Vec3 shoulder = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        for (LivingEntity target : AimUtil.livingAround(player, shoulder, 1.4)) {
            // Ids stay in struck across ticks, so each body is hit at most once per run. A body
            // refused by Harm is not recorded and may be struck later.
            if (dash.struck.contains(target.getId()) || !Harm.allowed(player, target)) continue;
            dash.struck.add(target.getId());
            strike(player, level, dash, target);
        }
    }

    /**
     * One body met: it takes the hit, and the first liftable one is picked up and carried.
     * Any other body is shoved along if grounded, otherwise pinned.
     */
    private void strike(ServerPlayer player, ServerLevel level, Dash dash, LivingEntity target) {
        // The mark is read before the transition is consumed and before release. The bonus and
        // carriedWas therefore reflect the mark before the hit.
        Mark was = Marks.current(target);
        float power = MarkBonus.of(MarkBonus.SHOULDER_BARGE, was, Marks.flavour(target));
        boolean prepared = Marks.consumeTransition(player, target, id());
        float damage = MasteryScaling.scaledDamage(POWER, player, balanceKey(),
                new float[]{power, BrawlerCombo.bonusFraction(player)});
        // Only bodies the damage call reports as hurt join hit. A body struck without being hurt
        // is still never retried.
        if (Dmg.hurtThrough(target, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage)) dash.hit.add(target);
        // Once any contact consumes a transition, burst stays true for the run.
        dash.burst |= prepared;
        BrawlerFx.bargeContact(level, player, target);

        final int LIFT_MET = 6;
        // The first liftable body is carried whether or not the hit hurt it.
        if (dash.carried == null && !BrawlerTargets.unliftable(target)) {
            dash.carried = target;
            dash.carriedWas = was;
            Marks.release(target);
            BrawlerHitStop.moving(target, LIFT_MET);
            return;
        }
        // Other bodies are shoved along the flat run, even on an air run.
        if (was == Mark.GROUNDED) {
            BrawlerFollowUp.shove(player, target, dash.run.scale(0.75 * Marks.displacementScale(target)),
                    5, Mark.GROUNDED, 44, Mark.Flavour.NONE, id());
        } else {
            Marks.apply(player, target, Mark.PINNED, 44, Mark.Flavour.NONE, id());
        }
    }

    /** Pulls the carried body along just ahead of the player; drops it once it is gone. */
    private static void carry(ServerPlayer player, Dash dash) {
        LivingEntity carried = dash.carried;
        if (carried == null) return;
        // A body that dies or is removed is simply dropped and gets no throw at the end.
        if (!carried.isAlive() || carried.isRemoved()) { dash.carried = null; return; }

        // The pickup holds the body for six ticks. From run tick 5 a three-tick hold is renewed
        // each tick.
        if (dash.ticks >= 5) BrawlerHitStop.moving(carried, 3);
        Vec3 lead = player.position().add(dash.dir.scale(1.0)); // one block ahead of the player
        // The body closes 30% of its gap to the lead point each tick. For example, 2 blocks behind
        // adds 0.6.
        Vec3 pull = lead.subtract(carried.position()).scale(0.3);
        double y = dash.crossed
                ? dash.dir.y * CHARGE + 0.04 + pull.y
                // a body picked up airborne is held level on the ground run
                : dash.carriedWas == Mark.AIRBORNE ? 0.0
                : carried.getDeltaMovement().y;
        Harm.setMotion(player, carried,
                dash.dir.x * CHARGE + pull.x, y, dash.dir.z * CHARGE + pull.z);
        carried.resetFallDistance();
    }

    private void end(ServerPlayer player, Dash dash, boolean recover) {
        // Removed first, so later ticks and presses see no live barge.
        dashes.remove(player.getUUID());
        stepBonus(player, false);
        ServerLevel level = player.level();

        LivingEntity carried = dash.carried;
        if (carried != null && carried.isAlive() && !carried.isRemoved()) {
            // throw the carried body into a nearby wall if there is one, otherwise along the run
            Vec3 wall = MarkHang.nearestWall(carried, 3.0, dash.run);
            boolean hard = wall != null;
            BrawlerFollowUp.shove(player, carried, (hard ? wall : dash.run).scale(hard ? 0.9 : 0.75),
                    hard ? 3 : 5, hard ? Mark.PINNED : Mark.GROUNDED, 44,
                    hard ? Mark.Flavour.WALL : Mark.Flavour.NONE, id());
            BrawlerFx.bargeImpact(level, carried, hard);
        }
        if (!dash.hit.isEmpty()) {
            // every landed hit goes into one combo call: the first as the opener, the rest alongside
            BrawlerCombo.abilityHit(player, dash.hit.get(0), dash.hit.subList(1, dash.hit.size()),
                    dash.burst ? 3 : 2, 4);
        }

        // Skipped when the barge ends during the brace, since there is no run speed to shed.
        if (dash.ticks >= 0) {
            double d = 0.3;
            // The end keeps 30% of horizontal speed. An air run also keeps 30% of vertical speed,
            // and a ground run keeps its vertical speed.
            player.setDeltaMovement(player.getDeltaMovement().multiply(d, dash.crossed ? d : 1.0, d));
            player.hurtMarked = true;
            BrawlerLift.coverFall(player, 12);
            BrawlerFx.bargeEnd(level, player, dash.crossed);
        }
        // a held run delays stamina regen
        if (dash.heldTicks > 0) {
            PowerData data = PowerService.data(player);
            StaminaSystem.suppressRegen(data, level.getGameTime());
            PowerService.sync(player);
        }

        PowerService.stopAnimation(player);
        if (recover) PowerService.playAnimation(player, dash.crossed ? CLIP_RECOVER_AIR : CLIP_RECOVER_GROUND);
    }

    /** Removes the step bonus and animation of a live barge before the state is cleared. */
    @Override
    public void clearPlayer(ServerPlayer player) {
        // Checked before super clears the state, while the live barge can still be seen.
        if (dashes.containsKey(player.getUUID())) {
            stepBonus(player, false);
            PowerService.stopAnimation(player);
        }
        super.clearPlayer(player);
    }
}
