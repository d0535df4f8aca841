package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.content.pyrokinetic.FireballEngine;
import com.fensaro.awakened.core.npc.NpcCaster;
import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcMove;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * The bot's hand-thrown fireball: the shared {@link FireballEngine} wind-up →
 * wait-for-release → throw, aimed with the leading-aim solver so it lands on
 * a moving target.
 */
final class FireballMove extends NpcMove {
	private static final int CLIP_TICKS = 10;
	private static final double MIN_RANGE = 3.0;
	private static final double PANIC_RANGE = 3.0;
	private static final float PANIC_SCORE = 2.5F;
	private static final float BASE_SCORE = 1.0F;
	private static final float THROW_TURN = 40.0F;
	private static final float RELEASE_CONE = 12.0F;
	private static final float GIVE_UP_CONE = 30.0F;

	/** Alternates hands from throw to throw. */
	private boolean nextOffHand;
	@Nullable
	private FireballEngine.Throw pending;
	private int age;

	FireballMove() {
		super("fireball", 0, MIN_RANGE, 22.0, 12);
	}

	@Override
	public float staminaCost() {
		return 6.0F;
	}

	@Override
	public String balanceKey() {
		return FireballEngine.BALANCE_KEY;
	}

	@Override
	public boolean inRange(NpcContext ctx) {
		// Panic throws are allowed inside the minimum range.
		return super.inRange(ctx) || ctx.distance() < PANIC_RANGE;
	}

	@Override
	public float score(NpcContext ctx) {
		if (ctx.strain() >= 1.0F) {
			return ctx.distance() < PANIC_RANGE && PyroNpcKit.throwFits(ctx.caster()) ? PANIC_SCORE : 0.0F;
		}
		return ctx.distance() < PANIC_RANGE ? PANIC_SCORE : BASE_SCORE;
	}

	@Override
	public void start(NpcContext ctx) {
		NpcCaster caster = ctx.caster();
		boolean offHand = nextOffHand;
		// The hand is flipped before the wind-up, so the next start always uses the other hand.
		nextOffHand = !offHand;
		aim(ctx);
		pending = FireballEngine.windUp(caster, offHand);
		age = 0;
		ctx.npc().showClip(caster.rightArm(offHand) ? PyroNpcKit.FIREBALL_R : PyroNpcKit.FIREBALL_L);
	}

	@Override
	public boolean tick(NpcContext ctx) {
		age++;
		if (pending != null) {
			float off = aim(ctx);
			NpcCaster caster = ctx.caster();
			// On the last tick the release cone relaxes to the give-up cone.
			boolean last = age >= CLIP_TICKS - 1;
			// A throw goes only once the engine says it is due, and then only within 12 degrees of
			// the lead point, or within 30 on the last ticks.
			if (FireballEngine.isDue(caster, pending) && (off <= RELEASE_CONE || last)) {
				if (off <= GIVE_UP_CONE) {
					FireballEngine.release(caster, pending);
				}
				// Outside the give-up cone the throw is dropped rather than mis-aimed.
				pending = null;
			}
		}
		// The move ends at tick 10 whether or not it threw; stop then drops any throw still
		// pending.
		return age < CLIP_TICKS;
	}

	@Override
	public void stop(NpcContext ctx, boolean interrupted) {
		pending = null;
		super.stop(ctx, interrupted);
	}

	/** Leads the current target; returns the off-boresight angle in degrees. */
	private static float aim(NpcContext ctx) {
		Vec3 eye = ctx.caster().eyePos();
		Vec3 point = ctx.leadPoint(eye, 1.6F, 0.017, 3);
		if (point == null) {
			// With no lead point this reports 0 degrees, so the release check passes and the throw
			// goes along the current aim.
			return 0;
		}
		ctx.npc().aimAt(point, THROW_TURN);
		Vec3 to = point.subtract(eye).normalize();
		// The clamp keeps acos from returning NaN when rounding pushes the dot product just past
		// plus or minus 1.
		return (float) Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.dot(ctx.caster().aimDir())))));
	}
}
