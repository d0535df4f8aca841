package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.content.pyrokinetic.FlameTone;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Reaper effect vocabulary in soul-fire teal: the soul bolt and barrage wisps, the tether, the
 * haunting, the spectral drift, the death mark, the milestone ignition and the tiered aura, plus
 * the aura flame colours the client layer reads.
 */
public final class ReaperFx {
    private ReaperFx() {}

    /** Soul teal, the Reaper's theme. */
    static final int SOUL = 0x5FC8E0;
    private static final int DEEP = 0x1E5F73;
    private static final int PALE = 0xCFF6FF;

    // ---- Soul Bolt and the barrage

    public static void boltCast(ServerLevel level, Vec3 origin) {
        Fx.burst(level, ParticleTypes.SOUL_FIRE_FLAME, origin, 8, 0.15, 0.04);
        Fx.sound(level, origin, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    public static void boltTrail(ServerLevel level, Vec3 pos, double radius) {
        Fx.burst(level, ParticleTypes.SOUL_FIRE_FLAME, pos, 2, radius * 0.4, 0.0);
        if (level.random.nextInt(3) == 0) Fx.burst(level, ParticleTypes.SOUL, pos, 1, radius * 0.3, 0.01);
    }

    public static void boltImpact(ServerLevel level, Vec3 pos, double radius) {
        Vfx.sphere(level, pos, radius * 2.0, SOUL, 6);
        Fx.burst(level, ParticleTypes.SOUL_FIRE_FLAME, pos, 14, radius, 0.08);
        wisps(level, pos, 3, radius);
        Fx.sound(level, pos, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1f, 0.8f);
    }

    /** Loose souls drifting up from {@code pos}. */
    public static void wisps(ServerLevel level, Vec3 pos, int count, double radius) {
        Fx.burst(level, ParticleTypes.SOUL, pos, count, radius, 0.03);
        Fx.burst(level, ParticleTypes.SCULK_SOUL, pos, Math.max(1, count / 2), radius, 0.02);
    }

    public static void barrageSpark(ServerLevel level, Vec3 pos) {
        Fx.burst(level, ParticleTypes.SOUL_FIRE_FLAME, pos, 6, 0.12, 0.03);
        Fx.sound(level, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.4f, 1.6f);
    }

    public static void barrageHover(ServerLevel level, Vec3 pos) {
        Fx.burst(level, ParticleTypes.SOUL_FIRE_FLAME, pos, 1, 0.05, 0.0);
    }

    public static void barrageVolley(ServerLevel level, Vec3 eye) {
        Fx.sound(level, eye, SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 0.6f, 1.5f);
        Fx.sound(level, eye, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1f, 0.7f);
    }

    /** A creature just picked as a barrage target. */
    public static void targetSelect(ServerLevel level, LivingEntity target) {
        Vec3 c = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vfx.ring(level, target.position().add(0, 0.05, 0), target.getBbWidth() + 0.4, SOUL, 8);
        Fx.sound(level, c, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.6f, 1.8f);
    }

    /** The standing mark over a selected target. */
    public static void targetMark(ServerLevel level, LivingEntity target) {
        Fx.burst(level, ParticleTypes.SOUL_FIRE_FLAME, target.position().add(0, target.getBbHeight() + 0.4, 0), 1, 0.05, 0.0);
    }

    // ---- Soul Tether

    public static void tetherBeam(ServerLevel level, Vec3 hand, Vec3 target) {
        Vfx.beam(level, hand, target, 0.06, SOUL, 2);
    }

    /** A soul mote travelling back along the tether; {@code phase} 0..1 is how far it has come. */
    public static void tetherDrain(ServerLevel level, Vec3 target, Vec3 hand, float phase) {
        Vec3 at = target.lerp(hand, Mth.clamp(phase, 0f, 1f));
        Fx.burst(level, ParticleTypes.SOUL, at, 1, 0.05, 0.0);
    }

    /** The tether latching on ({@code attach}) or snapping off. */
    public static void tetherSnap(ServerLevel level, Vec3 at, boolean attach) {
        Fx.burst(level, ParticleTypes.SOUL_FIRE_FLAME, at, attach ? 10 : 16, 0.3, attach ? 0.03 : 0.1);
        Fx.sound(level, at, attach ? SoundEvents.CHAIN_HIT : SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 0.9f,
                attach ? 0.8f : 1.2f);
    }

    // ---- Haunting

    public static void hauntCast(ServerLevel level, Vec3 at) {
        wisps(level, at, 10, 0.5);
        Fx.sound(level, at, SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    /** Souls circling a haunted body; {@code now} turns the ring. */
    public static void hauntCling(ServerLevel level, Vec3 center, float width, long now) {
        if (now % 3 != 0) return;
        double r = width * 0.5 + 0.35;
        double a = now * 0.35;
        Fx.burst(level, ParticleTypes.SOUL, center.add(Math.cos(a) * r, 0, Math.sin(a) * r), 1, 0.02, 0.0);
        Fx.burst(level, ParticleTypes.SOUL, center.add(-Math.cos(a) * r, 0.2, -Math.sin(a) * r), 1, 0.02, 0.0);
    }

    public static void hauntWail(ServerLevel level, Vec3 at) {
        wisps(level, at, 4, 0.4);
        Fx.sound(level, at, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 0.25f, 1.8f);
    }

    // ---- Spectral Drift

    public static void driftDissolve(ServerLevel level, Vec3 at) {
        Fx.burst(level, ParticleTypes.SOUL, at, 16, 0.45, 0.05);
        Fx.burst(level, ParticleTypes.LARGE_SMOKE, at, 6, 0.35, 0.02);
        Fx.sound(level, at, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1f, 0.6f);
    }

    public static void driftTrail(ServerLevel level, Vec3 feet) {
        Fx.burst(level, ParticleTypes.SOUL, feet.add(0, 0.9, 0), 3, 0.3, 0.01);
    }

    public static void driftReform(ServerLevel level, Vec3 at) {
        Fx.burst(level, ParticleTypes.SOUL_FIRE_FLAME, at, 14, 0.4, 0.04);
        Fx.sound(level, at, SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 0.7f, 1.2f);
    }

    // ---- Death Mark

    /** The mark's sigil, facing the way the target faces. */
    public static void deathMarkCast(ServerLevel level, Vec3 at, float yRot) {
        Vfx.crescent(level, at, 0.9, SOUL, 14, yRot, 0f);
        Fx.burst(level, ParticleTypes.SCULK_SOUL, at, 8, 0.3, 0.02);
        Fx.sound(level, at, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    // ---- Milestones and the aura

    /** The ignition at a new soul milestone (and on awakening). */
    public static void milestoneIgnite(ServerLevel level, Vec3 center, Vec3 ground) {
        Vfx.pillar(level, ground, 0.8, 3.0, SOUL, 20);
        Vfx.ring(level, ground, 2.4, SOUL, 16);
        Fx.burst(level, ParticleTypes.SOUL_FIRE_FLAME, center, 40, 0.7, 0.08);
        wisps(level, center, 12, 0.8);
    }

    /** Soul fire licking off a Reaper, denser by tier and {@code shown}; a self-hidden aura is not sent to its owner. */
    public static void aura(ServerLevel level, ServerPlayer player, int tier, float shown, boolean selfHidden) {
        if (tier <= 0 || shown <= 0.05f || player.tickCount % 4 != 0) return;
        Vec3 c = player.position().add(0, player.getBbHeight() * 0.5, 0);
        int count = Math.max(1, Math.round(tier * shown * 0.6f));
        double spread = 0.3 + 0.05 * tier;
        for (ServerPlayer viewer : level.players()) {
            if (selfHidden && viewer == player) continue;
            level.sendParticles(viewer, ParticleTypes.SOUL_FIRE_FLAME, false, false, c.x, c.y, c.z, count,
                    spread, spread, spread, 0.02);
        }
    }

    /** Outer flame colour, deep teal at low tiers to soul teal at the top. */
    public static int auraBody(float tierF) {
        return FlameTone.mixRgb(DEEP, SOUL, tierF);
    }

    /** Inner flame colour, soul teal to near white. */
    public static int auraCore(float tierF) {
        return FlameTone.mixRgb(SOUL, PALE, tierF);
    }

    public static float flameIntensityChest() {
        return 0.55f;
    }

    public static float flameIntensityBody(float tierF) {
        return 0.6f + 0.4f * Mth.clamp(tierF, 0f, 1f);
    }
}
