/*
 * Runs the server side of the Purple hold for each player. activate opens a Charge keyed by UUID
 * and publishes a PurpleCast attachment, serverTick advances the hold, onRelease chooses between
 * firing and cancelling, and launch turns the cast into a PurpleSphereEntity tracked by a
 * PurpleSweep. Charges and sweeps are kept in separate maps, so a player's spheres keep ticking
 * after the charge entry is gone, and a new charge can start while they fly. Every state change
 * goes through PurpleCast.set, so clients see the same latch. Both launch and cancel remove the
 * movement slow and the held charge animation.
 */
package com.fensaro.awakened.content.limitless.purple;

import com.fensaro.awakened.content.limitless.LimitlessCast;
import com.fensaro.awakened.content.limitless.LimitlessHands;
import com.fensaro.awakened.content.limitless.LimitlessPower;
import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.FallGuard;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.PowerResource;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Hollow Purple is a charge-and-hold ability. The payoff depends on how long it was held:
 *
 * - released before 50 ticks: cancels, and half the cost is refunded;
 * - released at 50+ ticks, or held to 150 ticks: pulls in and fires a normal sphere;
 * - at mastery 8+, holding past 50 ticks meters four beats that drain stamina; filling all four
 *   fires an OVERCHARGED sphere, running out of stamina fires a normal one.
 *
 * After the pull-in the sphere launches, and the caster is pushed back against where they face.
 */
public final class PurpleAbility extends Ability {
    public static final String ID = "limitless_purple";

    /** Held animation for the whole charge. */
    private static final String ANIM_CHARGE = "limitless_purple_charge";
    /** Played once the sphere launches. */
    private static final String ANIM_RELEASE = "limitless_purple_release";

    /** Ticks per overcharge beat; four beats fill the cast. */
    private static final Lab.Value BEAT = Lab.SERVER.def("limitless.purple.beat_ticks", 10.0, 4.0, 30.0, 1.0);
    /** Ticks between the pull-in and the launch. */
    private static final Lab.Value PULL = Lab.SERVER.def("limitless.purple.pull_ticks", 6.0, 2.0, 20.0, 1.0);
    /**
     * Base horizontal push of the recoil; recoil scales it by the square root of the ball scale.
     */
    private static final Lab.Value RECOIL = Lab.SERVER.def("limitless.purple.recoil", 0.45, 0.0, 1.5, 0.05);
    /** Share of walking speed lost while over-charging. */
    private static final Lab.Value SLOW = Lab.SERVER.def("limitless.purple.over_slow", 0.6, 0.0, 1.0, 0.05);
    private static final float PULL_HUSH = 0.2F;
    /**
     * Fixed modifier id passed to Attrs.set on every slow call, so turning the slow on and off
     * always addresses the same modifier.
     */
    private static final Identifier SLOW_ID = AwId.of("limitless_purple_overcharge_slow");
    private static final Identifier FALL_GUARD_ID = AwId.of("limitless_purple_recoil_guard");
    private static final int GUARD_GRACE = 8;
    private static final int GUARD_MAX = 30;

    /** The hold's tick-side state; the wire mirror is a {@link PurpleCast} attachment. */
    private static final class Charge {
        /**
         * Replaced on each transition, because PurpleCast is an immutable record and every change
         * yields a new value.
         */
        PurpleCast cast;
        /** Last beat voiced. */
        int beatsHeard;

        Charge(PurpleCast cast) {
            this.cast = cast;
        }
    }

    /**
     * Open charges by player. An entry exists from activate until launch or cancel, and while it
     * exists a second activate fails.
     */
    private final Map<UUID, Charge> charges = activeState();

    /** In-flight spheres, each with its own sweep. */
    private final Map<UUID, List<PurpleSweep>> sweeps = playerState();

    /** Guards the recoil hop against fall damage. */
    private final FallGuard guard = new FallGuard(FALL_GUARD_ID, GUARD_GRACE, GUARD_MAX);

    public PurpleAbility() {
        super(ID, 45.0F, 5);
        PurpleVoices.preloadLabKeys();
    }

    /** No activation animation; {@link #activate} starts the held charge animation itself. */
    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    /** The tooltip carries both strengths' damage. */
    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .damage(PurpleStrength.NORMAL.damage())
                .value("limitless_purple_over_damage", AbilityScaling.Unit.RAW, PurpleStrength.OVERCHARGED.damage())
                .build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    /** Starts the charge; firing and cancelling are driven from {@link #serverTick} and {@link #onRelease}. */
    @Override
    public boolean activate(ServerPlayer player) {
        // Fails rather than replacing a live charge when one is already open or another Limitless
        // cast is running.
        if (charges.containsKey(player.getUUID()) || LimitlessPower.castingOther(player, this)) {
            return fail(player, "awakened.fail.busy");
        }
        // Game time is narrowed to int here, and all hold arithmetic (held, beats, pull, launchAt)
        // runs in these int ticks.
        int start = (int) player.level().getGameTime();
        // Overcharging unlocks at mastery level 8.
        boolean royal = PowerService.data(player).masteryLevel() >= 8;
        // Beat and pull lengths are read from Lab once and frozen into the cast, so a tuning
        // change mid-hold does not move this cast.
        var charge = new Charge(PurpleCast.started(start, royal, BEAT.getI(), PULL.getI()));
        charges.put(player.getUUID(), charge);
        PurpleCast.set(player, charge.cast);
        PowerService.playAnimation(player, ANIM_CHARGE, true);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Charge charge = charges.get(player.getUUID());
        // Sweeps and the fall guard tick even with no open charge, because spheres and the recoil
        // outlive the charge entry.
        if (charge != null) hold(player, charge);
        tickSweeps(player);
        guard.tick(player, false);
    }

