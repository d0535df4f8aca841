package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class AirCutAbility extends Ability {

    private static final float COST = 10F;
    private static final float BASE_DAMAGE = 7.0F;
    private static final double RANGE = 40.0;
    /**
     * Mastery at or above 12 makes crescents pierce.
     */
    private static final int PIERCE_MASTERY_LEVEL = 12;

    public AirCutAbility() {
        super("aero_air_cut", COST, 4);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                // The crescent's impact damage scales with mastery. Life ticks stay fixed.
                .damage(BASE_DAMAGE)
                .build();
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return "aero_slash";
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Damage is scaled with mastery here and recomputed on every cast.
        ServerLevel level = player.level();
        Vec3 origin = AimUtil.castOrigin(player);
        Vec3 dir = player.getLookAngle().normalize();
        float damage = MasteryScaling.scaledDamage(BASE_DAMAGE, player, balanceKey());
        // Pierce is a binary perk gated at mastery 12; each crescent carries the value of its own cast.
        boolean pierce = PowerService.data(player).masteryLevel() >= PIERCE_MASTERY_LEVEL;

        AeroCrescentEntity crescent = new AeroCrescentEntity(
                AwakenedEntities.AERO_CRESCENT.get(), player, level);
        // The spawn point is moved to the cast origin before shooting, so travel starts from
        // there.
        crescent.setPos(origin.x, origin.y, origin.z);
        // Enough ticks to cover RANGE at speed 1.6, plus a small grace.
        int lifeTicks = (int) Math.ceil(RANGE / 1.6) + 2;
        // Called before addFreshEntity, as configure requires.
        crescent.configure(damage, pierce, lifeTicks);
        // Vanilla throwable travel owns projectile speed/arc; the entity owns only its body box and damage hooks.
        crescent.shoot(dir.x, dir.y, dir.z, 1.6F, 0.0F);
        level.addFreshEntity(crescent);
        // Cosmetic crescent particles along the path, with a randomly rolled bank.
        AeroVfx.crescent(level, origin, dir, RANGE, AeroVfx.rollCrescentBank(level.random));
        return true;
    }
}
