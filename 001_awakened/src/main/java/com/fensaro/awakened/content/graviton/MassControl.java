/*
 * Turns a stored signed weight tier into movement attribute modifiers on a player. A tap or hold
 * of the key goes through onKey to step or set, which clamp the tier to the player's mastery
 * reach, store it and call apply. apply is the only place that writes modifiers: it reads the row
 * for the clamped tier from TABLE, chooses the water values from the player's wet or submerged
 * state at that moment, and rewrites each modifier under its fixed id. The jump multipliers are
 * not in TABLE; they are worked out once, at class load, by simulating the jump arc for each row.
 * clear writes zero under every id and drops the per-player hint and effect state.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PassiveToggle;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Graviton's passive "mass" axis — a single signed tier from -3 (light) to +3 (heavy) that reshapes a player's
 * movement: gravity, jump strength, safe-fall distance, fall damage, knockback resistance, speed and water movement,
 * all driven by attribute modifiers recomputed from the tier.
 *
 * <p>Tier 1 each way is always available; tier 2 opens at mastery {@value #TIER2_MASTERY} and tier 3 at mastery
 * {@value #TIER3_MASTERY}. A key tap steps the weight up (or down while sneaking), holding it resets to normal.
 */
public final class MassControl {
	private MassControl() {}

	/** Persisted var holding the signed tier. */
	public static final String VAR = "graviton_weight";

	// -- Tiers ----------------------------------------------------------------------------------------------
	/** The lightest tier. */
	public static final int MIN_TIER = -3;
	/** The heaviest tier. */
	public static final int MAX_TIER = 3;

	// -- Mastery thresholds ----------------------------------------------------------------------------------
	/** Level that opens heavy 2 / light 2. */
	public static final int TIER2_MASTERY = 4;
	/** Level that opens heavy 3 / light 3. */
	public static final int TIER3_MASTERY = 8;

	// -- Behavior toggles -------------------------------------------------------------------------------------
	/** Whether a weight change shows an action-bar message; off by default. */
	public static final PassiveToggle MESSAGE_TOGGLE = new PassiveToggle("graviton_weight_message",
			"awakened.screen.setting_graviton_weight_message", "awakened.screen.setting_graviton_weight_message_desc",
			false);

	/** Players already told, during the current dive, that they can float up. */
	private static final Set<UUID> FLOAT_HINTED = ConcurrentHashMap.newKeySet();

	// -- Per-tier physics -------------------------------------------------------------------------------------
	/** What a tier means physically. {@code jumpMultiplier} is the jump-strength multiplier that lands
	 *  {@code jumpHeight} blocks; everything else reads as the attribute it drives. */
	private record Tier(double gravity, double jumpHeight, double safeFall, boolean noFallDamage,
						double knockback, double explosionKnockback, double speed,
						double waterGravity, double waterWalk, double waterStep) {
		/** The {@code JUMP_STRENGTH} multiplier that lands {@code jumpHeight} blocks at this tier's gravity. */
		double jumpMultiplier() {
			// For example, at tier -3 the arc is solved under 0.08 × 0.25 = 0.02 gravity for a
			// 4.25-block peak, and the result is divided by 0.42 to give a multiplier.
			return solveJumpStrength(BASE_GRAVITY * gravity, jumpHeight) / BASE_JUMP;
		}
	}

	/** One row per tier, indexed by {@code tier - MIN_TIER}. */
	private static final Tier[] TABLE = {
		// gravity  jump  safe fall  no fall dmg  kb resist  explosion kb  speed   water: gravity  walk  step
		new Tier(0.25,		4.25, 0.0, true, 0.0, 0.0,  1.0,	0.0,	0.0,  0.0),   // -3 light
		new Tier(0.50,		3.00, 10.0, false, 0.0, 0.0, 1.0,	0.0,	0.0,  0.0),   // -2 light
		new Tier(0.75,		2.00, 4.0, false, 0.0, 0.0, 1.0,	0.0,	0.0,  0.0),   // -1 light
		new Tier(1.00,		1.25, 0.0, false, 0.0, 0.0, 1.0,	0.0,	0.0,  0.0),   // 0 normal
		new Tier(1.25,		1.25, 0.0, false, 0.5, 0.0, 1.0,	0.3,	0.0,  0.0),   // +1 heavy
		new Tier(1.50,		1.25, 0.0, false, 1.0, 0.0, 1.0,	1.0,	1.0,  0.4),   // +2 heavy
		new Tier(1.75,		1.10, 0.0, false, 1.0, 1.0, 0.85,	1.0,	1.0,  0.4),   // +3 heavy
	};

