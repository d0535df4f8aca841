package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.content.pyrokinetic.FlameBeamAbility;
import com.fensaro.awakened.content.pyrokinetic.FlameBeamEngine;
import com.fensaro.awakened.content.pyrokinetic.FlameTone;
import com.fensaro.awakened.content.pyrokinetic.PyroFlames;
import com.fensaro.awakened.core.npc.NpcCaster;
import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcMove;
import com.fensaro.awakened.core.npc.PoweredNpc;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The bot's channelled beam: winds up, ignites the shared {@link FlameBeamEngine}
 * channel and holds it on the target for up to three seconds while range,
 * line of sight and aim hold. Preferred against a slow target, rarely picked
 * against a fast or rushing one.
 */
final class FlameBeamMove extends NpcMove {
	private static final int MAX_TICKS = 60;
	private static final double HOLD_MIN = 4.0;
	private static final double HOLD_MAX = 20.0;
	// Off-line tolerance in degrees, and how many ticks off line end the channel.
	private static final double OFF_LINE_DEG = 14.0;
	private static final int OFF_LINE_TICKS = 12;
	// Target speeds below/above which the beam is favoured/disfavoured.
	private static final double SLOW = 0.10;
	private static final double FAST = 0.22;
	// Closing speed and distances at which a rushing target is read.
	private static final double RUSH_SPEED = 0.12;
	private static final double RUSH_WATCH = 9.0;
	private static final double RUSH_BREAK = 6.0;
	private static final float BASE_SCORE = 1.1F;
	private static final int COOLDOWN = 110;
	private static final int WINDUP_PAD = 2;
	private static final int WINDUP_MIN = 6;
	private static final double GATHER_SCALE = 0.22;

	/** Null during the wind-up. */
	@Nullable
	private FlameBeamEngine.Channel channel;
	/** Stamina ran out mid-channel. */
	private boolean dry;
	private int offLine;
	/** Remaining wind-up ticks before the beam ignites. */
	private int windup;

	FlameBeamMove() {
		super("flame_beam", 3, 6.0, 18.0, COOLDOWN);
	}

	@Override
	public float staminaCost() {
		return 6.0F; // the channel-open cost; upkeep drains per tick while it lives
	}

	@Override
	public String balanceKey() {
		return FlameBeamEngine.BALANCE_KEY;
	}

	@Override
	public boolean canStart(NpcContext ctx) {
		LivingEntity target = ctx.target();
		Vec3 center = ctx.targetCenter();
		if (target == null || center == null) {
			return false;
		}
		NpcCaster caster = ctx.caster();
		Vec3 eye = caster.eyePos();
		// Never channel through terrain.
		if (caster.level().clip(new ClipContext(eye, center,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster.body()))
				.getType() != HitResult.Type.MISS) {
			return false;
		}
		// The first entity on the line must be the target or something the caster may harm.
		FlameBeamAbility.LineHit first = FlameBeamAbility.firstOnLine(
				caster.level(), caster.body(), eye, center, e -> true);
		// A null hit means nothing stands on the line to the target centre.
		return first == null || first.entity() == target || caster.canHarm(first.entity());
	}

	@Override
	public float score(NpcContext ctx) {
		if (ctx.strain() >= 0.8F || ctx.stamina() < 0.35F) {
			return 0;
		}
		float score = BASE_SCORE;
		double speed = ctx.targetSpeed();
		if (speed < SLOW) {
			score *= 1.4F; // parked or quiet: paint it
		} else if (speed > FAST) {
			score *= 0.5F; // strafer: mostly fire from range
		}
		if (ctx.fleeing()) {
			score *= 0.7F;
		}
		// A slow target that rushes in scores 1.1 * 1.4 * 0.3 = 0.46.
		if (ctx.distance() < RUSH_WATCH && closing(ctx) >= RUSH_SPEED) {
			score *= 0.3F; // target rushing in
		}
		return score;
	}

	/** Positive while the target closes — projected onto the bot's bearing to him. */
	private static double closing(NpcContext ctx) {
		LivingEntity target = ctx.target();
		if (target == null || ctx.distance() < 1.0e-3) {
			return 0;
		}
		Vec3 in = ctx.npc().position().subtract(target.position());
		// Horizontal target velocity projected on the unit vector from target to bot. With the bot
		// due +x of the target and velocity (0.2, 0, 0), this gives 0.2, past RUSH_SPEED.
		return (ctx.targetVelocity().x * in.x + ctx.targetVelocity().z * in.z)
				/ Math.max(1.0e-3, Math.hypot(in.x, in.z));
	}

