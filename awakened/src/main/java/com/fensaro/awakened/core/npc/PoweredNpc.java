package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.entity.ai.GatedGoal;
import com.fensaro.awakened.core.AwakenedThreat;
import com.fensaro.awakened.core.PowerSuppression;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A hostile NPC that casts the powers of its {@link NpcKit}. Its mastery level is synced
 * to clients and shown in its name; the clip it is currently casting is exposed through
 * {@link ClipBearer}.
 */
public class PoweredNpc extends Monster implements Enemy, AwakenedThreat, ClipBearer {

    /** Lowest mastery an NPC can have. */
    public static final int MIN_MASTERY = 3;
    /**
     * Written only through setMastery, so a stored, loaded or rolled value below MIN_MASTERY
     * always reads back as MIN_MASTERY.
     */
    private static final EntityDataAccessor<Integer> DATA_MASTERY = SynchedEntityData.defineId(PoweredNpc.class, EntityDataSerializers.INT);

    /** The clip being shown, as its index in the kit plus one; 0 means "not casting". */
    private static final EntityDataAccessor<Byte> DATA_CLIP = SynchedEntityData.defineId(PoweredNpc.class, EntityDataSerializers.BYTE);
    /** Increments on every {@link #showClip}. Showing the same clip twice leaves
     *  {@link #DATA_CLIP} unchanged, so the client watches this to restart the clip age. */
    private static final EntityDataAccessor<Integer> DATA_CLIP_SEQ = SynchedEntityData.defineId(PoweredNpc.class, EntityDataSerializers.INT);

    /** Tracking range in blocks for looking at and targeting players. */
    public static final double SIGHT_RANGE = 24.0;

    private final NpcKit kit;
    private final NpcCaster caster = new NpcCaster(this);
    private final NpcStamina stamina = new NpcStamina();
    /** Named float registers; {@link #var} supplies a fallback for missing keys. */
    private final Map<String, Float> vars = new HashMap<>();
    private final NpcBrain brain;
    private final NpcCarriage carriage = new NpcCarriage(this);

    /** The tick the current clip started showing; the clip age is measured from it. */
    private int clipStartTick;
    /** Tick of the last {@link #aimAt}. */
    private int aimedTick = Integer.MIN_VALUE;

    public PoweredNpc(EntityType<? extends PoweredNpc> type, Level level, NpcKit kit) {
        super(type, level);
        this.kit = kit;
        this.xpReward = 20;
        this.lookControl = new NpcCarriage.Look(this, carriage);
        this.moveControl = new NpcCarriage.Move(this, carriage);
        this.brain = new NpcBrain(this, kit.createMoves(), kit.createTactics());
        if (kit.avoidsWater()) {
            // Water acts as a wall. WATER_BORDER keeps a little clearance so pathing
            // doesn't hug the shore.
            setPathfindingMalus(PathType.WATER, -1.0f);
            setPathfindingMalus(PathType.WATER_BORDER, 8.0f);
        }
    }

    public NpcKit kit() { return kit; }

    public NpcCaster caster() { return caster; }

    public NpcStamina stamina() { return stamina; }

    public NpcBrain npcBrain() { return brain; }

    /** The NPC's current mastery level, synced to clients. */
    public int mastery() {
        return entityData.get(DATA_MASTERY);
    }

    public void setMastery(int mastery) {
        // Never below the floor.
        entityData.set(DATA_MASTERY, Math.max(MIN_MASTERY, mastery));
    }

    /** A register value, or {@code fallback} if it was never set. */
    public float var(String key, float fallback) {
        return vars.getOrDefault(key, fallback);
    }

    public void setVar(String key, float value) {
        vars.put(key, value);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        entityData.define(DATA_MASTERY, MIN_MASTERY);
        entityData.define(DATA_CLIP, (byte) 0);
        entityData.define(DATA_CLIP_SEQ, 0);
    }

