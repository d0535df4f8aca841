package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.content.vfx.BlockFxEntity;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.LoopSound;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Aero skill visuals, composed from Vfx effects, vanilla particles and the Fx sound helpers.
 */
public final class AeroVfx {
    // accent palette
    public static final int SKY = 0xBFE8FF;
    public static final int WHITE_CORE = 0xF4FCFF;

    // gust
    private static final float GUST_HALF_ANGLE_DEG = 30f;
    private static final int GUST_CLOUD_MOTES = 30, GUST_GUST_PUFFS = 5;

    // crescent (wind blade)
    public static final double CRESCENT_RADIUS = 0.75;
    public static final double CRESCENT_SPEED = 1.6;   // blocks per step

    private AeroVfx() {}

    // crescent banks a random way; one in CRESCENT_STEEP_ONE_IN rolls a steep bank instead.
    private static final float CRESCENT_BANK_DEG = 35f; private static final int CRESCENT_STEEP_ONE_IN = 5;         // normal bank, max 35 deg
    /**
     * One roll in CRESCENT_STEEP_ONE_IN gives a steep bank of 55..67 degrees with a random sign.
     * Otherwise the bank is uniform in -35..35.
     */
    public static float rollCrescentBank(RandomSource rand) {
        if (rand.nextInt(CRESCENT_STEEP_ONE_IN) == 0) {
            return (rand.nextBoolean() ? 1f : -1f) * (55f + rand.nextFloat() * 12f);
        }
        return (rand.nextFloat() * 2f - 1f) * CRESCENT_BANK_DEG;
    }

    // tornado
    public static final double TORNADO_RADIUS = 4.0;
    public static final double TORNADO_HEIGHT = 12.0;
    public static final int TORNADO_LIFETIME = 100;
    private static final int TORNADO_DEBRIS_CHUNKS = 12;
    private static final int TORNADO_COLLAPSE_TICKS = 10;
    private static final int TORNADO_FLING_MAX_TICKS = 25;
    private static final double FLING_GRAVITY = 0.05;
    private static final double FLING_DRAG = 0.96;
    private static final int TORNADO_SKIRT_MOTES = 3;   // low ground sweep

    // funnel profile `0.3 + 0.7 * pow(norm, 1.15)`: narrow neck at base, wide bell up top.
    public static final float FUNNEL_TAPER = 1.15f;
    /**
     * Example: norm 0 gives 0.3, norm 1 gives 1.0, and norm 0.5 gives about 0.615. Negative norm
     * gives NaN from pow.
     */
    public static float funnelFrac(float norm) { return 0.3f + 0.7f * (float) Math.pow(norm, FUNNEL_TAPER); }

    public static final int DUST_HAZE = 0xD8D2C8, DUST_CREAM = 0xF5F1E8;
    private static final int FUNNEL_DUST = 0xD6CFC4;


    // air removal
    public static final double REMOVAL_RADIUS = 9.0;
    public static final double REMOVAL_WALL_HEIGHT = 5.0;     // cylinder height
    public static final double REMOVAL_BELOW_REACH = 3.0;
    public static final double REMOVAL_BOUNDARY_SHELL = 1.5;
    public static final int REMOVAL_LIFETIME = 240;
    private static final int REMOVAL_SUCTION_TICKS = 15;
    private static final int REMOVAL_SUCTION_MOTES = 10;
    private static final int REMOVAL_WALL_MOTES = 8;          // churning motes around the wall
    private static final int REMOVAL_COLLAPSE_TICKS = 15;

    private static final double CLOUD_GLIDE_FACTOR = 12.0;
    private static final int GASP_BUBBLES = 5;
    private static final int WISP_EVERY = 5;
    private static final int BUFFET_EVERY = 3;
    private static final int LEAP_TRAIL_TICKS = 16;
    private static final double TRAIL_MIN_SPEED = 0.12;

    public static void gustCone(ServerLevel level, Vec3 origin, Vec3 dir) {
        gustCone(level, origin, dir, 1f);
    }

