/*
 * Runs a client-side particle simulation for flame beams and jets. On each unpaused client tick,
 * every existing Buffer first updates its target hull, then moves its particles, sweeping them
 * against blocks and that hull; hits are replayed through the style as impact effects. Each caster
 * in range then gets one Buffer per lit Source, and each nozzle point primes the buffer's Emitter
 * before the style spawns particles through it. Buffers are keyed by entity id and source and are
 * cleared when the level changes or is missing. A buffer is dropped once it stops emitting and has
 * no live particles.
 */
package com.fensaro.awakened.client.beam;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.client.ClipBearers;
import com.fensaro.awakened.client.PyroClientHeat;
import com.fensaro.awakened.client.PyroNozzleTracker;
import com.fensaro.awakened.client.PyroSourceAnchors;
import com.fensaro.awakened.content.pyrokinetic.FlameBeamAbility;
import com.fensaro.awakened.core.AwId;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class PyroBeamSim {
    /**
     * Number of particle slots per buffer; every per-particle array is this long, and claim wraps
     * indices modulo this value.
     */
    public static final int CAP = 400;
    /**
     * Upper clamp for a launched particle's lifetime in ticks, and the value rangeLife returns
     * when its formula has no solution.
     */
    static final int MAX_LIFE = 40;
    /**
     * claim scans at most this many slots from head for a free one before it reuses an occupied
     * slot.
     */
    static final int CLAIM_PROBE = 8;
    /**
     * Maximum number of impacts recorded per integrate; later hits still kill their particle but
     * spawn no impact effect.
     */
    static final int IMPACT_CAP = 64;
    /**
     * Far enough below any tick that the first throttle check on each channel always passes, e.g.
     * 0 minus this value is about 1.07 billion.
     */
    private static final int THROTTLE_NEVER = -1 << 30;
    /**
     * Random factors here and below are MIN plus SPAN times a uniform draw, so speed spans 0.75 to
     * 1.35 and size 0.70 to 1.40.
     */
    static final float SPEED_MIN = 0.75f, SPEED_SPAN = 0.60f;
    static final float SIZE_MIN = 0.70f, SIZE_SPAN = 0.70f;
    static final float EARLY_DEATH_CHANCE = 0.25f, EARLY_DEATH_MIN = 0.60f, EARLY_DEATH_SPAN = 0.30f;
    /**
     * personality gives tierBias +1 for draws below 0.15, -1 for draws above 0.90, and 0
     * otherwise.
     */
    static final float TIER_HOT_CHANCE = 0.15f, TIER_COOL_CHANCE = 0.10f;
    static final float WANDER = 0.12f;
    static final float WANDER_AMP_MIN = 0.50f, WANDER_AMP_SPAN = 1.00f;
    static final float WANDER_FREQ_MIN = 0.12f, WANDER_FREQ_SPAN = 0.18f;
    static final float SPLASH_SPEED_MIN = 0.70f, SPLASH_SPEED_SPAN = 0.60f;
    static final float SPLASH_DRAG = 0.88f;
    static final int SPLASH_LIFE = 4;
    static final float FLOW_RIGHT = 0.965f, FLOW_LEFT = 1.035f;

    /**
     * Indexed by nozzle slot 0 to 3; slots 0 and 2 count as left in Emitter.nozzle.
     */
    private static final float[] FLOW_BY_SLOT =
            {FLOW_LEFT, FLOW_RIGHT, 0.985f, 1.015f};
    /**
     * sweep takes one collision sample per 0.4 blocks of step length.
     */
    static final float SWEEP_STEP = 0.40f;
    /**
     * Two halvings narrow a hit to a quarter of one sample interval.
     */
    static final int SWEEP_BISECT = 2;
    static final double TARGET_SKIN = 0.15;

    /**
     * Spectators are ignored when choosing the entity the beam stops at.
     */
    private static final Predicate<LivingEntity> VISIBLE_TARGET =
            e -> !e.isSpectator();

    /**
     * Cubes move with drag and collision, splashes move without collision, and impact glows stay
     * in place while they age.
     */
    public static final byte KIND_CUBE = 0, KIND_SPLASH = 2, KIND_IMPACT_GLOW = 3;
    static final int EMIT_CAP_PER_HAND = 8;
    static final float DENSITY = 1.6f;

    /**
     * Result codes of probe and obstacle.
     */
    private static final int FREE = 0, SOLID = 1, WATER = 2;

    public enum Source {
        BEAM(id -> AwakenedAnimations.isPlaying(id, AwId.of("flame_beam")),
                0.985f, 0.007f, 8, 0, 0),
        JET(AwakenedAnimations::isJetting, 0.96f, 0.012f, 16, 12, 4);

        private static final float BEAM_SPEED = 1.15f, JET_SPEED = 0.60f;
        final IntPredicate lit;
        final float drag;
        /**
         * Cached for rangeLife so the logarithm is not recomputed per particle.
         */
        final double logDrag;
        final float buoyancy;
        /**
         * Cap on launch calls between two resets of Emitter.launched, which nozzle and impact both
         * perform.
         */
        final int emitCap;
        final int lifeMin, lifeSpan;

        Source(IntPredicate lit, float drag, float buoyancy,
               int emitCap, int lifeMin, int lifeSpan) {
            this.lit = lit;
            this.drag = drag;
            this.logDrag = Math.log(drag);
            this.buoyancy = buoyancy;
            this.emitCap = emitCap;
            this.lifeMin = lifeMin;
            this.lifeSpan = lifeSpan;
        }

        public boolean lit(int entityId) { return lit.test(entityId); }

        public float speed() { return this == BEAM ? BEAM_SPEED : JET_SPEED; }

        public PyroBeamStyle style() {
            return this == BEAM ? CubeTorrentStyle.INSTANCE : JetExhaustStyle.INSTANCE;
        }

        public boolean fadesNearCamera() { return this == JET; }

        /**
         * Beams follow the view vector; jets pass it through the animation system's exhaust aim.
         */
        public Vec3 aim(LivingEntity p, float partialTick) {
            Vec3 look = p.getViewVector(partialTick);
            return this == BEAM ? look : AwakenedAnimations.jetExhaustAim(p, look);
        }

        public PyroSourceAnchors.Nozzles palms(
                LivingEntity p, float partialTick, Vec3 eye, boolean firstPerson) {
            return this == BEAM
                    ? PyroSourceAnchors.beamPalms(p, partialTick, eye, firstPerson)
                    : PyroSourceAnchors.jetAnchors(p, partialTick, eye, firstPerson);
        }
    }

    private static final Source[] SOURCES = Source.values();
    /**
     * Casters other than the local player that are farther than this are skipped; the check
     * compares squared distances.
     */
    private static final double EMIT_RANGE = 96.0;

    private static final Int2ObjectMap<Buffer> BUFFERS = new Int2ObjectOpenHashMap<>();

    private static Level lastLevel;

    private PyroBeamSim() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(PyroBeamSim::onClientTick);
    }

    public static Collection<Buffer> buffers() { return BUFFERS.values(); }

    /**
     * Packs id and source into one int, e.g. entity 5 with JET (ordinal 1) gives 5*2+1 = 11.
     */
    private static int key(int entityId, Source source) {
        return entityId * SOURCES.length + source.ordinal();
    }

    /**
     * Integration runs before emission, so particles spawned this tick first move on the next
     * tick. wasEmitting is captured before emitting is reset so that emit can count uninterrupted
     * lit ticks. Removal runs last so that a buffer re-lit this tick survives.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) { clear(); return; }
        if (mc.level != lastLevel) {
            clear();
            lastLevel = mc.level;
        }
        // While paused, buffers are kept but neither advance nor emit.
        if (mc.isPaused()) return;

        Level level = mc.level;
        for (Buffer b : BUFFERS.values()) {
            b.wasEmitting = b.emitting;
            b.emitting = false;
            b.retarget(level);
            b.integrate(level, b.source.style());
        }

        boolean firstPersonCam = mc.options.getCameraType().isFirstPerson();
        ClipBearers.forEachCaster(level, p -> emit(mc, level, p, firstPersonCam));

        BUFFERS.values().removeIf(b -> !b.emitting && b.live == 0);
    }

    private static void emit(Minecraft mc, Level level, LivingEntity p, boolean firstPersonCam) {
        // The local player is never range-culled.
        if (p != mc.player && p.distanceToSqr(mc.player) > EMIT_RANGE * EMIT_RANGE) return;

        for (Source source : SOURCES) {
            if (!source.lit(p.getId())) continue;
            int key = key(p.getId(), source);
            Buffer b = BUFFERS.get(key);
            if (b == null) {
                b = new Buffer(p.getId(), source);
                BUFFERS.put(key, b);
            }
            b.emitting = true;
            // The first lit tick gives 0, and each further consecutive lit tick adds one. A new
            // buffer has wasEmitting false, so it starts at 0.
            b.litAge = b.wasEmitting ? b.litAge + 1 : 0;
            b.blueFraction = PyroClientHeat.blueFraction(p);

            boolean firstPerson = p == mc.player && firstPersonCam;
            // Origins come from partial tick 0, and carry is the nozzle's movement to partial tick
            // 1. That carry is added to each particle's first step so emitted particles keep pace
            // with moving hands.
            Vec3 aim0 = source.aim(p, 0.0f);
            PyroSourceAnchors.Nozzles nozzles0 = source.palms(
                    p, 0.0f, p.getEyePosition(0.0f), firstPerson);
            PyroSourceAnchors.Nozzles nozzles1 = source.palms(
                    p, 1.0f, p.getEyePosition(1.0f), firstPerson);
            // For jets seen in third person with fresh tracker data, the tracked point replaces
            // the anchor, advanced by the part of carry not yet covered, e.g. f 0.25 adds 0.75 of
            // carry.
            boolean observed = source == Source.JET && !firstPerson
                    && PyroNozzleTracker.fresh(p);
            float f =
                    observed
                            ? PyroNozzleTracker.partial(p.getId())
                            : 0f;

            PyroBeamStyle style = source.style();
            for (int slot = 0; slot < nozzles0.count(); slot++) {
                Vec3 n0 = nozzles0.point(slot);
                Vec3 carry = nozzles1.point(slot).subtract(n0);
                if (observed) n0 = PyroNozzleTracker.point(p.getId(), slot).add(carry.scale(1.0f - f));
                emitNozzle(level, style, b, n0, carry, aim0, slot);
            }
        }
    }

    private static void emitNozzle(Level level, PyroBeamStyle style, Buffer b,
            Vec3 origin, Vec3 carry, Vec3 aim, int slot) {
        // A nozzle inside a solid part of a block or in water emits nothing this tick.
        if (probe(level, origin.x, origin.y, origin.z) != FREE) return;
        b.emitter.nozzle(origin, aim, carry, slot, FLOW_BY_SLOT[slot]);
        style.emit(b.emitter);
    }

    private static void clear() {
        BUFFERS.clear();
        lastLevel = null;
    }

    /**
     * Scratch position overwritten on every probe call.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    /**
     * Air is free, water wins before any shape test, and an empty collision shape is free. A full
     * block is solid. Any other shape is tested against its overall min/max bounds, so for a
     * bottom slab (Y max 0.5) a point at local height 0.7 is free.
     */
    private static int probe(Level level, double x, double y, double z) {
        int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
        POS.set(bx, by, bz);
        BlockState state = level.getBlockState(POS);
        if (state.isAir()) return FREE;
        if (state.getFluidState().is(FluidTags.WATER)) return WATER;
        VoxelShape shape = state.getCollisionShape(level, POS);
        if (shape.isEmpty()) return FREE;
        if (state.isCollisionShapeFullBlock(level, POS)) return SOLID;
        double lx = x - bx, ly = y - by, lz = z - bz;
        return lx >= shape.min(Direction.Axis.X) && lx <= shape.max(Direction.Axis.X)
                && ly >= shape.min(Direction.Axis.Y) && ly <= shape.max(Direction.Axis.Y)
                && lz >= shape.min(Direction.Axis.Z) && lz <= shape.max(Direction.Axis.Z)
                ? SOLID : FREE;
    }

    /**
     * Structure of arrays: index i across the arrays is one particle, and life[i] == 0 marks a
     * free slot.
     */
    public static final class Buffer {
        final int entityId;
        final Source source;
        final RandomSource rng = RandomSource.create();
        final Emitter emitter = new Emitter(this);

        final double[] px = new double[CAP], py = new double[CAP], pz = new double[CAP];
        final float[] vx = new float[CAP], vy = new float[CAP], vz = new float[CAP];
        /**
         * One-shot extra displacement added to a particle's next step and then zeroed.
         */
        final float[] cx = new float[CAP], cy = new float[CAP], cz = new float[CAP];
        final int[] age = new int[CAP], life = new int[CAP];
        final byte[] kind = new byte[CAP];
        final boolean[] left = new boolean[CAP];
        final int[] seed = new int[CAP];
        final float[] size = new float[CAP];
        final byte[] tierBias = new byte[CAP];
        final float[] spin = new float[CAP];
        final float[] ang0 = new float[CAP];
        final byte[] axis = new byte[CAP];
        /**
         * Wander direction, amplitude, frequency and phase set by launch; place and splash zero
         * the amplitude.
         */
        final float[] wx = new float[CAP], wy = new float[CAP], wz = new float[CAP];
        final float[] wAmp = new float[CAP];
        final float[] wFreq = new float[CAP];
        final float[] wPhase = new float[CAP];

        /**
         * head is where the next claim starts scanning; live counts occupied slots.
         */
        private int head, live;
        /**
         * Incremented once per integrate; feeds the emitter seeds and the throttle timing.
         */
        int tick;

        private boolean emitting, wasEmitting;
        int litAge;
        float blueFraction;
        /**
         * Fractional emission carried over per slot. The starting offsets stagger the slots: at
         * 0.5 per tick, slot 0 emits on its first call (0.5 + 0.5 = 1) while slot 1 waits until
         * its second.
         */
        final float[] emitAcc = new float[4];

        /**
         * Last tick each of the 8 throttle channels fired.
         */
        private final int[] throttleLast = new int[8];

        /** Inflated hull of the entity the beam currently hits; null when none. */
        private AABB targetHull;

        private final double[] ix = new double[IMPACT_CAP];
        private final double[] iy = new double[IMPACT_CAP];
        private final double[] iz = new double[IMPACT_CAP];
        private final float[] ivx = new float[IMPACT_CAP];
        private final float[] ivy = new float[IMPACT_CAP];
        private final float[] ivz = new float[IMPACT_CAP];
        private final byte[] iKind = new byte[IMPACT_CAP];
        private final boolean[] iLeft = new boolean[IMPACT_CAP];
        private final int[] iSeed = new int[IMPACT_CAP];
        private final float[] iSize = new float[IMPACT_CAP];
        private int impacts;

        Buffer(int entityId, Source source) {
            this.entityId = entityId;
            this.source = source;
            Arrays.fill(throttleLast, THROTTLE_NEVER);

            emitAcc[0] = 0.5f;
            emitAcc[2] = 0.25f;
            emitAcc[3] = 0.75f;
        }

        public int entityId() { return entityId; }

        public Source source() { return source; }

        public float blueFraction() { return blueFraction; }
        public boolean channeling() { return emitting; }
        public int litAge() { return litAge; }

        public int live() { return live; }

        /**
         * Recomputed before every integrate and cleared first, so jets and unlit beams collide
         * with blocks only. The hull is taken from the first living entity on the caster's beam
         * line.
         */
        void retarget(Level level) {
            targetHull = null;
            if (source != Source.BEAM || !source.lit(entityId)) return;
            if (!(level.getEntity(entityId) instanceof LivingEntity caster)) return;
            Vec3 eye = caster.getEyePosition();
            FlameBeamAbility.LineHit hit = FlameBeamAbility.firstOnLine(
                    level, caster, eye,
                    FlameBeamAbility.beamEnd(level, caster, eye, caster.getViewVector(1.0f)),
                    VISIBLE_TARGET);
            if (hit != null) targetHull = hit.entity().getBoundingBox().inflate(TARGET_SKIN);
        }

        /**
         * A particle claimed with life l is killed when its age reaches l, so it moves l-1 times.
         * Impacts are collected during the loop and replayed only afterwards, so particles spawned
         * from them are not moved this tick.
         */
        void integrate(Level level, PyroBeamStyle style) {
            tick++;
            impacts = 0;
            float drag = source.drag;
            float buoyancy = source.buoyancy;

            for (int i = 0; i < CAP; i++) {
                int l = life[i];
                if (l == 0) continue;
                if (++age[i] >= l) { kill(i); continue; }
                byte k = kind[i];
                // Glows only age.
                if (k == KIND_IMPACT_GLOW) continue;

                // Carry is used once, on the first step after launch.
                double dx = vx[i] + cx[i], dy = vy[i] + cy[i], dz = vz[i] + cz[i];
                cx[i] = cy[i] = cz[i] = 0f;

                // Splashes skip collision and lose 12% speed per tick.
                if (k == KIND_SPLASH) {
                    px[i] += dx; py[i] += dy; pz[i] += dz;
                    vx[i] *= SPLASH_DRAG; vy[i] *= SPLASH_DRAG; vz[i] *= SPLASH_DRAG;
                    continue;
                }
                if (!sweep(level, i, dx, dy, dz)) continue;
                px[i] += dx; py[i] += dy; pz[i] += dz;
                vx[i] *= drag;
                // Buoyancy is added after drag, so a beam particle's vertical speed tends toward
                // 0.007 / (1 - 0.985), about 0.47 blocks per tick.
                vy[i] = vy[i] * drag + buoyancy;
                vz[i] *= drag;
            }

            for (int n = 0; n < impacts; n++) {
                emitter.impact(ix[n], iy[n], iz[n], ivx[n], ivy[n], ivz[n],
                        iLeft[n], iSeed[n], iSize[n]);
                style.impact(emitter, iKind[n]);
            }
        }

        /**
         * Block results take priority; a point inside the target hull counts as SOLID, and water
         * is reported only from blocks.
         */
        private int obstacle(Level level, double x, double y, double z) {
            int r = probe(level, x, y, z);
            if (r != FREE) return r;
            AABB hull = targetHull;
            return hull != null && hull.contains(x, y, z) ? SOLID : FREE;
        }

        /** @return false if the particle was killed by water or an obstacle along the step. */
        private boolean sweep(Level level, int i, double dx, double dy, double dz) {
            // Samples the step at n evenly spaced fractions, e.g. a length of 1.0 gives n = 3 at
            // 1/3, 2/3 and 1. lo tracks the last free fraction. Water kills the particle without
            // an impact. A solid hit is bisected between lo and hi, with water treated as free
            // during bisection, and the impact is recorded at lo, on the free side.
            double x = px[i], y = py[i], z = pz[i];
            int n = Math.max(1, Mth.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / SWEEP_STEP));
            double lo = 0, hi;
            for (int s = 1; s <= n; s++) {
                double f = (double) s / n;
                int r = obstacle(level, x + dx * f, y + dy * f, z + dz * f);
                if (r == FREE) { lo = f; continue; }
                if (r == WATER) { kill(i); return false; }
                hi = f;
                for (int b = 0; b < SWEEP_BISECT; b++) {
                    double mid = (lo + hi) * 0.5;
                    if (obstacle(level, x + dx * mid, y + dy * mid, z + dz * mid) == SOLID) hi = mid;
                    else lo = mid;
                }
                if (impacts < IMPACT_CAP) {
                    int m = impacts++;
                    ix[m] = x + dx * lo; iy[m] = y + dy * lo; iz[m] = z + dz * lo;
                    ivx[m] = vx[i]; ivy[m] = vy[i]; ivz[m] = vz[i];
                    iKind[m] = kind[i]; iLeft[m] = left[i]; iSeed[m] = seed[i]; iSize[m] = size[i];
                }
                kill(i);
                return false;
            }
            return true;
        }

        /**
         * Only called on occupied slots, which keeps live equal to the number of nonzero lives.
         */
        private void kill(int i) { life[i] = 0; live--; }

        /**
         * If none of the 8 probed slots is free, the slot at head is overwritten even though it is
         * live. In that case live is unchanged, because only a free slot increments it. life 1 is
         * a placeholder that callers overwrite.
         */
        int claim() {
            int i = head, k = 0, probe = head;
            while (k < CLAIM_PROBE) {
                if (life[probe] == 0) { i = probe; break; }
                k++;
                probe = (probe + 1) % CAP;
            }
            head = (i + 1) % CAP;
            if (life[i] == 0) live++;
            life[i] = 1;
            age[i] = 0;
            cx[i] = 0; cy[i] = 0; cz[i] = 0;
            return i;
        }
    }

    /**
     * Spawn cursor for one buffer. nozzle or impact sets the origin, aim, carry and slot, and the
     * style's launch, place and splash calls then read them.
     */
    public static final class Emitter {
        private final Buffer b;
        private double ox, oy, oz;
        private float ax, ay, az;
        private float kx, ky, kz;
        private int slot;
        private boolean left;
        private float handFlow;
        private int seedBase;
        private float impactSize;
        private int launched;

        Emitter(Buffer b) { this.b = b; }

        void nozzle(Vec3 origin, Vec3 aim, Vec3 carry, int slot, float flow) {
            ox = origin.x; oy = origin.y; oz = origin.z;
            ax = (float) aim.x; ay = (float) aim.y; az = (float) aim.z;
            kx = (float) carry.x; ky = (float) carry.y; kz = (float) carry.z;
            this.slot = slot;
            left = slot == 0 || slot == 2;
            handFlow = flow;
            // Mixes entity, tick and slot so each nozzle gets a different seed base every tick.
            seedBase = b.entityId * 7919 + b.tick * 104729 + slot * 31;
            impactSize = 1.0f;
            launched = 0;
        }

        /**
         * Slots 2 and 3 are feet, 0 and 1 hands.
         */
        public boolean foot() { return slot >= 2; }

        void impact(double x, double y, double z, float vx, float vy, float vz,
                    boolean left, int seed, float size) {
            ox = x; oy = y; oz = z;
            float len = Mth.sqrt(vx * vx + vy * vy + vz * vz);
            // A particle that hit while nearly motionless aims its impact straight down.
            if (len < 1.0e-4f) { ax = 0; ay = -1; az = 0; }
            else { ax = vx / len; ay = vy / len; az = vz / len; }
            kx = 0; ky = 0; kz = 0;
            // Impacts map to slot 0 or 1, so they share the hands' emitAcc accumulators.
            slot = left ? 0 : 1;
            this.left = left;
            handFlow = 1.0f;
            seedBase = seed * 31 + 93;
            impactSize = size;
            launched = 0;
        }

        public Buffer buffer() { return b; }
        public boolean left() { return left; }
        public float impactSize() { return impactSize; }
        public int tick() { return b.tick; }

        /**
         * Adds the rate to the slot's accumulator and returns the whole part, e.g. 0.5 plus 2.3
         * gives 2.8, which returns 2 and keeps 0.8.
         */
        public int owed(float perTick) {
            float acc = b.emitAcc[slot] + perTick;
            int n = (int) acc;
            b.emitAcc[slot] = acc - n;
            return n;
        }

        /**
         * Fires at most once every everyTicks ticks per channel, e.g. last 10 and every 3: ticks
         * 11 and 12 return false and 13 returns true. Channels are masked to 0 to 7, so 9 shares
         * with 1.
         */
        public boolean throttle(int channel, int everyTicks) {
            int c = channel & 7;
            if (b.tick - b.throttleLast[c] < everyTicks) return false;
            b.throttleLast[c] = b.tick;
            return true;
        }

        public float density() { return DENSITY; }

        public float speed() { return b.source.speed(); }

        public RandomSource rng() { return b.rng; }

        /**
         * Returns -1 once emitCap particles have been launched since the last nozzle or impact
         * call. Speed is the source speed times scale, hand flow and a 0.75 to 1.35 factor.
         */
        public int launch(byte kind, float speedScale, float jitter, float swayScale,
                          boolean earlyDeath) {
            if (launched >= b.source.emitCap) return -1;
            launched++;
            RandomSource r = b.rng;

            float v = speed() * speedScale * handFlow * (SPEED_MIN + SPEED_SPAN * r.nextFloat());

            float ux, uy, uz;
            // The helper axis avoids being nearly parallel to the aim. The two cross products give
            // p1 and p2, both perpendicular to the aim; p2 is unit length when the aim is.
            if (Math.abs(ay) > 0.9f) { ux = 1; uy = 0; uz = 0; }
            else { ux = 0; uy = 1; uz = 0; }
            float p1x = ay * uz - az * uy, p1y = az * ux - ax * uz, p1z = ax * uy - ay * ux;
            float p1l = Mth.sqrt(p1x * p1x + p1y * p1y + p1z * p1z);
            p1x /= p1l; p1y /= p1l; p1z /= p1l;
            float p2x = ay * p1z - az * p1y, p2y = az * p1x - ax * p1z, p2z = ax * p1y - ay * p1x;

            float j = jitter;
            // Each jitter offset is uniform in [-jitter, jitter] along one perpendicular.
            float j1 = (r.nextFloat() - 0.5f) * 2f * j, j2 = (r.nextFloat() - 0.5f) * 2f * j;

            int i = b.claim();
            b.kind[i] = kind;
            b.left[i] = left;
            b.seed[i] = seedBase + i * 374761 + r.nextInt(1 << 20);
            b.px[i] = ox; b.py[i] = oy; b.pz[i] = oz;
            b.vx[i] = ax * v + p1x * j1 + p2x * j2;
            b.vy[i] = ay * v + p1y * j1 + p2y * j2;
            b.vz[i] = az * v + p1z * j1 + p2z * j2;
            // Copies the nozzle's carry so the first step keeps up with the hand.
            b.cx[i] = kx; b.cy[i] = ky; b.cz[i] = kz;

            int l;
            // Jets draw lifeMin to lifeMin+lifeSpan. Beams use rangeLife, and earlyDeath then
            // shortens a quarter of them to 60 to 90%.
            if (b.source.lifeMin > 0) l = b.source.lifeMin + r.nextInt(b.source.lifeSpan + 1);
            else l = rangeLife(v);
            if (earlyDeath && r.nextFloat() < EARLY_DEATH_CHANCE)
                l = Math.round(l * (EARLY_DEATH_MIN + EARLY_DEATH_SPAN * r.nextFloat()));
            // Clamped to 2 to 40 ticks.
            b.life[i] = Mth.clamp(l, 2, MAX_LIFE);

            personality(i, r);
            // The wander direction is a random angle in the plane perpendicular to the aim.
            float sa = r.nextFloat() * 6.2832f;
            float c = Mth.cos(sa), s = Mth.sin(sa);
            b.wx[i] = p1x * c + p2x * s;
            b.wy[i] = p1y * c + p2y * s;
            b.wz[i] = p1z * c + p2z * s;
            b.wAmp[i] = swayScale * WANDER * (WANDER_AMP_MIN + WANDER_AMP_SPAN * r.nextFloat());
            b.wFreq[i] = WANDER_FREQ_MIN + WANDER_FREQ_SPAN * r.nextFloat();
            b.wPhase[i] = r.nextFloat() * 6.2832f;
            return i;
        }

        /**
         * Stationary particle at the origin with a caller-given life (at least 2) and size, no
         * wander and a fixed spin. Unlike launch, it does not check emitCap.
         */
        public int place(byte kind, int life, float size) {
            int i = b.claim();
            b.kind[i] = kind;
            b.left[i] = left;
            b.seed[i] = seedBase + i * 374761;
            b.px[i] = ox; b.py[i] = oy; b.pz[i] = oz;
            b.vx[i] = 0f; b.vy[i] = 0f; b.vz[i] = 0f;
            b.life[i] = Math.max(2, life);
            b.size[i] = size;
            b.tierBias[i] = 0;
            b.spin[i] = 0.2f;
            b.ang0[i] = b.rng.nextFloat() * 6.2832f;
            b.axis[i] = 1;
            b.wAmp[i] = 0f;
            return i;
        }

        /**
         * Each direction is a random offset biased against the aim by 0.7 of it, then normalised.
         * Each particle starts 0.12 blocks out along that direction and lives 4 or 5 ticks with
         * doubled spin.
         */
        public void splash(int count, float speed) {
            RandomSource r = b.rng;
            for (int n = 0; n < count; n++) {
                double sx = (r.nextFloat() - 0.5f) * 2f,
                       sy = r.nextFloat() * 0.9f,
                       sz = (r.nextFloat() - 0.5f) * 2f;
                double dx = sx - ax * 0.7, dy = sy - ay * 0.7, dz = sz - az * 0.7;
                double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A near-zero direction falls back to the reversed aim.
                if (len < 1.0e-2) { dx = -ax; dy = -ay; dz = -az; len = 1; }
                float v = speed * (SPLASH_SPEED_MIN + SPLASH_SPEED_SPAN * r.nextFloat());

                int i = b.claim();
                b.kind[i] = KIND_SPLASH;
                b.left[i] = left;
                b.seed[i] = seedBase + i * 374761 + n * 7;
                b.px[i] = ox + dx / len * 0.12;
                b.py[i] = oy + dy / len * 0.12;
                b.pz[i] = oz + dz / len * 0.12;
                b.vx[i] = (float) (dx / len * v);
                b.vy[i] = (float) (dy / len * v);
                b.vz[i] = (float) (dz / len * v);
                b.life[i] = SPLASH_LIFE + (r.nextFloat() < 0.5f ? 1 : 0);
                personality(i, r);
                b.spin[i] *= 2.0f;
                b.wAmp[i] = 0f;
            }
        }

        /**
         * Random size, tierBias, signed spin of 0.12 to 0.30, start angle and axis 0 to 2.
         */
        private void personality(int i, RandomSource r) {
            b.size[i] = SIZE_MIN + SIZE_SPAN * r.nextFloat();
            float flick = r.nextFloat();
            b.tierBias[i] = flick < TIER_HOT_CHANCE ? (byte) 1
                    : flick > 1f - TIER_COOL_CHANCE ? (byte) -1 : 0;
            b.spin[i] = (0.12f + 0.18f * r.nextFloat()) * (r.nextBoolean() ? 1f : -1f);
            b.ang0[i] = r.nextFloat() * 6.2832f;
            b.axis[i] = (byte) r.nextInt(3);
        }

        /**
         * Solves v(1-d^n)/(1-d) = 20 for n, the ticks a particle needs to cover 20 blocks under
         * drag d. For the beam, d = 0.985 and v = 1.15 give arg 0.739 and n about 20.02, so 21.
         * For v of 0.3 or less, arg is at most 0, so MAX_LIFE is returned.
         */
        private int rangeLife(float v) {
            double arg = 1.0 - 20.0 * (1.0 - b.source.drag) / v;
            if (arg <= 0) return MAX_LIFE;
            return (int) Math.ceil(Math.log(arg) / b.source.logDrag);
        }
    }
}