    /** Starts showing a clip from the kit; throws if the kit doesn't contain it. */
    public void showClip(Identifier id) {
        int slot = kit.clips().indexOf(id);
        if (slot < 0) {
            throw new IllegalArgumentException("Clip " + id + " is not in kit " + kit.id());
        }
        // The byte holds slot + 1 only up to 127; activeClip treats any value outside the kit's
        // range as no clip.
        entityData.set(DATA_CLIP, (byte)(slot + 1));
        // Bumped even when the same clip is shown again, so watchers can tell a restart from no
        // change.
        entityData.set(DATA_CLIP_SEQ, entityData.get(DATA_CLIP_SEQ) + 1);
        this.clipStartTick = tickCount;
    }

    public void clearClip() {
        // The sequence is left alone here; clipAge drops to zero through isCasting instead.
        entityData.set(DATA_CLIP, (byte) 0);
    }

    public boolean isCasting() {
        return entityData.get(DATA_CLIP) != 0;
    }

    @Override
    public @Nullable Identifier activeClip() {
        int slot = entityData.get(DATA_CLIP) - 1;
        List<Identifier> clips = kit.clips();
        // Guards against a synced value that doesn't fit this side's kit list, returning null
        // rather than throwing.
        return slot >= 0 && slot < clips.size() ? clips.get(slot) : null;
    }

    @Override
    public int clipSequence() {
        return entityData.get(DATA_CLIP_SEQ);
    }

    @Override
    public float clipAge(float partialTick) {
        // Zero while no clip is showing.
        return isCasting() ? tickCount - clipStartTick + partialTick : 0f;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Setting synced data fires this too, so the server side resets here as well as in
        // showClip; both use the current tickCount.
        if (DATA_CLIP_SEQ.equals(key)) {
            // A new clip was shown: restart the clip age on this side too.
            this.clipStartTick = tickCount;
        }
    }

    /**
     * Turn the head toward a point, by at most {@code maxStepDegrees} in yaw and pitch.
     */
    public void aimAt(Vec3 target, float maxStepDegrees) {
        Vec3 from = getEyePosition();
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Converts to Minecraft yaw, where 0 faces +Z: a target straight along +Z gives atan2(1,
        // 0) = 90°, minus 90 = 0.
        float yaw = (float)(Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        // Negated because Minecraft pitch is negative when looking up; a target above gives dy > 0
        // and so a negative pitch.
        float pitch = (float)-(Mth.atan2(dy, flat) * Mth.RAD_TO_DEG);
        // approachDegrees takes the short way round across ±180; pitch never wraps, so plain
        // approach is enough below.
        setYHeadRot(Mth.approachDegrees(getYHeadRot(), yaw, maxStepDegrees));
        setXRot(Mth.approach(getXRot(), pitch, maxStepDegrees));
        this.aimedTick = tickCount;
    }

    @Override
    public void tick() {
        super.tick();
        if (isCasting()) {
            // While casting, the body follows the head.
            setYRot(getYHeadRot());
            // Matching the previous body rotation to the previous head rotation keeps
            // interpolation from swinging the body in from its old facing.
            yRotO = yHeadRotO;
        }
    }

    /** Whether {@link #aimAt} was called during the current tick. */
    boolean aimedThisTick() {
        // aimedTick starts at Integer.MIN_VALUE, so this is false until the first aimAt.
        return aimedTick == tickCount;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(5, new NpcRoamGoal(this));
        // Idle looking runs only while there is no target, so it never turns the head away from a
        // fight.
        goalSelector.addGoal(6, new GatedGoal(
                new LookAtPlayerGoal(this,  Player.class, (float)SIGHT_RANGE),
                () -> getTarget() == null));
        goalSelector.addGoal(7, new GatedGoal(
                new RandomLookAroundGoal(this),
                () -> getTarget() == null));
        targetSelector.addGoal(1, new NpcHurtByTargetGoal(this));
        // The squared distance avoids a square root: 24 blocks compares against 576. A lost target
        // is kept for 600 ticks (30 seconds) after going unseen.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true,
                // Only players within sight range.
                (entity, level) -> entity.distanceToSqr(this) <= SIGHT_RANGE * SIGHT_RANGE)
                .setUnseenMemoryTicks(600));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);