	/**
	 * The jump-strength value whose apex lands at {@code targetPeak} blocks under {@code gravity}. Found by
	 * simulating the tick loop rather than a closed form, bisecting because the apex rises with strength.
	 */
	static double solveJumpStrength(double gravity, double targetPeak) {
		// The apex only rises with strength, so bisection works: lo always stays below the target.
		// After 50 halvings of [0, 5], the bracket is about 4e-15 wide. If a target can't be
		// reached even at strength 5, the result creeps up to 5.
		double lo = 0.0;
		double hi = 5.0; // far past any apex we ask for
		for (int i = 0; i < 50; i++) {
			double mid = (lo + hi) / 2.0;
			if (jumpPeak(mid, gravity) < targetPeak) lo = mid; else hi = mid;
		}
		// Returns lo, which is the strongest tested value whose apex stays below the target.
		return lo;
	}

	/** The apex a jump of the given strength reaches, by the same tick loop a player jumps with. */
	private static double jumpPeak(double strength, double gravity) {
		// The loop moves first and then applies gravity and drag. It stops once the velocity is no
		// longer positive, or after 400 ticks. Worked example: strength 0.42 under gravity 0.08
		// climbs to 0.42, 0.753, 1.001, 1.166 and 1.249, and peaks near 1.252. So tier 0's
		// 1.25-block target solves to just under 0.42, which is a multiplier of almost exactly 1.
		double velocity = strength;
		double position = 0.0;
		double peak = 0.0;
		// 0.98 is vanilla's air drag.
		for (int tick = 0; tick < 400 && velocity > 0.0; tick++) {
			position += velocity;
			peak = Math.max(peak, position);
			velocity = (velocity - gravity) * 0.98;
		}
		return peak;
	}

	/** The jump-strength multiplier every tier applies, derived from the table so the two can't drift apart. */
	private static final double[] JUMP = new double[TABLE.length];
	static {
		// This works even though BASE_GRAVITY and BASE_JUMP are declared further down, because
		// they are compile-time constants and are inlined, not read from fields that haven't been
		// set yet.
		for (int i = 0; i < TABLE.length; i++) JUMP[i] = TABLE[i].jumpMultiplier();
	}
	private static final double VANILLA_JUMP_HEIGHT = 1.25;
	/** Vanilla's base gravity, the unit every tier multiplies. */
	private static final double BASE_GRAVITY = 0.08;
	/** Vanilla's base jump strength, the unit {@link #JUMP} multiplies. */
	private static final double BASE_JUMP = 0.42;
	private static final double HEAVY3_JUMP_HEIGHT = 1.10;
	private static final double SINK_GRAVITY = 0.30;
	private static final double FLOOR_GRAVITY = 1.00;

	private static final ResourceLocation GRAVITY_ID = AwId.of("graviton_weight_gravity");
	private static final ResourceLocation JUMP_ID = AwId.of("graviton_weight_jump");
	private static final ResourceLocation SAFE_FALL_ID = AwId.of("graviton_weight_safe_fall");
	private static final ResourceLocation FALL_DAMAGE_ID = AwId.of("graviton_weight_fall_damage");
	private static final ResourceLocation KNOCKBACK_ID = AwId.of("graviton_weight_knockback");
	private static final ResourceLocation EXPLOSION_KB_ID = AwId.of("graviton_weight_explosion_knockback");
	private static final ResourceLocation SPEED_ID = AwId.of("graviton_weight_speed");
	private static final ResourceLocation WATER_WALK_ID = AwId.of("graviton_weight_water_walk");
	private static final ResourceLocation WATER_STEP_ID = AwId.of("graviton_weight_water_step");
	private static final String SECONDARY_KEY = "key.awakened.secondary_ability";

	/** The stored tier, clamped to what the player's mastery currently reaches. */
	public static int tier(PowerData data) {
		int cap = reach(data);
		// The stored var is a float, so it is rounded. Clamping here never rewrites the stored
		// value. With a stored 3 and mastery 5 (reach 2), this returns 2, and the player gets tier
		// 3 back once mastery reaches 8.
		int stored = Math.round(data.var(VAR, 0.0F));
		return Math.max(-cap, Math.min(cap, stored));
	}

