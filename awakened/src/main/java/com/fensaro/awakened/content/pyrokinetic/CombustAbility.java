package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Combust</b> — detonate all Pyro Heat. Every living target within {@value #SEEK_RADIUS} blocks carrying heat
 * gets it consumed: direct fire damage, a splash burst on those around it and knockback, all scaled by the stacks.
 * Defeating a foe with at least {@link #FEAT_MIN_STACKS} stacks earns a feat.
 */
public final class CombustAbility extends PyroAbility {
    /**
     * The search box is a cube reaching 16 blocks along each axis, so corners are farther away
     * than 16 blocks.
     */
    private static final double SEEK_RADIUS = 16;
    /** Direct damage = base + per-stack × stacks. */
    private static final float BASE_DAMAGE = 4f, DAMAGE_PER_STACK = 4f;
    private static final double SPLASH_BASE_RADIUS = 2.5, SPLASH_RADIUS_PER_STACK = 0.4;
    private static final float SPLASH_FRACTION = 0.6f;
    private static final double KNOCKBACK_PER_STACK = 0.12;
    /** Minimum stack count for the burnout feat to count. */
    private static final int FEAT_MIN_STACKS = 3;

    public CombustAbility() {
        super("combust", 22, 5);
    }

    @Override public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override protected boolean perform(ServerPlayer player) {
        var level = player.level();
        // This list is fetched once. Entities killed by an earlier detonation stay in it, which is
        // why the splash loop checks isAlive.
        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class,
            player.getBoundingBox().inflate(SEEK_RADIUS),
            e -> e != player && e.isAlive() && Harm.allowed(player, e));

        int detonated = 0;
        LivingEntity threat = null;
        for (LivingEntity e : nearby) {
            // Removes the target's heat and returns how many stacks it had. Targets with no heat
            // are skipped.
            int stacks = PyroHeat.consume(e);
            if (stacks <= 0) continue;
            detonated++;

            // With 3 stacks, the direct hit is 4 + 12 = 16 before mastery. The splash is then 9.6
            // over a 3.7-block radius, with 0.36 knockback.
            float direct = MasteryScaling.scaledDamage(BASE_DAMAGE + DAMAGE_PER_STACK * stacks, player, balanceKey());
            Vec3 center = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Dmg.hurt(e, level, Dmg.by(player, DamageTypes.ON_FIRE), direct);
            // Burnout feat: a big enough detonation put the foe down.
            if (stacks >= FEAT_MIN_STACKS && Foes.defeatedBy(e, player)) QuestSystem.feat(player, "pyro_burnout");
            e.igniteForSeconds(2 + stacks); // a burst of burning — seconds, not ticks
            knockFrom(e, player.position(), KNOCKBACK_PER_STACK * stacks);

            // Radial burst stronger with stacks.
            double splashRadius = SPLASH_BASE_RADIUS + SPLASH_RADIUS_PER_STACK * stacks;
            float splash = direct * SPLASH_FRACTION;
            // Splash reaches only targets from the filtered list. A target can be splashed by
            // several detonations, and also before its own heat detonates.
            for (LivingEntity nearbyEntity : nearby) {
                if (nearbyEntity == e || !nearbyEntity.isAlive()) continue;
                // Compares squared distances, so no square root is needed.
                if (nearbyEntity.distanceToSqr(center) > splashRadius * splashRadius) continue;
                Dmg.hurt(nearbyEntity, level, Dmg.by(player, DamageTypes.ON_FIRE), splash);
                nearbyEntity.igniteForSeconds(3f);
                knockFrom(nearbyEntity, center, KNOCKBACK_PER_STACK * stacks);
            }
            PyroFx.fireBurst(level, center, splashRadius);
            // The first counted foe among the detonated gets the mastery credit.
            if (threat == null && Foes.counts(player, e)) threat = e;
        }

        // With no heated target, nothing was damaged, so this fails with no sound and no mastery.
        if (detonated == 0) return fail(player, "awakened.pyrokinetic.no_fuel");
        Fx.sound(level, player.position(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1f, 1.6f);
        player.swing(InteractionHand.MAIN_HAND);
        PowerService.playAnimation(player, "combust");
        // threat stays null when no detonated target counted as a foe.
        MasterySystem.award(player, MasteryReason.HIT, threat);
        return true;
    }

    private static void knockFrom(LivingEntity victim, Vec3 from, double strength) {
        // Passing the source minus the victim position pushes the victim away from the source.
        victim.knockback(strength, from.x - victim.getX(), from.z - victim.getZ());
        // Makes the new velocity reach the client at once.
        victim.hurtMarked = true;
    }
}
