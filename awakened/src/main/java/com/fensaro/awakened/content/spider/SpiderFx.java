package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Spider effect vocabulary: silk-white strands and blood for the web weapons, the swing and trick
 * accents, and the shot, strike, yank and deployable set-pieces.
 */
public final class SpiderFx {
    private SpiderFx() {}

    /** Web silk. */
    public static final DustParticleOptions SILK = Fx.dust(0xF2F2EE, 0.9f);
    /** Razor-web bleeding. */
    public static final DustParticleOptions BLOOD = Fx.dust(0x8A0F12, 1.0f);
    private static final int SILK_RGB = 0xF2F2EE;

    /** The line snapping taut from the shooter's hand. */
    public static void twang(ServerLevel level, Vec3 eye) {
        Fx.sound(level, eye, SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    /** A trick flourish mid-air. */
    public static void trick(ServerLevel level, Vec3 at) {
        Fx.burst(level, SILK, at, 8, 0.5, 0.05);
        Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.5f, 1.5f);
    }

    // ---- web shots

    public static void shotLaunch(ServerLevel level, Vec3 hand) {
        Fx.burst(level, SILK, hand, 4, 0.08, 0.02);
        Fx.sound(level, hand, SoundEvents.SLIME_JUMP, SoundSource.PLAYERS, 0.6f, 1.7f);
    }

    /** The thrown body in flight, by look and in the type's colour. */
    public static void shotInFlight(ServerLevel level, WebType.Flight flight, int themeColor, Vec3 pos, Vec3 velocity) {
        DustParticleOptions tint = Fx.dust(themeColor & 0xFFFFFF, flight == WebType.Flight.BALL ? 1.6f : 1.0f);
        switch (flight) {
            case GLOB -> {
                Fx.burst(level, tint, pos, 2, 0.06, 0.0);
                Fx.burst(level, SILK, pos.subtract(velocity.scale(0.5)), 1, 0.04, 0.0);
            }
            // A razor leaves a thin line along its path.
            case RAZOR -> {
                for (int i = 0; i < 3; i++) Fx.burst(level, tint, pos.subtract(velocity.scale(i / 3.0)), 1, 0.0, 0.0);
            }
            case BALL -> Fx.burst(level, tint, pos, 4, 0.15, 0.0);
        }
    }

    public static void shotHit(ServerLevel level, Vec3 at) {
        Fx.burst(level, SILK, at, 10, 0.3, 0.04);
        Fx.sound(level, at, SoundEvents.SLIME_ATTACK, SoundSource.PLAYERS, 0.7f, 1.4f);
    }

    /** A shot that finished its target: a heavier silk burst. */
    public static void shotKill(ServerLevel level, Vec3 at) {
        Fx.burst(level, SILK, at, 24, 0.5, 0.08);
        Fx.sound(level, at, SoundEvents.SLIME_ATTACK, SoundSource.PLAYERS, 1f, 0.8f);
    }

    /** A splat glob bursting on whatever it struck. */
    public static void splatImpact(ServerLevel level, Vec3 at) {
        Vfx.splat(level, at, 0.8, SILK_RGB, 30, 0f, -90f);
        Fx.burst(level, SILK, at, 12, 0.35, 0.03);
    }

    /** A target wrapped up in web, sized by {@code radius}. */
    public static void webUp(ServerLevel level, Vec3 center, double radius) {
        Fx.sphereShell(level, SILK, center, radius + 0.2, 18);
        Fx.sound(level, center, SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    // ---- deployables

    public static void razorSlice(ServerLevel level, Vec3 at) {
        Fx.burst(level, ParticleTypes.SWEEP_ATTACK, at, 1, 0.0, 0.0);
        Fx.burst(level, BLOOD, at, 6, 0.25, 0.04);
        Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8f, 1.8f);
    }

    public static void impactBomb(ServerLevel level, Vec3 at) {
        Vfx.sphere(level, at, 1.4, SILK_RGB, 6);
        Fx.burst(level, SILK, at, 30, 0.9, 0.12);
        Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6f, 1.5f);
    }

    /** A web wall weaving up: {@code across} runs along its span through its {@code centre}. */
    public static void wallWeave(ServerLevel level, Vec3 centre, Vec3 across, double halfWidth, double height) {
        Fx.sheet(level, SILK, centre.add(0, -height / 2, 0), across, halfWidth, height, (int) Math.ceil(halfWidth * 3),
                (int) Math.ceil(height * 2));
        Fx.sound(level, centre, SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 1f, 0.8f);
    }

    // ---- strike and zip

    /** A web strike landing; {@code power} 0..1 is its charge. */
    public static void strikeImpact(ServerLevel level, Vec3 at, float power) {
        Fx.burst(level, ParticleTypes.CRIT, at, 6 + Math.round(power * 14), 0.3, 0.2);
        Fx.burst(level, SILK, at, 4 + Math.round(power * 8), 0.3, 0.05);
        Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.8f + 0.4f * power, 1.1f - 0.3f * power);
    }

    /** The line pulled taut from the player's hand to the yanked body. */
    public static void yankWeb(ServerLevel level, ServerPlayer player, Vec3 target) {
        Vec3 hand = player.getEyePosition().add(0, -0.3, 0);
        Vfx.beam(level, hand, target, 0.04, SILK_RGB, 3);
        Fx.burst(level, SILK, target, 6, 0.25, 0.03);
        twang(level, hand);
    }
}