        // Optional timing of the whole step for the observer.
        NpcObserver observer = NpcBrain.observer();
        // nanoTime is read only when an observer is installed.
        long t1 = observer == null ? 0 : System.nanoTime();

        // Passive kit effects run only while the NPC is not suppressed.
        if (!PowerSuppression.test(this)) {
            kit.passiveTick(caster);
        }

        // Checked after the passive tick, so only stamina and the brain are skipped for a dead
        // NPC. The observer gets no timing for such a step.
        if (!isAlive()) {
            return;
        }
        stamina.regenTick(level.getGameTime());
        brain.tick(level);

        if (observer != null) observer.tickCost(this, System.nanoTime() - t1);
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        return new NpcCarriage.Body(this);
    }

    /**
     * Never despawns while it has a target; otherwise uses the category's despawn distance.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayerSqr) {
        if (getTarget() != null) return false;
        int maxDistance = getType().getCategory().getDespawnDistance();
        // Compared squared: a despawn distance of 128 becomes 16384.
        return distanceToClosestPlayerSqr > (double) maxDistance * maxDistance;
    }

    @Override
    public void die(DamageSource cause) {
        // The brain is interrupted before death handling runs, and only on the server, where the
        // brain ticks.
        if (!level().isClientSide()) brain.interrupt();
        super.die(cause);
    }

    @Override
    public void onRemovedFromLevel() {
        if (!level().isClientSide()) {
            brain.interrupt();
            // Also runs when the NPC is unloaded, not just when it is killed.
            kit.onRemoved(caster);
        }
        super.onRemovedFromLevel();
    }

    @Override
    protected Component getTypeName() {
        return Component.translatable(
                "entity.awakened.powered_npc.titled", kit.powerName(), mastery());
    }

    /** Always shows the nameplate. */
    @Override
    public boolean shouldShowName() {
        return true;
    }

    @Override
    public double bonusMastery() {
        // At mastery 3 this gives (20 + 24) = 44 before the multiplier; bonusXp gives 10 + 12 =
        // 22.
        return (20.0 + 8.0 * mastery()) * NpcConfig.masteryMultiplier();
    }

    @Override
    public double bonusXp() {
        return (10.0 + 4.0 * mastery()) * NpcConfig.xpMultiplier();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        super.dropCustomDeathLoot(level, source, killedByPlayer);
        // The catalyst only drops if a player hit it recently.
        if (killedByPlayer && this.random.nextDouble() < NpcConfig.catalystChance(mastery())) {
            spawnAtLocation(level, AwakenedItems.CATALYST.get());
        }
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason,
            @Nullable SpawnGroupData spawnData) {
        // Mastery is rolled before the superclass finishes spawn setup.
        setMastery(NpcMasteryRoll.roll(random, level.getLevel().getGameTime()));
        return super.finalizeSpawn(level, difficulty, reason, spawnData);
    }

    private static final Codec<Map<String, Float>> VARS_CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.FLOAT);

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Mastery", mastery());
        output.putFloat("Stamina", stamina.current());
        output.store("Vars", VARS_CODEC, vars);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setMastery(input.getIntOr("Mastery", MIN_MASTERY));
        // A missing value falls back to full stamina; missing mastery falls back to MIN_MASTERY.
        stamina.load(input.getFloatOr("Stamina", stamina.max()));
        // Cleared first so registers from before the load don't survive alongside the saved ones.
        vars.clear();
        input.read("Vars", VARS_CODEC).ifPresent(vars::putAll);
    }
}
