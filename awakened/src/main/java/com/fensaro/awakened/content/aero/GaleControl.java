package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TempFlight;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.AeroFlightSyncPayload;
import com.fensaro.awakened.core.power.AbilityFeedback;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Aerokinetic movement, server authoritative.
 *
 * <p><b>Gliding</b> (surfing) is mastery-gated and started on request; it drains stamina
 * per tick and ends after a short stretch on the ground. <b>Flight</b> needs higher mastery
 * and must be armed first; it drains stamina while aloft and, when stamina runs out, turns
 * into a forced glide that lasts until the player finds footing.
 */
public final class GaleControl {
	private GaleControl() {
	}

	// --- state machine (all server authoritative, server-side flags) -------------------

	private static final String K_ARMED = "aero_armed";        // mastered + toggled: flight may be engaged
	private static final String K_FLYING = "aero_flying";      // sustained flight active
	private static final String K_FORCED_GLIDE = "aero_forced_glide"; // stamina ran dry in flight: glide out
	private static final String K_GRACE = "aero_fly_grace";    // ticks of forgiveness right after engaging
	private static final String K_FLIGHT_DIST = "aero_flight_dist"; // distance flown since last flight mastery use

	/** Mastery required to arm and engage flight. */
	public static final int FLIGHT_MASTERY = 12;
	/** Mastery required to glide and to dash while gliding. */
	public static final int GLIDE_MASTERY = 5;
	/** Base cap on the sink speed while gliding level. */
	private static final double GLIDE_FALL_CAP = 0.02;
	/** Base downward easing applied to vertical speed each glide tick. */
	private static final double GLIDE_SINK_EASE = 0.04;

	// --- surfing: a glide steered by where the player looks -----------------------------
	// Values below are the baseline; surfVelocity scales the speeds by a multiplier.
	/** Level cruise speed; above it the glide slowly bleeds speed. */
	private static final double SURF_CRUISE = 0.80;
	/** Lowest and highest horizontal glide speed. */
	private static final double SURF_MIN_SPEED = 0.45;
	/**
	 * The climb lift divides by (max − cruise) and the turn blend divides by (max − min). At a
	 * multiplier of 1 these are 0.80 and 1.15.
	 */
	private static final double SURF_MAX_SPEED = 1.60;
	/** Looking down: speed gained and extra sink allowed, per unit of dive. */
	private static final double SURF_DIVE_GAIN = 0.06;
	/**
	 * The sink floor is −(GLIDE_FALL_CAP + nose × SURF_DIVE_SINK). Looking level gives −0.02 per
	 * tick; looking straight down gives −0.62.
	 */
	private static final double SURF_DIVE_SINK = 0.60;
	/** Speed lost per tick while above cruise and not diving. */
	private static final double SURF_BLEED = 0.012;
	/** Maximum heading change per tick at minimum and at maximum speed. */
	private static final double SURF_TURN_DEG_SLOW = 13.0;
	/**
	 * The turn limit blends linearly from slow to fast by speed. At base cruise 0.80, frac ≈ 0.30,
	 * so the limit is about 11.8° per tick.
	 */
	private static final double SURF_TURN_DEG_FAST = 9.0;
	/** Looking up above cruise speed climbs: the rate scales with the speed above cruise,
	 * costs forward speed, and the vertical speed eases toward it. */
	private static final double SURF_CLIMB_RATE = 0.45;
	/**
	 * Worked example at a multiplier of 1: look.y 0.5 at speed 1.2 gives lift 0.4/0.8 = 0.5. Climb
	 * is then 0.45 × 0.5 × 0.5 ≈ 0.11, and speed drops by 0.025.
	 */
	private static final double SURF_CLIMB_COST = 0.05;
	private static final double SURF_CLIMB_EASE = 0.16;
	/**
	 * tickSurf ends a voluntary glide as soon as stamina can't cover one tick of this drain.
	 */
	private static final float GLIDE_DRAIN_PER_TICK = 0.025f;
	/** Stamina drained per tick of sustained flight. */
	public static final float FLIGHT_DRAIN_PER_TICK = 0.10f;
	/** Velocity added along the look direction by the in-flight burst dash. */
	public static final double DASH_SPEED = 1.70;
	/** Stamina cost of a dash while gliding. */
	public static final float DASH_COST = 10f;
	/** Consecutive on-ground gliding ticks before the glide ends (~0.5 s). */
	private static final int SURF_GROUNDED_NET_TICKS = 10;
	/** Accumulator for {@link #SURF_GROUNDED_NET_TICKS}. */
	private static final String K_SURF_GROUNDED = "aero_surf_grounded";

