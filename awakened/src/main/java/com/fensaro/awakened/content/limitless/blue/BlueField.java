/*
 * Runs one Blue pull around an orb, advanced by tick() once per server tick. From the second tick
 * it catches legal targets within a mastery-scaled radius and nudges them toward the centre until
 * tick 7. It then steers them into a spinning ring of slots below the centre, crushes the close
 * ones every 10 ticks, and slams non-players that arrive fast. Loose items, experience orbs and
 * moving arrows are pinned at scattered spots under the centre. At tick 40 implode() strikes
 * everything still near, and three closing ticks later end() releases all held entities and lets
 * the orb go; pop() cuts this short.
 */
package com.fensaro.awakened.content.limitless.blue;

import com.fensaro.awakened.content.limitless.LimitlessFx;
import com.fensaro.awakened.content.limitless.ShotHold;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.HitStops;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One live Blue field around an orb. It pulls living bodies into slots below its centre, pins loose items and arrows,
 * and implodes at the end.
 */
final class BlueField {

	/**
	 * Total life in ticks: the implosion at tick 40 plus the three closing ticks set by implode(),
	 * so the field ends on the tick where ticks reaches this value.
	 */
	static final int LENGTH = 43;

	/**
	 * The centre is read from the orb once, at construction, so the field stays put even if the
	 * orb moves.
	 */
	private final BlueOrbEntity orb;
	private final Vec3 center;
	/** Where loose items and arrows are pinned, just below the centre. */
	private final Vec3 stash;
	/**
	 * Fixed for the field's whole life; it is computed once from the caster's mastery when the
	 * field is built.
	 */
	private final double radius;
	/**
	 * Mastery-scaled from a base of 1. It is dealt at ticks 10, 20 and 30 to held bodies within 2
	 * blocks.
	 */
	private final float crush;
	/**
	 * Mastery-scaled from a base of 3. It is dealt at most once per body, on a fast arrival at its
	 * slot.
	 */
	private final float slam;
	private final String balanceKey;

	/**
	 * Keyed by entity id so a body is caught only once; insertion order fixes each body's slot
	 * index on the ring.
	 */
	private final Map<Integer, LivingEntity> bodies = new LinkedHashMap<>();
	private final Map<Integer, Entity> loose = new LinkedHashMap<>();
	/**
	 * Moving arrows, each wrapped with the motion it had when caught; they are pinned like items
	 * and dropped in end().
	 */
	private final Map<Integer, ShotHold> arrows = new LinkedHashMap<>();
	/**
	 * Hit-stop holds placed by slams and the implosion, advanced every tick and all released in
	 * end().
	 */
	private final HitStops stops = new HitStops();
	/** Bodies that have reached their slot. */
	private final Set<Integer> clumped = new HashSet<>();
	/**
	 * Set once the mastery reward has been given, so a field rewards at most once.
	 */
	private boolean rewarded;

	/**
	 * Counts calls to tick(). It is incremented first, so the first call sees 1.
	 */
	private int ticks;

	/** Ticks left after the implosion before the field ends. */
	private int closing;

	BlueField(ServerPlayer player, BlueOrbEntity orb, String balanceKey) {
		this.orb = orb;
		center = orb.position();
		stash = center.subtract(0, 0.85, 0);
		radius = BlueField.pullRadius(player);
		crush = MasteryScaling.scaledDamage(1.0F, player, balanceKey);
		slam = MasteryScaling.scaledDamage(3.0F, player, balanceKey);
		this.balanceKey = balanceKey;
	}

	/**
	 * Static so the radius can be computed for a caster without a live field; it grows with
	 * mastery level and ability power.
	 */
	static double pullRadius(ServerPlayer player) {
		return BlueAbility.PULL_RADIUS.after(PowerService.data(player).masteryLevel(), MasteryScaling
				.abilityPower(player));
	}

	/** What the domain takes hold of. Nothing the caster could not legally strike. */
	static boolean catches(ServerPlayer player, LivingEntity e) {
		// The caster, spectators and creative-mode players are never caught.
		if (e == player || e.isSpectator() || (e instanceof Player p && p.isCreative())) {
			return false;
		}
		return Harm.allowed(player, e) && !Foes.fightsFor(player, e);
	}

	int ticksLeft() {
		// Before the implosion this counts down to LENGTH, e.g. 33 at tick 10; after it, it
		// returns the closing ticks left.
		return closing > 0 ? closing : LENGTH - ticks;
	}

