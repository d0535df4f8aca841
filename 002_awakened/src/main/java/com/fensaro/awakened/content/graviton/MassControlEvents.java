package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * Server events for the weight classes: Light III takes extra knockback, and heavy tiers
 * thump or send out a shockwave when they land.
 */
@EventBusSubscriber(modid = "awakened")
public final class MassControlEvents {

    /** Light III: a shove lands at twice its strength. */
    static final float LIGHT3_KNOCKBACK = 2.0f;

    // --- Heavy III fall ---

    /** Minimum fall distance for the Heavy III shockwave; shorter falls just thump. */
    static final double SHOCK_MIN_FALL = 5.0;
    /** Radius of the shockwave, in blocks. */
    static final double SHOCK_RADIUS = 3.5;
    /**
     * The damage at exactly SHOCK_MIN_FALL blocks.
     */
    private static final float SHOCK_DAMAGE = 2.0f;
    /** Extra damage per block fallen beyond the threshold. */
    private static final float SHOCK_DAMAGE_PER_BLOCK = 0.25f;
    /**
     * The cap is reached at 5 + (6 - 2) / 0.25 = 21 blocks.
     */
    private static final float SHOCK_DAMAGE_MAX = 6.0f;
    /** Horizontal shove away from the landing point. */
    private static final double SHOCK_PUSH = 0.7;
    /** Vertical lift added to the shove. */
    private static final double SHOCK_LIFT = 0.3;

    // --- Heavy fall thump ---

    /** Lowest tier that thumps on landing. */
    private static final int THUMP_MIN_TIER = 2;
    /** Minimum fall distance for the thump. */
    private static final double THUMP_MIN_FALL = 2.0;

    private MassControlEvents() {}

    /**
     * Light III: incoming knockback lands at double strength.
     */
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only an active tier counts, so suppressed or unawakened players get normal knockback.
        if (MassControl.activeTier(player) != MassControl.MIN_TIER) return;

        event.setStrength(event.getStrength() * LIGHT3_KNOCKBACK);
    }

    /**
     * Heavy II and up: a long enough fall thumps, and at Heavy III a longer one sends out a
     * shockwave instead. Falls shaped by Gravity Well are left alone.
     */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        int tier = MassControl.activeTier(player);
        // Only tiers 2 and 3 get past this point. Falls shaped by Gravity Well are left to that
        // ability.
        if (tier < THUMP_MIN_TIER || GravityWellAbility.shapesFall(player)) return;

        double fall = event.getDistance();

        // At Heavy III, a fall of 5+ blocks gets the shockwave instead of the thump. A fall of 2-5
        // blocks still thumps. Heavy II never sends a shockwave.
        if (tier == 3 && fall >= SHOCK_MIN_FALL) {
            shockwave(player, fall);
            return;
        }

        if (fall >= THUMP_MIN_FALL) {
            MassControlFx.thump(player.level(), player);
        }
    }

    /** Heavy III landing shockwave: damages and shoves nearby eligible entities. */
    private static void shockwave(ServerPlayer player, double fall) {
        ServerLevel level = player.level();
        Vec3 feet = player.position();
        // A 9-block fall gives 2 + 4 * 0.25 = 3 damage.
        float damage = (float) Math.min(SHOCK_DAMAGE_MAX, SHOCK_DAMAGE + (fall - SHOCK_MIN_FALL) * SHOCK_DAMAGE_PER_BLOCK);

        // The box only prefilters. The real bound is a 3.5-block sphere around the feet, further
        // limited to 1.5 blocks of vertical box reach.
        List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(SHOCK_RADIUS, 1.5, SHOCK_RADIUS),
                e -> e != player && e.isAlive() && !e.isSpectator()
                        && e.distanceToSqr(feet) <= SHOCK_RADIUS * SHOCK_RADIUS
                        && Harm.allowed(player, e)
                        && !Foes.fightsFor(player, e));

        for (LivingEntity foe : foes) {
            // No-knockback damage keeps vanilla knockback from stacking on the push below.
            Dmg.hurtNoKnockback(foe, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage);
            Vec3 away = new Vec3(foe.getX() - feet.x, 0, foe.getZ() - feet.z);
            // An entity directly above or below has no horizontal direction. It falls back to +Z
            // instead of normalizing a zero vector.
            away = away.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : away.normalize();
            Harm.push(player, foe, away.x * SHOCK_PUSH, SHOCK_LIFT, away.z * SHOCK_PUSH);
        }
        // Mastery is awarded only when something was hit. The landing effect plays either way.
        if (!foes.isEmpty()) MasterySystem.award(player, MasteryReason.HIT, foes);

        MassControlFx.landing(level, player, SHOCK_RADIUS);
    }

}