	/** Fly speed while in aerokinetic flight. */
	private static final float FLIGHT_FLY_SPEED = 0.05f;
	/**
	 * teardownFlight writes this back rather than restoring whatever speed the player had before
	 * engaging.
	 */
	private static final float DEFAULT_FLY_SPEED = 0.05f;
	/** After engaging flight, ground contact is ignored for this many ticks. */
	private static final float LAUNCH_GRACE_TICKS = 6f;
	/** Horizontal distance of flight per mastery use. */
	private static final double FLIGHT_MASTERY_STEP = 24.0;
	/**
	 * tick syncs only when player.tickCount is a multiple of this, so every 5th tick.
	 */
	private static final int SYNC_INTERVAL = 5;

	/** Players currently gliding; server-authoritative, not persisted. */
	private static final Set<UUID> GLIDING = ConcurrentHashMap.newKeySet();

	// --- state toggles -----------------------------------------------------------------

	public static boolean isArmed(PowerData data) {
		// Flags are stored as float vars, and any nonzero value counts as set.
		return data.var(K_ARMED, 0f) != 0f;
	}

	public static boolean isFlying(PowerData data) {
		return data.var(K_FLYING, 0f) != 0f;
	}

	public static boolean isFlying(ServerPlayer player) {
		return isFlying(PowerService.data(player));
	}

	public static boolean isGliding(ServerPlayer player) {
		return GLIDING.contains(player.getUUID());
	}

	/** Arm/disarm flight — mastery gated, no stamina. */
	public static void toggleArmed(ServerPlayer player) {
		if (player == null || !player.isAlive()
				|| !"aerokinetic".equals(PowerService.data(player).powerId())) {
			return;
		}
		PowerData data = PowerService.data(player);
		if (data.masteryLevel() < FLIGHT_MASTERY) {
			AbilityFeedback.fail(player, "awakened.aero.flight_locked", FLIGHT_MASTERY);
			return;
		}
		// Arming costs no stamina. Disarming only clears the flag and does not touch an active
		// flight.
		boolean on = !isArmed(data);
		data.setVar(K_ARMED, on ? 1f : 0f);
		player.displayClientMessage(Component.translatable(
				on ? "awakened.aero.flight_armed" : "awakened.aero.flight_disarmed"), true);
		pushSync(player);
	}

	/**
	 * Toggle sustained flight. Engaging ends any glide and needs arming + mastery + stamina;
	 * disengaging just falls.
	 */
	public static void toggleFlight(ServerPlayer player) {
		if (player == null || !player.isAlive()
				|| !"aerokinetic".equals(PowerService.data(player).powerId())) {
			return;
		}
		if (isFlying(player)) {
			disengage(player);
		} else {
			engage(player);
		}
	}

	private static void engage(ServerPlayer player) {
		PowerData data = PowerService.data(player);
		// All engage conditions are rechecked here. Stamina must cover at least one tick of flight
		// drain.
		if (isFlying(data) || !isArmed(data) || data.masteryLevel() < FLIGHT_MASTERY) return;
		if (!StaminaSystem.canAfford(data, FLIGHT_DRAIN_PER_TICK)) {
			player.displayClientMessage(Component.translatable("awakened.feedback.no_stamina"), true);
			return;
		}
		// Any glide, including a forced one, is ended before the flight capability is granted.
		endGlide(player, data); // engaging flight ends a glide
		// Grant real mayfly so the vanilla movement loop accepts the climb; the controller
		// still owns maintenance, drain and revoke.
		TempFlight.grant(player);
		player.getAbilities().setFlyingSpeed(FLIGHT_FLY_SPEED);
		player.onUpdateAbilities();
		data.setVar(K_FLYING, 1f);
		// tick decrements grace, but it tests the value read before decrementing. With 6, ground
		// contact is ignored for the first 6 ticks and can end flight on the 7th.
		data.setVar(K_GRACE, LAUNCH_GRACE_TICKS);
		data.setVar(K_FLIGHT_DIST, 0f);
		player.resetFallDistance();

		ServerLevel level = player.level();
		Vec3 feet = player.position();
		AeroVfx.flightBurst(level, feet.add(0, 1, 0));
		Fx.sound(level, feet, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.1f, 0.9f);
		pushSync(player);
		PowerService.sync(player);
	}

