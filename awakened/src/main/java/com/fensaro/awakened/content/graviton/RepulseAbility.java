/*
 * Pushes all enemies within 5.5 blocks away from the caster and damages them in a single cast. The
 * cast has no charging or per-tick state. Damage is scaled by mastery once, then applied to each
 * entity returned by GravitySupport.enemiesAround, and the number hit is counted.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Graviton — Repulse. A wave of force around the caster: every enemy within the radius is shoved
 * outward and damaged, and the caster is told how many were hit.
 */
public final class RepulseAbility extends Ability {

    private static final float COST = 22f;
    private static final int UNLOCK = 3;
    private static final double RADIUS = 5.5, STRENGTH = 1.9, LIFT = 0.6;
    private static final float DAMAGE = 4f;

    public RepulseAbility() {
        super("repulse", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(DAMAGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 center = player.position();

        // Computed before the loop, so every target takes the same amount.
        float damage = MasteryScaling.scaledDamage(DAMAGE, player, balanceKey());
        int hits = 0;
        LivingEntity threat = null;
        // Each target is shoved outward before it takes damage.
        for (LivingEntity e : GravitySupport.enemiesAround(level, player, center, RADIUS)) {
            GravitySupport.shove(e, center, STRENGTH, LIFT);   // push outward from the caster
            GravitySupport.crush(level, player, e, damage);
            hits++;
            // Keeps only the first hit entity that Foes.counts accepts; later ones do not replace
            // it.
            if (threat == null && Foes.counts(player, e)) threat = e;
        }

        PowerService.playAnimation(player, "repulse");
        // Clears the caster's fall distance on every cast, even when nothing is hit.
        player.resetFallDistance();
        Fx.burst(level, ParticleTypes.SONIC_BOOM, center.add(0, 0.5, 0), 1, 0.0, 0.0);
        Fx.burst(level, ParticleTypes.EXPLOSION, center.add(0, 0.3, 0), 1, 0.0, 0.0);
        GravitySupport.warpBurst(level, center.add(0, 0.5, 0), 40, 2.75);
        Fx.sound(level, center, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.7f, 1.4f);
        Fx.sound(level, center, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.6f, 0.6f);

        // Mastery and the message are skipped when no enemy was in range. The threat passed on can
        // still be null if no hit entity passed Foes.counts.
        if (hits > 0) {
            MasterySystem.award(player, MasteryReason.HIT, threat);
            // The true flag shows the count above the hotbar rather than in chat.
            player.displayClientMessage(Component.translatable("awakened.graviton.repulsed", hits)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        // The cast counts as successful even when it hits nothing.
        return true;
    }
}