    public static void gustCone(ServerLevel level, Vec3 origin, Vec3 dir, float power) {
        Vec3 n = Vfx.safeDir(dir);
        float yaw = Vfx.yawAlong(n);
        float pitch = 90f + Vfx.pitchAlong(n);
        // Power below 1 is raised to 1, so any smaller power looks and sounds the same as the
        // default overload.
        float p = Math.max(1f, power);

        // shockwave: rings marching out the travel axis at staggered 2-tick steps.
        Vfx.effect(VfxEntity.Kind.RING, origin.add(n.scale(1.0))).scale(2.2 * p).color(SKY, WHITE_CORE)
                .lifetime(6).orient(yaw, pitch).spawn(level);
        Vfx.effect(VfxEntity.Kind.RING, origin.add(n.scale(2.8))).scale(3.2 * p).color(SKY).intensity(0.75f)
                .lifetime(8).delay(2).orient(yaw, pitch).spawn(level);
        Vfx.effect(VfxEntity.Kind.RING, origin.add(n.scale(4.6))).scale(4.0 * p).color(SKY).intensity(0.5f)
                .lifetime(9).delay(4).orient(yaw, pitch).spawn(level);

        // cloud motes flying out within the cone, plus a few gust puffs in a narrower cone.
        RandomSource rand = level.random;
        // Mote counts scale with power and are rounded: p 1.5 gives 45 cloud motes and 8 puffs.
        int motes = Math.round(GUST_CLOUD_MOTES * p);
        for (int i = 0; i < motes; i++) {
            Vec3 d = coneDir(rand, n, GUST_HALF_ANGLE_DEG);
            // At p 1 speeds run 0.45..0.95. The second factor grows more slowly than p, e.g. 1.3
            // at p 2.
            double speed = (0.45 + rand.nextDouble() * 0.5) * (0.7 + 0.3 * p);
            mote(level, ParticleTypes.CLOUD, origin.add(d.scale(0.6)), d.scale(speed));
        }
        int puffs = Math.round(GUST_GUST_PUFFS * p);
        for (int i = 0; i < puffs; i++) {
            // Puffs use 0.7 of the half angle (21 degrees). They are placed 1.5..4 blocks out and
            // do not move.
            Vec3 d = coneDir(rand, n, GUST_HALF_ANGLE_DEG * 0.7f);
            mote(level, ParticleTypes.GUST, origin.add(d.scale(1.5 + rand.nextDouble() * 2.5)), Vec3.ZERO);
        }

        // layered whoosh, scaled softly with power.
        float vol = Math.min(1.8f, p);
        Fx.sound(level, origin, SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS, 1.2f * vol, 0.65f);
        Fx.sound(level, origin, SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 1.0f * vol, 0.7f);
    }

    // crescent: a row of CRESCENT effects stepping forward one tick apart, with a fixed roll,
    // followed by a short trail of motes.

    public static void crescent(ServerLevel level, Vec3 origin, Vec3 dir, double range, float rollDeg) {
        Vec3 n = Vfx.safeDir(dir);
        float yaw = Vfx.yawAlong(n);
        float pitch = 90f + Vfx.pitchAlong(n);
        // The roll angle in degrees travels in x of the secondary vector.
        Vec3 roll = new Vec3(rollDeg, 0.0, 0.0);
        // At least one step even for zero or negative range. Example: range 7 gives ceil(4.375) =
        // 5 steps, and the last effect sits at 8.0, past the range.
        int steps = Math.max(1, (int) Math.ceil(range / CRESCENT_SPEED));
        for (int i = 0; i < steps; i++) {
            // i + 1 puts the first effect one step ahead of the origin rather than on it.
            Vec3 p = origin.add(n.scale(CRESCENT_SPEED * (i + 1)));
            Vfx.effect(VfxEntity.Kind.CRESCENT, p).scale(CRESCENT_RADIUS).color(SKY, WHITE_CORE)
                    .intensity(1.2f).lifetime(3).delay(i).orient(yaw, pitch).secondary(roll).spawn(level);
        }
        // cast flash at the throw point + a whoosh.
        mote(level, ParticleTypes.SWEEP_ATTACK, origin.add(n.scale(1.2)), Vec3.ZERO);
        Fx.sound(level, origin, SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS, 0.9f, 1.6f);
        Fx.sound(level, origin, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8f, 1.5f);
        AeroAmbience.add(new CrescentTrail(level, origin, n, steps));
    }

    private static final class CrescentTrail implements AeroAmbience.TickFx {
        private final ServerLevel level;
        private final Vec3 origin, dir;
        private final int steps;
        private int age;

        CrescentTrail(ServerLevel level, Vec3 origin, Vec3 dir, int steps) {
            this.level = level; this.origin = origin; this.dir = dir; this.steps = steps;
        }

