package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcFooting;
import com.fensaro.awakened.core.npc.NpcMove;
import com.fensaro.awakened.core.npc.NpcRead;
import com.fensaro.awakened.core.npc.NpcStep;
import com.fensaro.awakened.core.npc.NpcTactic;

/**
 * Punishes openings the target shows: eating, shielding, a whiffed swing,
 * aiming, standing still or staying airborne. The flame beam is used when it
 * can be channelled and the target is grounded, otherwise a fireball; a
 * shielded target is only answered with the beam. One cast per run.
 */
final class PunishTactic extends NpcTactic {
	private static final float EAT = 1.9F;
	private static final float WHIFF = 1.6F;
	private static final float SHIELD = 1.7F;
	private static final float AIM = 1.4F;
	private static final float STILL = 1.3F;
	private static final float AIR = 1.2F;
	private static final int STILL_TICKS = 30;
	private static final int WHIFF_TICKS = 12;
	/** Minimum airborne ticks before an air shot. */
	private static final int AIR_TICKS = 2;
	private static final float WARM = 0.7F; // strain at or past this holds back fireball punishes
	private static final int AIR_SNAP_GAP = 60; // ticks between air shots

	private String move = "fireball";
	private boolean cast;
	private int nextAirSnap;

	PunishTactic() {
		super("punish", 0, 0);
	}

	@Override
	public float score(NpcContext ctx) {
		if (!ctx.lineOfSight()) {
			return 0;
		}
		NpcRead info = ctx.read();
		int delay = ctx.skill().readDelay();
		boolean beam = PyroChecks.beamOk(ctx);
		boolean ball = PyroChecks.fireballOk(ctx);
		// Some punish must be castable now; a shielded target needs the beam.
		if (!beam && !ball || info.shielded() && !beam) {
			return 0;
		}
		// The checks run in falling score order, so the first matching opening is also the
		// highest-scoring one.
		if (info.consuming() && info.useTicks() >= delay) {
			return because("punish-eat", EAT);
		}
		if (info.shielded() && info.shieldTicks() >= delay && beam) {
			return because("shield-bypass", SHIELD);
		}
		if (info.whiffed(WHIFF_TICKS + delay) && info.swungAgo() >= delay) {
			return because("punish-whiff", WHIFF);
		}
		// Aim and still punishes need the beam, or strain under 0.7 for a fireball.
		boolean spare = beam || ctx.strain() < WARM;
		if (info.aiming() && info.useTicks() >= delay && spare) {
			return because("punish-aim", AIM);
		}
		if (info.stillTicks() >= STILL_TICKS + delay && spare) {
			return because("punish-still", STILL);
		}
		// Air shots are fireball-only and spaced by AIR_SNAP_GAP.
		if (info.airborne() && info.airTicks() >= Math.max(AIR_TICKS, delay) && ball
				&& ctx.npc().tickCount >= nextAirSnap) {
			if (ctx.strain() < WARM && !PyroChecks.saving(ctx)) {
				return because("punish-air", AIR);
			}
		}
		return 0;
	}

	@Override
	protected void begin(NpcContext ctx) {
		cast = false;
		// The beam only for a grounded target.
		boolean channelable = !ctx.read().airborne() && PyroChecks.beamOk(ctx);
		move = channelable ? "flame_beam" : "fireball";
	}

	@Override
	public NpcStep step(NpcContext ctx) {
		if (cast) {
			// One release per run.
			return NpcStep.DONE;
		}
		boolean shielded = ctx.read().shielded();
		// The beam is no longer allowed: fall back to the fireball if possible.
		if (move.equals("flame_beam") && !PyroChecks.beamOk(ctx)) {
			if (shielded || !PyroChecks.fireballOk(ctx)) {
				return NpcStep.DONE;
			}
			move = "fireball";
		}
		// No fireball at a shielded target.
		if (move.equals("fireball") && shielded) {
			return NpcStep.DONE;
		}
		return NpcStep.cast(move, move.equals("flame_beam")
				? NpcFooting.BAND : NpcFooting.JUKE);
	}

	@Override
	public void started(NpcContext ctx, NpcMove move) {
		// Space out air shots.
		if (reason().equals("punish-air")) {
			nextAirSnap = ctx.npc().tickCount + AIR_SNAP_GAP;
		}
		// Any started move counts as the single cast.
		cast = true;
	}

	/** Gives up when nothing was cast and the target is neither committed nor shielding after the read delay. */
	@Override
	public boolean broken(NpcContext ctx) {
		// With a read delay of 4, an idle run gives up once its age passes 10 ticks.
		return !cast && !ctx.read().committed() && !ctx.read().shielded()
				&& age(ctx) > ctx.skill().readDelay() + 6;
	}

	@Override
	public int maxTicks() {
		return 30;
	}
}
