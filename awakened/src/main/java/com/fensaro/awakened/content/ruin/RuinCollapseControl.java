package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.terrain.CarveReads;
import com.fensaro.awakened.core.terrain.RemovedBlock;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The drive of the ground failing — owned for a player over many server ticks.
 *
 * <p>The crater is planned during the tell, then carved in waves; the carving
 * reports back what it removed, and hostiles standing on it are caught once.
 * Caught bodies fall with the ground and their burst is paid out when they land.
 */
final class RuinCollapseControl {
	/** Open-up ticks for the whole crater. */
	private static final int SPREAD = 50;

	/**
	 * One cast per player UUID; a new begin replaces the previous entry in the map.
	 */
	private final Map<UUID, Cast> casts = new ConcurrentHashMap<>();

	/** The finisher's job in flight. */
	private static final class Cast {
		final ServerLevel level;
		final Vec3 center;
		final double radius;
		final int depth;
		final long start;
		final float burstPerStack;
		/** The looping rumble's key, stopped when the cast is cleared. */
		final String rumbleKey;

		/** The crater still being read; the reads are spread across the telegraph
		 *  instead of done all at once. */
		@javax.annotation.Nullable RuinCrater.Planner planner;
		@javax.annotation.Nullable CarveReads reads;
		@javax.annotation.Nullable RuinCarve.Run run;

		/** Set once the crater has been launched. */
		int groundY;
		int topY;

		final Set<Integer> caught = new HashSet<>();
		final List<LivingEntity> caughtBodies = new ArrayList<>();
		final List<Faller> fallers = new ArrayList<>();
		/** Whether mastery for the caught bodies has already been awarded. */
		boolean awarded;

		Cast(ServerLevel level, Vec3 center, double radius, int depth, RuinCrater.Planner planner, CarveReads reads,
				long start, float burstPerStack, String rumbleKey) {
			this.level = level;
			this.center = center;
			this.radius = radius;
			this.depth = depth;
			this.planner = planner;
			this.reads = reads;
			this.start = start;
			this.burstPerStack = burstPerStack;
			this.rumbleKey = rumbleKey;
		}

		boolean carving() {
			return run != null && run.carving();
		}
	}

	/** A body falling with the ground beneath it. */
	private static final class Faller {
		final LivingEntity body;
		int age;
		/** Whether it has left the ground yet — touching ground only counts as a
		 *  landing after this. */
		boolean airborne;

		Faller(LivingEntity body) {
			this.body = body;
		}
	}

	void begin(ServerPlayer player, ServerLevel level, RuinCrater.Planner planner, CarveReads reads, double radius,
			int depth, float burstPerStack) {
		Vec3 center = Vec3.atBottomCenterOf(player.blockPosition());
		long now = level.getGameTime();
		casts.put(player.getUUID(), new Cast(
				level, center, radius, depth, planner, reads, now, burstPerStack, RuinGroundFx.rumbleKey(player)));
		// guard the caster against falling over the box the crater will empty
		double reach = radius * 1.12 + 2.0;
		int ground = player.blockPosition().getY() - 1;
		AABB area = new AABB(center.x - reach, ground - depth - 2, center.z - reach,
				center.x + reach, ground + 32 + 4, center.z + reach);
		// The guard covers the 11-tick tell, the 50-tick spread and 80 ticks of falling. While
		// spreading, tick keeps extending it.
		RuinFallGuard.hold(player, level, area, now + 11L + SPREAD + 80L);
	}

