/*
 * Turns a mob into a straight-flying bomb. launch stores the owner, the speed and a normalized
 * heading. Each server tick then moves the mob by heading times speed. It detonates on a block
 * collision, on an alive non-creative non-spectator player within one block of its box, or when
 * lifeTicks runs out. The detonated flag lets collision, timeout and death fire the blast at most
 * once. The blast hurts and shoves players within AOE_RADIUS and credits the owner only while it
 * is alive.
 */
package com.fensaro.awakened.content.entity.archevoker;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.OwnedProjectile;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An exploding projectile mob: flies straight along its heading and detonates on
 * collision, when a player comes close, when its flight time runs out, or when killed.
 */
public final class VexplodeEntity extends Mob implements Enemy, OwnedProjectile {
	/**
	 * Used as a true radius: the cube query in detonate is filtered by squared distance against
	 * 2.6 × 2.6 = 6.76.
	 */
	private static final float AOE_RADIUS = 2.6F;
	private static final float AOE_DAMAGE = 6.0F;
	private static final int MAX_FLIGHT = 60;

	@Nullable
	private Vec3 heading;
	private double speed = 0.9D;
	@Nullable
	private LivingEntity owner;
	/**
	 * Counts down once per server tick, so at the default speed of 0.9 the flight covers up to 60
	 * × 0.9 = 54 blocks before the timed blast.
	 */
	private int lifeTicks = MAX_FLIGHT;
	private boolean detonated;

	public VexplodeEntity(EntityType<? extends Mob> type, Level level) {
		super(type, level);
		setNoGravity(true);
		// With AI off, goals and pathing don't compete with the manual movement in tick.
		setNoAi(true);
		xpReward = 0;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 4.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.0D)
				.add(Attributes.FOLLOW_RANGE, 16.0D);
	}

	@Nullable
	@Override
	public LivingEntity shooter() {
		// A dead owner is reported as no shooter at all.
		return owner != null && owner.isAlive() ? owner : null;
	}

	@Override
	public float shotDamage() {
		return AOE_DAMAGE;
	}

	/** Aims the projectile from one point toward another; the owner may be null. */
	public void launch(@Nullable LivingEntity owner, Vec3 from, Vec3 toward, double speed) {
		this.owner = owner;
		this.speed = speed;
		Vec3 dir = toward.subtract(from);
		// When from equals toward there is no direction to normalize, so the heading falls back to
		// +Z.
		if (dir.lengthSqr() < 1.0E-6D) {
			dir = new Vec3(0, 0, 1);
		}
		heading = dir.normalize();
		setPos(from.x, from.y, from.z);
		// Worked example: a heading of (0, 0, 1) gives atan2(1, 0) = 90°, and 90 − 90 = 0, the yaw
		// that faces +Z.
		float yaw = (float) (Mth.atan2(dir.z, dir.x) * (180.0D / Math.PI)) - 90.0F;
		setYRot(yaw);
		setYBodyRot(yaw);
		setYHeadRot(yaw);
	}

	@Override
	public void tick() {
		super.tick();
		// The client only runs the vanilla tick. Once the mob has detonated, later ticks do
		// nothing.
		if (!(level() instanceof ServerLevel server) || detonated) {
			return;
		}
		if (heading != null) {
			Vec3 d = heading.scale(speed);
			setDeltaMovement(d);
			move(MoverType.SELF, d);
		}
		// These flags are set by the move call just above in the same tick, so the check needs
		// that order.
		if (horizontalCollision || verticalCollision) {
			detonate(server, true);
			return;
		}
		Player near = nearestVictim(server);
		if (near != null) {
			detonate(server, true);
			return;
		}
		// The pre-decrement fires the blast on the 60th server tick unless something triggers it
		// earlier.
		if (--lifeTicks <= 0) {
			detonate(server, true);
		}
	}

	@Nullable
	private Player nearestVictim(ServerLevel server) {
		// Any match triggers detonation, so the first player returned from the grown box is
		// enough.
		AABB box = this.getBoundingBox().inflate(1.0D);
		for (Player p : server.getEntitiesOfClass(Player.class, box,
				pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
			return p;
		}
		return null;
	}

	/** Damages and knocks back players in range; runs at most once. */
	private void detonate(ServerLevel server, boolean removeSelf) {
		if (detonated) {
			return;
		}
		detonated = true;
		Vec3 c = this.position();
		Fx.burst(server, ParticleTypes.EXPLOSION, c, 14, 1.0D, 0.1D);
		Fx.burst(server, ParticleTypes.EXPLOSION_EMITTER, c, 1, 0.0D, 0.0D);
		Fx.sound(server, c, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.1F, 1.1F);
		LivingEntity src = owner != null && owner.isAlive() ? owner : null;
		// Builds a cube with 5.2-block sides; the distance filter below trims it to a sphere.
		AABB area = new AABB(c, c).inflate(AOE_RADIUS);
		for (Player p : server.getEntitiesOfClass(Player.class, area,
				pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator()
						&& pl.position().distanceToSqr(c) <= AOE_RADIUS * AOE_RADIUS)) {
			Dmg.hurt(p, server, this.damageSources().mobProjectile(this, src), AOE_DAMAGE);
			Vec3 push = p.position().subtract(c);
			// A player standing at the centre has no horizontal direction, so they are pushed
			// straight up instead.
			if (push.lengthSqr() < 1.0E-4D) {
				push = new Vec3(0, 1, 0);
			}
			push = push.normalize();
			// The push is 0.6 along the unit horizontal direction plus a fixed 0.35 lift.
			// hurtMarked makes the server send the new velocity to the client.
			p.push(push.x * 0.6D, 0.35D, push.z * 0.6D);
			p.hurtMarked = true;
		}
		if (removeSelf) {
			discard();
		}
	}

	/** Killing it still sets off the explosion. */
	@Override
	public void die(DamageSource source) {
		if (this.level() instanceof ServerLevel server) {
			// The mob is not discarded here because super.die and the death flow handle its
			// removal. The detonated flag stops tick from exploding again.
			detonate(server, false);
		}
		super.die(source);
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean isPickable() {
		// After the blast, attacks and ray picks no longer hit the mob.
		return !detonated && isAlive();
	}
}
