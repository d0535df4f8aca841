package com.fensaro.awakened.content.teleporter;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TeleportUtil;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Smoke Veil: a defensive burst — a leave-behind afterimage and a cloud of smoke, blindness and
 * slowness on nearby creatures, and a teleport directly away from where the wearer faces.
 */
public final class SmokeVeilAbility extends Ability {
    private static final float COST = 16f;
    private static final int UNLOCK = 5;
    private static final double ESCAPE_RANGE = 9.0;
    private static final int MAX_DROP = 4;
    private static final double EFFECT_RADIUS = 4.0;
    private static final int EFFECT_TICKS = 80;
    private static final int IFRAME_TICKS = 10;

    public SmokeVeilAbility() {
        super("smoke_veil", COST, UNLOCK);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        // origin, eye and center are all captured before any teleport, so the smoke and rift stay
        // at the departure point.
        Vec3 origin = player.position();
        Vec3 eye = player.getEyePosition();
        Vec3 center = origin.add(0, player.getBbHeight() * 0.5, 0);

        PowerService.playAnimation(player, "smoke_veil");

        // 1) Leave the translucent decoy at the departure point, then cloak the departure itself in
        //    a bank of smoke at eye height.
        TeleFx.ghost(level, player);
        Fx.burst(level, ParticleTypes.LARGE_SMOKE, eye, 60, 0.8, 0.05);
        Fx.burst(level, ParticleTypes.SMOKE, eye, 40, 1.0, 0.02);
        TeleFx.rift(level, center);

        // 2) Blind & slow whatever is close.
        for (LivingEntity foe : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(EFFECT_RADIUS), e -> e != player && e.isAlive())) {
            Harm.effect(player, foe, new MobEffectInstance(MobEffects.BLINDNESS, EFFECT_TICKS, 0));
            // Amplifier 1 is Slowness II; 80 ticks is four seconds.
            Harm.effect(player, foe, new MobEffectInstance(MobEffects.SLOWNESS, EFFECT_TICKS, 1));
        }

        // 3) Slip directly away from facing.
        Vec3 awayDir = TeleportSupport.horizontalDir(origin, origin.add(player.getLookAngle())).scale(-1);
        Vec3 dest = TeleportUtil.findSafeLanding(player, origin, awayDir, ESCAPE_RANGE, 0.5, 2.0, MAX_DROP);
        // With no landing the ability still returns true; the smoke and debuffs have already been
        // applied.
        if (dest != null) {
            player.teleportTo(dest.x, dest.y, dest.z);
            player.resetFallDistance();
            player.invulnerableTime = Math.max(player.invulnerableTime, 10 + IFRAME_TICKS);
            TeleportSupport.puff(level, player.position().add(0, player.getBbHeight() * 0.5, 0));
        }

        // Low-health fight — slipping out from under the blow earns mastery.
        if (player.getHealth() <= 6f) MasterySystem.award(player, MasteryReason.SURVIVAL);
        return true;
    }
}
