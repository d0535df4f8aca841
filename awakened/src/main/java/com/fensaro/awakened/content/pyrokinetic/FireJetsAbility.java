/*
 * Runs a held jet flight for each player, keyed by UUID. activate checks for an existing jet, the
 * guards and the re-tap window, charges 10 stamina, stores a Jet from FireJetsEngine.burst and
 * stamps the press time. serverTick advances that jet each tick: from tick 6 it drains upkeep,
 * thrusts along the look direction, adds flown distance toward mastery and mirrors cruise changes
 * into the prone hitbox. Release, running out of stamina or clearPlayer removes the jet. ownsBody
 * reads the same jet map and the press and landing stamps, so other abilities can see the body as
 * busy.
 */
package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.ProneFlight;
import com.fensaro.awakened.core.caster.PlayerCaster;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Fire Jets</b> (Pyrokinetic). A tap launches a burst; holding the key keeps the jets
 * thrusting along the look direction, draining stamina each tick once the flight engages.
 * Releasing ends the flight and plays the landing.
 * <p>
 * A re-tap inside {@link #RETAP_TICKS} of the previous press is refused (warned once, then
 * silently). The body stays owned for a short window after a press and after a landing.
 */
public final class FireJetsAbility extends Ability {

    public static final String ANIMATION = "fire_jets";
    public static final String TAP_ANIMATION = "fire_jets_tap";
    public static final String LAND_ANIMATION = "fire_jets_land";
    public static final int RAMP_TICKS = 15;
    public static final double MAX_SPEED = 1.3;
    private static final int UNLOCK = 5;
    /** A press inside this many ticks of the previous press is refused. */
    private static final int RETAP_TICKS = 10;
    private static final int TAP_BODY_TICKS = 14;
    private static final int LAND_BODY_TICKS = 9;
    private static final int SYNC_INTERVAL = 5;
    private static final double MASTERY_STEP = 24.0;
    private static final String K_JET_DIST = "pyroJetDist";

    /**
     * The live jet for each player; its presence makes activate refuse a second press and makes
     * serverTick do any work.
     */
    private final Map<UUID, FireJetsEngine.Jet> jets = activeState();
    private final Map<UUID, Long> lastPress = playerState();
    private final Map<UUID, Long> lastLanding = playerState();
    /**
     * Holds the lastPress stamp that has already been warned about, so each press window gives at
     * most one spoken refusal.
     */
    private final Map<UUID, Long> retapWarned = playerState();
    private final List<Ability> guards;

    public FireJetsAbility(List<Ability> guards) {
        // No base stamina cost; the ability unlocks at level value 5.
        super("fire_jets", 0.0F, UNLOCK);
        this.guards = guards;
    }

    /** Costs nothing up front here; the press charge and the flight upkeep are billed separately. */
    @Override
    public float staminaCost(ServerPlayer player) {
        return 0.0F;
    }

    @Override
    public String costLabel() {
        // The upkeep is 0.6 per tick, so 20 ticks a second give the 12 per second shown, billed
        // the same way as the drain.
        return (int) billed(12.0F) + "/s";
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    @Override
    public boolean ownsBody(ServerPlayer player) {
        // The body stays owned for 14 ticks after a press and 9 after a landing. For example, a
        // press at tick 100 keeps it owned through tick 113.
        if (isActive(player)) return true;
        long now = player.level().getGameTime();
        return within(lastPress.get(player.getUUID()), now, TAP_BODY_TICKS)
                || within(lastLanding.get(player.getUUID()), now, LAND_BODY_TICKS);
    }

    private static boolean within(Long stamp, long now, int window) {
        // A half-open window: stamp 100 with window 14 is true for now 100 to 113. A null stamp
        // means no press or landing was ever recorded.
        return stamp != null && now < stamp + window;
    }

    @Override
    public boolean requiresFootingWhenRealistic() {
        return false;
    }

    @Override
    public boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.NONE;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A press while already jetting is dropped quietly, so a held key does not spam refusals.
        if (jets.containsKey(player.getUUID())) {
            return failSilently(player);
        }
        // Guards are checked before the re-tap window and the charge, so a busy body costs no
        // stamina and starts no window.
        for (Ability guard : guards) {
            if (guard.ownsBody(player)) {
                return fail(player, "awakened.fail.busy");
            }
        }
        long now = player.level().getGameTime();
        Long last = lastPress.get(player.getUUID());
        // With last = 100, a press at 105 is refused (5 < 10), while one at 110 passes.
        if (last != null && now - last < RETAP_TICKS) {
            // The first refusal stores this press's stamp; later refusals against the same stamp
            // are silent. A new accepted press changes lastPress, which re-arms the warning.
            if (last.equals(retapWarned.get(player.getUUID()))) {
                return failSilently(player); // held/spammed activate keys stay quiet
            }
            retapWarned.put(player.getUUID(), last);
            return fail(player, "awakened.fail.busy");
        }
        // A failed charge returns before lastPress is written, so a stamina refusal opens no
        // re-tap window.
        if (!charge(player, 10.0F)) {
            return fail(player, "awakened.feedback.no_stamina");
        }
        jets.put(player.getUUID(), FireJetsEngine.burst(PlayerCaster.of(player), player.getLookAngle()));
        lastPress.put(player.getUUID(), now);
        PowerService.playAnimation(player, TAP_ANIMATION);
        PowerService.sync(player);
        return true;
    }