	/** @return {@code false} once the field has fully discharged. */
	boolean tick(ServerPlayer player, ServerLevel level) {
		ticks++;
		stops.tick();
		// A dead orb, or one now in another level, ends the field at once and drops everything it
		// held.
		if (!orb.isAlive() || orb.level() != level) {
			this.end(level);
			return false;
		}
		// After implode() sets closing to 3, the next two calls return true and the third ends the
		// field: 3→2, 2→1, 1→0 then end.
		if (closing > 0) {
			if (--closing <= 0) {
				this.end(level);
				return false;
			}
			return true;
		}
		// Reached only once, because implode() sets closing and later calls take the branch above.
		if (ticks >= 40) {
			this.implode(player, level);
			return true;
		}

		// Catching runs before steering so a newly caught body gets a slot on the same tick.
		if (ticks >= 2) {
			this.catchBodies(player);
			this.steerBodies(player, level);
			this.pullLoose(player, level);
			// Crushes fall on ticks 10, 20 and 30; tick 40 implodes instead.
			if (ticks % 10 == 0) {
				this.crushBodies(player, level);
			}
			this.reward(player);
		}
		return true;
	}

	/** The body's own size, not where its eyes happen to be. */
	private double reach(Entity e) {
		return AimUtil.reachToBox(e, center);
	}

	private void catchBodies(ServerPlayer player) {
		// Searches 2 blocks beyond the radius but admits only bodies whose box is within it. They
		// are dropped only past radius + 3, so a body near the edge does not flicker in and out.
		for (LivingEntity e : AimUtil.livingAround(player, center, radius + 2)) {
			if (!bodies.containsKey(e.getId()) && catches(player, e) && this.reach(e) <= radius) {
				bodies.put(e.getId(), e);
			}
		}
		bodies.values().removeIf(e -> !e.isAlive() || e.isRemoved() || this.reach(e) > radius + 3);
	}

	/** Tick at which bodies stop leaning and snap toward their slots. */
	private static int snapAt() {
		return 7;
	}

	private void steerBodies(ServerPlayer player, ServerLevel level) {
		// The snap effect plays once, on the tick the pull switches from leaning to slotting.
		if (ticks == this.snapAt()) {
			LimitlessFx.blueSnap(level, center);
		}
		int n = bodies.size();
		int i = 0;
		for (LivingEntity e : bodies.values()) {
			// The slot is taken before the frozen check so a frozen body still uses up its index
			// and the others keep their places on the ring.
			Vec3 slot = this.slot(i++, n, e);
			if (TickFreeze.isFrozen(e)) {
				continue;
			}
			if (ticks < this.snapAt()) {
				this.lean(e);
				continue;
			}

			// Example: a body 5 blocks away horizontally gets a lift of min(2, 1.5) = 1.5. The
			// wanted step is half of the lifted gap, capped at 2.6.
			Vec3 gap = slot.subtract(e.position());
			// Lift bodies as they cross so they arc into the slot instead of dragging along the ground.
			double lift = Math.min(2, gap.horizontalDistance() * 0.3);
			Vec3 want = gap.add(0, lift, 0).scale(0.5);
			if (want.length() > 2.6) {
				want = want.normalize().scale(2.6);
			}
			// clumped.add returns false for an id already present, so arrived() runs once per
			// body, the first time it comes within 1.6 of its slot.
			if (gap.length() < 1.6 && clumped.add(e.getId())) {
				this.arrived(player, level, e);
			}
			if (e instanceof Player p) {
				// Players get a gentler push, only every third tick.
				if (ticks % 3 == 0) {
					Harm.setMotion(player, p, want.scale(0.55));
				}
				continue;
			}
			// Keeps 20% of the current motion and takes 80% of the wanted step, plus the entity's
			// gravity so the pull is not dragged down by it. hurtMarked makes the new motion reach
			// clients, and resetting fall distance spares the body fall damage.
			Vec3 v = e.getDeltaMovement().scale(0.2).add(want.scale(0.8)).add(0, e.getGravity(), 0);
			e.setDeltaMovement(v);
			e.setOnGround(false);
			e.hurtMarked = true;
			e.resetFallDistance();
			if (e instanceof Mob mob && mob.isNoAi()) {
				// No-AI mobs are moved directly, since nothing else applies their motion.
				mob.move(MoverType.SELF, v);
			}
		}
	}

	/** Before the snap: a small horizontal nudge toward the centre. */
	private void lean(LivingEntity e) {
		// Players are never leaned; they are only pushed after the snap.
		if (e instanceof Player) {
			return;
		}
		Vec3 to = center.subtract(e.position());
		Vec3 flat = new Vec3(to.x, 0, to.z);
		// Skips a body almost exactly under the centre, where the flat direction cannot be
		// normalised.
		if (flat.lengthSqr() < 1.0E-4) {
			return;
		}
		e.setDeltaMovement(e.getDeltaMovement().add(flat.normalize().scale(0.07)));
		e.hurtMarked = true;
	}

