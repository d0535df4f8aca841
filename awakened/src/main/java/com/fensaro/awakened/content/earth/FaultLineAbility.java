package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.Terrain;
import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.net.FaultSteerPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <b>Fault Line</b> — the earth fractures along a line ahead of the caster, raising a row of stone
 * spikes one step per tick. Each target struck along the line takes damage once and is thrown up
 * and forward. The wave runs a mastery-scaled number of steps and dies where no floor can be found.
 *
 * <p><b>Steer (Shift)</b> — cast while sneaking and the line leans toward where you look each tick.
 *
 * <p><b>Detonate (secondary)</b> — while a steered line runs, the secondary action raises a ring of
 * spikes around its front, hurls everything nearby outward and ends the line.
 */
public final class FaultLineAbility extends Ability {
    private static final float DAMAGE = 9F;
    private static final float KNOCK_UP_BASE = 0.7F; // × mat.liftFactor()
    private static final float KNOCK_BACK = 0.5F;

    /** Forward distance the line's front advances each tick. */
    private static final double STEP = 1.1;
    /** How far ahead of the body the line opens. */
    private static final double START_OFFSET = 1.0;
    /** The line's length in steps before mastery scaling. */
    private static final int STEPS = 12;
    /** Per-tick blend toward the look direction while Shift steers the line. */
    private static final double STEER_RATE = 0.35;

    private static final double SPIKE_W = 1.0;
    private static final double SPIKE_H = 1.7;
    private static final int SPIKE_LIFE = 22;
    private static final double HIT_RADIUS = 1.6;
    private static final int CLIMB = 2;
    private static final int DROP = 4;

    /** Detonation ring. */
    private static final int CROWN_SPIKES = 8;     // ring around the line's front
    private static final double CROWN_RADIUS = 2.6;
    private static final double CROWN_H = 2.6;
    private static final int CROWN_LIFE = 30;
    private static final float CROWN_DAMAGE = 12F;
    private static final float CROWN_UP = 0.85F;
    private static final double CROWN_BACK = 0.7;

    private static final class Wave {
        final Vec3 origin; Vec3 dir; Vec3 front;
        final EarthMaterial mat;
        final int steps;
        final boolean steered;
        final Set<UUID> hit = new HashSet<>();
        int step;
        Wave(Vec3 origin, Vec3 dir, EarthMaterial mat, int steps, boolean steered) {
            this.origin = origin;
            this.dir = dir;
            this.front = origin;
            this.mat = mat;
            this.steps = steps;
            this.steered = steered;
        }
    }

    private final Map<UUID, Wave> waves = playerState();

    public FaultLineAbility() {
        super("fault_line", 28, 5);
    }

    @Override protected boolean cancelsOnDimensionChange() { return true; }

