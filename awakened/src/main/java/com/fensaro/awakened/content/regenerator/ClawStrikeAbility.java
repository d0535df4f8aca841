/*
 * Swings a claw at every living entity near the player that lies in a forward cone and that Harm
 * allows to be hurt. Damage is scaled once by mastery, and each target takes the claw hit and a
 * knockback. If anything was hit, the player heals a flat amount once, however many targets were
 * struck. Mastery credits the first target that Foes counts.
 */
package com.fensaro.awakened.content.regenerator;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Claw Strike: a swipe over a short forward cone. Hitting at least one target heals the
 * Regenerator.
 */
public final class ClawStrikeAbility extends RegenAbility {
    private static final double RANGE = 3.2D;
    private static final double FRONT_DOT = 0.3D; // cos ~72° — a forward cone, not a full circle
    private static final float DAMAGE = 7f;
    private static final float HEAL_PER_HIT = 2f;
    private static final double KNOCKBACK = 0.3D;

    public ClawStrikeAbility() {
        super("claw_strike", 10f, 0); // starter ability
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(DAMAGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel world = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 front = eye.add(look.scale(1.4D));

        Fx.burst(world, ParticleTypes.SWEEP_ATTACK, front, 2, 0.3D, 0.0D);
        Fx.burst(world, ParticleTypes.CRIT, front, 10, 0.4D, 0.1D);
        Fx.sound(world, player.position(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1f, 0.9f);
        player.swing(InteractionHand.MAIN_HAND);
        PowerService.playAnimation(player, "claw_strike");

        // Scaled once before the loop, so every target in the swing takes the same amount.
        float damage = MasteryScaling.scaledDamage(DAMAGE, player, balanceKey());
        int hits = 0;
        LivingEntity threat = null;
        // The search box is the player's bounding box grown by RANGE on each axis, so its corners
        // reach past 3.2 blocks; the cone test only trims by direction.
        for (LivingEntity e : world.getEntitiesOfClass(
                LivingEntity.class, player.getBoundingBox().inflate(RANGE),
                e -> e != player && e.isAlive() && inFrontCone(eye, look, e) && Harm.allowed(player, e))) {
            clawHit(player, e, damage);
            Harm.knockback(player, e, KNOCKBACK, player.getX() - e.getX(), player.getZ() - e.getZ());
            hits++;
            // the first counted foe is credited for mastery
            if (threat == null && Foes.counts(player, e)) {
                threat = e;
            }
        }

        // The heal is 2 whether one target or five were hit. The threat can still be null here if
        // none of the hit targets counted as a foe.
        if (hits > 0) {
            player.heal(HEAL_PER_HIT); // lifesteal
            MasterySystem.award(player, MasteryReason.HIT, threat);
        }
        // Returns true even when nothing was hit.
        return true;
    }

    private static boolean inFrontCone(Vec3 eye, Vec3 look, LivingEntity target) {
        // Aims at the target's mid-height, so a tall mob level with the eye is judged by its
        // centre, not its feet.
        Vec3 toTarget = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(eye);
        // Below 0.01 blocks the offset is too small to normalize, so an overlapping target counts
        // as in front.
        if (toTarget.lengthSqr() < 1.0E-4D) {
            return true;
        }
        // A target straight ahead gives 1.0 and passes; one directly to the side gives 0 and
        // fails.
        return toTarget.normalize().dot(look) >= FRONT_DOT;
    }
}