	@Override
	public void start(NpcContext ctx) {
		channel = null;
		dry = false;
		offLine = 0;
		// A 10-tick reaction gives 10 / 2 + 2 = 7 wind-up ticks; a 4-tick reaction gives 4, raised
		// to the minimum of 6.
		windup = Math.max(WINDUP_MIN, ctx.skill().reactionTicks() / 2 + WINDUP_PAD);
		track(ctx);
		// Audible and visible wind-up cue.
		NpcCaster caster = ctx.caster();
		PyroFlames.sound(caster, caster.body().position().add(0, 1.2, 0),
				SoundEvents.FIRECHARGE_USE, 0.7F, 0.6F, FlameTone.of(caster));
		gather(caster);
	}

	/** Opens the channel and plays the beam clip. */
	private void ignite(NpcContext ctx) {
		channel = new FlameBeamEngine.Channel();
		FlameBeamEngine.ignite(ctx.caster());
		ctx.npc().showClip(PyroNpcKit.FLAME_BEAM);
	}

	/** Gathering flame knots at both hands, in the caster's flame tone. */
	private static void gather(NpcCaster caster) {
		FlameTone tone = FlameTone.of(caster);
		for (boolean off : new boolean[] { false, true }) {
			PyroFlames.knot(caster.level(), caster.hand(off, 30, 0.34, 0.46, 0.6),
					GATHER_SCALE, tone);
		}
	}

	@Override
	public boolean tick(NpcContext ctx) {
		PoweredNpc npc = ctx.npc();
		LivingEntity target = ctx.target();
		if (target == null) {
			return false;
		}
		if (windup > 0) {
			track(ctx);
			// Knots every other wind-up tick.
			if (--windup % 2 == 0) {
				gather(ctx.caster());
			}
			// Abort the wind-up once line of sight is lost.
			if (!ctx.lineOfSight()) {
				return false;
			}
			if (windup == 0) {
				ignite(ctx);
			}
			return true;
		}
		// The local keeps the channel being ticked even if the field is cleared during the engine
		// tick.
		FlameBeamEngine.Channel active = channel;
		if (active == null) {
			return false;
		}
		// Upkeep of 0.45 per tick; when it fails, dry is passed to the engine's shutdown in stop.
		if (!npc.stamina().drain(0.45F, balanceKey(),
				npc.level().getGameTime())) {
			dry = true;
			return false; // dry mid-channel — back off, don't hammer a dry pool
		}
		track(ctx);
		FlameBeamEngine.tick(ctx.caster(), active);
		// The channel was closed during the engine tick.
		if (channel == null) {
			return false;
		}

		// Grace a sidestep: count only sustained off-line stretches.
		Vec3 center = ctx.targetCenter();
		Vec3 toTarget = center.subtract(ctx.caster().eyePos()).normalize();
		double off = Math.toDegrees(Math.acos(Math.max(-1.0,
				Math.min(1.0, toTarget.dot(ctx.caster().aimDir())))));
		// Any tick back on line resets the count, so only 12 consecutive off-line or unseen ticks
		// end the channel.
		offLine = off > OFF_LINE_DEG || !ctx.lineOfSight() ? offLine + 1 : 0;

		// A target rushing in ends the channel early.
		boolean rushed = ctx.distance() < RUSH_BREAK && closing(ctx) >= RUSH_SPEED;
		// Any one failing condition ends the channel; stop then shuts it down.
		return active.age() < MAX_TICKS && offLine < OFF_LINE_TICKS
				&& ctx.distance() >= HOLD_MIN && ctx.distance() <= HOLD_MAX
				&& !rushed && ctx.strain() < 1.0F;
	}

	@Override
	public void stop(NpcContext ctx, boolean interrupted) {
		// The channel is still null during the wind-up, so an interrupt there shuts nothing down.
		if (channel != null) {
			FlameBeamEngine.shutdown(ctx.caster(), channel, dry);
			channel = null;
		}
		super.stop(ctx, interrupted);
	}

	/** Partial footwork while the beam is held. */
	@Override
	public double footworkWhileRunning() {
		return 0.4;
	}

	private static void track(NpcContext ctx) {
		Vec3 center = ctx.targetCenter();
		if (center != null) {
			ctx.npc().aimAt(center, ctx.skill().turnDegPerTick());
		}
	}
}
