package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcFooting;
import com.fensaro.awakened.core.npc.NpcMove;
import com.fensaro.awakened.core.npc.NpcNav;
import com.fensaro.awakened.core.npc.NpcStep;
import com.fensaro.awakened.core.npc.NpcTactic;
import com.fensaro.awakened.core.npc.NpcTravel;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Circles to a point on a ring around the target (or where it was last seen)
 * to get around a shield or cover, then opens with the flame beam or a
 * fireball from there.
 */
final class FlankTactic extends NpcTactic {
	private static final float SHIELD = 1.6F;
	private static final float COVER = 1.3F;
	private static final float ANGLE = 0.85F;
	private static final int SHIELD_TICKS = 6;
	private static final int COVER_MEMORY = 60;
	private static final double COVER_NEAR = 18.0;
	private static final double STRAFER_SPEED = 0.15;
	/** Candidate orbit turns, most-preferred first; both signs tried per turn. */
	private static final double[] TURNS = { 70, 50, 95 };
	private static final double RING_MIN = 8.0;
	private static final double RING_MAX = 13.0;
	/** Ticks allowed for reaching the ring point. */
	private static final int HOP_WAIT = 40;

	/** Chosen ring landing; null forfeits the play the same tick. */
	@Nullable
	private Vec3 dest;
	private int phase;
	private boolean fired;

	FlankTactic() {
		super("flank", 5, 120);
	}

	@Override
	public float score(NpcContext ctx) {
		if (ctx.target() == null || !PyroChecks.jetsOk(ctx)) {
			return 0;
		}
		if (ctx.lineOfSight() && ctx.read().shielded()
				&& ctx.read().shieldTicks() >= SHIELD_TICKS) {
			return because("shield-bypass", SHIELD);
		}
		if (!ctx.lineOfSight() && ctx.unseenTicks() <= COVER_MEMORY
				&& ctx.lastSeenPos() != null
				&& ctx.npc().position().distanceTo(ctx.lastSeenPos()) <= COVER_NEAR) {
			return because("flank-cover", COVER);
		}
		// Skilled bots also flank a fast-moving target in the open.
		if (ctx.lineOfSight() && ctx.npc().mastery() >= 7
				&& ctx.targetSpeed() > STRAFER_SPEED) {
			return ANGLE;
		}
		return 0;
	}

	@Override
	protected void begin(NpcContext ctx) {
		phase = 0;
		fired = false;
		dest = null;
		LivingEntity target = ctx.target();
		if (target == null) {
			return;
		}
		// Hidden target: circle the last seen point instead.
		boolean seen = ctx.lineOfSight() || ctx.lastSeenPos() == null;
		Vec3 centre = seen ? target.position() : ctx.lastSeenPos();
		Vec3 eye = seen ? target.getEyePosition()
				: centre.add(0, target.getEyeHeight(), 0);
		// The ring radius is the current distance clamped to 8..13: a bot 5 away circles at 8, one
		// 20 away at 13.
		double ring = Math.max(RING_MIN, Math.min(RING_MAX,
				ctx.npc().position().distanceTo(centre)));
		boolean right = ctx.npc().getRandom().nextBoolean();
		// Turns are tried in order 70, 50, 95, each on both sides; the first reachable point wins,
		// and if none is found, step returns DONE at once.
		for (double turn : TURNS) {
			// The preferred side first, the other held in reserve.
			for (int side = 0; side < 2 && dest == null; side++) {
				// When right is true, side 0 tries +turn and side 1 tries -turn; when false, the
				// order is reversed.
				boolean alt = right == (side == 0);
				dest = NpcNav.around(ctx.npc(), centre, eye,
						alt ? turn : -turn, ring);
			}
			if (dest != null) {
				break;
			}
		}
	}

	@Override
	public NpcStep step(NpcContext ctx) {
		if (phase == 0) {
			if (dest == null) {
				return NpcStep.DONE; // no reachable ring point
			}
			// Travel until arrival or until HOP_WAIT ticks have passed.
			if (age(ctx) < HOP_WAIT
					&& ctx.npc().position().distanceTo(dest) > 2.0) {
				return NpcStep.travel(dest, NpcTravel.Purpose.REPOSITION);
			}
			phase = 1;
		}
		if (!fired && ctx.lineOfSight()) {
			return PyroChecks.beamOk(ctx)
					? NpcStep.cast("flame_beam", NpcFooting.BAND)
					: NpcStep.cast("fireball", NpcFooting.JUKE);
		}
		// Without line of sight the bot keeps juking until a cast starts or the 90-tick limit runs
		// out.
		return fired ? NpcStep.DONE : NpcStep.move(NpcFooting.JUKE);
	}

	@Override
	public void started(NpcContext ctx, NpcMove move) {
		// If the jets open the play, the travel phase is skipped.
		if (phase == 0 && move.id().equals("fire_jets")) {
			phase = 1; // the jets carry the bot to the ring
		} else if (phase == 1) {
			// Any move started after the travel phase counts as the shot.
			fired = true;
		}
	}

	@Override
	public String opens() {
		return "fire_jets";
	}

	@Override
	public int maxTicks() {
		return 90;
	}
}