    /** One tick of the held cast: voices the charge, launches after the pull-in, otherwise decides
     * whether to pull in or keep overcharging. */
    private void hold(ServerPlayer player, Charge charge) {
        ServerLevel level = player.level();
        int now = (int) level.getGameTime();
        PurpleCast cast = charge.cast;
        // Example: start 1000 and now 1050 give held = 50, the first tick at which a release fires
        // instead of cancelling.
        int held = now - cast.start();
        // Once pulling, the strength is already fixed; this branch only voices and waits for the
        // launch tick, and never re-decides.
        if (cast.pulling()) {
            // The charge voice fades as the hands pull in.
            PurpleVoices.charging(level, player, held, 1f - 0.8f * cast.pullIn(now));
            // Example: a pull at 1060 with pullLen 6 launches at tick 1066.
            if (now >= cast.launchAt()) launch(player, charge);
            return;
        }
        PurpleVoices.charging(level, player, held, 1f);
        if (held < 50) { // too short to fire yet
            return;
        }
        // A cast that cannot overcharge waits for release and fires NORMAL on its own at 150 held
        // ticks.
        if (!cast.over()) {
            if (held >= 150) pullIn(player, charge, PurpleStrength.NORMAL);
            return;
        }
        // Only casts started at mastery 8 or higher get here, and only from held tick 50 on.
        overcharge(player, charge, now, held);
    }

    /** The overcharge: voice each beat, drain stamina per tick, and pull in OVERCHARGED once full
     * or NORMAL when stamina runs out. */
    private void overcharge(ServerPlayer player, Charge charge, int now, int held) {
        PurpleCast cast = charge.cast;
        // Fullness is checked before any drain, so the tick that finds all four beats complete
        // costs no stamina.
        if (cast.full(now)) { // all four beats filled
            pullIn(player, charge, PurpleStrength.OVERCHARGED);
            return;
        }
        // beats is fractional, and +1 numbers the beat currently filling. Example: beat length 10
        // and held 63 give beats 1.3, so beat 2 is voiced once.
        int beat = (int) cast.beats(now) + 1;
        if (beat > charge.beatsHeard) {
            charge.beatsHeard = beat;
            PurpleVoices.beat(player.level(), player, beat);
        }
        // Four beats together drain 45 (before stamina scaling).
        PowerResource resource = resource(player);
        // Per-tick drain of 45 / (4 · beat). With beat 10 that is 1.125 per tick, and 45 in total
        // over the 40 metered ticks.
        float drain = StaminaSystem.effectiveCost(45.0F / (4 * cast.beat()), balanceKey());
        // No stamina for this tick → one NORMAL shot, not a cancel.
        if (!resource.canAfford(player, drain)) {
            PowerService.feedback(player, 0);
            pullIn(player, charge, PurpleStrength.NORMAL);
            return;
        }
        // The slow is reapplied and sprinting is cut on every overcharge tick that was paid for.
        resource.sustain(player, drain);
        slow(player, true);
        if (player.isSprinting()) player.setSprinting(false);
        // Throttled sync while overcharging.
        if (held % 5 == 0) PowerService.sync(player);
    }

    @Override
    public void onRelease(ServerPlayer player) {
        Charge charge = charges.get(player.getUUID());
        // A release during the pull-in is ignored; the launch still follows at launchAt.
        if (charge == null || charge.cast.pulling()) { //no charge open, or already pulling in
            return;
        }
        int held = (int) player.level().getGameTime() - charge.cast.start();
        // Uses the same 50-tick threshold as hold. A shorter hold is cancelled with half the cost
        // refunded.
        if (held >= 50) {
            pullIn(player, charge, PurpleStrength.NORMAL);
        } else {
            cancel(player);
        }
    }

    /** Stamp the pull-in with the strength decided by the caller; the launch follows after the pull length. */
    private void pullIn(ServerPlayer player, Charge charge, PurpleStrength strength) {
        // pulling returns the cast unchanged if it is already pulling or not live, so repeated
        // calls keep the first pull tick and strength.
        charge.cast = charge.cast.pulling((int) player.level().getGameTime(), strength);
        PurpleCast.set(player, charge.cast);
        if (charge.cast.over()) PowerService.sync(player); // overcharge syncs were throttled
    }