    @Override public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(DAMAGE).build();
    }

    /** Realistic mode: needs solid footing under the caster. */
    @Override public boolean requiresFootingWhenRealistic() { return true; }

    @Override public boolean activate(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal part, so the line falls back to
        // +Z instead of normalizing a near-zero vector.
        dir = dir.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : dir.normalize();

        EarthMaterial mat = EarthMaterial.under(player);
        // The scaled length is rounded to whole steps; for example, 15.4 becomes 15 steps.
        int steps = Math.round(MasteryScaling.scaled(STEPS, player));
        boolean steered = player.isShiftKeyDown();
        // Start the line just ahead of the body, at the floor.
        Vec3 ahead = player.position().add(dir.x * START_OFFSET, 0, dir.z * START_OFFSET);
        double y = Terrain.floorNear(player.level(), ahead.x, ahead.z, player.getY(), CLIMB, DROP);
        // With no floor near the opening point, the line starts at body height; the first step's
        // floor search can still end it.
        Vec3 origin = Double.isNaN(y) ? ahead : new Vec3(ahead.x, y, ahead.z);
        // Only one wave runs per player, and a new cast replaces any running one.
        Wave prev = waves.put(player.getUUID(),
                new Wave(origin, dir, mat, steps, steered));
        // A replaced steered wave releases the client's steer mode unless the new wave keeps it.
        if (prev != null && prev.steered && !steered) setSteerClient(player, false);
        // Sent on every steered cast, even when the replaced wave was already steered.
        if (steered) setSteerClient(player, true);
        EarthFx.faultStomp(player.level(), player.position(), mat);
        return true;
    }

    @Override public void serverTick(ServerPlayer player) {
        Wave w = waves.get(player.getUUID());
        if (w == null) return;
        ServerLevel level = player.level();

        // The step is counted before the check, so the front advances exactly `steps` times; with
        // 12 steps, ticks 1–12 raise spikes and tick 13 ends the wave.
        if (++w.step > w.steps) { endWave(player, w); return; }
        // Steering comes before the advance, so this tick's step already uses the bent direction.
        if (w.steered) steerToward(player, w);

        Vec3 prev = w.front;
        double fx = prev.x + w.dir.x * STEP, fz = prev.z + w.dir.z * STEP;
        // The floor is searched from the previous front's height, so each step can climb up to
        // CLIMB or drop up to DROP; a bigger change ends the line.
        double fy = Terrain.floorNear(level, fx, fz, prev.y, CLIMB, DROP);
        if (Double.isNaN(fy)) { endWave(player, w); return; } // no floor within reach: line dies

        Vec3 front = new Vec3(fx, fy, fz);
        w.front = front;
        Block block = w.mat.state().getBlock();
        EarthFx.faultTear(level, prev, front, w.mat);

        // Main spike at the new front.
        double hMain = SPIKE_H + level.random.nextDouble() * 1.0;
        StoneConstructEntity.spawn(level, front, block, (float) SPIKE_W, (float) hMain, SPIKE_LIFE,
                level.random.nextFloat() * 90f);
        EarthFx.faultSpike(level, front, w.mat);
        // Smaller shards flanking it on both sides.
        Vec3 side = new Vec3(-w.dir.z, 0, w.dir.x);
        for (int s = -1; s <= 1; s += 2) {
            double off = SPIKE_W * (0.5 + level.random.nextDouble() * 0.4);
            double px = fx + side.x * off * s, pz = fz + side.z * off * s;
            double hShard = SPIKE_H * 0.5 + level.random.nextDouble() * 0.7;
            double wShard = SPIKE_W * (0.5 + level.random.nextDouble() * 0.4);
            // Shards search a narrower band (1 up, 2 down) around the new front; a shard with no
            // floor is skipped and does not end the line.
            double py = Terrain.floorNear(level, px, pz, fy, 1, DROP / 2);
            if (!Double.isNaN(py))
                StoneConstructEntity.spawn(level, new Vec3(px, py, pz), block,
                        (float) wShard, (float) hShard, SPIKE_LIFE,
                        level.random.nextFloat() * 90f, false);
        }

        // The line strikes: damage + launch along its advance, once per target.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(front, front).inflate(HIT_RADIUS, 2.0, HIT_RADIUS),
                t -> t != player && t.isAlive() && Harm.allowed(player, t))) {
            // Hit boxes of consecutive steps overlap (radius 1.6 against a 1.1 step), so the hit
            // set keeps each target to one strike per wave.
            if (!w.hit.add(e.getUUID())) continue;
            boolean dealt = Dmg.hurt(e, level, Dmg.by(player, DamageTypes.FALLING_BLOCK),
                    MasteryScaling.scaledDamage(DAMAGE, player, balanceKey()));
            // A target already rising faster keeps its own upward speed.
            double up = Math.max(e.getDeltaMovement().y, KNOCK_UP_BASE * w.mat.liftFactor());
            // Knockback is added to the target's current horizontal motion rather than replacing
            // it.
            e.setDeltaMovement(e.getDeltaMovement().x + w.dir.x * KNOCK_BACK, up,
                    e.getDeltaMovement().z + w.dir.z * KNOCK_BACK);
            e.hurtMarked = true;
            w.mat.stagger(e);
            // Knockback and stagger apply even when the damage is refused, but mastery is awarded
            // only for damage dealt.
            if (dealt) MasterySystem.award(player, MasteryReason.HIT, e);
        }
    }

    /** Secondary action 6 detonates a running steered line at its current front and ends it. */
    @Override public void onSecondaryAction(ServerPlayer player, int action) {
        if (action != AbilityActionPayload.DETONATE) return;
        Wave w = waves.get(player.getUUID());
        // Unsteered lines cannot be detonated, and the action is ignored while no wave runs.
        if (w != null && w.steered) {
            detonate(player, w);
            endWave(player, w);
        }
    }

    private void detonate(ServerPlayer player, Wave w) {
        ServerLevel level = player.level();
        Vec3 c = w.front; // the burst centres where the line had got to
        Block block = w.mat.state().getBlock();
        for (int i = 0; i < CROWN_SPIKES; i++) {
            // With eight spikes, they sit 45° apart.
            double a = (Math.PI * 2 * i) / CROWN_SPIKES;
            double px = c.x + Math.cos(a) * CROWN_RADIUS, pz = c.z + Math.sin(a) * CROWN_RADIUS;
            double h = CROWN_H + level.random.nextDouble() * 0.8;
            double py = Terrain.floorNear(level, px, pz, c.y, CLIMB, DROP);
            if (!Double.isNaN(py))
                StoneConstructEntity.spawn(level, new Vec3(px, py, pz), block,
                        1.0f, (float) h, CROWN_LIFE, level.random.nextFloat() * 90f);
        }
        EarthFx.faultCrown(level, c, w.mat);

        // The crown throws everything nearby outward and up.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(CROWN_RADIUS + 1.0, 2.5, CROWN_RADIUS + 1.0),
                t -> t != player && t.isAlive() && Harm.allowed(player, t))) {
            boolean dealt = Dmg.hurt(e, level, Dmg.by(player, DamageTypes.FALLING_BLOCK),
                    MasteryScaling.scaledDamage(CROWN_DAMAGE, player, balanceKey()));
            Vec3 away = e.position().subtract(c);
            // A target standing on the centre is thrown along the line's direction instead.
            away = away.lengthSqr() > 1e-4 ? away.normalize() : w.dir;
            double up = Math.max(e.getDeltaMovement().y, CROWN_UP * w.mat.liftFactor());
            // Unlike the line strike, this replaces horizontal motion instead of adding to it.
            e.setDeltaMovement(away.x * CROWN_BACK, up, away.z * CROWN_BACK);
            e.hurtMarked = true;
            w.mat.stagger(e);
            if (dealt) MasterySystem.award(player, MasteryReason.HIT, e);
        }
    }

    /** Bend the travel direction toward where the caster looks (flat), smoothly. */
    private static void steerToward(ServerPlayer player, Wave w) {
        Vec3 look = player.getLookAngle();
        Vec3 want = new Vec3(look.x, 0, look.z);
        if (want.lengthSqr() < 1e-4) return;
        want = want.normalize();
        // This blends 35% of the way each tick; from (0,0,1) toward (1,0,0) it gives about
        // (0.47,0,0.88), roughly a 28° turn. Looking exactly backwards yields 0.3 × dir, so the
        // line does not turn at all.
        Vec3 bent = w.dir.add(want.subtract(w.dir).scale(STEER_RATE));
        if (bent.lengthSqr() > 1e-4) w.dir = bent.normalize();
    }

    /** Line ends — by finish, missing floor, or detonation — and steering mode ends with it. */
    private void endWave(ServerPlayer player, Wave w) {
        waves.remove(player.getUUID());
        if (w.steered) setSteerClient(player, false);
    }

    /** Clearing the player also turns off the client's steer mode. */
    @Override public void clearPlayer(ServerPlayer player) {
        // The wave is read first so that a steered line still releases the client's steer mode.
        Wave w = waves.get(player.getUUID());
        if (w != null && w.steered) setSteerClient(player, false);
        super.clearPlayer(player);
    }

    private static void setSteerClient(ServerPlayer player, boolean live) {
        PacketDistributor.sendToPlayer(player, new FaultSteerPayload(live));
    }
}