	public static int reach(PowerData data) {
		return reachAt(data.masteryLevel());
	}

	/** How many tiers each way a given mastery level unlocks. */
	public static int reachAt(int mastery) {
		// Mastery 0–3 gives 1, mastery 4–7 gives 2, and mastery 8 and up gives 3.
		return mastery >= TIER3_MASTERY ? 3 : mastery >= TIER2_MASTERY ? 2 : 1;
	}

	public static double speedMultiplier(int tier) {
		// Tiers out of range are clamped, so -5 reads the lightest row and never goes past the
		// array's bounds.
		return TABLE[Math.max(MIN_TIER, Math.min(MAX_TIER, tier)) - MIN_TIER].speed();
	}

	/** The mastery level that unlocks the given distance from normal. */
	public static int unlockLevel(int step) {
		// A step of 0 or 1 needs no mastery, so it returns 0.
		return step >= 3 ? TIER3_MASTERY : step == 2 ? TIER2_MASTERY : 0;
	}

	/** The tier in effect right now: 0 unless the player is an awakened, unsuppressed graviton. */
	public static int activeTier(ServerPlayer player) {
		PowerData data = PowerService.data(player);
		// The check is on the power id, the awakened flag and suppression. Data that is stored but
		// inactive, such as a suppressed player's weight, counts as normal.
		if ("graviton".equals(data.powerId()) && data.awakened() && !PowerSuppression.isSuppressed(player)) {
			return tier(data);
		}
		return 0;
	}

	public static boolean isHeavy(PowerData data) {
		return tier(data) > 0;
	}

	public static boolean isLight(PowerData data) {
		return tier(data) < 0;
	}

	public static String nameKey(int tier) {
		if (tier == 0) return "awakened.graviton.weight.normal";
		return (tier > 0 ? "awakened.graviton.weight.heavy" : "awakened.graviton.weight.light") + Math.abs(tier);
	}

	/** Holding the key resets to normal; a tap steps heavier, or lighter while sneaking. */
	public static void onKey(ServerPlayer player, boolean sneaking, boolean held) {
		// A held key always asks for 0. A tap moves one step.
		if (held) set(player, 0);
		else step(player, sneaking ? -1 : 1);
	}

	public static void step(ServerPlayer player, int delta) {
		PowerData data = PowerService.data(player);
		int current = tier(data);
		// signum limits any delta to one tier per call. A delta of 0 gives wanted == current, and
		// set then does nothing.
		int wanted = current + Integer.signum(delta);
		// The absolute limit is checked before the mastery lock. At the edge, the player sees the
		// max message, not a lock message naming a tier that doesn't exist.
		if (Math.abs(wanted) > MAX_TIER) {
			player.displayClientMessage(Component.translatable("awakened.graviton.weight_max",
					Component.translatable(nameKey(current))), true);
			return;
		}
		if (Math.abs(wanted) > reach(data)) {
			player.displayClientMessage(Component.translatable("awakened.graviton.weight_locked",
					Component.translatable(nameKey(wanted)), unlockLevel(Math.abs(wanted))), true);
			return;
		}
		set(player, wanted);
	}

	public static void set(ServerPlayer player, int tier) {
		PowerData data = PowerService.data(player);
		int cap = reach(data);
		int target = Math.max(-cap, Math.min(cap, tier));
		int current = tier(data);
		// An unchanged target returns before anything is written, so a repeat request shows no
		// message, plays no effect and sends no sync.
		if (target == current) return;
		// The var must be stored before apply, because apply reads the tier back through
		// tier(data).
		data.setVar(VAR, target);
		apply(player, data);
		if (MESSAGE_TOGGLE.enabled(data)) {
			player.displayClientMessage(Component.translatable("awakened.graviton.weight_set",
					Component.translatable(nameKey(target))), true);
		}
		// The effects get both the old and the new tier, which is the clamped target.
		MassControlFx.changed(player.serverLevel(), player, current, target);
		PowerService.sync(player);
	}

