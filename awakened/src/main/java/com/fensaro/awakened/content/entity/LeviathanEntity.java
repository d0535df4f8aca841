/*
 * Runs a two-cannon boss on top of AwakenedBossEntity. The body owns two BossPart hitboxes that
 * tick moves onto the shoulders, and hits on them arrive in hurtPart, which turns per-cannon
 * health into synced damage states. On the server, customServerAiStep picks one move at a time
 * through the MoveScheduler: a brace when the target is close or both cannons are gone, otherwise
 * salvo and beam in turn. tickMove then plays that move out. The live cannon count, read from the
 * synced states, sets bolt count, sweep length and arc; cannon health is saved and the states
 * rebuilt on load.
 */
package com.fensaro.awakened.content.entity;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.content.entity.boss.AwakenedBossEntity;
import com.fensaro.awakened.content.entity.boss.BossDefenses;
import com.fensaro.awakened.content.entity.boss.MoveScheduler;
import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * The Leviathan: the armored walker the Siege Altar summons. Two shoulder cannons are their own
 * hitboxes ({@link BossPart}) that can be shot apart; each live cannon adds bolts to the salvo
 * and reach to the sweeping beam, and a target that crowds its legs gets the brace stomp.
 *
 * <p>The phase is the current move (salvo, beam, brace, death) and its progress runs 0..1
 * through the move's windup and strike, so the model can play it in step.
 */
public final class LeviathanEntity extends AwakenedBossEntity implements MultipartThreat {

    /**
     * Move ids written through setAction and read back by getPhase, so the model can key its
     * animation on them.
     */
    public static final byte PHASE_SALVO = 1;
    public static final byte PHASE_BEAM = 2;
    public static final byte PHASE_BRACE = 3;
    public static final byte PHASE_DEATH = 4;

    /** Cannon states: intact, scarred, damaged, destroyed (3 and up). */
    public static final byte CANNON_INTACT = 0;
    /**
     * Any state at or above this counts as a dead cannon in aliveCannons, hurtPart and the firing
     * loops; cannonState never returns more than 3.
     */
    public static final byte CANNON_DESTROYED = 3;

