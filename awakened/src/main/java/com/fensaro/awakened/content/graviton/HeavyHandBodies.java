/*
 * Tracks entities a caster has seized and moves each one through a per-tick state machine. Crush
 * drags an airborne target down to the floor, or impacts it at once, and then pins it in place.
 * Launch throws a target upward and follows it until it lands, and slide only shows a short
 * effect. tick must run once per caster per server tick to advance and drop finished bodies, while
 * release ends all of a caster's bodies at once. Pin counts are shared across instances, so
 * overlapping pins on one entity lift the speed and jump modifiers only when the last one ends.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

final class HeavyHandBodies {

	static final float CRUSH_DAMAGE = 9f;
	static final int PIN_TICKS = 30;
	private static final double DRAG_SPEED = 1.3;
	private static final int DRAG_MAX_TICKS = 40;
	/**
	 * A target counts as airborne only when it is off the ground and more than 0.6 blocks above a
	 * floor found below it; otherwise crush impacts it at once.
	 */
	private static final double AIRBORNE_GAP = 0.6;
	private static final int FLOOR_SCAN = 64;
	static final double LAUNCH_SPEED = 1.5;
	private static final int LAUNCH_MAX_TICKS = 140;
	/**
	 * Forced-fall damage is ceil(drop - 3), so a peak 10 blocks above the landing deals 7.
	 */
	private static final double SAFE_FALL = 3.0;
	/**
	 * Caps the per-tick forced descent; the expected speed grows by 0.08 per tick after the apex
	 * and reaches 1.6 at tick 20.
	 */
	private static final double FORCED_FALL_CAP = 1.6;

	private static final Identifier PIN_SPEED_ID = AwId.of("graviton_heavy_hand_pin_speed");
	private static final Identifier PIN_JUMP_ID = AwId.of("graviton_heavy_hand_pin_jump");
	// How many active pins hold each entity; modifiers are cleared when the last one ends.
	private static final Map<UUID, Integer> PIN_COUNTS = new ConcurrentHashMap<>();
	private static final int SLIDE_TICKS = 8;

	private enum Phase {DRAG, PIN, FLIGHT, SLIDE}

	/**
	 * Per-target state. A NaN floorY means no floor was found, and ticks counts ticks within the
	 * current phase.
	 */
	private static final class Body {
		final LivingEntity target;
		Phase phase;
		int ticks;
		double floorY;
		Vec3 anchor;
		double peakY;
		boolean pastApex;
		int sinceApex;
		boolean forced;
		boolean rooted;

		Body(LivingEntity target, Phase phase) {
			this.target = target;
			this.phase = phase;
			this.peakY = target.getY();
			this.floorY = Double.NaN;
		}
	}

	/**
	 * Bodies are grouped by caster UUID, and each list is a plain ArrayList that tick edits while
	 * iterating.
	 */
	private final Map<UUID, List<Body>> bodies = new ConcurrentHashMap<>();
	private final String balanceKey;

	HeavyHandBodies(String balanceKey) {
		this.balanceKey = balanceKey;
	}

	/**
	 * A grounded target is impacted immediately and is only tracked if it survives the impact and
	 * becomes pinned.
	 */
	void crush(ServerPlayer caster, ServerLevel level, LivingEntity target) {
		target.stopRiding();
		Body body = new Body(target, Phase.DRAG);
		var floor = Fx.floorUnder(level, target.getX(), target.getY() + 0.1, target.getZ(), FLOOR_SCAN);
		body.floorY = floor == null ? Double.NaN : floor.topY();

		boolean airborne = !target.onGround() && !Double.isNaN(body.floorY)
				&& target.getY() - body.floorY > AIRBORNE_GAP;
		if (airborne) HeavyHandBodyVisual.begin(target, HeavyHandBodyVisual.DRAG, DRAG_MAX_TICKS);
		if (!airborne && !impact(caster, level, body)) return;
		list(caster).add(body);
	}

	void launch(ServerPlayer caster, ServerLevel level, LivingEntity target) {
		target.stopRiding();
		// hurtMarked sends the new velocity to clients, and resetting fallDistance keeps earlier
		// falling from adding vanilla fall damage.
		target.setDeltaMovement(0, LAUNCH_SPEED, 0);
		target.hurtMarked = true;
		target.fallDistance = 0;

		Body body = new Body(target, Phase.FLIGHT);
		list(caster).add(body);
		HeavyHandBodyVisual.begin(target, HeavyHandBodyVisual.FLIGHT, LAUNCH_MAX_TICKS);
		HeavyHandFx.launch(level, caster, target);
	}

	void slide(ServerPlayer caster, LivingEntity target) {
		list(caster).add(new Body(target, Phase.SLIDE));
		// The visual lasts one tick longer than SLIDE_TICKS because tickSlide ends a body only
		// once ticks exceeds 8, which happens on tick 9.
		HeavyHandBodyVisual.begin(target, HeavyHandBodyVisual.SLIDE, SLIDE_TICKS + 1);
	}

	private List<Body> list(ServerPlayer caster) {
		return bodies.computeIfAbsent(caster.getUUID(), id -> new ArrayList<>());
	}

	/**
	 * finish clears the modifiers and visual before the iterator removes a body, and an emptied
	 * list drops its caster entry.
	 */
	void tick(ServerPlayer caster, ServerLevel level) {
		List<Body> list = bodies.get(caster.getUUID());
		if (list == null) return;
		Iterator<Body> it = list.iterator();
		while (it.hasNext()) {
			Body body = it.next();
			body.ticks++;
			boolean done = switch (body.phase) {
				case DRAG -> tickDrag(caster, level, body);
				case PIN -> tickPin(caster, level, body);
				case FLIGHT -> tickFlight(caster, level, body);
				case SLIDE -> tickSlide(level, body);
			};
			if (done) {
				finish(body);
				it.remove();
			}
		}
		if (list.isEmpty()) bodies.remove(caster.getUUID());
	}

	void release(ServerPlayer caster) {
		// The whole list is removed first, so no later tick can process these bodies again.
		List<Body> list = bodies.remove(caster.getUUID());
		if (list == null) return;
		for (Body body : list) {
			finish(body);
			HeavyHandFx.released(body.target);
		}
	}

	private static void finish(Body body) {
		unroot(body);
		HeavyHandBodyVisual.end(body.target, visualPhase(body.phase));
	}

	private static int visualPhase(Phase phase) {
		return switch (phase) {
			case DRAG -> HeavyHandBodyVisual.DRAG;
			case PIN -> HeavyHandBodyVisual.PIN;
			case FLIGHT -> HeavyHandBodyVisual.FLIGHT;
			case SLIDE -> HeavyHandBodyVisual.SLIDE;
		};
	}

	private static boolean gone(ServerLevel level, LivingEntity target) {
		return !target.isAlive() || target.isRemoved() || target.level() != level;
	}

	private boolean tickDrag(ServerPlayer caster, ServerLevel level, Body body) {
		LivingEntity t = body.target;
		if (gone(level, t)) {
			creditKill(caster, t);
			return true;
		}
		// With a NaN floorY this comparison is false, so the drag runs until DRAG_MAX_TICKS and
		// then impacts.
		boolean down = t.onGround() || t.getY() - body.floorY <= 0.05;
		if (!down && body.ticks < DRAG_MAX_TICKS) {
			stepDown(t, body.floorY, DRAG_SPEED);
			t.fallDistance = 0;
			HeavyHandFx.dragging(level, caster, t, body.ticks);
			return false;
		}
		// impact returns false when the target died, which is inverted here to end the body.
		return !impact(caster, level, body);
	}

	private boolean impact(ServerPlayer caster, ServerLevel level, Body body) {
		LivingEntity t = body.target;
		// The crush effect height is the target's Y, but no higher than 0.05 above the floor.
		double floorY = Double.isNaN(body.floorY) ? t.getY()
				: Math.min(t.getY(), body.floorY + 0.05);

		if (!(t instanceof Player) && !Double.isNaN(body.floorY)) {
			// Non-players are snapped into the range from floorY to floorY + 0.05; players are
			// steered only through velocity.
			t.setPos(t.getX(), Math.max(body.floorY, Math.min(t.getY(), body.floorY + 0.05)), t.getZ());
		}
		t.setDeltaMovement(0, -0.2, 0);
		t.hurtMarked = true;
		HeavyHandFx.crush(level, caster, t, floorY);

		float damage = MasteryScaling.scaledDamage(CRUSH_DAMAGE, caster, balanceKey);
		boolean hit = Dmg.hurtNoKnockback(t, level, Dmg.by(caster, DamageTypes.PLAYER_ATTACK), damage);
		if (hit) {
			MasterySystem.award(caster, MasteryReason.HIT, t);
		}
		// If the damage killed the target, the kill is credited and the body ends; otherwise the
		// same Body switches to PIN with its ticks reset and the current position as its anchor.
		if (gone(level, t)) {
			creditKill(caster, t);
			return false;
		}
		body.phase = Phase.PIN;
		body.ticks = 0;
		body.anchor = t.position();
		root(body);
		HeavyHandBodyVisual.begin(t, HeavyHandBodyVisual.PIN, PIN_TICKS);
		return true;
	}

	private boolean tickPin(ServerPlayer caster, ServerLevel level, Body body) {
		LivingEntity t = body.target;
		if (gone(level, t)) {
			creditKill(caster, t);
			HeavyHandFx.pinLost(t);
			return true;
		}
		if (body.ticks >= PIN_TICKS) {
			HeavyHandFx.unpinned(level, t);
			return true;
		}
		HeavyHandFx.pinned(level, t, body.ticks);
		Vec3 v = t.getDeltaMovement();
		// Pinned players only lose upward velocity. Other entities are held at the anchor's x and
		// z, may only move down, and have their pathfinding stopped.
		if (t instanceof Player) {
			if (v.y > 0) {
				t.setDeltaMovement(v.x, 0, v.z);
				t.hurtMarked = true;
			}
		} else {
			t.setDeltaMovement(0, Math.min(0, v.y), 0);
			t.setPos(body.anchor.x, Math.min(t.getY(), body.anchor.y), body.anchor.z);
			if (t instanceof Mob mob) mob.getNavigation().stop();
		}
		return false;
	}

	private boolean tickFlight(ServerPlayer caster, ServerLevel level, Body body) {
		LivingEntity t = body.target;
		if (gone(level, t) || body.ticks >= LAUNCH_MAX_TICKS) return true;
		body.peakY = Math.max(body.peakY, t.getY());

		double vy = t.getDeltaMovement().y;
		if (!body.pastApex) {
			// Apex detection starts after tick 2 and triggers when vertical speed is at most 0.02
			// or Y drops more than 0.01 below the peak.
			if (body.ticks > 2 && (vy <= 0.02 || t.getY() < body.peakY - 0.01)) {
				body.pastApex = true;
				HeavyHandFx.apex(level, t);
			} else {
				return false;
			}
		}
		body.sinceApex++;

		boolean onFloor = t.onGround() || (body.forced && t.getY() - body.floorY <= 0.05);
		// Landing counts only after more than 2 ticks past the apex, on the floor or in water or
		// lava.
		if (body.sinceApex > 2 && (onFloor || t.isInWater() || t.isInLava())) {
			// Extra fall damage applies only to descents that were forced here, and never in
			// water.
			if (body.forced && !t.isInWater()) {
				double drop = body.peakY - t.getY();
				float fall = (float) Math.ceil(drop - SAFE_FALL);
				if (fall > 0) {
					Dmg.hurt(t, level, Dmg.by(caster, DamageTypes.FALL), fall);
				}
			}
			if (!t.isInWater()) HeavyHandFx.landed(level, t);
			return true;
		}

		// Non-players that fall slower than expected after the apex are pulled down manually.
		if (!(t instanceof Player)) {
			// For example, at 5 ticks past the apex the expected speed is 0.4, so a mob falling
			// slower than 0.2 is forced; once forced, it stays forced.
			double expected = Math.min(FORCED_FALL_CAP, 0.08 * body.sinceApex);
			if (body.forced || vy > -0.5 * expected && body.sinceApex > 3) {
				body.forced = true;
				if (Double.isNaN(body.floorY)) {
					var floor = Fx.floorUnder(level, t.getX(), t.getY() + 0.1, t.getZ(), FLOOR_SCAN);
					// Without a floor, the descent limit is set 64 blocks below.
					body.floorY = floor == null ? t.getY() - FLOOR_SCAN : floor.topY();
				}
				stepDown(t, body.floorY, expected);
			}
		}
		return false;
	}

	private static boolean tickSlide(ServerLevel level, Body body) {
		LivingEntity t = body.target;
		if (gone(level, t) || body.ticks > SLIDE_TICKS) return true;
		HeavyHandFx.sliding(level, t, body.ticks);
		return false;
	}

	private static void stepDown(LivingEntity t, double floorY, double speed) {
		// Players are moved by synced velocity. Other entities are teleported down by speed, never
		// below floorY when one is known.
		if (t instanceof Player) {
			t.setDeltaMovement(0, -speed, 0);
			t.hurtMarked = true;
			return;
		}
		double y = Double.isNaN(floorY) ? t.getY() - speed : Math.max(floorY, t.getY() - speed);
		t.setDeltaMovement(0, 0, 0);
		t.setPos(t.getX(), y, t.getZ());
	}

	private static void creditKill(ServerPlayer caster, LivingEntity t) {
		if (Foes.defeatedBy(t, caster)) QuestSystem.feat(caster, "graviton_crush");
	}

	/**
	 * A -1.0 ADD_MULTIPLIED_TOTAL modifier multiplies the attribute by zero. The rooted flag keeps
	 * one body from counting twice.
	 */
	private static void root(Body body) {
		if (body.rooted) return;
		body.rooted = true;
		LivingEntity t = body.target;
		PIN_COUNTS.merge(t.getUUID(), 1, Integer::sum);
		Attrs.set(t, Attributes.MOVEMENT_SPEED, PIN_SPEED_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		Attrs.set(t, Attributes.JUMP_STRENGTH, PIN_JUMP_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
	}

	private static void unroot(Body body) {
		if (!body.rooted) return;
		body.rooted = false;
		LivingEntity t = body.target;
		// computeIfPresent returns null both when the last count is removed and when no entry
		// exists; in either case the modifiers reset to 0.0.
		Integer left = PIN_COUNTS.computeIfPresent(t.getUUID(),
				(id, n) -> n > 1 ? n - 1 : null);
		if (left != null) return;
		Attrs.set(t, Attributes.MOVEMENT_SPEED, PIN_SPEED_ID, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		Attrs.set(t, Attributes.JUMP_STRENGTH, PIN_JUMP_ID, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
	}

	/**
	 * Clears only the shared counts; no attribute modifiers are touched.
	 */
	static void forgetAll() {
		PIN_COUNTS.clear();
	}
}
