package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcFooting;
import com.fensaro.awakened.core.npc.NpcMove;
import com.fensaro.awakened.core.npc.NpcStep;
import com.fensaro.awakened.core.npc.NpcTactic;

/**
 * Throws a short burst of fireballs at a visible target, then walks a short
 * beat before yielding. A low-health target is pressed harder; strain and
 * saving stamina lower the score, and a shielded target scores low.
 */
final class PressureTactic extends NpcTactic {
	private static final double MAX_RANGE = 24.0;
	private static final int SHOTS = 2;
	private static final float BASE = 1.0F;
	private static final float FINISH = 1.4F;
	private static final float FINISH_HEALTH = 0.35F;
	private static final float SHIELDED = 0.3F;
	private static final float SAVING = 0.3F;
	private static final float MIN_STAMINA = 0.2F;
	private static final float HEAT_DAMP = 0.4F;
	private static final float WARM = 0.5F; // strain past this lengthens the beat
	private static final int COOL_BEAT = 32;
	private static final int BEAT = 8;
	private static final int BEAT_SPREAD = 14;

	private int shots;
	private int thrown;
	/** The beat's deadline once rolled, -1 before that. */
	private int beatEnd;
	private boolean finish;

	PressureTactic() {
		super("pressure", 0, 0);
	}

	@Override
	public float score(NpcContext ctx) {
		boolean low = ctx.read().healthFraction() < FINISH_HEALTH;
		if (!ctx.lineOfSight() || ctx.distance() > MAX_RANGE
				|| PyroNpcKit.throwsLeft(ctx) < (low ? 1 : SHOTS)
				|| ctx.stamina() < MIN_STAMINA) {
			return 0;
		}
		if (ctx.read().shielded()) {
			return SHIELDED;
		}
		if (low) {
			return because("press-low", FINISH); // finish takes precedence
		}
		// At full strain this gives 1.0 * (1 - 0.4) = 0.6; when saving, it drops to 0.18.
		float s = BASE * (1 - HEAT_DAMP * ctx.strain());
		return PyroChecks.saving(ctx) ? s * SAVING : s;
	}

	@Override
	protected void begin(NpcContext ctx) {
		// Clamped to 1..2, so a run always plans at least one shot even when throwsLeft reports
		// none.
		shots = Math.max(1, Math.min(SHOTS, PyroNpcKit.throwsLeft(ctx)));
		thrown = 0;
		beatEnd = -1; // rolled on the first beat tick, not here
		finish = ctx.read().healthFraction() < FINISH_HEALTH;
	}

	@Override
	public NpcStep step(NpcContext ctx) {
		NpcFooting feet = finish ? NpcFooting.PRESS : NpcFooting.JUKE;
		// The first shot goes even at a shielded target; later shots wait while the shield is up.
		if (thrown < shots && (thrown <= 0 || !ctx.read().shielded())) {
			return NpcStep.cast("fireball", feet);
		}
		// After the shots: one short walking beat, then done.
		if (beatEnd < 0) {
			// Rolled once, so the random length is not re-drawn every tick.
			int beat = BEAT + ctx.npc().getRandom().nextInt(BEAT_SPREAD)
					+ ctx.skill().readDelay();
			// Under strain the beat lasts at least COOL_BEAT ticks.
			if (ctx.strain() > WARM) {
				beat = Math.max(beat, COOL_BEAT);
			}
			// The deadline counts from the tick the shots finish, not from begin.
			beatEnd = age(ctx) + beat;
		}
		return age(ctx) < beatEnd ? NpcStep.move(NpcFooting.JUKE) : NpcStep.DONE;
	}

	@Override
	public void started(NpcContext ctx, NpcMove move) {
		// Only fireball starts count as shots.
		if (move.id().equals("fireball")) {
			thrown++;
		}
	}

	/** Breaks when the target stays out of sight with shots still left. */
	@Override
	public boolean broken(NpcContext ctx) {
		// More than 10 unseen ticks is needed before breaking.
		return thrown < shots && !ctx.lineOfSight() && ctx.unseenTicks() > 10;
	}

	@Override
	public String opens() {
		return "fireball";
	}

	@Override
	public int maxTicks() {
		return 110;
	}
}