    @Override
    public void onRelease(ServerPlayer player) {
        end(player);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        FireJetsEngine.Jet jet = jets.get(player.getUUID());
        if (jet == null) return;
        ServerLevel level = player.level();
        PowerData data = PowerService.data(player);
        // t is the tick value returned by advance, and it drives every tick-dependent step below.
        int t = FireJetsEngine.advance(jet);
        // Equality fires the looping flight animation exactly once; before tick 6 only the tap
        // animation from activate plays.
        if (t == 6) {
            PowerService.playAnimation(player, ANIMATION, true);
        }
        // From tick 6 on the flight costs a per-tick upkeep.
        if (t >= 6 && !data.infiniteStamina()) {
            float drain = billed(0.6F);
            // Stamina is checked before draining. If it cannot cover one tick, end runs, which
            // still lands an engaged jet, and the return skips thrust and mastery.
            if (data.stamina() < drain) {
                PowerService.feedback(player, 0);
                end(player);
                return;
            }
            StaminaSystem.drainSustained(data, level.getGameTime(), drain);
            // Syncs only on every fifth player tick, not every tick, while the drain runs.
            if (player.tickCount % SYNC_INTERVAL == 0) PowerService.sync(player);
        }
        // thrust reports whether the cruise posture changed this tick; that result gates the prone
        // update below.
        boolean cruiseFlipped = FireJetsEngine.thrust(PlayerCaster.of(player), jet, t,
                steering(player));
        // Mastery is awarded per MASTERY_STEP blocks of flown distance.
        float acc = data.var(K_JET_DIST, 0.0F)
                + (float) Math.min(jet.moved(), jet.commanded());
        if (acc >= MASTERY_STEP) {
            acc -= MASTERY_STEP;
            MasterySystem.awardUse(player);
        }
        data.setVar(K_JET_DIST, acc);
        // Prone hitbox follows the cruise posture.
        if (cruiseFlipped) ProneFlight.set(player, jet.cruising());
    }

    /** Look direction for {@link FireJetsEngine}; strafe and lift are always zero. */
    private static FireJetsEngine.Steering steering(ServerPlayer player) {
        // The look vector is read once when steering is built, so the engine sees this tick's aim.
        Vec3 look = player.getLookAngle();
        double strafe = 0.0;
        double lift = 0.0;
        return new FireJetsEngine.Steering() {
            @Override
            public Vec3 direction() {
                return look;
            }

            @Override
            public double strafe() {
                return strafe;
            }

            @Override
            public double lift() {
                return lift;
            }
        };
    }

    private void end(ServerPlayer player) {
        // Removing first makes end idempotent. A release after a stamina cut-out finds no jet and
        // returns.
        FireJetsEngine.Jet jet = jets.remove(player.getUUID());
        if (jet == null) return;
        // Prone is cleared on every end, engaged or not.
        ProneFlight.set(player, false); // upright for landing
        // A release before the jet has engaged removes it without a landing animation, landing
        // stamp or engine landing.
        if (jet.engaged()) {
            PowerService.playAnimation(player, LAND_ANIMATION);
            lastLanding.put(player.getUUID(), player.level().getGameTime());
            FireJetsEngine.land(PlayerCaster.of(player));
        }
        PowerService.sync(player);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Stops the animation without landing and records no landing stamp, so the body is freed
        // at once.
        if (jets.remove(player.getUUID()) != null) PowerService.stopAnimation(player);
        ProneFlight.set(player, false); // never strand the prone box across reset/teleport
        super.clearPlayer(player);
    }
}
