/*
 * Spawns client-side particles for decaying bodies in three ways: ambient ash and chunks each tick
 * via tick, a one-off outward burst via payout, and debris along the crumble line via crumble.
 * Every emission draws from the static budget, which beginTick refills to PER_TICK_CAP. beginTick
 * must therefore run once per client tick before bodies are processed; otherwise budget keeps
 * whatever the last tick left, down to zero. The private helpers use mc.level without a null check
 * and rely on each entry point returning early when there is no level.
 */
package com.fensaro.awakened.client.ruin;

import com.fensaro.awakened.core.Fx;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Ash, dust and chunk particles of decaying bodies, drawn from a per-tick budget shared
    by all bodies, with a separate cap per body. */
final class RuinDust {
    private static final int PER_BODY_CAP = 7;       // ambient particles per body per tick
    private static final int PER_TICK_CAP = 56;      // budget shared by all bodies each tick

    private static final ParticleOptions CHUNK = new BlockParticleOption(
            ParticleTypes.BLOCK, Blocks.LIGHT_GRAY_CONCRETE_POWDER.defaultBlockState());
    private static final ParticleOptions DARK_CHUNK = new BlockParticleOption(
            ParticleTypes.BLOCK, Blocks.TUFF.defaultBlockState());
    private static final ParticleOptions MOTE = Fx.dust(0x9A958F, 0.55f);

    /**
     * Particles left this tick across all bodies. Each loop checks that it is positive before
     * every emission, so once it is spent, later bodies emit nothing until beginTick refills it.
     */
    private static int budget;

    private RuinDust() {}

    static void beginTick() {
        budget = PER_TICK_CAP;
    }

    static void tick(Minecraft mc, LivingEntity body, RuinDecayBodies.Body record) {
        float level = record.level;
        if (level < 1f || mc.level == null) return;

        RandomSource rng = RuinDecayBodies.random();
        AABB box = body.getBoundingBox();
        // Shared by both loops below, so ash fills PER_BODY_CAP first and chunks get only what
        // remains.
        int spent = 0;

        // Ash starts past level 8, chunks past level 17; both ramp up to double their base rate.
        float ashRate = RuinLook.ASH_RATE.getF() * Mth.clamp((level - 10f + 2f) / 10f, 0f, 2f);
        // Worked numbers: at level 13 the ash factor is (13-8)/10 = 0.5, giving 3.5/s at the
        // default rate. At level 22 the flake factor is (22-17)/20 = 0.25, giving 1/s, which is
        // 0.05 per tick through perTick.
        float flakeRate = RuinLook.FLAKE_RATE.getF() * Mth.clamp((level - 20f + 3f) / 20f, 0f, 2f);

        int n = perTick(ashRate, rng);
        for (int i = 0; i < n && spent < PER_BODY_CAP && budget > 0; i++, spent++) {
            ash(mc, surfacePoint(rng, box, 0.06), rng);
        }
        n = perTick(flakeRate, rng);
        for (int i = 0; i < n && spent < PER_BODY_CAP && budget > 0; i++, spent++) {
            chunk(mc, surfacePoint(rng, box, 0.04), rng, 0.04, 0.02);
        }
    }

    /** The fracture payout: chunks thrown OUTWARD from the body's centre, scaled by stacks,
        plus ash from the rest of the body. */
    static void payout(Minecraft mc, LivingEntity body, int stacks) {
        if (mc.level == null) return;
        RandomSource rng = RuinDecayBodies.random();
        AABB box = body.getBoundingBox();
        // Three chunks even at zero stacks, plus PAYOUT_CHUNKS per stack. For example, 10 stacks
        // at the default 0.8 give round(8) + 3 = 11, capped at 28.
        int chunks = Math.min(28, Math.round(stacks * RuinLook.PAYOUT_CHUNKS.getF()) + 3);

        Vec3 centre = box.getCenter();
        for (int i = 0; i < chunks && budget > 0; i++) {
            Vec3 at = surfacePoint(rng, box, 0.05);
            // Only the horizontal parts of this direction are used. The vertical speed below
            // ignores out.y and is always upward.
            Vec3 out = at.subtract(centre).normalize();
            double speed = 0.12 + rng.nextDouble() * 0.20;
            mc.level.addParticle(
                    rng.nextFloat() < 0.75f ? CHUNK : DARK_CHUNK,
                    at.x, at.y, at.z,
                    out.x * speed, 0.10 + rng.nextDouble() * 0.15, out.z * speed);
            budget--;
        }
        for (int i = 0; i < 10 && budget > 0; i++) {
            ash(mc, surfacePoint(rng, box, 0.15), rng);
        }
    }