	/** Disengage flight (revoke the capability, reset flight vars). Idempotent. */
	public static void disengage(ServerPlayer player) {
		if (player == null) return;
		PowerData data = PowerService.data(player);
		// Idempotent: when not flying, nothing is revoked, played or synced.
		if (!isFlying(data)) return;
		teardownFlight(player, data);
		Fx.sound(player.level(), player.position(), SoundEvents.WIND_CHARGE_BURST.value(),
				SoundSource.PLAYERS, 0.5f, 1.1f);
		pushSync(player);
		PowerService.sync(player);
	}

	/** Revoke the capability and reset flight vars (no messaging here — callers decide). */
	private static void teardownFlight(ServerPlayer player, PowerData data) {
		TempFlight.revoke(player, false);
		player.getAbilities().setFlyingSpeed(DEFAULT_FLY_SPEED);
		player.onUpdateAbilities();
		data.setVar(K_FLYING, 0f);
		data.setVar(K_GRACE, 0f);
		data.setVar(K_FLIGHT_DIST, 0f);
		// Dropping the last position makes the next flight's first sample read zero, not a jump
		// from an old spot.
		LAST_POS.remove(player.getUUID());
	}

	// --- sustained flight (per-tick) ----------------------------------------------------

	/** The last server-side position per player, for distance accounting. */
	private static final Map<UUID, Vec3> LAST_POS = new ConcurrentHashMap<>();
	/** Per-tick travel above this (m) is treated as a teleport, not flight distance —
	 * keeps an enderpearl from minting mastery. */
	private static final double MOVE_DELTA_MAX = 8.0;

	/**
	 * The player's movement since the last sample, from server-side positions. Teleports
	 * read as zero so they leave no phantom trail.
	 */
	private static Vec3 sampleMove(ServerPlayer player) {
		Vec3 pos = player.position();
		// Map.put returns the previous entry, so the very first sample has no predecessor and
		// reads zero.
		Vec3 prev = LAST_POS.put(player.getUUID(), pos);
		if (prev == null) return Vec3.ZERO;
		Vec3 move = pos.subtract(prev);
		// Squared comparison: more than 8 m in one tick (64 squared) counts as a teleport.
		return move.lengthSqr() > MOVE_DELTA_MAX * MOVE_DELTA_MAX ? Vec3.ZERO : move;
	}

	/**
	 * Per-tick flight upkeep: drain while aloft, end on landing after the grace window, and
	 * fall back to a forced glide when stamina runs out.
	 */
	public static void tick(ServerPlayer player, PowerData data) {
		if (!isFlying(data) || !player.isAlive()) return;
		// Mayfly was removed elsewhere. The flags are cleared without calling TempFlight.revoke,
		// and any glide is ended.
		if (!player.getAbilities().mayfly) {
			resetVars(data);
			LAST_POS.remove(player.getUUID());
			endGlide(player, data);
			pushSync(player);
			PowerService.sync(player);
			return;
		}
		long gameTime = player.level().getGameTime();
		float grace = data.var(K_GRACE, 0f);
		if (grace > 0f) data.setVar(K_GRACE, grace - 1f);
		// With infinite stamina, a non-positive result does not end flight.
		float remaining = StaminaSystem.drainSustained(data, gameTime, FLIGHT_DRAIN_PER_TICK);
		if (remaining <= 0f && !data.infiniteStamina()) {
			// Out of stamina: glide out instead of dropping, until footing is found.
			beginForcedGlide(player, data);
			return;
		}
		player.resetFallDistance();
		// Trail effects ride the actual per-tick movement.
		Vec3 move = sampleMove(player);
		// Once the grace window passes, touching down is a landing — flight ends. While flying
		// in grace the ground contact is ignored (you're lifting off).
		accumulateFlightDistance(player, data, move.horizontalDistance());
		AeroVfx.flightTrail(player.level(), player.position(), move, gameTime);
		if (grace <= 0f && player.onGround()) {
			disengage(player);
			return;
		}
		if (player.tickCount % SYNC_INTERVAL == 0) PowerService.sync(player);
	}

