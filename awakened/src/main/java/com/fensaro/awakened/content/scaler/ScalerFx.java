package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Visual + audio FX shared by the Scaler abilities. */
public final class ScalerFx {
    private ScalerFx() {}

    /**
     * The shift FX: a ring at the feet plus cloud and crit bursts and a sound. The
     * {@code size} input sets the ring radius and particle count.
     *
     * @param player  the player whose position anchors the FX
     * @param growing {@code true} for grow (mint + sonic charge), {@code false} for shrink (pale + amethyst break)
     * @param size    FX magnitude driver
     */
    public static void shift(ServerPlayer player, boolean growing, double size) {
        ServerLevel level = player.level();
        Vec3 pos = player.position();
        // Ring and burst grow with size, e.g. size 2 gives radius 1.6, 20 cloud particles and 10
        // crits.
        double radius = 0.7 + size * 0.45;
        int burst = (int) (8 + size * 6);
        Vfx.ring(level, pos.add(0, 0.1, 0), radius, growing ? ScalerFx.MINT : ScalerFx.PALE, 10);
        Fx.burst(level, ParticleTypes.CLOUD, pos.add(0, 0.2, 0), burst, radius * 0.5, 0.04);
        // Crits rise with size so they sit near the top of a larger body.
        Fx.burst(level, ParticleTypes.CRIT, pos.add(0, size * 0.5, 0), burst / 2, radius * 0.4, 0.08);
        if (growing) Fx.sound(level, pos, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.7f, 0.55f);
        else Fx.sound(level, pos, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.9f, 1.8f);
    }

    /** Screen shake at {@code center} with the mint accent. */
    public static void screenShake(ServerLevel level, Vec3 center, double range, int durationTicks) {
        Fx.screenShake(level, center, range, durationTicks, ScalerFx.MINT,
                true, true);
    }

    /**
     * Themed shockwave at {@code center}: a mint ring + a pale inner ring, a cloud burst,
     * block particles from the ground below, an explosion and mace-smash sound, and a
     * screen shake sized to the wave radius. Damages and knocks back every entity within
     * {@code radius} that {@link Harm} allows.
     *
     * @param player         caster — credited as the damage source
     * @param center         wave origin
     * @param radius         blast radius (also drives the ring size, particle volume and shake range)
     * @param damage         player-attack damage each victim takes
     * @param knockback      horizontal (xz) push strength away from {@code center}
     * @param upKnockback    vertical push added on top of the horizontal kick
     * @param sizeIntensity  caster size — drives the screen-shake duration only
     * @return the entities that were hit, in iteration order
     */
    public static List<LivingEntity> shockwave(ServerPlayer player, Vec3 center, double radius,
                                               float damage, double knockback, double upKnockback, float sizeIntensity) {
        ServerLevel level = player.level();
        Vfx.ring(level, center.add(0, 0.15, 0), radius, ScalerFx.MINT, 12);
        Vfx.ring(level, center.add(0, 0.1, 0), radius * 0.55, ScalerFx.PALE, 9);
        Fx.burst(level, ParticleTypes.CLOUD, center.add(0, 0.3, 0), (int) (14 + radius * 5), radius * 0.45, 0.12);
        // Block particles from the ground under the wave.
        BlockPos under = BlockPos.containing(center.x, center.y - 0.4, center.z);
        BlockState group = level.getBlockState(under);
        if (!group.isAir()) {
            Fx.burst(level, new BlockParticleOption(ParticleTypes.BLOCK, group),
                    center.add(0, 0.25, 0), (int) (10 + radius * 6), radius * 0.5, 0.18);
        }
        Fx.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.9f, 0.55f);
        Fx.sound(level, center, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.0f, 0.7f);
        // Shake range and length scale separately. Radius 4 gives range 22, and sizeIntensity 2
        // gives round(9.0) = 9 ticks.
        screenShake(level, center, 10 + radius * 3, (int) Math.round(4 + sizeIntensity * 2.5));
        DamageSource source = Dmg.by(player, DamageTypes.PLAYER_ATTACK);
        List<LivingEntity> struck = new ArrayList<>();
        // Harm filters the victims, so the caster's protected targets are neither damaged nor
        // pushed.
        for (LivingEntity e : Harm.only(player, AimUtil.livingAround(player, center, radius))) {
            Dmg.hurt(e, level, source, damage);
            Vec3 dir = new Vec3(e.getX() - center.x, 0, e.getZ() - center.z);
            if (dir.lengthSqr() < 1e-4) dir = new Vec3(0, 0, 1); // dead-center of the wave — any outward direction works
            // Normalising makes the horizontal kick equal knockback at any distance from the
            // centre.
            dir = dir.normalize();
            // Entity.push adds to the current velocity rather than replacing it.
            e.push(dir.x * knockback, upKnockback, dir.z * knockback);
            e.hurtMarked = true; // apply the push immediately
            struck.add(e);
        }
        return struck;
    }

    /**
     * RGB without alpha. ScalerPower.THEME is this mint with a full alpha byte.
     */
    public static final int MINT = 0x5BE0A8;
    public static final int PALE = 0xBFFFE0;
    public static final int DEEP = 0x2E8C66;
}