	/**
	 * Drive a player's collapse a step.
	 *
	 * @return false if the crater turned out to have nothing to carve
	 */
	boolean tick(ServerPlayer player) {
		Cast cast = casts.get(player.getUUID());
		if (cast == null) {
			return true;
		}
		// A level change clears the cast but reports true, so the ability does not refund.
		if (player.level() != cast.level) {
			clear(player);
			return true;
		}

		int t = (int) (cast.level.getGameTime() - cast.start);
		// Must match the ability's 11-tick tell and the 11 in clear.
		int contact = 11;
		if (cast.planner != null) {
			// never read the crater in one tick: spread the scanning evenly
			// across the remaining ticks of the telegraph
			int ticksLeft = contact - 1 - t;
			if (ticksLeft > 0) {
				int left = cast.planner.left();
				cast.planner.scan((left + ticksLeft - 1) / ticksLeft);
			} else if (!launch(player, cast, contact - t)) {
				clear(player);
				return false;
			}
		}
		if (cast.run != null) {
			cast.run.tick(cast.level);
		}
		if (t < contact) {
			RuinGroundFx.collapseTell(cast.level, player, cast.center, cast.radius, t / (float) contact);
			return true;
		}
		// Ticks since the ground opened.
		int ring = t - contact;
		if (ring == 0) {
			RuinGroundFx.collapseSlam(cast.level, player, cast.center, cast.radius, cast.depth);
		}
		// 50 / 3 is 16 in integer division.
		if (ring == SPREAD / 3) {
			RuinGroundFx.collapseSettle(cast.level, cast.center, cast.radius, cast.depth);
		}
		// still spreading while the wave travels or the carve is running
		boolean spreading = ring <= SPREAD || cast.carving();
		if (spreading) {
			// Keeps the guard 80 ticks ahead for as long as the ground is still moving.
			RuinFallGuard.extend(player, cast.level.getGameTime() + 40 + 40);
		}
		if (ring <= SPREAD) {
			// the rumble swells over the whole spread
			RuinGroundFx.collapseRumble(cast.level, cast.rumbleKey, cast.center, Math.min(1f, ring / (float) SPREAD));
		} else if (!spreading && !cast.awarded) {
			cast.awarded = true;
			if (!cast.caughtBodies.isEmpty()) {
				MasterySystem.award(player, MasteryReason.HIT, cast.caughtBodies);
				RuinFeats.collapsed(player, cast.caughtBodies);
			}
		}
		land(player, cast);
		// what is falling outlives the rumble: the cast ends once all have landed
		if (!spreading && cast.fallers.isEmpty()) {
			casts.remove(player.getUUID());
		}
		return true;
	}

	/** The reads are done: finish the crater, keep its pillar, and start the
	 *  carve in waves. */
	private boolean launch(ServerPlayer player, Cast cast, int toContact) {
		RuinCrater crater = cast.planner.finish();
		CarveReads reads = cast.reads;
		cast.planner = null;
		cast.reads = null;

		ServerLevel level = cast.level;
		Vec3 center = cast.center;
		int groundY = crater.groundY();
		double radius = crater.radius();
		Map<Long, Integer> floors = crater.restingFloors();
		RuinCarve carve = new RuinCarve()
				.keep(crater.pillar())
				.hold(300)
				.rise(140)
				.reads(reads);
		// waves are shifted past the rest of the tell; clamped at zero
		int offset = Math.max(0, toContact);
		crater.waves().forEach((tick, blocks) -> carve.wave(offset + tick, blocks));

		RuinCarve.Run run = carve.start(level, player, new RuinCarve.Listener() {
			@Override
			public void wave(List<RemovedBlock> blocks) {
				RuinGroundFx.collapseWave(level, blocks, center, groundY, floors);
				// Looks the cast up through the map. A cleared cast catches nothing more.
				RuinCollapseControl.this.removed(player, blocks);
			}

			@Override
			public void layer(int y, List<RemovedBlock> blocks) {
				RuinGroundFx.collapseRise(level, y, blocks);
			}

			@Override
			public void done() {
				RuinGroundFx.collapseClosed(level, center, radius);
			}
		});
		// An empty carve makes tick report false, and the ability then refunds.
		if (run.planned() == 0) {
			return false;
		}
		cast.run = run;
		cast.groundY = groundY;
		cast.topY = crater.topY();
		return true;
	}