	/** Rewrites every modifier from the current tier, so they can't stack or drift. */
	public static void apply(ServerPlayer player, PowerData data) {
		int tier = tier(data);
		Tier t = TABLE[tier - MIN_TIER];
		// ADD_MULTIPLIED_TOTAL with value m - 1 scales the attribute by m, so a multiplier of 1
		// means no change.
		AttributeModifier.Operation total = AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
		AttributeModifier.Operation add = AttributeModifier.Operation.ADD_VALUE;
		boolean wet = player.isInWater();
		boolean submerged = wet && player.isUnderWater();
		// Underwater, a tier's water gravity (an absolute value) replaces its normal multiplier.
		double gravity = submerged && t.waterGravity() > 0.0 ? t.waterGravity() / BASE_GRAVITY : t.gravity();
		Attrs.set(player, Attributes.GRAVITY, GRAVITY_ID, gravity - 1.0, total);
		// The water walk and step bonuses are written as 0 while the player is dry. Because wet
		// and submerged are read on each call, these values only follow the player in and out of
		// water as often as apply runs.
		Attrs.set(player, Attributes.WATER_MOVEMENT_EFFICIENCY, WATER_WALK_ID, wet ? t.waterWalk() : 0.0, add);
		Attrs.set(player, Attributes.STEP_HEIGHT, WATER_STEP_ID, wet ? t.waterStep() : 0.0, add);
		Attrs.set(player, Attributes.JUMP_STRENGTH, JUMP_ID, JUMP[tier - MIN_TIER] - 1.0, total);
		Attrs.set(player, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID, t.safeFall(), add);
		// At -1 the fall-damage multiplier is scaled by zero, so falls do no damage at light 3.
		Attrs.set(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_DAMAGE_ID, t.noFallDamage() ? -1.0 : 0.0, total);
		Attrs.set(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID, t.knockback(), add);
		Attrs.set(player, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, EXPLOSION_KB_ID, t.explosionKnockback(), add);
		Attrs.set(player, Attributes.MOVEMENT_SPEED, SPEED_ID, t.speed() - 1.0, total);
		MassControlFx.body(player.serverLevel(), player, tier);
		// The hint runs after the modifiers and is given the submerged state that apply worked
		// out, so both agree on whether the player is underwater.
		floatHint(player, tier, submerged);
	}

	/** Once per dive, tells a heavy player running low on air which key lets them float up. */
	private static void floatHint(ServerPlayer player, int tier, boolean submerged) {
		// Leaving the water removes the player at any tier, so the next dive can show the hint
		// again.
		if (!submerged) {
			FLOAT_HINTED.remove(player.getUUID());
			return;
		}
		// add returns false for a player already in the set, so the message is shown once per
		// dive. The threshold uses integer division, so it is below a third of max air.
		if (tier > 0 && player.getAirSupply() < player.getMaxAirSupply() / 3 && FLOAT_HINTED.add(player.getUUID())) {
			player.displayClientMessage(Component.translatable("awakened.graviton.weight_float_hint",
					Component.keybind(SECONDARY_KEY)), true);
		}
	}

	/**
	 * This writes zero under the same ids that apply uses, so the modifiers can be reset from any
	 * tier.
	 */
	public static void clear(ServerPlayer player) {
		FLOAT_HINTED.remove(player.getUUID());
		MassControlFx.forget(player);
		remove(player, Attributes.GRAVITY, GRAVITY_ID);
		remove(player, Attributes.JUMP_STRENGTH, JUMP_ID);
		remove(player, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID);
		remove(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_DAMAGE_ID);
		remove(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID);
		remove(player, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, EXPLOSION_KB_ID);
		remove(player, Attributes.MOVEMENT_SPEED, SPEED_ID);
		remove(player, Attributes.WATER_MOVEMENT_EFFICIENCY, WATER_WALK_ID);
		remove(player, Attributes.STEP_HEIGHT, WATER_STEP_ID);
	}

	private static void remove(ServerPlayer player, Holder<Attribute> attr, ResourceLocation id) {
		// A zero ADD_VALUE amount leaves the attribute's value unchanged.
		Attrs.set(player, attr, id, 0.0, AttributeModifier.Operation.ADD_VALUE);
	}

	public static void devShowOwnBody(boolean on) {
		MassControlFx.showOwnBody = on;
	}

	/** The tier's position on the scale, 0 at the lightest and 1 at the heaviest. */
	public static float fraction(int tier) {
		// MIN_TIER maps to 0, tier 0 to 0.5 and MAX_TIER to 1. The divisor 6 is the full tier
		// span.
		return (tier - MIN_TIER) / 6.0F;
	}

}
