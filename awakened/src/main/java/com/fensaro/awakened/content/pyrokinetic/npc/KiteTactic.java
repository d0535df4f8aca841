package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcFooting;
import com.fensaro.awakened.core.npc.NpcRead;
import com.fensaro.awakened.core.npc.NpcStep;
import com.fensaro.awakened.core.npc.NpcTactic;

/**
 * Backs off from a target rushing, closing or hugging inside the preferred
 * range, throwing fireballs on the way when close enough.
 */
final class KiteTactic extends NpcTactic {
	private static final float SCORE = 1.5F;
	/** Closing speed that reads as a rush. */
	private static final double CLOSING = 0.06;
	private static final double THROW_RANGE = 7.0;
	private static final int MAX = 60;

	KiteTactic() {
		super("kite", 0, 30);
	}

	@Override
	public float score(NpcContext ctx) {
		// The tactic starts under preferredMin - 1 and ends at preferredMin + 1, a two-block gap
		// that stops it from flickering on and off. For example, with preferredMin 8 it starts
		// under 7 and stops at 9.
		double inner = ctx.npc().kit().preferredMin() - 1.0;
		if (ctx.target() == null || ctx.distance() >= inner) {
			return 0;
		}
		NpcRead info = ctx.read();
		boolean base = info.rushing() || info.closing() > CLOSING || ctx.hugging();
		return base ? because("rush-kite", SCORE) : 0;
	}

	@Override
	public NpcStep step(NpcContext ctx) {
		if (ctx.distance() >= ctx.npc().kit().preferredMin() + 1.0) {
			return NpcStep.DONE;
		}
		// Throw while retreating when close enough and not shielded against.
		if (ctx.distance() <= THROW_RANGE && PyroChecks.fireballOk(ctx)
				&& !ctx.read().shielded()) {
			return NpcStep.cast("fireball", NpcFooting.KITE);
		}
		return NpcStep.move(NpcFooting.KITE);
	}

	@Override
	public boolean whileCooling() {
		return true;
	}

	@Override
	public int maxTicks() {
		return MAX;
	}
}