	private static void accumulateFlightDistance(ServerPlayer player, PowerData data, double dist) {
		// The remainder carries over, e.g. 23 + 3 awards one use and keeps 2. A tick moves at most
		// 8 m, so at most one step can be crossed per tick.
		float acc = data.var(K_FLIGHT_DIST, 0f) + (float) dist;
		if (acc >= FLIGHT_MASTERY_STEP) {
			acc -= (float) FLIGHT_MASTERY_STEP;
			MasterySystem.awardUse(player);
		}
		data.setVar(K_FLIGHT_DIST, acc);
	}

	// --- forced glide: what flight becomes when stamina gives out -----------------------

	/**
	 * Stamina ran dry mid-flight: end the flight and open a glide that lasts until the
	 * player finds footing. The flight capability is revoked.
	 */
	private static void beginForcedGlide(ServerPlayer player, PowerData data) {
		// Teardown leaves K_FORCED_GLIDE alone. The flag is set before beginGlide so its sync
		// already reports a forced glide.
		teardownFlight(player, data);
		data.setVar(K_FORCED_GLIDE, 1f);
		beginGlide(player, data);
		player.displayClientMessage(Component.translatable("awakened.feedback.no_stamina"), true);
		pushSync(player);
		PowerService.sync(player);
	}

	/** Per-tick while force-gliding: cancel fall distance, and end the glide on footing,
	 * in water, or when riding something. */
	public static void tickForcedGlide(ServerPlayer player, PowerData data) {
		if (data.var(K_FORCED_GLIDE, 0f) == 0f) return;
		glideStep(player);
		// Unlike a voluntary glide, a single tick of footing is enough to end it.
		if (player.onGround() || player.isInWater() || player.isPassenger()) {
			// Cleared here as well, in case the player was no longer in GLIDING and endGlide
			// returns early.
			data.setVar(K_FORCED_GLIDE, 0f);
			endGlide(player, data);
		}
	}

	public static boolean isForcedGliding(PowerData data) {
		return data.var(K_FORCED_GLIDE, 0f) != 0f;
	}

	// --- surfing ------------------------------------------------------------------------

