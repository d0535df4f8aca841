/*
 * Hurts any target other than the caster once every 20 ticks of the hold, scaling the damage by
 * level through RuleEngine.ruleDamage and a custom bleed damage type. In the ticks between hits it
 * only drips blood particles. apply returns true only on the ticks where a hit lands.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.RuleEngine;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Damage over time that the victim can see: blood particles drip between the once-a-second hits.
 */
public final class BleedsEffect implements Effect {
    private static final ResourceKey<DamageType> BLEED =
            ResourceKey.create(Registries.DAMAGE_TYPE, AwId.of("bleed"));
    private static final int INTERVAL_TICKS = 20;
    private static final int DRIP_TICKS = 5;
    private static final DustParticleOptions BLOOD = Fx.dust(0xB01B2E, 1.1f);

    @Override public String id()          { return "bleeds"; }
    @Override public int unlockLevel()    { return 3; }
    @Override public double defaultWeight()  { return 15.0; }
    @Override public boolean hasLevel()      { return true; }
    @Override public String numberUnit()     { return "awakened.command.unit.health_per_second"; }

    @Override public boolean supports(TargetKind kind) {
        return kind != TargetKind.SELF;
    }

    @Override public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // A bleed on the caster or outside a server world does nothing, even though supports
        // already excludes SELF.
        if (target == caster || !(target.level() instanceof ServerLevel world)) return false;
        Vec3 bleedPoint = target.position().add(0, target.getBbHeight() * 0.6, 0);
        // A hit lands when age + 1 is a multiple of 20, so ages 19, 39 and so on, and the first
        // hit comes on the twentieth tick. Between hits, ages 0, 5, 10 and 15 each drip one
        // particle.
        if ((age + 1) % INTERVAL_TICKS != 0) {
            // Between hits the drip keeps the bleed visible.
            if (age % DRIP_TICKS == 0) {
                Fx.burst(world, BLOOD, bleedPoint, 1, target.getBbWidth() * 0.3, 0.0);
            }
            return false;
        }
        boolean struck = Dmg.hurtRapid(target, world,
                Dmg.by(caster, BLEED), RuleEngine.ruleDamage(Math.max(1, level)));
        if (struck) {
            // The spray grows with level: level 3 gives 4 + 6 = 10 particles.
            Fx.burst(world, BLOOD, bleedPoint, 4 + 2 * Math.max(1, level), target.getBbWidth() * 0.35, 0.02);
        }
        return struck;
    }
}