    /** The crumble drain: ash, motes and chunks emitted along the crumble line as it moves down the body. */
    static void crumble(Minecraft mc, LivingEntity body, float progress) {
        if (mc.level == null || progress >= 1f) return;
        RandomSource rng = RuinDecayBodies.random();
        AABB box = body.getBoundingBox();
        // The line falls from the top of the box at progress 0 toward minY. For example, height
        // 1.8 at progress 0.25 gives minY + 1.35.
        double lineY = box.minY + body.getBbHeight() * (1.0 - progress);

        int ashN = RuinLook.CRUMBLE_ASH.getI();
        int chunkN = RuinLook.CRUMBLE_CHUNKS.getI();
        for (int i = 0; i < ashN && budget > 0; i++) {
            double x = Mth.lerp(rng.nextDouble(), box.minX, box.maxX);
            double z = Mth.lerp(rng.nextDouble(), box.minZ, box.maxZ);
            // The offset lies in [-0.045, 0.105), so the band sits mostly just above the line.
            double y = lineY + (rng.nextDouble() - 0.3) * 0.15;
            if (rng.nextFloat() < 0.5f) {
                rise(mc, new Vec3(x, y, z), rng.nextFloat() < 0.6f ? ParticleTypes.ASH
                        : ParticleTypes.WHITE_ASH, rng, 0.005, 0.02);
            } else {
                mc.level.addParticle(MOTE, x, y, z,
                        (rng.nextDouble() - 0.5) * 0.03, -0.02 - rng.nextDouble() * 0.04,
                        (rng.nextDouble() - 0.5) * 0.03);
                budget--;
            }
        }
        Vec3 centre = box.getCenter();
        for (int i = 0; i < chunkN && budget > 0; i++) {
            double x = Mth.lerp(rng.nextDouble(), box.minX, box.maxX);
            double z = Mth.lerp(rng.nextDouble(), box.minZ, box.maxZ);
            Vec3 at = new Vec3(x, lineY, z);
            Vec3 out = new Vec3(x - centre.x, 0, z - centre.z);
            // A point within 0.01 of the vertical centre axis has no usable direction, so it gets
            // a random, unnormalised horizontal one instead.
            out = out.lengthSqr() < 1.0e-4 ? new Vec3(rng.nextDouble() - 0.5, 0, rng.nextDouble() - 0.5)
                    : out.normalize();
            double speed = 0.03 + rng.nextDouble() * 0.06;
            mc.level.addParticle(rng.nextFloat() < 0.7f ? CHUNK : DARK_CHUNK,
                    at.x, at.y, at.z, out.x * speed, 0.02, out.z * speed);
            budget--;
        }
    }

    private static void ash(Minecraft mc, Vec3 at, RandomSource rng) {
        float roll = rng.nextFloat();
        // The roll splits into 45% ash, 20% white ash and 35% a grey mote drifting downward.
        if (roll < 0.45f) {
            rise(mc, at, ParticleTypes.ASH, rng, 0.004, 0.015);
        } else if (roll < 0.65f) {
            rise(mc, at, ParticleTypes.WHITE_ASH, rng, 0.004, 0.012);
        } else {
            mc.level.addParticle(MOTE, at.x, at.y, at.z,
                    (rng.nextDouble() - 0.5) * 0.02, -0.01 - rng.nextDouble() * 0.03,
                    (rng.nextDouble() - 0.5) * 0.02);
        }
        budget--;
    }

    private static void chunk(Minecraft mc, Vec3 at, RandomSource rng, double spread, double up) {
        // Horizontal speed falls within plus or minus spread/2, and upward speed within [up,
        // 2·up).
        mc.level.addParticle(rng.nextFloat() < 0.7f ? CHUNK : DARK_CHUNK,
                at.x, at.y, at.z,
                (rng.nextDouble() - 0.5) * spread, up + rng.nextDouble() * up,
                (rng.nextDouble() - 0.5) * spread);
        budget--;
    }

    private static void rise(Minecraft mc, Vec3 at, ParticleOptions what,
                             RandomSource rng, double upMin, double upMax) {
        mc.level.addParticle(what, at.x, at.y, at.z,
                (rng.nextDouble() - 0.5) * 0.012, upMin + rng.nextDouble() * (upMax - upMin),
                (rng.nextDouble() - 0.5) * 0.012);
        budget--;
    }

    private static Vec3 surfacePoint(RandomSource rng, AABB box, double out) {
        double x = Mth.lerp(rng.nextDouble(), box.minX, box.maxX);
        double y = Mth.lerp(rng.nextDouble(), box.minY, box.maxY);
        double z = Mth.lerp(rng.nextDouble(), box.minZ, box.maxZ);
        // Each of the six faces has equal odds regardless of its area. The point is pushed out by
        // `out`, except on the bottom face, which is raised by half of `out` so the point stays
        // above the feet rather than below them.
        switch (rng.nextInt(6)) {
            case 0 -> x = box.minX - out;
            case 1 -> x = box.maxX + out;
            case 2 -> z = box.minZ - out;
            case 3 -> z = box.maxZ + out;
            case 4 -> y = box.maxY + out;
            default -> y = box.minY + out * 0.5;
        }
        return new Vec3(x, y, z);
    }

    private static int perTick(float perSecond, RandomSource rng) {
        // Stochastic rounding keeps the average exact. For example, 7/s gives 0.35 per tick, so 0
        // particles plus one extra 35% of the time.
        float perTick = perSecond / 20f;
        int n = (int) perTick;
        if (rng.nextFloat() < perTick - n) n++;
        return n;
    }
}