	/** Slams a non-player that arrives at its slot fast enough. */
	private void arrived(ServerPlayer player, ServerLevel level, LivingEntity e) {
		// Only a non-player moving at 0.45 or faster when it reaches its slot is slammed; a slower
		// one is still marked as clumped.
		if (e instanceof Player || e.getDeltaMovement().length() < 0.45) {
			return;
		}
		Dmg.hurtThrough(e, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), slam);
		stops.hold(e, 2, null);
		LimitlessFx.blueSlam(level, e.position().add(0, e.getBbHeight() * 0.5, 0));
	}

	/**
	 * A slot on a small ring below the centre, spinning over time. A lone body gets the centre line.
	 */
	private Vec3 slot(int i, int n, LivingEntity e) {
		// Bodies are spread evenly and the ring turns 0.04 radians per tick, e.g. with 3 bodies,
		// body 1 at tick 10 sits at 2π/3 + 0.4.
		double a = (Math.PI * 2 * i) / Math.max(1, n) + ticks * 0.04;
		double r = n <= 1 ? 0 : 0.7;
		// Position is the feet, so subtracting the height puts the body's top 0.5 below the
		// centre; a 1.8-tall body stands 2.3 below it.
		return center.add(Math.cos(a) * r, -(0.5 + e.getBbHeight()), Math.sin(a) * r);
	}

	private void crushBodies(ServerPlayer player, ServerLevel level) {
		for (LivingEntity e : bodies.values()) {
			if (this.reach(e) <= 2.0) {
				Dmg.hurtTick(e, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), crush);
			}
		}
	}

	/** Awards mastery once, when at least three counted foes have clumped. */
	private void reward(ServerPlayer player) {
		if (rewarded) {
			return;
		}
		List<LivingEntity> crowd = new ArrayList<>();
		// clumped can keep ids of bodies since dropped from bodies; the null check skips them.
		for (int id : clumped) {
			LivingEntity e = bodies.get(id);
			if (e != null && !(e instanceof Player) && Foes.counts(player, e)) {
				crowd.add(e);
			}
		}
		if (crowd.size() >= 3) {
			rewarded = true;
			MasterySystem.award(player, MasteryReason.HIT, crowd);
		}
	}

	private void pullLoose(ServerPlayer player, ServerLevel level) {
		// The box is a cube; the distance check below trims it to a sphere of the radius.
		AABB box = new AABB(center, center).inflate(radius);
		for (Entity e : level.getEntities((Entity) null, box, e -> BlueField.looseThing(player, e))) {
			int id = e.getId();
			if (loose.containsKey(id) || arrows.containsKey(id) || e.distanceToSqr(center) > radius * radius) {
				continue;
			}
			if (e instanceof AbstractArrow arrow) {
				// Arrows that have stopped, for example stuck in a block, are left alone.
				if (arrow.getDeltaMovement().lengthSqr() > 1.0E-3) {
					arrows.put(id, new ShotHold(arrow, arrow.getDeltaMovement()));
				}
				continue;
			}
			loose.put(id, e);
		}
		loose.values().removeIf(e -> !e.isAlive());
		for (Entity e : loose.values()) {
			// pin() returns the spot only once the entity is within 0.75 of it; until then it
			// steers it and returns null.
			Vec3 at = this.pin(e, e.getBbHeight() * 0.5);
			if (at != null) {
				e.setPos(at.x, at.y, at.z);
				e.setDeltaMovement(Vec3.ZERO);
				if (e instanceof ItemEntity item) {
					// Refreshed every tick while the item is pinned, so it cannot be picked up
					// while held.
					item.setPickUpDelay(10);
				}
			}
			e.hurtMarked = true;
		}
		arrows.values().removeIf(h -> !h.shot().isAlive());
		// Arrows are pinned too.
		for (ShotHold h : arrows.values()) {
			Vec3 at = this.pin(h.shot(), 0);
			if (at != null) {
				h.hold(at);
			} else {
				// An arrow still on its way to its spot is handed to ShotHold.push instead of
				// being held.
				ShotHold.push(h.shot());
			}
		}
	}

	private static boolean looseThing(ServerPlayer player, Entity e) {
		if (!e.isAlive()) {
			return false;
		}
		if (e instanceof AbstractArrow arrow) {
			Entity owner = arrow.getOwner();
			// Ownerless arrows are taken. An owned arrow is taken only if its owner is not the
			// caster, does not fight for the caster, and may be harmed by the caster.
			return owner == null || owner != player && !Foes.fightsFor(player, owner) && Harm.allowed(player, owner);
		}
		return e instanceof ItemEntity || e instanceof ExperienceOrb;
	}

	/**
	 * A fixed point, spread by entity id so a heap of items does not pile into one pixel.
	 *
	 * @param half the entity's half-height: a position is where the BOTTOM of the box sits, not its middle.
	 */
	private Vec3 pin(Entity e, double half) {
		// The stash is offset by ±0.35 on x and z and ±0.175 on y, then lowered by the half-height
		// so the entity's middle, not its feet, sits on the spot.
		Vec3 spot = stash.add(BlueField.scatter(e.getId(), 0), BlueField.scatter(e.getId(), 1) * 0.5, BlueField.scatter(
				e.getId(), 2)).subtract(0, half, 0);
		Vec3 gap = spot.subtract(e.position());
		double d = gap.length();
		if (d <= 0.75) {
			return spot;
		}
		// Not there yet: steer toward the spot at a capped speed.
		e.setDeltaMovement(gap.scale(Math.min(0.6, d * 0.5) / d).add(0, e.getGravity(), 0));
		return null;
	}

	/** Hashes id and axis to an offset in [-0.35, 0.35]. */
	private static double scatter(int id, int axis) {
		// The same id and axis always give the same offset, so an item's spot stays put from tick
		// to tick. The low 16 bits of the mixed hash are mapped to [0, 1], centred and scaled.
		int h = id * -1640531535 ^ axis * -2048144789;
		h ^= h >>> 15;
		return ((h & 0xFFFF) / 65535.0 - 0.5) * 0.7;
	}

	/** Damage scales with how many are caught, capped. */
	private void implode(ServerPlayer player, ServerLevel level) {
		List<LivingEntity> held = new ArrayList<>();
		for (LivingEntity e : bodies.values()) {
			if (e.isAlive() && !e.isRemoved() && this.reach(e) <= 3.0) {
				held.add(e);
			}
		}
		// One extra point per body beyond the first, capped at 3: one body gives base 3, three
		// give 5, five or more give 6, before mastery scaling.
		float bonus = Math.min(3.0F, 1.0F * Math.max(0, held.size() - 1));
		float damage = MasteryScaling.scaledDamage(3.0F + bonus, player, balanceKey);
		for (LivingEntity e : held) {
			// Non-players are stopped dead; players keep their motion.
			if (!(e instanceof Player)) {
				e.setDeltaMovement(Vec3.ZERO);
				e.hurtMarked = true;
			}
			Dmg.hurtThrough(e, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage);
			stops.hold(e, 3, null);
		}
		LimitlessFx.blueImploded(level, center);
		closing = 3;
	}

	/** Whether a point is near the orb or any held body. */
	boolean touches(ServerLevel level, Vec3 at) {
		// A closing field, or one whose orb is in another level, touches nothing.
		if (closing > 0 || orb.level() != level) {
			return false;
		}
		if (at.distanceTo(center) <= 2.5) {
			return true;
		}
		for (LivingEntity e : bodies.values()) {
			if (AimUtil.reachToBox(e, at) <= 1.5) {
				return true;
			}
		}
		return false;
	}

	/** Distance along a ray to the orb's sphere, or {@code max} if the ray misses it. */
	double orbAlong(ServerLevel level, Vec3 from, Vec3 dir, double max) {
		if (closing > 0 || orb.level() != level) {
			return max;
		}
		// Ray against a sphere of radius 1.2 (1.44 squared). dir must be unit length for along to
		// be a distance; a ray missing it or pointing away gets max.
		Vec3 to = center.subtract(from);
		double along = to.dot(dir);
		double miss = to.lengthSqr() - along * along;
		double r2 = 1.44;
		if (along < 0 || miss > r2) {
			return max;
		}
		// Example: starting 5 blocks away aimed at the centre gives along 5 and miss 0, so 5 − 1.2
		// = 3.8. A start inside the sphere gives 0.
		return Math.min(max, Math.max(0, along - Math.sqrt(r2 - miss)));
	}

	/** Bursts the orb, ends the field, and returns the bodies it held. */
	BluePop pop(ServerLevel level) {
		List<LivingEntity> held = new ArrayList<>();
		for (LivingEntity e : bodies.values()) {
			if (e.isAlive() && !e.isRemoved() && e.level() == level) {
				held.add(e);
			}
		}
		// Popping first sets the POP ending; the letGo() inside end() then finds the orb already
		// released and leaves it, so the order keeps the pop.
		orb.pop();
		this.end(level);
		LimitlessFx.bluePopped(level, center);
		// Returns an unmodifiable snapshot, since end() has just cleared bodies.
		return new BluePop(center, List.copyOf(held));
	}

	/** Everything held, returned to physics. */
	void end(ServerLevel level) {
		// Loose entities are stopped where they are, and arrows are handed back through their
		// holds.
		for (Entity e : loose.values()) {
			if (e.isAlive()) {
				e.setDeltaMovement(Vec3.ZERO);
				e.hurtMarked = true;
			}
		}
		for (ShotHold h : arrows.values()) {
			if (h.shot().isAlive()) {
				h.drop(level);
			}
		}
		// The maps are cleared so a later end() or pop() finds nothing to release again.
		loose.clear();
		arrows.clear();
		bodies.clear();
		stops.releaseAll();
		orb.letGo();
	}

}