    /** Spawns the sphere at the merged hands, flying where the caster looks, and starts its sweep. */
    private void launch(ServerPlayer player, Charge charge) {
        // Removed first, so the next serverTick no longer runs hold for this cast and a new
        // activate is accepted.
        charges.remove(player.getUUID());
        ServerLevel level = player.level();
        int now = (int) level.getGameTime();
        PurpleStrength strength = charge.cast.strength();
        Vec3 merge = LimitlessHands.purpleMerge(player.getEyePosition(), player.getYRot(), player.getXRot());
        Vec3 fwd = player.getLookAngle().normalize();
        var sphere = PurpleSphereEntity.spawn(
                level, player.getId(), charge.cast.start(), now, merge, fwd, LimitlessCast.seed(player.getId(), charge.cast.start()), strength);
        // Mastery scaling is applied once at launch and stored in the sweep, so later mastery
        // changes do not affect this sphere.
        float damage = MasteryScaling.scaledDamage(strength.damage(), player, balanceKey());
        sweeps.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(new PurpleSweep(sphere, damage));
        // Ends the latch with fired = true. The tier and pull fields are kept, so clients can
        // still read the strength.
        PurpleCast.set(player, charge.cast.ended(now, true));
        PurpleVoices.chargeEnded(level, player, true);
        PurpleWake.launch(level, player, merge, fwd, strength);
        // Called on every launch, including casts that never overcharged and so were never slowed.
        slow(player, false);
        recoil(player, strength);
        PowerService.stopHeldAnimation(player, ANIM_CHARGE);
        PowerService.playAnimation(player, ANIM_RELEASE);
    }

    /** Pushes a grounded caster back against where they face, scaled by the ball size, and arms the
     * fall guard. */
    private void recoil(ServerPlayer player, PurpleStrength strength) {
        // Example: NORMAL (scale 1) pushes 0.45; OVERCHARGED (scale 2) pushes 0.45 · √2 ≈ 0.64.
        double blast = RECOIL.get() * Math.sqrt(strength.ballScale());
        Vec3 look = player.getLookAngle();
        // Horizontal opposite of the look direction. Looking nearly straight up or down makes it
        // almost zero, and the next check then skips the recoil.
        Vec3 fall = new Vec3(-look.x, 0, -look.z);
        // No push when it is disabled, when it has no horizontal direction, or when the caster is
        // airborne, riding or gliding.
        if (blast <= 0 || fall.lengthSqr() < 1e-4 || !player.onGround() || player.isPassenger() || player.isFallFlying()) return;
        fall = fall.normalize().scale(blast);
        Vec3 was = player.getDeltaMovement();
        // Damp horizontal momentum and add the push.
        player.setDeltaMovement(was.x * 0.3 + fall.x, was.y, was.z * 0.3 + fall.z);
        player.hurtMarked = true; // velocity changes must be net-synced on their own
        // The caster is grounded at this point; clearing the fall distance and arming the guard
        // covers the hop that follows.
        player.resetFallDistance();
        guard.arm(player);
    }

    private static void slow(ServerPlayer player, boolean on) {
        // ADD_MULTIPLIED_TOTAL scales the final speed by 1 + amount, so the default −0.6 leaves
        // 40% of walking speed.
        Attrs.set(player, Attributes.MOVEMENT_SPEED, SLOW_ID,
                on ? -SLOW.get() : 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private void cancel(ServerPlayer player) {
        // remove yields null when no charge is open, so clearPlayer can call cancel
        // unconditionally.
        Charge charge = charges.remove(player.getUUID());
        if (charge == null) return;
        // Refunds half of the effective cost.
        resource(player).refund(player, effectiveCost(player) * 0.5F);
        int now = (int) player.level().getGameTime();
        PurpleCast.set(player, charge.cast.ended(now, false));
        PurpleVoices.chargeEnded(player.level(), player, false);
        slow(player, false);
        PowerService.stopHeldAnimation(player, ANIM_CHARGE);
    }

    private void tickSweeps(ServerPlayer player) {
        List<PurpleSweep> list = sweeps.get(player.getUUID());
        if (list == null) return;
        ServerLevel level = player.level();
        // Drops each sweep whose tick returns false, and keeps ticking the rest.
        list.removeIf(s -> !s.tick(player, level));
        // Empty lists are removed, so the map holds only players who have spheres in flight.
        if (list.isEmpty()) sweeps.remove(player.getUUID());
    }

    // Drops any open charge and ends every in-flight sweep.
    @Override
    public void clearPlayer(ServerPlayer player) {
        cancel(player);
        guard.clear(player);
        // Removed before ending, so the sweeps are no longer ticked once end has run.
        List<PurpleSweep> list = sweeps.remove(player.getUUID());
        if (list != null) list.forEach(PurpleSweep::end);
        super.clearPlayer(player);
    }
}
