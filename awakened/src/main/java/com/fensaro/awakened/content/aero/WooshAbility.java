package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Woosh</b> — a quick close-range shove. A short forward cone that damages
 * and knocks foes back and deflects moving projectiles inside it.
 */
public final class WooshAbility extends Ability {

    private static final float COST = 8f;
    private static final double RANGE = 6.0;
    private static final double HALF_ANGLE_DEG = 30.0;
    /**
     * cos 30° ≈ 0.866. A target must be at least this aligned with the look vector.
     */
    private static final double FRONT_DOT = Math.cos(Math.toRadians(HALF_ANGLE_DEG));

    private static final float BASE_DAMAGE = 2f;
    private static final double KNOCKBACK = 2.8;
    private static final double KNOCKUP = 0.5;
    private static final double POINT_BLANK = 1.5; // this close, anything in the front half counts
    private static final double DEFLECT_SPEED = 1.1;

    public WooshAbility() {
        super("aero_woosh", COST, 0);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(BASE_DAMAGE).knockback(KNOCKBACK).build();
    }

    @Override
    public String activationAnimation(ServerPlayer p) {
        return "aero_shove";
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 origin = AimUtil.castOrigin(player);
        // The hit cone is measured from the eyes, while the visual gust starts at castOrigin.
        Vec3 apex = player.getEyePosition(); // the cone starts at the eyes
        Vec3 dir = player.getLookAngle();

        float damage = MasteryScaling.scaledDamage(BASE_DAMAGE, player, balanceKey());
        double kb = MasteryScaling.scaled(KNOCKBACK, player);

        List<LivingEntity> displaced = shove(player, level, apex, dir, damage, kb);
        List<LivingEntity> shooters = deflectProjectiles(player, level, apex, dir);

        // Shooters of deflected shots are always credited; shoved foes only when at least two were hit.
        AeroVfx.gustCone(level, origin, dir, (float) (kb / KNOCKBACK));
        List<LivingEntity> shovedFoes = displaced.stream().filter(e -> Foes.counts(player, e)).toList();
        List<LivingEntity> credited = new ArrayList<>(shooters);
        if (shovedFoes.size() >= 2) {
            credited.addAll(shovedFoes);
        }
        MasterySystem.award(player, MasteryReason.HIT, credited);
        // The feat needs at least one deflected shooter that counts as a foe.
        if (shooters.stream().anyMatch(s -> Foes.counts(player, s))) {
            QuestSystem.feat(player, "aero_deflect");
        }
        return true;
    }

    /** Shove living foes in the forward cone; returns who was actually displaced. */
    private List<LivingEntity> shove(ServerPlayer player, ServerLevel level, Vec3 origin, Vec3 dir,
                                     float damage, double kb) {
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity target : Harm.only(player, AimUtil.livingAround(player, origin, RANGE))) {
            Vec3 to = target.getBoundingBox().getCenter().subtract(origin);
            double d = to.length();
            // Skips targets at the apex to avoid dividing by near zero.
            if (d < 0.01) continue;
            Vec3 toN = to.scale(1 / d);
            // Up close the cone widens to the whole front half.
            if (toN.dot(dir) < (d <= POINT_BLANK ? 0.0 : FRONT_DOT)) continue; // outside the cone

            Dmg.hurt(target, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage);
            // Knock back along the caster→target line, with a lift that fades as the aim steepens.
            target.push(toN.x * kb, toN.y * kb + KNOCKUP * (1 - Math.abs(dir.y)), toN.z * kb);
            target.hurtMarked = true;
            hit.add(target);
        }
        return hit;
    }

    /**
     * Deflect moving projectiles in the cone: send them away along the
     * caster→projectile line with some random scatter. Returns the living
     * shooters of whatever was deflected.
     */
    private List<LivingEntity> deflectProjectiles(ServerPlayer player, ServerLevel level, Vec3 origin, Vec3 dir) {
        List<LivingEntity> shooters = new ArrayList<>();
        for (Projectile p : level.getEntitiesOfClass(Projectile.class,
                new AABB(origin, origin).inflate(RANGE),
                x -> x.isAlive() && x.getOwner() != player
                        && x.getDeltaMovement().lengthSqr() > 1.0E-4)) {
            Vec3 to = p.position().subtract(origin);
            double d = to.length();
            if (d < 0.01) continue;
            Vec3 toN = to.scale(1 / d);
            // Uses the same cone test as shove, but measured to the projectile's position rather
            // than a box centre.
            if (toN.dot(dir) < (d <= POINT_BLANK ? 0.0 : FRONT_DOT)) continue;

            // Random scatter around the outward direction.
            RandomSource rand = level.random;
            Vec3 scatter = new Vec3(rand.nextGaussian() * 0.4, rand.nextGaussian() * 0.25,
                    rand.nextGaussian() * 0.4);
            // Replaces the velocity outright, so the incoming speed has no effect. The new speed
            // is about 1.1 plus the scatter.
            p.setDeltaMovement(toN.scale(DEFLECT_SPEED).add(scatter));
            p.hurtMarked = true;
            // Each deflected projectile adds its shooter, but only when Harm allows the caster to
            // affect that shooter.
            if (p.getOwner() instanceof LivingEntity shooter && Harm.allowed(player, shooter)) {
                shooters.add(shooter);
            }
        }
        return shooters;
    }
}