	/**
	 * One step of the surf controller: steers the horizontal velocity toward the look
	 * heading with a speed-dependent turn limit, gains speed when diving, bleeds it above
	 * cruise, trades speed for climb when looking up, and otherwise eases into a capped sink.
	 */
	public static Vec3 surfVelocity(Vec3 v, Vec3 look, float speedMult) {
		double minSpeed = SURF_MIN_SPEED * speedMult;
		double cruise = SURF_CRUISE * speedMult;
		double maxSpeed = SURF_MAX_SPEED * speedMult;
		Vec3 flatLook = new Vec3(look.x, 0.0, look.z);
		// When looking straight up or down there is no horizontal heading, so +Z is used.
		flatLook = flatLook.lengthSqr() > 0.0001 ? flatLook.normalize() : new Vec3(0.0, 0.0, 1.0);
		Vec3 curFlat = new Vec3(v.x, 0.0, v.z);
		// Speed is floored at the minimum, so a glide started from standstill gets moving at once.
		double speed = Math.max(curFlat.length(), minSpeed);
		double nose = Math.max(0.0, -look.y);
		// A dive and the above-cruise bleed never apply in the same tick.
		if (nose > 0.05) {
			speed += SURF_DIVE_GAIN * nose;
		} else if (speed > cruise) {
			speed -= SURF_BLEED;
		}
		double climb = 0.0;
		if (look.y > 0.15 && speed > cruise) {
			// Climb only happens above cruise. Lift grows from 0 at cruise to 1 at max speed.
			double lift = Math.min(1.0, (speed - cruise) / (maxSpeed - cruise));
			climb = SURF_CLIMB_RATE * look.y * lift;
			speed -= SURF_CLIMB_COST * look.y;
		}
		speed = Mth.clamp(speed, minSpeed, maxSpeed);
		double frac = (speed - minSpeed) / (maxSpeed - minSpeed);
		double maxTurn = Math.toRadians(SURF_TURN_DEG_SLOW + (SURF_TURN_DEG_FAST - SURF_TURN_DEG_SLOW) * frac);
		double targetYaw = Math.atan2(flatLook.z, flatLook.x);
		// When nearly stationary, the glide takes the look heading immediately instead of turning
		// toward it.
		double curYaw = curFlat.lengthSqr() > 1e-06 ? Math.atan2(curFlat.z, curFlat.x) : targetYaw;
		// Shortest signed angle from the current heading to the look heading.
		double yawDelta = Math.atan2(Math.sin(targetYaw - curYaw), Math.cos(targetYaw - curYaw));
		double newYaw = curYaw + Mth.clamp(yawDelta, -maxTurn, maxTurn);
		Vec3 steered = new Vec3(Math.cos(newYaw) * speed, 0.0, Math.sin(newYaw) * speed);
		// When climbing, vertical speed rises by at most 0.16 per tick toward the climb rate.
		// Otherwise it eases down and is held at the sink floor, so a faster fall is pulled up to
		// that floor.
		double vy = climb > 0.0 ? Math.min(v.y + SURF_CLIMB_EASE, climb)
				: Math.max(v.y - (GLIDE_SINK_EASE + nose * 0.03), -(GLIDE_FALL_CAP + nose * SURF_DIVE_SINK));
		return new Vec3(steered.x, vy, steered.z);
	}

	/** Cancels accumulated fall distance so a glide never ends in fall damage. */
	public static void glideStep(ServerPlayer player) {
		// No velocity is touched here; only the fall distance is reset.
		player.resetFallDistance();
	}

	public static void handleSurf(ServerPlayer player, int action) {
		if (player == null || !player.isAlive()
				|| !"aerokinetic".equals(PowerService.data(player).powerId())) {
			return;
		}
		PowerData data = PowerService.data(player);
		// Action codes: 0 starts a glide, 1 stops it, 2 dashes. Other values are ignored.
		switch (action) {
			case 0 -> startSurf(player, data);      // start gliding
			case 1 -> endSurfIntent(player, data);  // stop gliding
			case 2 -> dash(player, data);           // dash
			default -> { }
		}
	}

	private static void startSurf(ServerPlayer player, PowerData data) {
		// No stamina check here. tickSurf ends the glide on the next tick if stamina can't cover
		// one tick.
		if (data.masteryLevel() < GLIDE_MASTERY || isFlying(data)) {
			return;
		}
		// The grounded counter is reset even when a glide is already running.
		data.setVar(K_SURF_GROUNDED, 0f);
		beginGlide(player, data);
	}

	/**
	 * Voluntary end of a glide. A forced glide (out of stamina) cannot be cancelled; it
	 * lasts until footing.
	 */
	private static void endSurfIntent(ServerPlayer player, PowerData data) {
		if (isForcedGliding(data)) {
			return;
		}
		endGlide(player, data);
	}

	/**
	 * This changes no velocity. It spends stamina, clears fall distance and plays effects, and it
	 * does not check that a glide is active.
	 */
	private static void dash(ServerPlayer player, PowerData data) {
		if (data.masteryLevel() < GLIDE_MASTERY) {
			return;
		}
		// Free only under infinite stamina; otherwise it costs DASH_COST.
		if (!data.infiniteStamina()) {
			if (!StaminaSystem.canAfford(data, DASH_COST)) {
				AbilityFeedback.fail(player, "awakened.feedback.no_stamina");
				return;
			}
			StaminaSystem.drainSustained(data, player.level().getGameTime(), DASH_COST);
		}
		player.resetFallDistance();
		AeroVfx.flightBurst(player.level(), player.position().add(0, 1, 0));
		AeroVfx.leapTrail(player);
		PowerService.sync(player);
	}