    /**
     * Synced cannon states, so clients see each cannon's damage while the health floats stay on
     * the server.
     */
    private static final EntityDataAccessor<Byte> DATA_CANNON_R = SynchedEntityData.defineId(LeviathanEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_CANNON_L = SynchedEntityData.defineId(LeviathanEntity.class, EntityDataSerializers.BYTE);

    private static final BossDefenses.Profile DEFENSE_PROFILE = new BossDefenses.Profile(64.0, 40.0f, 6.0, 120);

    /** Sideways and vertical offset of each cannon from the feet. */
    private static final double CANNON_SIDE = 2.6;
    private static final double CANNON_HEIGHT = 6.6;
    /** The brace stomp answers targets inside this range. */
    private static final double BRACE_RANGE = 8.0;
    /**
     * The beam is drawn and hits out to this many blocks; BEAM_HALF_WIDTH is the line's radius
     * before half a player's width is added.
     */
    private static final double BEAM_RANGE = 36.0;
    private static final double BEAM_HALF_WIDTH = 1.3;
    /**
     * Length of the death sequence handed to the base class through deathDuration; deathBeat's
     * last scripted beat falls at 90.
     */
    private static final int DEATH_TICKS = 100;

    /**
     * Owns the current move's timing; its tick runs before moves.active() is read in each server
     * step.
     */
    private final MoveScheduler<LeviathanEntity> moves = new MoveScheduler<>(this);
    /**
     * Index 0 is the right cannon and 1 the left, matching cannonHp, the synced states and
     * cannonPos.
     */
    private final BossPart<LeviathanEntity>[] cannons;
    /**
     * Server-side health of each cannon, lowered by hurtPart and saved; every write is followed by
     * deriving the synced state with cannonState, which keeps the two in step.
     */
    private final float[] cannonHp = {maxCannonHp(), maxCannonHp()};
    /**
     * Tick count before which no new move is chosen; the first move can start no sooner than tick
     * 60.
     */
    private int nextMoveAt = 60;
    /**
     * Which ranged move comes next; starting false makes the first ranged move a salvo.
     */
    private boolean beamNext;

    @SuppressWarnings("unchecked")
    public LeviathanEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level, Component.translatable("entity.awakened.leviathan"), BossEvent.BossBarColor.YELLOW,
                BossEvent.BossBarOverlay.NOTCHED_12);
        // Each part is a 1.6 by 1.6 box; tick places it so its vertical middle sits on the muzzle.
        this.cannons = new BossPart[] {
                new BossPart<>(this, "cannon_right", 1.6f, 1.6f),
                new BossPart<>(this, "cannon_left", 1.6f, 1.6f)};
        xpReward = 120;
        // Together with the empty checkDespawn, keeps the boss in the world when no player is
        // near.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 700.0)
                .add(Attributes.ATTACK_DAMAGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.22)
                .add(Attributes.ARMOR, 16.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    /** Salvo telegraph: 30 ticks, 6 fewer per tier. */
    public static int salvoWindupTicks(int escalation) {
        // Tier is clamped to 1..3, so the windup is 30, 24 or 18 ticks and never drops below 18
        // whatever escalationPhase reports.
        return 30 - 6 * (Mth.clamp(escalation, 1, 3) - 1);
    }

    /** Beam charge: 40 ticks, 8 fewer per tier. */
    public static int beamWindupTicks(int escalation) {
        // With the same clamp the charge is 40, 32 or 24 ticks.
        return 40 - 8 * (Mth.clamp(escalation, 1, 3) - 1);
    }

    /** Sweep length with {@code alive} working cannons (none sweep without a cannon). */
    public static int beamSweepTicks(int alive) {
        // One cannon sweeps for 30 ticks and two for 40; zero or a negative count gives 0, which
        // sweepBeam treats as no sweep.
        return alive <= 0 ? 0 : 20 + 10 * alive;
    }

    /** Sweep arc in degrees with {@code alive} working cannons. */
    public static float beamArcDegrees(int alive) {
        // One cannon covers 90 degrees and two cover 120, centred on the heading.
        return alive <= 0 ? 0f : 60f + 30f * alive;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Both cannons start intact; readAdditionalSaveData overwrites these from saved health.
        builder.define(DATA_CANNON_R, CANNON_INTACT);
        builder.define(DATA_CANNON_L, CANNON_INTACT);
    }

    /** The move in progress: {@link #PHASE_SALVO} .. {@link #PHASE_DEATH}, or 0. */
    public byte getPhase() {
        return getAction();
    }

    /** 0..1 through the current move. */
    public float getPhaseProgress() {
        return getActionProgress();
    }

    /** State of cannon {@code index} (0 right, 1 left). */
    public byte getCannonState(int index) {
        // Any index other than 0 reads the left cannon.
        return this.entityData.get(index == 0 ? DATA_CANNON_R : DATA_CANNON_L);
    }

    private int aliveCannons() {
        // Counts the cannons below CANNON_DESTROYED, giving 0, 1 or 2.
        return (getCannonState(0) < CANNON_DESTROYED ? 1 : 0) + (getCannonState(1) < CANNON_DESTROYED ? 1 : 0);
    }

    @Override
    protected BossDefenses.Profile defenseProfile() {
        return DEFENSE_PROFILE;
    }

    /**
     * Left empty so the base despawn check never runs for the boss.
     */
    @Override
    public void checkDespawn() {
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // The melee goal keeps the walker closing on its target between moves; true keeps it
        // pursuing without sight.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 0.9D, true));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 32.0F));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // false lets the nearest player be picked without line of sight.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // ---- The cannons as parts ----

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        // Returns the live array, so the parts the engine sees are the same objects hurtPart
        // compares against.
        return cannons;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // Parts take the ids right after the body, as the client expects.
        for (int i = 0; i < cannons.length; i++) {
            cannons[i].setId(id + i + 1);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Runs after the body's tick, so the parts follow the body's movement and turning.
        for (int i = 0; i < cannons.length; i++) {
            Vec3 at = cannonPos(i);
            // Lowering by 0.8, half the part height, centres the box on the muzzle point.
            cannons[i].setPos(at.x, at.y - 0.8, at.z);
        }
    }

    /** Muzzle centre of cannon {@code index}, turned with the body. */
    private Vec3 cannonPos(int index) {
        // The right cannon (0) sits at -CANNON_SIDE along the sideways axis and the left at
        // +CANNON_SIDE.
        double side = index == 0 ? -CANNON_SIDE : CANNON_SIDE;
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        // cos and sin of the body yaw give the sideways axis; at yaw 0 the right muzzle sits 2.6
        // blocks toward negative x and 6.6 blocks up.
        return position().add(Mth.cos(yaw) * side, CANNON_HEIGHT, Mth.sin(yaw) * side);
    }

    @Override
    public boolean hurtPart(BossPart<?> part, ServerLevel level, DamageSource source, float amount) {
        // Any part other than cannons[0] is treated as the left cannon.
        int index = part == cannons[0] ? 0 : 1;
        if (getCannonState(index) >= CANNON_DESTROYED) {
            // A wreck passes half the hit on to the hull.
            return hurtServer(level, source, amount * 0.5f);
        }
        // Health floors at zero, so overkill does not carry over.
        cannonHp[index] = Math.max(0f, cannonHp[index] - amount);
        byte state = cannonState(cannonHp[index]);
        // Sync and effects run only when the state changes; a single heavy hit can jump from
        // intact straight to destroyed and still gets the destruction effects.
        if (state != getCannonState(index)) {
            this.entityData.set(index == 0 ? DATA_CANNON_R : DATA_CANNON_L, state);
            Vec3 at = cannonPos(index);
            Fx.burst(level, ParticleTypes.LARGE_SMOKE, at, 20, 0.6, 0.05);
            if (state >= CANNON_DESTROYED) {
                Fx.burst(level, ParticleTypes.EXPLOSION_EMITTER, at, 1, 0, 0);
                Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f, 0.7f);
                Fx.shake(level, at, 24.0, 0.3f, 0, 12);
            }
        }
        // The hull feels the configured share of every cannon hit.
        hurtServer(level, source, amount * Config.LEVIATHAN_CANNON_BLEED.get().floatValue());
        // A live cannon always reports the hit as landed, whatever the hull call returned.
        return true;
    }

    /** Each cannon's full health, as configured. */
    private static float maxCannonHp() {
        return Config.LEVIATHAN_CANNON_HP.get().floatValue();
    }

    /**
     * Maps the remaining health fraction to a state: above 0.66 intact, above 0.33 state 1, above
     * 0 state 2, and 0 or less destroyed; 50 of 100 gives 0.5 and state 1.
     */
    private static byte cannonState(float hp) {
        float frac = hp / maxCannonHp();
        return (byte) (frac <= 0f ? 3 : frac <= 0.33f ? 2 : frac <= 0.66f ? 1 : 0);
    }

    // ---- Moves ----

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // The scheduler advances before active() is read, so a move that ends this tick frees the
        // boss to choose again at once.
        moves.tick();
        if (moves.active()) {
            tickMove(level);
            return;
        }
        LivingEntity target = getTarget();
        // Waits for a live target and for the cooldown set at the last move start.
        if (target == null || !target.isAlive() || tickCount < nextMoveAt) {
            return;
        }
        moves.face(moves.yawTo(target.position()));
        int tier = escalationPhase();
        int alive = aliveCannons();
        // Squared distances: within 8 blocks (64), or with no live cannon, the brace is used, so a
        // disarmed Leviathan only stomps; a brace leaves the salvo and beam alternation untouched.
        if (distanceToSqr(target) <= BRACE_RANGE * BRACE_RANGE || alive == 0) {
            moves.start(PHASE_BRACE, 20, 10, true);
            Fx.sound(level, position(), SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 1.6f, 0.6f);
        } else if (beamNext) {
            // sweepBeam measures sweep progress against the same beamSweepTicks value passed here.
            moves.start(PHASE_BEAM, beamWindupTicks(tier), beamSweepTicks(alive), true);
            Fx.sound(level, position(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 2.0f, 0.6f);
        } else {
            moves.start(PHASE_SALVO, salvoWindupTicks(tier), 12, true);
            Fx.sound(level, position(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0f, 0.5f);
        }
        // Ranged moves alternate between salvo and beam.
        if (distanceToSqr(target) > BRACE_RANGE * BRACE_RANGE && alive > 0) beamNext = !beamNext;
        // Cooldown from this start: 40 ticks at tier 1, 32 at tier 2, 24 at tier 3; the tier is
        // not clamped here.
        nextMoveAt = tickCount + 40 - 8 * (tier - 1);
    }

    private void tickMove(ServerLevel level) {
        byte phase = getPhase();
        // The beam does its work on every recover tick rather than at a single latched event.
        if (phase == PHASE_BEAM && isInRecover()) {
            sweepBeam(level);
            return;
        }
        // On ticks where latchMoveEvent returns false, live cannons charge unless the move is a
        // brace; when it returns true, the salvo or stomp fires.
        if (!latchMoveEvent()) {
            // Charging cannons glow through the windup.
            if (phase != PHASE_BRACE) {
                for (int i = 0; i < 2; i++) {
                    if (getCannonState(i) < CANNON_DESTROYED) Fx.burst(level, Fx.OPTIC_RED, cannonPos(i), 2, 0.3, 0);
                }
            }
            return;
        }
        if (phase == PHASE_SALVO) {
            fireSalvo(level);
        } else if (phase == PHASE_BRACE) {
            // The stomp reuses BRACE_RANGE as its radius, so it reaches any target close enough to
            // have triggered it.
            ThreatMoves.shockwave(level, this, BRACE_RANGE, scaleDamage(12f), 0.05f, 80, 1.6, 0.6);
        }
    }

    /** Each live cannon looses 2 + tier bolts at the target. */
    private void fireSalvo(ServerLevel level) {
        LivingEntity target = getTarget();
        // A target lost during the windup drops the volley but not the move.
        if (target == null) return;
        // Per live cannon: 3 bolts at tier 1, so 6 with both cannons; each higher tier adds one
        // per cannon.
        int shots = 2 + escalationPhase();
        for (int i = 0; i < 2; i++) {
            if (getCannonState(i) >= CANNON_DESTROYED) continue;
            Vec3 muzzle = cannonPos(i);
            for (int s = 0; s < shots; s++) {
                KineticProjectile bolt = SuppressorEntity.bolt(this, level, target, 8.0f);
                // Each bolt is placed at the muzzle after SuppressorEntity.bolt returns it and
                // before it is added to the level.
                bolt.setPos(muzzle.x, muzzle.y, muzzle.z);
                level.addFreshEntity(bolt);
            }
            Fx.burst(level, ParticleTypes.FLAME, muzzle, 12, 0.3, 0.1);
        }
        Fx.sound(level, position(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 2.0f, 0.6f);
    }

    /**
     * One tick of the sweep: the beam runs from the cannons along the body's heading turned
     * across the arc, and players near the line are burned every fourth tick.
     */
    private void sweepBeam(ServerLevel level) {
        int alive = aliveCannons();
        // Length and arc are recomputed each tick from the live cannons, so losing a cannon
        // mid-sweep changes both at once, and losing the last stops the sweep.
        int sweep = beamSweepTicks(alive);
        if (sweep <= 0) return;
        // Fraction of the sweep elapsed since the windup ended; with a 30-tick sweep, move tick
        // windup + 15 gives 0.5.
        float sp = (currentMoveTick() - currentWindup()) / (float) sweep;
        // sp from 0 to 1 swings the beam from half the arc on one side of the facing to half on
        // the other: with one cannon, -45 to +45 degrees.
        float yaw = getYRot() + (sp - 0.5f) * beamArcDegrees(alive);
        // The beam starts at cannon height above the body's centre.
        Vec3 from = position().add(0, CANNON_HEIGHT, 0);
        Vec3 aim = committedAim();
        // Pitched down toward where the target stood when the charge began.
        double drop = aim != null ? Mth.clamp((aim.y - from.y) / BEAM_RANGE, -0.6, 0.3) : -0.15;
        // The drop is a slope per block of range clamped to -0.6..0.3: a target 9 blocks below the
        // emitter gives -9/36 = -0.25, and no committed aim gives -0.15.
        Vec3 dir = Vec3.directionFromRotation(0, yaw).add(0, drop, 0).normalize();
        // Marks the line every 1.5 blocks from 2 out to 35.
        for (double d = 2; d < BEAM_RANGE; d += 1.5) {
            Fx.burst(level, ParticleTypes.END_ROD, from.add(dir.scale(d)), 1, 0.05, 0);
        }
        // Damage lands only on ticks divisible by 4, though the beam is drawn every tick.
        if (tickCount % 4 != 0) return;
        Vec3 to = from.add(dir.scale(BEAM_RANGE));
        // The inflated box is a coarse filter; the exact distance test to the line follows.
        AABB box = new AABB(from, to).inflate(BEAM_HALF_WIDTH);
        for (Player p : level.getEntitiesOfClass(Player.class, box, p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            Vec3 mid = p.position().add(0, p.getBbHeight() * 0.5, 0);
            // Projects the player's centre onto the beam and clamps to its length, giving the
            // nearest point on the segment.
            double t = Mth.clamp(mid.subtract(from).dot(dir), 0, BEAM_RANGE);
            // A hit needs that point within the half width plus half the player's width, e.g. 1.3
            // + 0.3 = 1.6 blocks for a 0.6-wide player.
            if (from.add(dir.scale(t)).distanceTo(mid) <= BEAM_HALF_WIDTH + p.getBbWidth() * 0.5) {
                Dmg.hurt(p, level, damageSources().mobAttack(this), scaleDamage(5f));
                p.igniteForSeconds(3);
            }
        }
    }

    @Override
    protected void onEscalate(ServerLevel level, int tier) {
        Fx.sound(level, position(), SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 2.0f, 0.5f);
        Fx.burst(level, ParticleTypes.LAVA, position().add(0, getBbHeight() * 0.6, 0), 30, 1.5, 0.2);
        // From tier 3 the bar turns red.
        if (tier >= 3) {
            bossEvent.setColor(BossEvent.BossBarColor.RED);
        }
    }

    @Override
    protected void onTargetHidden(ServerLevel level, LivingEntity target) {
        // Cover does not stop the brace stomp from shaking the target loose.
        if (!moves.active()) {
            // Starts a brace at any distance, without touching nextMoveAt or the salvo and beam
            // turn.
            moves.start(PHASE_BRACE, 20, 10, true);
        }
    }

    // ---- Death ----

    @Override
    protected int deathDuration() {
        return DEATH_TICKS;
    }

    @Override
    protected void onDeathSequenceStart() {
        // Clears the running move, then sets the death phase so getPhase reads PHASE_DEATH for the
        // model.
        moves.cancel();
        setAction(PHASE_DEATH);
    }

    @Override
    protected void deathBeat(ServerLevel level, int t) {
        // The cannons burst in turn (matching the model's kicks), then the hull.
        if (t == 20 || t == 45) {
            // Beat 20 bursts the right cannon, beat 45 the left.
            Vec3 at = cannonPos(t == 20 ? 0 : 1);
            Fx.burst(level, ParticleTypes.EXPLOSION_EMITTER, at, 1, 0, 0);
            Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f, 0.8f);
        } else if (t == 90) {
            // Beat 90 is the hull's final burst.
            Fx.shake(level, position(), 40.0, 0.5f, 0, 20);
            Fx.burst(level, ParticleTypes.LARGE_SMOKE, position().add(0, 3, 0), 80, 2.5, 0.1);
        } else if (t % 5 == 0) {
            // Other multiples of 5 add smoke; 20, 45 and 90 are taken by the branches above.
            Fx.burst(level, ParticleTypes.SMOKE, position().add(0, getBbHeight() * 0.6, 0), 10, 1.5, 0.05);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Only health is saved; the states are derived again on load.
        out.putFloat("CannonR", cannonHp[0]);
        out.putFloat("CannonL", cannonHp[1]);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // A missing key means a full-health cannon.
        cannonHp[0] = in.getFloatOr("CannonR", maxCannonHp());
        cannonHp[1] = in.getFloatOr("CannonL", maxCannonHp());
        // Resyncs the states from the loaded health, replacing the intact defaults set in
        // defineSynchedData.
        this.entityData.set(DATA_CANNON_R, cannonState(cannonHp[0]));
        this.entityData.set(DATA_CANNON_L, cannonState(cannonHp[1]));
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar is shown to each player that starts tracking the entity and removed when
        // tracking stops.
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public boolean isBoss() {
        return true;
    }

    @Override
    public double bonusMastery() {
        return 40.0;
    }

    @Override
    public double bonusXp() {
        return 300.0;
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.WARDEN_HEARTBEAT; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.IRON_GOLEM_DAMAGE; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.WITHER_HURT; }
}