        /**
         * Ticks 1..steps lay motes at the same points as the effect steps. Tick steps+1 plays the
         * closing sound at the last step and ends.
         */
        @Override public boolean tick() {
            age++;
            if (age > steps) {
                // Plays at the last crescent step, CRESCENT_SPEED * steps along dir.
                Fx.sound(level, origin.add(dir.scale(CRESCENT_SPEED * steps)),
                        SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.4f, 1.7f);
                return false;
            }
            Vec3 p = origin.add(dir.scale(CRESCENT_SPEED * age));
            RandomSource rand = level.random;
            for (int i = 0; i < 2; i++) {
                // Gaussian jitter with σ 0.18 blocks keeps the motes tight on the path.
                Vec3 off = new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian()).scale(0.18);
                mote(level, Fx.dust(SKY, 0.7f), p.add(off), Vec3.ZERO);
            }
            return true;
        }
    }

    // tornado: a rooted TORNADO effect, plus a ticker for the ground sweep, debris and sound.

    public static void tornado(ServerLevel level, Vec3 base) {
        Vfx.effect(VfxEntity.Kind.TORNADO, base).scale(TORNADO_RADIUS)
                .secondary(new Vec3(0, TORNADO_HEIGHT, 0)).color(DUST_HAZE, DUST_CREAM)
                .lifetime(TORNADO_LIFETIME).spawn(level);
        Fx.sound(level, base, SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 1.4f, 0.5f);
        AeroAmbience.add(new TornadoFx(level, base));
    }

    // inward-drifting cloud and haze motes in a ring band between inner and outer radius.
    public static void pullBand(ServerLevel level, Vec3 base, double inner, double outer) {
        RandomSource rand = level.random;
        for (int i = 0; i < 3; i++) {
            double a = rand.nextDouble() * Math.PI * 2.0;
            // The radius is uniform, not area-weighted, so motes are denser toward the inner edge.
            double r = inner + rand.nextDouble() * (outer - inner);
            double y = 0.2 + rand.nextDouble() * 1.8;
            Vec3 p = base.add(Math.cos(a) * r, y, Math.sin(a) * r);
            Vec3 in = new Vec3(-Math.cos(a), 0, -Math.sin(a)).scale(0.25 + rand.nextDouble() * 0.25);
            mote(level, rand.nextBoolean() ? ParticleTypes.CLOUD : Fx.dust(DUST_HAZE, 0.9f), p, in);
        }
    }

    public static void flingBurst(ServerLevel level, Vec3 at) {
        Fx.burst(level, ParticleTypes.CLOUD, at, 8, 0.5, 0.08);
        Fx.burst(level, Fx.dust(DUST_CREAM, 1.1f), at, 5, 0.4, 0.05);
        Fx.sound(level, at, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.8f, 1.15f);
    }

    // the funnel's sound and swept debris: TORNADO_DEBRIS_CHUNKS block entities orbit the axis on
    // the tapered funnel profile, then get flung off tangentially, fall, and break on landing.

    private static final class TornadoFx implements AeroAmbience.TickFx {
        private static final ParticleOptions FUNNEL_BODY = Fx.dust(FUNNEL_DUST, 1.3f);

        private final ServerLevel level;
        private final Vec3 base;
        private final Block material;
        private final BlockFxEntity[] chunks = new BlockFxEntity[TORNADO_DEBRIS_CHUNKS];
        private final double[] angle = new double[TORNADO_DEBRIS_CHUNKS], angVel = new double[TORNADO_DEBRIS_CHUNKS];
        private final double[] heightFrac = new double[TORNADO_DEBRIS_CHUNKS], radFrac = new double[TORNADO_DEBRIS_CHUNKS];
        // ORBITING -> FLINGING (ballistic, then land/break) -> GONE.
        private final int[] releaseAt = new int[TORNADO_DEBRIS_CHUNKS], flingEnd = new int[TORNADO_DEBRIS_CHUNKS];
        private final Vec3[] flingPos = new Vec3[TORNADO_DEBRIS_CHUNKS], flingVel = new Vec3[TORNADO_DEBRIS_CHUNKS];
        private int age;

        TornadoFx(ServerLevel level, Vec3 base) {
            this.level = level; this.base = base;
            this.material = AeroVfx.debrisMaterial(level, base);
            RandomSource rand = level.random;
            for (int i = 0; i < TORNADO_DEBRIS_CHUNKS; i++) {
                angle[i] = rand.nextDouble() * Math.PI * 2.0;
                angVel[i] = 0.22 + rand.nextDouble() * 0.2;
                // heightFrac runs 0.1..0.72. The 0.45 split below picks the wider 1.05..1.25 band
                // for upper chunks.
                heightFrac[i] = 0.1 + rand.nextDouble() * 0.62;
                // higher chunks ride wider
                radFrac[i] = heightFrac[i] > 0.45
                        ? 1.05 + rand.nextDouble() * 0.2
                        : 0.65 + rand.nextDouble() * 0.45;
                double size = 0.45 + rand.nextDouble() * 0.35;
                // Base size 0.45..0.8, grown by up to about 25% at the top height.
                size *= 1.0 + heightFrac[i] * 0.35; // bigger higher up
                // release staggered by height, shortly before the tornado ends
                releaseAt[i] = TORNADO_LIFETIME - TORNADO_COLLAPSE_TICKS + (int) Math.round(heightFrac[i] / 0.72 * 7) + rand.nextInt(3);
                // flight lasts 15..25 ticks unless it lands first
                flingEnd[i] = releaseAt[i] + 15 + rand.nextInt(TORNADO_FLING_MAX_TICKS - 15 + 1);
                // Chunks spawn at the base and are moved onto the funnel by their first orbit
                // step.
                chunks[i] = Vfx.blockTracked(level, base, material, size, size, size, 145, rand.nextFloat() * 360f);
            }
        }

        @Override public boolean tick() {
            age++;
            // The lifetime branch ignores debrisStep's result and keeps the ticker alive even if
            // every chunk is already gone. Only collapseTick can end it.
            if (age > TORNADO_LIFETIME) return collapseTick(); // lifetime expired: only the debris keeps going
            RandomSource rand = level.random;

            // low skirt of motes swept tangentially around the base.
            for (int i = 0; i < TORNADO_SKIRT_MOTES; i++) {
                double a = rand.nextDouble() * Math.PI * 2.0;
                // The product of two uniforms crowds toward zero. Motes sit 0.15..2.31 blocks up.
                double f = rand.nextDouble() * rand.nextDouble() * 0.18; // crowd near the ground
                // 1.4..5.2 blocks out, so the skirt reaches past TORNADO_RADIUS.
                double r = TORNADO_RADIUS * (0.35 + rand.nextDouble() * 0.95);
                Vec3 p = base.add(Math.cos(a) * r, 0.15 + TORNADO_HEIGHT * f, Math.sin(a) * r);
                Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(0.5 + rand.nextDouble() * 0.25)
                        .add(0, 0.05 + rand.nextDouble() * 0.1, 0);
                mote(level, rand.nextBoolean() ? ParticleTypes.CLOUD : FUNNEL_BODY, p, tangent);
            }
            // block dust kicked up around the base.
            if (age % 2 == 0) {
                double a = rand.nextDouble() * Math.PI * 2.0;
                double r = 1.0 + rand.nextDouble() * 3.5;
                double x = base.x + Math.cos(a) * r, z = base.z + Math.sin(a) * r;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, material.defaultBlockState()),
                        x, base.y + 0.15, z, 3, 0.25, 0.15, 0.25, 0.12);
            }
            // occasional gust puff somewhere up the body.
            if (age % 15 == 0) {
                float f = rand.nextFloat();
                mote(level, ParticleTypes.GUST, base.add(0, TORNADO_HEIGHT * f, 0), Vec3.ZERO);
            }
            debrisStep(rand);
            // looped breeze kept at the funnel, plus periodic dragon wing-flaps.
            String loopId = "tornado@" + Integer.toHexString(System.identityHashCode(this));
            LoopSound.keepAt(level, loopId, base.add(0, 2.0, 0),
                    SoundEvents.BREEZE_IDLE_AIR, SoundSource.PLAYERS, 1.6f, 0.55f);
            // One flap every 24 ticks, halfway up the funnel.
            if (age % 24 == 0) {
                Fx.sound(level, base.add(0, TORNADO_HEIGHT * 0.5, 0), SoundEvents.ENDER_DRAGON_FLAP,
                        SoundSource.PLAYERS, 0.8f, 0.55f);
            }
            return true;
        }

        // after lifetime: keep stepping so in-flight chunks finish their arc; done once
        // everything has cleared or the hard cutoff discards the rest.
        private boolean collapseTick() {
            // Hard stop 40 ticks after the lifetime. Any chunk still present is discarded, then
            // the ticker ends.
            if (age > 140) {
                for (BlockFxEntity chunk : chunks) if (chunk != null && !chunk.isRemoved()) chunk.discard();
                return false;
            }
            // Returns false once no chunk is live, which ends the ticker before the cutoff.
            return debrisStep(level.random);
        }

        // per-chunk state machine: orbit -> fling -> break. Returns true while anything is live.
        private boolean debrisStep(RandomSource rand) {
            boolean anyLive = false;
            for (int i = 0; i < chunks.length; i++) {
                if (chunks[i] == null || chunks[i].isRemoved()) continue;
                anyLive = true;
                // A non-null flingVel marks a chunk as airborne, so releaseChunk runs at most once
                // per chunk.
                if (flingVel[i] != null) flyChunk(i, rand);          // already airborne
                else if (age < releaseAt[i]) orbitChunk(i);          // riding the funnel
                else releaseChunk(i, rand);                          // let go - becomes a fling
            }
            return anyLive;
        }

        // ride the tapered funnel profile; the height wobbles around each chunk's home height,
        // clamped to 0.05..0.9 of the funnel height.
        private Vec3 orbitChunk(int i) {
            angle[i] += angVel[i];
            // Height wobbles ±0.25 around the home height, with a period of about 126 ticks
            // (2π/0.05). The i*17 phase keeps chunks out of step. The clamp also keeps pow() off
            // negative input.
            double f = Mth.clamp(heightFrac[i] + 0.25 * Math.sin((age + i * 17) * 0.05), 0.05, 0.90);
            // Example: f 0.5 gives funnelFrac ≈ 0.615; with radFrac 1.1 that is 4 * 0.615 * 1.1 ≈
            // 2.7 blocks from the axis.
            double r = TORNADO_RADIUS * funnelFrac((float) f) * radFrac[i];
            Vec3 p = new Vec3(base.x + Math.cos(angle[i]) * r, base.y + TORNADO_HEIGHT * f, base.z + Math.sin(angle[i]) * r);
            chunks[i].setPos(p.x, p.y, p.z);
            return p;
        }

        // hand the chunk off to ballistics: tangential speed (omega * r) plus an outward and upward kick.
        private void releaseChunk(int i, RandomSource rand) {
            // The release tick still advances the orbit one step, and the fling starts from that
            // new point.
            Vec3 p = orbitChunk(i);
            double dx = p.x - base.x, dz = p.z - base.z;
            // The 0.5 floor guards the division. At f 0.05 the smallest orbit is already about
            // 0.84 blocks.
            double r = Math.max(0.5, Math.sqrt(dx * dx + dz * dz));
            double cos = dx / r, sin = dz / r;
            flingPos[i] = p;
            // Example: angVel 0.3 rad/tick at r 2.5 gives 0.75 blocks/tick along the tangent.
            flingVel[i] = new Vec3(-sin, 0, cos).scale(angVel[i] * r)     // tangential
                    .add(cos * 0.25, 0.15 + rand.nextDouble() * 0.2, sin * 0.25); // up + out
        }

        // ballistic step; land (or time out) -> break at that point.
        private void flyChunk(int i, RandomSource rand) {
            Vec3 v = flingVel[i];
            // Velocity is updated before position. Drag acts only on x and z; y only loses
            // FLING_GRAVITY each tick.
            flingVel[i] = new Vec3(v.x * FLING_DRAG, v.y - FLING_GRAVITY, v.z * FLING_DRAG);
            flingPos[i] = flingPos[i].add(flingVel[i]);
            Vec3 p = flingPos[i];
            // The ground test uses the tornado base height, not the terrain under the chunk. A
            // landing point is snapped to base.y + 0.2.
            boolean grounded = p.y <= base.y + 0.2;
            if (!grounded && age < flingEnd[i]) {
                chunks[i].setPos(p.x, p.y, p.z);
                return;
            }
            expireChunk(i, grounded ? new Vec3(p.x, base.y + 0.2, p.z) : p, grounded, rand);
        }

        // break: block dust at the point, plus the block's break sound when it hit the ground.
        private void expireChunk(int i, Vec3 p, boolean grounded, RandomSource rand) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, material.defaultBlockState()),
                    p.x, p.y + 0.15, p.z, 6, 0.22, 0.12, 0.22, 0.08);
            if (grounded) {
                // The sound type comes from the debris material at the landing block, with no
                // entity given.
                Fx.sound(level, p, material.defaultBlockState().getSoundType(level, BlockPos.containing(p), null)
                                .getBreakSound(), SoundSource.PLAYERS, 0.45f, 0.8f + rand.nextFloat() * 0.4f);
            }
            // Once discarded the chunk reports isRemoved, so debrisStep skips it from then on.
            chunks[i].discard();
        }
    }

    // air removal: an AIR_WALL cylinder effect plus a ticker for the suction, wall and collapse motes.

    public static void airRemoval(ServerLevel level, Vec3 center) {
        Vfx.effect(VfxEntity.Kind.AIR_WALL, center).scale(REMOVAL_RADIUS)
                .secondary(new Vec3(0, REMOVAL_WALL_HEIGHT, 0)).color(SKY, WHITE_CORE)
                .lifetime(REMOVAL_LIFETIME).spawn(level);
        Fx.sound(level, center, SoundEvents.AMBIENT_UNDERWATER_ENTER, SoundSource.PLAYERS, 1.3f, 0.9f);
        Fx.sound(level, center, SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 1.5f, 0.45f);
        Fx.sound(level, center, SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS, 1.3f, 0.55f);
        AeroAmbience.add(new AirRemovalFx(level, center));
    }

    // timeline: suction for the first ticks, then a churning wall, then an inward collapse
    // ending in a release puff.
    private static final class AirRemovalFx implements AeroAmbience.TickFx {
        private static final ParticleOptions WALL_BODY = Fx.dust(WHITE_CORE, 1.4f);
        private static final ParticleOptions STILL_MOTE = Fx.dust(0xAFC2CC, 0.7f);
        private final ServerLevel level;
        private final Vec3 center;
        private int age;

        AirRemovalFx(ServerLevel level, Vec3 center) {
            this.level = level; this.center = center;
        }

        @Override public boolean tick() {
            age++;
            if (age > REMOVAL_LIFETIME) return false;
            RandomSource rand = level.random;
            // Phases by age: 1..15 suction, 16..224 wall, 225..240 collapse. The ticker ends at
            // 241.
            int collapseStart = REMOVAL_LIFETIME - REMOVAL_COLLAPSE_TICKS;
            if (age <= REMOVAL_SUCTION_TICKS) suctionTick(rand);
            else if (age < collapseStart) wallTick(rand);
            else collapseTick(rand);
            if (age == collapseStart) {
                // the air rushes back.
                Fx.sound(level, center, SoundEvents.AMBIENT_UNDERWATER_EXIT, SoundSource.PLAYERS, 1.2f, 1.0f);
                Fx.sound(level, center, SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS, 1.3f, 0.5f);
            }
            // Fires at age 238, two ticks before the last tick.
            if (age == REMOVAL_LIFETIME - 2) { // final release puff
                Fx.sound(level, center, SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 1.4f, 0.4f);
                Fx.burst(level, ParticleTypes.CLOUD, center.add(0, 0.8, 0), 20, 1.2, 0.1);
                mote(level, ParticleTypes.GUST, center.add(0, 1.0, 0), Vec3.ZERO);
            }
            return true;
        }

        // cloud motes driven outward toward the wall, faster the nearer the axis they start.
        private void suctionTick(RandomSource rand) {
            for (int i = 0; i < REMOVAL_SUCTION_MOTES; i++) {
                double a = rand.nextDouble() * Math.PI * 2.0;
                // Starts at 0.45..5.85 blocks out. Speed (9 - r) / 12 runs from about 0.71 near
                // the axis down to about 0.27.
                double r = REMOVAL_RADIUS * (0.05 + rand.nextDouble() * 0.6);
                // Fixed heights here and in the caps and collapse do not follow
                // REMOVAL_WALL_HEIGHT.
                double y = 0.2 + rand.nextDouble() * 4.6;
                Vec3 p = center.add(Math.cos(a) * r, y, Math.sin(a) * r);
                double speed = (REMOVAL_RADIUS - r) / 12.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(speed);
                mote(level, ParticleTypes.CLOUD, p, out);
                // Fires for i = 0, 4 and 8, giving three strokes per tick. Each stroke puts motes
                // at 1/4, 2/4 and 3/4 of the gap to the wall.
                if (i % 4 == 0) { // radial stroke of still motes from the mote out toward the wall
                    for (int k = 1; k <= 3; k++) {
                        double rr = r + (REMOVAL_RADIUS - r) * k / 4.0;
                        mote(level, WALL_BODY, center.add(Math.cos(a) * rr, y, Math.sin(a) * rr), Vec3.ZERO);
                    }
                }
            }
        }

        // churning motes around the wall, slow swirls on the top and bottom caps, a few still
        // motes inside and a breeze sound walking the rim.
        private void wallTick(RandomSource rand) {
            for (int i = 0; i < REMOVAL_WALL_MOTES; i++) {
                double a = rand.nextDouble() * Math.PI * 2.0;
                // 0.94..1.06 of the radius straddles the wall on both sides.
                double r = REMOVAL_RADIUS * (0.94 + rand.nextDouble() * 0.12);
                double y = rand.nextDouble() * REMOVAL_WALL_HEIGHT;
                Vec3 p = center.add(Math.cos(a) * r, y, Math.sin(a) * r);
                Vec3 churn = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(0.1 + rand.nextDouble() * 0.08)
                        .add(0, (rand.nextDouble() - 0.4) * 0.1, 0);
                mote(level, rand.nextInt(3) == 0 ? WALL_BODY : ParticleTypes.CLOUD, p, churn);
            }
            if (age % 2 == 0) {
                for (int i = 0; i < 2; i++) {
                    boolean top = i == 0;
                    double a = rand.nextDouble() * Math.PI * 2.0;
                    // sqrt gives an even spread over the cap's area. The 0.92 factor keeps cap
                    // motes inside the wall.
                    double r = REMOVAL_RADIUS * Math.sqrt(rand.nextDouble()) * 0.92;
                    double y = top ? 4.85 : 0.25;
                    Vec3 p = center.add(Math.cos(a) * r, y, Math.sin(a) * r);
                    // The swirl speed scales with distance from the axis, so the cap turns slower
                    // near the centre.
                    Vec3 slide = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale((0.06 + rand.nextDouble() * 0.05) * (r / REMOVAL_RADIUS));
                    mote(level, rand.nextInt(3) == 0 ? WALL_BODY : ParticleTypes.CLOUD, p, slide);
                }
            }
            if (age % 5 == 0) {
                double a = rand.nextDouble() * Math.PI * 2.0;
                double r = REMOVAL_RADIUS * rand.nextDouble() * 0.7;
                mote(level, STILL_MOTE, center.add(Math.cos(a) * r, 0.4 + rand.nextDouble() * 3.5, Math.sin(a) * r), Vec3.ZERO);
            }
            if (age % 30 == 0) {
                double a = rand.nextDouble() * Math.PI * 2.0;
                Fx.sound(level, center.add(Math.cos(a) * REMOVAL_RADIUS, 1.0, Math.sin(a) * REMOVAL_RADIUS),
                        SoundEvents.BREEZE_IDLE_AIR, SoundSource.PLAYERS, 0.8f, 0.7f);
            }
        }

        // inward streams from the wall toward the axis.
        private void collapseTick(RandomSource rand) {
            for (int i = 0; i < 14; i++) {
                double a = rand.nextDouble() * Math.PI * 2.0;
                double r = REMOVAL_RADIUS * (0.9 + rand.nextDouble() * 0.15);
                double y = 0.2 + rand.nextDouble() * 5.0;
                Vec3 p = center.add(Math.cos(a) * r, y, Math.sin(a) * r);
                // Starting at 8.1..9.45 blocks, the inward speed is about 0.78..0.91.
                Vec3 in = new Vec3(-Math.cos(a), 0, -Math.sin(a)).scale(r / 12.0 * 1.15);
                mote(level, rand.nextInt(3) == 0 ? WALL_BODY : ParticleTypes.CLOUD, p, in);
            }
        }
    }

    // suffocation gasp: bubbles off the mouth, a small cloud puff there, and pale motes
    // rising around the body.
    public static void suffocationGasp(ServerLevel level, LivingEntity victim) {
        RandomSource rand = level.random;
        Vec3 mouth = victim.getEyePosition().add(0, -0.1, 0);
        double w = victim.getBbWidth() * 0.5;
        for (int i = 0; i < GASP_BUBBLES; i++) {
            Vec3 p = mouth.add(rand.nextGaussian() * w * 0.4, rand.nextDouble() * 0.15, rand.nextGaussian() * w * 0.4);
            mote(level, ParticleTypes.BUBBLE_POP, p, new Vec3(rand.nextGaussian() * 0.04, 0.1 + rand.nextDouble() * 0.08, rand.nextGaussian() * 0.04));
        }
        Fx.burst(level, ParticleTypes.CLOUD, mouth, 2, 0.2, 0.01);
        for (int i = 0; i < 3; i++) {
            double a = rand.nextDouble() * Math.PI * 2.0;
            Vec3 p = victim.position().add(Math.cos(a) * w * 1.2, rand.nextDouble() * victim.getBbHeight(), Math.sin(a) * w * 1.2);
            mote(level, Fx.dust(SKY, 0.8f), p, new Vec3(0, 0.04, 0));
        }
    }

    // every WISP_EVERY ticks: one bubble at the mouth and one pale mote rising on the body.
    public static void suffocationWisp(ServerLevel level, LivingEntity victim) {
        // The cadence comes from the victim's own tickCount, so calling every tick still emits
        // only every WISP_EVERY ticks.
        if (victim.tickCount % WISP_EVERY != 0) return;
        RandomSource rand = level.random;
        double w = victim.getBbWidth() * 0.5;
        Vec3 mouth = victim.getEyePosition().add(rand.nextGaussian() * w * 0.3, -0.05, rand.nextGaussian() * w * 0.3);
        mote(level, ParticleTypes.BUBBLE_POP, mouth, new Vec3(rand.nextGaussian() * 0.03, 0.08 + rand.nextDouble() * 0.05, rand.nextGaussian() * 0.03));
        double a = rand.nextDouble() * Math.PI * 2.0;
        Vec3 p = victim.position().add(Math.cos(a) * w * 1.1, rand.nextDouble() * victim.getBbHeight() * 0.8, Math.sin(a) * w * 1.1);
        mote(level, Fx.dust(WHITE_CORE, 0.7f), p, new Vec3(0, 0.03, 0));
    }


    // boundary buffet: a cloud puff on the victim's body and pale motes pushed against its motion.
    public static void boundaryBuffet(ServerLevel level, LivingEntity victim) {
        // The same cadence rule applies with BUFFET_EVERY.
        if (victim.tickCount % BUFFET_EVERY != 0) return;
        RandomSource rand = level.random;
        // opposite the current motion; +z when standing still.
        Vec3 push = victim.getDeltaMovement();
        // 1e-6 squared is a speed of 0.001. Below that, normalizing would divide by near zero.
        Vec3 against = push.lengthSqr() > 1.0e-6 ? push.normalize().scale(-1.0) : new Vec3(0, 0, 1);
        double w = victim.getBbWidth() * 0.5 + 0.3;
        Fx.burst(level, ParticleTypes.CLOUD, victim.position().add(0, victim.getBbHeight() * 0.5, 0), 5, w, 0.06);
        for (int i = 0; i < 3; i++) {
            Vec3 off = new Vec3(rand.nextGaussian(), rand.nextGaussian() * 0.5, rand.nextGaussian()).scale(w * 0.6);
            Vec3 p = victim.position().add(0, victim.getBbHeight() * 0.5, 0).add(off);
            mote(level, Fx.dust(SKY, 0.9f), p, against.scale(0.12 + rand.nextDouble() * 0.08));
        }
    }

    // leap: a flat ring on the floor, a cloud pop + gust puff at the feet, and a whoosh.
    public static void leapRing(ServerLevel level, Vec3 feet) {
        Vfx.ring(level, feet.add(0, 0.1, 0), 1.7, SKY, 8);
        Fx.burst(level, ParticleTypes.CLOUD, feet.add(0, 0.2, 0), 12, 0.7, 0.04);
        mote(level, ParticleTypes.GUST, feet.add(0, 0.4, 0), Vec3.ZERO);
        Fx.sound(level, feet, SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 1.1f, 1.3f);
    }


    // wind trail: cloud motes strung along the segment from -> to, drifting along it,
    // with a gust puff at the midpoint. Segments shorter than 0.5 are skipped.
    public static void windTrail(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 seg = to.subtract(from);
        double len = seg.length();
        if (len < 0.5) return;
        Vec3 n = seg.scale(1.0 / len);
        RandomSource rand = level.random;
        // Example: segments under 3.34 long get 10 wisps, length 5 gets 15, and length 9.34 or
        // more caps at 28.
        int wisps = Mth.clamp((int) (len * 3.0), 10, 28);
        for (int i = 0; i < wisps; i++) {
            Vec3 p = from.add(n.scale(rand.nextDouble() * len))
                    .add(new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian()).scale(0.18));
            mote(level, ParticleTypes.CLOUD, p, n.scale(0.18 + rand.nextDouble() * 0.1));
        }
        mote(level, ParticleTypes.GUST, from.add(n.scale(len * 0.5)), n.scale(0.1));
    }

    // leap trail: per-leap ticker that runs flightTrail along the player's path
    // for LEAP_TRAIL_TICKS ticks, or until the player dies.
    public static void leapTrail(ServerPlayer player) {
        AeroAmbience.add(new LeapTrailFx(player));
    }

    private static final class LeapTrailFx implements AeroAmbience.TickFx {
        private final ServerPlayer player;
        private Vec3 lastPos;
        private int age;

        LeapTrailFx(ServerPlayer player) {
            this.player = player; this.lastPos = player.position();
        }

        @Override public boolean tick() {
            // The limit is checked before age++, so exactly LEAP_TRAIL_TICKS trail ticks run. The
            // first move is measured from the position at construction.
            if (!player.isAlive() || age >= LEAP_TRAIL_TICKS) return false;
            age++;
            Vec3 pos = player.position();
            Vec3 move = pos.subtract(lastPos);
            lastPos = pos;
            flightTrail(player.level(), pos, move, player.level().getGameTime());
            return true;
        }
    }


    // flightBurst: a sphere and ring burst with a cloud pop, gust puff and wind-charge burst sound.
    public static void flightBurst(ServerLevel level, Vec3 center) {
        Vfx.sphere(level, center, 1.2, SKY, 7, 0.8f);
        Vfx.ring(level, center, 2.0, SKY, 8);
        Fx.burst(level, ParticleTypes.CLOUD, center, 10, 0.8, 0.06);
        mote(level, ParticleTypes.GUST, center, Vec3.ZERO);
        Fx.sound(level, center, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }


    // flightTrail: a slow orbit of wisps around the feet when nearly still, otherwise
    // cloud motes streaming behind the direction of travel.
    public static void flightTrail(ServerLevel level, Vec3 feet, Vec3 move, long gameTime) {
        double speed = move.length();
        RandomSource rand = level.random;
        if (speed < TRAIL_MIN_SPEED) {
            // every other tick, one wisp on a ring around the feet turning once per 40 ticks.
            if (gameTime % 2 == 0) {
                // The base angle turns once per 40 game ticks, with 0..0.6 rad of jitter added.
                double a = (gameTime % 40) / 40.0 * Math.PI * 2 + rand.nextDouble() * 0.6;
                double r = 0.55 + rand.nextDouble() * 0.25;
                Vec3 p = feet.add(Math.cos(a) * r, -0.15 + rand.nextDouble() * 0.2, Math.sin(a) * r);
                Vec3 tangent = new Vec3(-Math.sin(a), -0.02, Math.cos(a)).scale(0.12);
                mote(level, ParticleTypes.CLOUD, p, tangent);
            }
            return;
        }
        Vec3 center = feet.add(0, 0.6, 0);
        // Unit vector opposite the motion. speed is at least TRAIL_MIN_SPEED here, so the division
        // is defined.
        Vec3 back = move.scale(-1.0 / speed);
        for (int i = 0; i < 4; i++) {
            Vec3 off = new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian()).scale(0.25);
            Vec3 p = center.add(back.scale(0.6 + rand.nextDouble() * 1.6)).add(off);
            mote(level, ParticleTypes.CLOUD, p, back.scale(0.06));
        }
    }

    // glideCatch: a low ring under the feet, a cloud puff, a gust puff and a whoosh.
    public static void glideCatch(ServerLevel level, Vec3 feet) {
        Vfx.ring(level, feet.add(0, -0.1, 0), 1.3, SKY, 7);
        Fx.burst(level, ParticleTypes.CLOUD, feet.add(0, 0.1, 0), 8, 0.6, 0.05);
        mote(level, ParticleTypes.GUST, feet, Vec3.ZERO);
        Fx.sound(level, feet, SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.9f, 1.5f);
    }

    // a single particle; with count 0 the offset arguments act as its velocity.
    private static void mote(ServerLevel level, ParticleOptions particle, Vec3 pos, Vec3 vel) {
        // Speed 1.0 keeps vel unscaled as the particle's velocity.
        level.sendParticles(particle, pos.x, pos.y, pos.z, 0, vel.x, vel.y, vel.z, 1.0);
    }


    // random unit direction within halfAngleDeg of the axis.
    private static Vec3 coneDir(RandomSource rand, Vec3 axis, float halfAngleDeg) {
        // Crosses with whichever world axis is not nearly parallel, so the cross product never
        // collapses to zero. The axis is expected to be unit length.
        Vec3 u = Math.abs(axis.y) > 0.95 ? new Vec3(1, 0, 0).cross(axis) : new Vec3(0, 1, 0).cross(axis);
        u = u.normalize();
        Vec3 v = axis.cross(u).normalize();
        double ang = rand.nextDouble() * Math.PI * 2.0;
        // sqrt spreads points evenly over the disc in the tangent plane. The widest offset is
        // tan(halfAngle), so no direction exceeds halfAngleDeg; at 30 degrees that is 0.577.
        double spread = Math.tan(Math.toRadians(halfAngleDeg)) * Math.sqrt(rand.nextDouble());
        return axis.add(u.scale(Math.cos(ang) * spread)).add(v.scale(Math.sin(ang) * spread)).normalize();
    }

    // matches the local floor block; dirt if none is found.
    private static Block debrisMaterial(ServerLevel level, Vec3 pos) {
        Fx.Floor floor = Fx.floorState(level, pos.x, pos.y, pos.z);
        // The material is read once per tornado; it does not follow the floor as the debris moves.
        return floor != null ? floor.state().getBlock() : Blocks.DIRT;
    }
}
