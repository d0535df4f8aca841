package com.fensaro.awakened.content.gamma;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Gamma — Thunderclap: a frontal AoE burst. Rage scales the blast range, the damage and the
 * knockback; Mastery scales the damage and range.
 */
public final class ThunderclapAbility extends Ability {
    private static final float COST = 15f;
    private static final double BASE_RADIUS = 10.0; // blocks at a factor of 1, before Mastery scaling
    private static final float BASE_DAMAGE = 6f;
    /** The visible ring is drawn at 3/4 of the actual hit reach. */
    private static final double VFX_REACH = 0.75;
    /** Hits require the target in the front cone (dot of flat direction vs flat facing). */
    private static final double FRONT_DOT = 0.12;
    private static final double KNOCKBACK = 0.9, KNOCKUP = 0.4;

    /** Delay in ticks before the clap lands. */
    private static final int CLAP_BEAT = 8;

    public ThunderclapAbility() { super("gamma_thunderclap", COST, 2); }

    @Override public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(BASE_DAMAGE).boostsRange().build();
    }

    @Override public boolean activate(ServerPlayer player) {
        // The clap lands CLAP_BEAT ticks out; Rage, reach and the power factor are read now at cast.
        float rage = Rage.rage(PowerService.data(player));
        // With no Rage the factor is 0.6, so before Mastery scaling reach is 6 blocks and the ring is
        // drawn at 4.5. At a factor of 1 it is the full 10 blocks; Mastery scales both.
        float factor = 0.6f + rage;
        double reach = MasteryScaling.scaled(BASE_RADIUS, player) * factor;
        double visualReach = reach * VFX_REACH;
        ServerLevel level = player.level();
        GammaBeats.schedule(player, CLAP_BEAT, () -> {
            GammaFx.thunderclap(level, player, visualReach, rage);
            clap(player, reach, factor, rage);
        });
        return true; // cost + cooldown commit now
    }

    /** The instant the clap lands: friendly-fire-safe blast, push, the tally. */
    private void clap(ServerPlayer player, double reach, float factor, float rage) {
        // The clap lands CLAP_BEAT ticks after the cast, and the caster may have died in between.
        if (!player.isAlive()) return;
        ServerLevel level = player.level();
        Vec3 origin = player.position();
        Vec3 flatLook = flatLook(player);
        // factor - 1 is zero at a factor of 1 and negative below it, e.g. -0.4 with no Rage.
        float damage = MasteryScaling.scaledDamage(BASE_DAMAGE, player, balanceKey(), factor - 1f);
        int hits = 0;
        LivingEntity threat = null;
        for (LivingEntity foe : Harm.only(player,
                AimUtil.livingAround(player, origin.add(0, player.getBbHeight() * 0.5, 0), reach))) {
            Vec3 to = foe.position().subtract(origin);
            Vec3 flatTo = new Vec3(to.x, 0, to.z);
            // Only targets in front are hit; ones standing right on top of the player always count.
            if (flatTo.lengthSqr() > 1.0e-4 && flatTo.normalize().dot(flatLook) < FRONT_DOT) continue;
            Dmg.hurt(foe, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage);
            // A target directly overhead or underfoot has no usable flat direction, so it is
            // pushed along the facing instead.
            Vec3 push = flatTo.lengthSqr() < 1.0e-4 ? flatLook : flatTo.normalize();
            double kb = KNOCKBACK * factor;
            foe.push(push.x * kb, KNOCKUP, push.z * kb);
            foe.hurtMarked = true; // velocity changes must reach the client — bare push doesn't sync
            hits++;
            // This is the first hit that Foes.counts accepts. It stays null if no hit target
            // qualifies.
            if (threat == null && Foes.counts(player, foe)) threat = foe;
        }
        // Mastery is only awarded for two or more hits. threat may still be null here.
        if (hits >= 2) MasterySystem.award(player, MasteryReason.HIT, threat);
    }

    /** The cone axis: the aim flattened to the horizon — clapping into the sky doesn't flip it. */
    private static Vec3 flatLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no flat component, so the cone falls back to
        // +Z.
        return flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
    }
}
