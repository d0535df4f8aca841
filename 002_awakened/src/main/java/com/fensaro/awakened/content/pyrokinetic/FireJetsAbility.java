/*
 * Runs a held fire-jet flight for one player at a time per UUID. A press passes the busy, re-tap
 * and stamina checks, then opens a jet through FireJetsEngine and stores it in the per-player map.
 * Each server tick advances that jet, drains stamina once the loop starts, thrusts it along the
 * player's current steering and banks distance toward mastery. Release, running out of stamina or
 * clearing the player removes the jet. Only an engaged jet plays the landing, while the press
 * timestamp survives so the re-tap window still applies.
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
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

public final class FireJetsAbility extends Ability {

    public static final String ANIMATION = "fire_jets";
    public static final String TAP_ANIMATION = "fire_jets_tap";
    public static final String LAND_ANIMATION = "fire_jets_land";
    public static final int RAMP_TICKS = 15;
    public static final double MAX_SPEED = 1.3;

    private static final int UNLOCK = 5;
    /**
     * A new press within this many game ticks of the last successful press is refused.
     */
    private static final int RETAP_TICKS = 10;
    private static final int TAP_BODY_TICKS = 14;
    private static final int LAND_BODY_TICKS = 9;
    /**
     * While draining, the state sync goes out on every fifth player tick instead of every tick.
     */
    private static final int SYNC_INTERVAL = 5;
    /** Distance travelled to bank one use for mastery. */
    private static final double MASTERY_STEP = 24;

    /**
     * PowerData variable holding flown distance not yet banked as a mastery use, carried between
     * ticks and jets.
     */
    private static final String K_JET_DIST = "pyroJetDist";

    /**
     * One jet per flying player; an entry here is what serverTick and end act on.
     */
    private final Map<UUID, FireJetsEngine.Jet> jets = activeState();
    /**
     * Game time of the last successful press, set only in activate and never cleared by end.
     */
    private final Map<UUID, Long> lastPress = playerState();
    private final Map<UUID, Long> lastLanding = playerState();
    /**
     * The press stamp a busy warning was already sent for, so repeated early presses warn once and
     * then fail silently.
     */
    private final Map<UUID, Long> retapWarned = playerState();
    /** Abilities that block activation while they own the player's body. */
    private final List<Ability> guards;

    public FireJetsAbility(final List<Ability> guards) {
        super(ANIMATION, 0.0f, UNLOCK);
        this.guards = guards;
    }

    @Override
    public float staminaCost(final ServerPlayer player) {
        return 0.0f;
    }

    @Override
    public String costLabel() {
        return "12/s";
    }

    @Override
    public String activationAnimation(final ServerPlayer player) {
        return null;
    }

    /**
     * For example, a press at game time 100 keeps the body owned through 113, and a landing at 200
     * keeps it through 208.
     */
    @Override
    public boolean ownsBody(final ServerPlayer player) {
        if (isActive(player)) {
            return true;
        }
        final long now = player.level().getGameTime();
        return within(lastPress.get(player.getUUID()), now, TAP_BODY_TICKS)
                || within(lastLanding.get(player.getUUID()), now, LAND_BODY_TICKS);
    }

    /** Whether {@code now} still falls inside a {@code window}-tick span opened at {@code stamp}. */
    private static boolean within(final Long stamp, final long now, final int window) {
        // With stamp 100 and window 14, now 113 gives true and now 114 gives false; a null stamp
        // is never inside.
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
    public boolean activate(final ServerPlayer player) {
        // A press while already flying does nothing and sends no message.
        if (jets.containsKey(player.getUUID())) {
            return failSilently(player);
        }
        for (final Ability guard : guards) {
            if (guard.ownsBody(player)) {
                return fail(player, "awakened.fail.busy");
            }
        }
        final long now = player.level().getGameTime();
        final Long last = lastPress.get(player.getUUID());
        // Example: last press at 200 and now 205 is refused; only the first refusal for that press
        // shows the busy message.
        if (last != null && now - last < RETAP_TICKS) {
            if (last.equals(retapWarned.get(player.getUUID()))) {
                return failSilently(player);
            }
            retapWarned.put(player.getUUID(), last);
            return fail(player, "awakened.fail.busy");
        }
        // The 10 stamina opening cost is charged here; staminaCost reports 0.
        if (!charge(player, 10f)) {
            return fail(player, "awakened.feedback.no_stamina");
        }
        jets.put(player.getUUID(), FireJetsEngine.burst(PlayerCaster.of(player), player.getLookAngle()));
        // The stamp is written only after a successful start, so failed presses do not extend the
        // re-tap window.
        lastPress.put(player.getUUID(), now);
        PowerService.playAnimation(player, TAP_ANIMATION);
        PowerService.sync(player);
        return true;
    }

    @Override
    public void onRelease(final ServerPlayer player) {
        end(player);
    }

    @Override
    public void serverTick(final ServerPlayer player) {
        final FireJetsEngine.Jet jet = jets.get(player.getUUID());
        if (jet == null) {
            return;
        }
        final ServerLevel level = player.level();
        final PowerData data = PowerService.data(player);

        final int t = FireJetsEngine.advance(jet);
        // The looping flight animation starts a few ticks into the jet.
        if (t == 6) {
            PowerService.playAnimation(player, ANIMATION, true);
        }

        // Stamina drain begins with the loop.
        if (t >= 6 && !data.infiniteStamina()) {
            // The tick's 0.6 must be available; otherwise the jet ends before any thrust is
            // applied this tick.
            if (data.stamina() < 0.6f) {
                PowerService.feedback(player, 0);
                end(player);
                return;
            }
            // 0.6 per tick at 20 ticks per second gives the 12 per second shown by costLabel.
            StaminaSystem.drainSustained(data, level.getGameTime(), 0.6f);
            if (player.tickCount % SYNC_INTERVAL == 0) {
                PowerService.sync(player);
            }
        }

        final boolean cruiseFlipped = FireJetsEngine.thrust(PlayerCaster.of(player), jet, t, steering(player));

        // Example: 20 stored plus min(5 moved, 4 commanded) gives 24, which banks one use and
        // stores 0. At most one use is banked per tick, and any excess carries over.
        float jetDist = data.var(K_JET_DIST, 0f)
                + (float) Math.min(jet.moved(), jet.commanded()); // only distance actually covered counts
        if (jetDist >= MASTERY_STEP) {
            jetDist -= (float) MASTERY_STEP;
            MasterySystem.awardUse(player);
        }
        data.setVar(K_JET_DIST, jetDist);

        // Prone flight is toggled only on the tick thrust reports a change in the cruising state.
        if (cruiseFlipped) {
            ProneFlight.set(player, jet.cruising());
        }
    }

    /** The steering for this tick: the look direction plus strafe and lift from the last client input. */
    private static FireJetsEngine.Steering steering(final ServerPlayer player) {
        final Vec3 look = player.getLookAngle();
        final Input in = player.getLastClientInput();
        // Both opposing keys held cancel to 0, so each axis is -1, 0 or 1.
        final double strafe = (in.left() ? 1 : 0) - (in.right() ? 1 : 0);
        final double lift = (in.jump() ? 1 : 0) - (in.shift() ? 1 : 0);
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

    /**
     * This does nothing when no jet is stored, so a release after a stamina cut-out is harmless.
     */
    private void end(final ServerPlayer player) {
        final FireJetsEngine.Jet jet = jets.remove(player.getUUID());
        if (jet == null) {
            return;
        }
        ProneFlight.set(player, false);
        if (jet.engaged()) {
            PowerService.playAnimation(player, LAND_ANIMATION);
            lastLanding.put(player.getUUID(), player.level().getGameTime());
            FireJetsEngine.land(PlayerCaster.of(player));
        }
        // The press cooldown is kept.
        PowerService.sync(player);
    }

    @Override
    public void clearPlayer(final ServerPlayer player) {
        // Clearing stops the animation directly, with no landing and no landing timestamp, then
        // resets prone flight before the base clearing.
        if (jets.remove(player.getUUID()) != null) {
            PowerService.stopAnimation(player);
        }
        ProneFlight.set(player, false);
        super.clearPlayer(player);
    }
}
