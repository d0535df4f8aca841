/*
 * Fires a horizontal fan of three ice shards from the casting hand toward the point the player's
 * eye ray reaches. Each shard is a KineticProjectile carrying mastery-scaled damage. It also has a
 * detonation callback that plays impact effects and frosts foes within 2 blocks of where it
 * detonates. After all shards spawn, one launch effect, a glass sound, an arm swing and the cast
 * animation follow.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Cryokinetic — fires a fan of ice shards from the casting hand; each shard frosts foes near
 * the point where it detonates.
 */
public final class IceShardAbility extends Ability {

    private static final float DAMAGE = 4;
    private static final double AIM_DISTANCE = 64;
    private static final float VELOCITY = 2.1F;
    private static final int SHARDS = 3;
    private static final double SPREAD_DEGREES = 9.0;

    public IceShardAbility() {
        super("ice_shard", 13, 3);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(DAMAGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        var level = player.level();
        Vec3 hand = AimUtil.handPosition(player);
        // Aim from the hand toward the point the player's eye ray hits.
        Vec3 target = player.pick(AIM_DISTANCE, 1F, false).getLocation();
        // Left unnormalized, since only its direction matters when passed to shoot.
        Vec3 baseDir = target.subtract(hand);
        float damage = MasteryScaling.scaledDamage(DAMAGE, player, balanceKey());

        for (int i = 0; i < SHARDS; i++) {
            // Offsets are centred on zero: with 3 shards and 9 degrees, i = 0, 1, 2 give -9, 0 and
            // +9 degrees.
            double yaw = Math.toRadians((i - (SHARDS - 1) / 2.0) * SPREAD_DEGREES);
            KineticProjectile shard = new KineticProjectile(AwakenedEntities.ICE_SHARD.get(), player, level,
                    new ItemStack(Items.PACKED_ICE));
            // Launch from the casting hand.
            shard.setPos(hand.x, hand.y, hand.z);
            shard.configure(damage, 1F, 2F, 0.15F);
            shard.setCustomDetonation(true);
            // The callback receives the detonation position; frost from it is applied on behalf of
            // the caster, with a radius of 2.0.
            shard.setOnDetonate(pos -> {
                CryoFx.shardImpact(level, pos);
                Frostbite.applyNear(player, level, pos, 2.0, 2);
            });
            // Rotation is about the vertical axis, so each shard keeps the base pitch and the fan
            // spreads sideways only.
            Vec3 dir = baseDir.yRot((float) yaw);
            // The inaccuracy argument of 1.0 adds a small random scatter on top of the fixed fan
            // angles.
            shard.shoot(dir.x, dir.y, dir.z, VELOCITY, 1.0F);
            level.addFreshEntity(shard);
        }
        CryoFx.shardLaunch(level, hand);
        Fx.sound(level, player.position(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.9F, 1.2F);
        player.swing(InteractionHand.MAIN_HAND);
        PowerService.playAnimation(player, "ice_shard");
        return true;
    }

}