	/**
	 * Per-tick upkeep while voluntarily gliding: cancels fall distance, drains stamina, and
	 * ends the glide when stamina runs out or after a stretch on the ground.
	 */
	public static void tickSurf(ServerPlayer player, PowerData data) {
		// Forced glides are handled by tickForcedGlide and are never drained.
		if (!isGliding(player) || isForcedGliding(data)) {
			return;
		}
		// A live glide never deals fall damage.
		player.resetFallDistance();
		if (!data.infiniteStamina()) {
			if (data.stamina() < GLIDE_DRAIN_PER_TICK) {
				endGlide(player, data);
				PowerService.sync(player);
				return;
			}
			StaminaSystem.drainSustained(data, player.level().getGameTime(), GLIDE_DRAIN_PER_TICK);
		}
		// Touching ground for several ticks straight means there's nothing left to glide.
		if (player.onGround()) {
			// This needs 10 consecutive grounded ticks. Any airborne tick resets the count.
			float grounded = data.var(K_SURF_GROUNDED, 0f) + 1f;
			data.setVar(K_SURF_GROUNDED, grounded);
			if (grounded >= SURF_GROUNDED_NET_TICKS) {
				endGlide(player, data);
			}
		} else {
			data.setVar(K_SURF_GROUNDED, 0f);
		}
	}

	/**
	 * Begin the glide — syncs the visual state and plays the glide animation and effects.
	 * Idempotent.
	 */
	public static void beginGlide(ServerPlayer player, PowerData data) {
		// Set.add returns false when the player is already gliding, which makes this idempotent.
		if (!GLIDING.add(player.getUUID())) {
			return;
		}
		AeroVisualState.sync(player);
		PowerService.playAnimation(player, "aero_glide");
		AeroVfx.glideCatch(player.level(), player.position());
		pushSync(player);
	}

	/**
	 * End the glide — visual state and animation cleared, glide vars reset, client synced.
	 * Idempotent.
	 */
	public static void endGlide(ServerPlayer player, PowerData data) {
		if (!GLIDING.remove(player.getUUID())) {
			return;
		}
		LAST_POS.remove(player.getUUID());
		// Clearing the forced flag here means a forced glide ends along with any glide that passes
		// through endGlide.
		data.setVar(K_FORCED_GLIDE, 0f);
		data.setVar(K_SURF_GROUNDED, 0f);
		AeroVisualState.clear(player);
		PowerService.stopAnimation(player);
		pushSync(player);
	}

	/** Stamina cost of one glide tick. */
	public static float glideDrainPerTick() {
		return GLIDE_DRAIN_PER_TICK;
	}

	public static void pushSync(ServerPlayer player) {
		if (player == null) return;
		PowerData data = PowerService.data(player);
		PacketDistributor.sendToPlayer(player,
				new AeroFlightSyncPayload(isArmed(data), isFlying(data), isGliding(player),
						isForcedGliding(data)));
	}

	/**
	 * K_ARMED and K_SURF_GROUNDED are left untouched.
	 */
	private static void resetVars(PowerData data) {
		data.setVar(K_FLYING, 0f);
		data.setVar(K_GRACE, 0f);
		data.setVar(K_FLIGHT_DIST, 0f);
		data.setVar(K_FORCED_GLIDE, 0f);
	}

	public static void clear(ServerPlayer player) {
		PowerData data = PowerService.data(player);
		// Flight is torn down first. The removals after endGlide also cover a player who wasn't in
		// GLIDING, since endGlide then returns early.
		if (isFlying(data)) teardownFlight(player, data);
		endGlide(player, data);
		data.setVar(K_ARMED, 0f);
		resetVars(data);
		GLIDING.remove(player.getUUID());
		LAST_POS.remove(player.getUUID());
		AeroVisualState.clear(player);
	}
}
