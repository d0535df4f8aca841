package com.fensaro.awakened.content.command.vocab.effect;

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
 * <b>bleeds</b> (unlock 3): the target bleeds.
 *
 * <p>Once a second the target takes bleed damage equal to the level (at least 1),
 * with a spray of blood; between hits it drips every quarter second. Never affects
 * the caster.</p>
 *
 * @see BurnsEffect
 */
public final class BleedsEffect implements Effect {

    private static final ResourceKey<DamageType> BLEED = ResourceKey.create(Registries.DAMAGE_TYPE,
            AwId.of("bleed"));

    /** Bleed every second. */
    private static final int INTERVAL_TICKS = 20;
    /** Visible blood every quarter second between bleed ticks. */
    private static final int DRIP_TICKS = 5;

    private static final DustParticleOptions BLOOD = Fx.dust(0xB01B2E, 1.1f);

    @Override
    public String id() {
        return "bleeds";
    }

    @Override
    public int unlockLevel() {
        return 3;
    }

    @Override
    public double defaultWeight() {
        return 15;
    }

    @Override
    public boolean hasLevel() {
        return true;
    }

    @Override
    public String numberUnit() {
        return "awakened.command.unit.health_per_second";
    }

    @Override
    public boolean supports(final TargetKind kind) {
        return kind != TargetKind.SELF;
    }

    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity target, final int level, final int age) {
        // The caster is never bled, even if the caster ends up as the target. A body on a
        // client-side level is skipped.
        if (target == caster || !(target.level() instanceof final ServerLevel world)) {
            return false;
        }
        // Blood comes from 0.6 of the body's height, around the chest.
        final Vec3 chest = target.position().add(0, target.getBbHeight() * 0.6, 0);
        // Hits land when age + 1 is a multiple of 20, so at ages 19, 39, 59 and so on. The first
        // hit comes after a full second, not at once.
        if ((age + 1) % INTERVAL_TICKS != 0) {
            // Between hits: only a drip of blood, no damage.
            if (age % DRIP_TICKS == 0) {
                // Drips fall at ages 0, 5, 10, 15, 20 and so on, between the hits.
                Fx.burst(world, BLOOD, chest, 1, target.getBbWidth() * 0.3, 0);
            }
            return false;   // no hurt this tick
        }
        // Rapid hurt, so the bleed is not swallowed by invulnerability frames.
        final boolean dealt = Dmg.hurtRapid(target, world, Dmg.by(caster, BLEED),
                Math.max(1, level));
        if (dealt) {
            // The spray grows with level. Level 3 gives 4 + 2 * 3 = 10 particles; level 0 or below
            // counts as 1 and gives 6.
            Fx.burst(world, BLOOD, chest, 4 + 2 * Math.max(1, level), target.getBbWidth() * 0.35, 0.02);
        }
        // True only on a tick whose hit landed.
        return dealt;
    }
}
