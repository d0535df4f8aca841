/*
 * Builds and launches an ice-shard projectile from the player's hand, then reacts when it
 * detonates. activate aims, configures a gravity-free KineticProjectile with mastery-scaled
 * damage, and attaches two callbacks: one draws the trail each tick, the other picks between a
 * body strike and a terrain shatter. strike runs only for a direct hit on a living, harmable body.
 * It adds Frostbite, a horizontal shove and hit effects on top of the damage handed to the
 * projectile.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Cold Snap — throw a shard of ice. The projectile flies straight (no gravity)
 * and hits ONE target.
 *
 * <p>Impact: 12 damage + one Frostbite stack and a small horizontal push along
 * the flight direction.
 */
public final class ColdSnapAbility extends Ability {
	private static final float DAMAGE = 12.0F;
	private static final float COST = 15.0F;
	private static final int FROSTBITE_STACKS = 1;
	private static final double AIM_DISTANCE = 64.0;
	private static final double AIM_ASSIST_DEG = 1.5;
	private static final float VELOCITY = 3.2F;

	private static final double KNOCKBACK = 0.45;

	/**
	 * Trail suppression radius in blocks; compared squared, so 2.5 becomes 6.25.
	 */
	private static final double TRAIL_CLEAR = 2.5;

	public ColdSnapAbility() {
		super("cold_snap", COST, 3);
	}

	@Override
	public AbilityScaling scalingInfo() {
		return AbilityScaling.of().damage(DAMAGE).build();
	}

	@Override
	public boolean activate(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 hand = AimUtil.handPosition(player);
		Vec3 dir = AimUtil.throwDirectionAtBody(player, hand, AIM_DISTANCE, AIM_ASSIST_DEG);

		KineticProjectile icicle = new KineticProjectile(AwakenedEntities.ICE_SHARD.get(),
				player, level, new ItemStack(Items.PACKED_ICE));
		icicle.setPos(hand.x, hand.y, hand.z);
		// Base DAMAGE is scaled by the player's mastery under this ability's balance key before it
		// reaches the projectile.
		icicle.configure(MasteryScaling.scaledDamage(DAMAGE, player, balanceKey()), 0.0F, 0.0F, 0.15F);
		icicle.setGravity(0);
		// Custom detonation routes the impact through the onDetonate callback below, which decides
		// between strike and shardImpact.
		icicle.setCustomDetonation(true);
		// A direct hit strikes the target; otherwise the shard shatters on terrain.
		icicle.setOnDetonate(pos -> {
			if (icicle.directHit() != null) {
				strike(player, level, icicle.directHit(), icicle.getDeltaMovement());
			} else {
				CryoFx.shardImpact(level, pos);
			}
		});
		// Captured once at launch, so the trail stays hidden within 2.5 blocks of where the eyes
		// were when thrown, not where they are later.
		Vec3 eye = player.getEyePosition();
		// No trail close to the thrower's eyes.
		icicle.setOnTick(at -> {
			if (at.distanceToSqr(eye) > TRAIL_CLEAR * TRAIL_CLEAR) CryoFx.icicleTrail(level, at);
		});
		icicle.shoot(dir.x, dir.y, dir.z, VELOCITY, 0.0F);
		level.addFreshEntity(icicle);

		CryoFx.shardLaunch(level, hand.add(player.getLookAngle().scale(1.2)));
		Fx.shakeFor(player, player.getEyePosition(), 4.0, 0.03F, 1, 3);
		player.swing(InteractionHand.MAIN_HAND);
		PowerService.playAnimation(player, "cold_snap");
		return true;
	}

	private void strike(ServerPlayer player, ServerLevel level, Entity hit, Vec3 flight) {
		// Multipart entities report a part as the hit; the parent is used so Frostbite and the
		// push land on the real body.
		Entity body = hit instanceof PartEntity<?> part ? part.getParent() : hit;
		// Non-living hits and targets Harm forbids get no Frostbite, push or hit effects.
		if (!(body instanceof LivingEntity target) || !Harm.allowed(player, target)) return;
		Frostbite.apply(player, target, FROSTBITE_STACKS);
		// Horizontal push along the shard's flight direction.
		Vec3 push = new Vec3(flight.x, 0.0, flight.z);
		// The 1.0E-4 squared-length floor (length 0.01) skips the push when the shard flies almost
		// straight up or down, where normalizing a near-zero vector would be meaningless.
		if (push.lengthSqr() > 1.0E-4) {
			// Example: flight (0.8, -0.2, 0.6) flattens to (0.8, 0, 0.6), length 1, scaled to
			// (0.36, 0, 0.27), then pushed with a fixed 0.18 lift.
			push = push.normalize().scale(KNOCKBACK);
			target.push(push.x, 0.18, push.z);
			// Flags the velocity change so the server sends it to clients.
			target.hurtMarked = true;
		}
		CryoFx.javelinHit(level, target);
	}
}