	/** Catches whatever stood on the blocks the carving has just removed. */
	void removed(ServerPlayer player, List<RemovedBlock> blocks) {
		Cast cast = casts.get(player.getUUID());
		if (cast == null || blocks.isEmpty()) {
			return;
		}
		LongSet gone = new LongOpenHashSet(blocks.size());
		for (RemovedBlock block : blocks) {
			gone.add(block.pos().asLong());
		}
		catchStanding(player, cast, gone);
	}

	/**
	 * Catch the hostiles standing on what has just opened; each body is caught
	 * at most once per cast.
	 */
	private static void catchStanding(ServerPlayer player, Cast cast, LongSet gone) {
		// A one-block margin past the widened radius. Vertically the box spans two below the
		// crater bottom to three above its top.
		double reach = cast.radius * 1.12 + 1.0;
		AABB area = new AABB(cast.center.x - reach, cast.groundY - cast.depth - 2, cast.center.z - reach,
				cast.center.x + reach, cast.topY + 3, cast.center.z + reach);
		List<LivingEntity> found = cast.level.getEntitiesOfClass(LivingEntity.class, area,
				e -> e != player && e.isAlive() && !cast.caught.contains(e.getId()));
		for (LivingEntity body : Harm.hostilesOnly(player, found)) {
			if (!stoodOn(body, gone)) {
				continue;
			}
			// A body is marked caught even when the stack is not added, so it is never tried again
			// this cast.
			cast.caught.add(body.getId());
			if (RuinStacks.add(body, 10, player, body.position())) {
				cast.caughtBodies.add(body);
				cast.fallers.add(new Faller(body));
			}
		}
	}

	/** Whether the body rests on one of the blocks that just went: the block
	 *  under its feet or the one below that, as long as its feet are within a
	 *  block of that block's top. */
	private static boolean stoodOn(LivingEntity body, LongSet gone) {
		int x = body.getBlockX();
		int z = body.getBlockZ();
		// The small offset makes feet at exactly y = 64.0 read as standing on block 63.
		int under = net.minecraft.util.Mth.floor(body.getY() - 0.001);
		for (int y = under; y >= under - 1; y--) {
			// Example: feet at y = 64.0 give above = 0 for block 63 and 1.0 for block 62, so both
			// count.
			double above = body.getY() - (y + 1);
			if (above >= -0.5 && above <= 1.0 && gone.contains(BlockPos.asLong(x, y, z))) {
				return true;
			}
		}
		return false;
	}

	private static void land(ServerPlayer player, Cast cast) {
		int paid = 0;
		Iterator<Faller> it = cast.fallers.iterator();
		while (it.hasNext()) {
			Faller f = it.next();
			// Dead, removed or relocated bodies are dropped without a payout.
			if (!f.body.isAlive() || f.body.isRemoved() || f.body.level() != cast.level) {
				it.remove();
				continue;
			}
			f.age++;
			if (!f.body.onGround()) {
				f.airborne = true;
			}
			// A landing only counts after the body has left the ground. Otherwise a body still
			// resting on the edge would land on its first tick. After 80 ticks the burst is paid
			// anyway.
			if ((f.airborne && f.body.onGround()) || f.age >= 80) {
				if (RuinStacks.payout(f.body, cast.burstPerStack) > 0) {
					paid++;
				}
				RuinGroundFx.collapseLanding(cast.level, f.body);
				it.remove();
			}
		}
		if (paid > 0) {
			RuinGroundFx.collapsePaid(player, paid);
		}
	}

	void clear(ServerPlayer player) {
		Cast cast = casts.remove(player.getUUID());
		if (cast == null) {
			return;
		}
		// still in the tell: call the whole collapse off
		if (cast.level.getGameTime() - cast.start < 11L) {
			if (cast.run != null) {
				cast.run.cancel();
			}
			RuinFallGuard.drop(player);
			RuinGroundFx.collapseCalledOff(player);
		} else if (cast.run != null) {
			cast.run.stop();
		}
		LoopSound.stopAt(cast.level, cast.rumbleKey);
	}
}
