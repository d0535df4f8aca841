/*
 * Defines a hostile mob whose abilities, clips, moves and tactics all come from the NpcKit passed
 * to its constructor. The constructor installs NpcCarriage look, move and body controls and builds
 * an NpcBrain from the kit's moves and tactics. Every server AI step runs the kit's passive tick,
 * then stamina regeneration, then the brain, in that order. Mastery tier and the active clip live
 * in synced entity data so clients can render them. showClip and clearClip are called server-side,
 * and the clip sequence counter lets clients restart animation timing. Mastery, stamina and the
 * shared move variables are saved to and restored from NBT.
 */
package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.entity.ai.GatedGoal;
import com.fensaro.awakened.core.AwakenedThreat;
import com.fensaro.awakened.core.PowerSuppression;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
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
import net.minecraft.world.phys.Vec3;

/**
 * Hostile NPC that fights with the power supplied by its {@link #kit()}; this class wires the kit
 * to the caster, stamina and brain, and syncs the mastery tier and the active animation clip.
 */
public class PoweredNpc extends Monster implements Enemy, AwakenedThreat, ClipBearer {

    /** Lowest mastery tier an NPC can have. */
    public static final int MIN_MASTERY = 3;

    /** Range (blocks) at which the NPC looks at and targets players. */
    public static final double SIGHT_RANGE = 24.0;

    /** Synced mastery tier. */
    private static final EntityDataAccessor<Integer> DATA_MASTERY =
            SynchedEntityData.defineId(PoweredNpc.class, EntityDataSerializers.INT);

    /** Active clip's index into the kit's {@link NpcKit#clips()}, offset by one (0 = not casting). */
    private static final EntityDataAccessor<Byte> DATA_CLIP =
            SynchedEntityData.defineId(PoweredNpc.class, EntityDataSerializers.BYTE);
    /** Bumps on every {@link #showClip} so the client re-times even when the same clip replays back
     *  to back; the active index alone hasn't changed then. */
    private static final EntityDataAccessor<Integer> DATA_CLIP_SEQ =
            SynchedEntityData.defineId(PoweredNpc.class, EntityDataSerializers.INT);

    private final NpcKit kit;
    private final NpcCaster caster = new NpcCaster(this);
    private final NpcStamina stamina = new NpcStamina();
    /**
     * Free-form floats that the kit's moves share by string key, written under "Vars" when saved.
     */
    private final Map<String, Float> vars = new HashMap<>();
    private final NpcBrain brain;
    private final NpcCarriage carriage = new NpcCarriage(this);
    /** Tick when the current clip started; reset whenever {@link #DATA_CLIP_SEQ} advances. */
    private int clipStartTick;
    /** {@code tickCount} of the last {@link #aimAt} call. */
    private int aimedTick = Integer.MIN_VALUE;

    public PoweredNpc(EntityType<? extends PoweredNpc> type, Level level, NpcKit kit) {
        super(type, level);
        this.kit = kit;
        // Base experience reward; bonusXp adds the tier-dependent extra on top.
        this.xpReward = 20;
        // Look and move controls share one NpcCarriage, so head and movement steering go through
        // the same object.
        lookControl = new NpcCarriage.Look(this, carriage);
        moveControl = new NpcCarriage.Move(this, carriage);
        // Built last in the constructor, after the controls are replaced, from moves and tactics
        // the kit creates for this NPC.
        this.brain = new NpcBrain(this, kit.createMoves(), kit.createTactics());
        if (kit.avoidsWater()) {
            // Never path through water and keep away from its edges.
            setPathfindingMalus(PathType.WATER, -1.0f);
            // Water borders stay walkable but cost 8, so paths prefer to stay back from the
            // water's edge.
            setPathfindingMalus(PathType.WATER_BORDER, 8.0f);
        }
    }

    public NpcKit kit() {
        return kit;
    }

    public NpcCaster caster() {
        return caster;
    }

    public NpcStamina stamina() {
        return stamina;
    }

    public NpcBrain npcBrain() {
        return brain;
    }

    public int mastery() {
        return entityData.get(DATA_MASTERY);
    }

    /** Sets the tier, hard-floored at {@link #MIN_MASTERY}. */
    public void setMastery(int mastery) {
        // For example, setMastery(1) stores 3, and so does a missing save value.
        entityData.set(DATA_MASTERY, Math.max(MIN_MASTERY, mastery));
    }

    /**
     * Named values shared across the kit's moves; saved with the entity.
     */
    public float var(String key, float fallback) {
        // A missing key returns the fallback without storing it.
        Float value = vars.get(key);
        return value == null ? fallback : value;
    }

    public void setVar(String key, float value) {
        vars.put(key, value);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults to MIN_MASTERY so the name shows a valid tier before the server sends the
        // rolled one.
        builder.define(DATA_MASTERY, MIN_MASTERY);
        builder.define(DATA_CLIP, (byte) 0);
        builder.define(DATA_CLIP_SEQ, 0);
    }

    /**
     * Shows one of this kit's clips, synced to clients by index. Throws if {@code clip} isn't one
     * of this kit's clips.
     */
    public void showClip(ResourceLocation clip) {
        // Looks the clip up by equality and uses its first match; only the index crosses the
        // network.
        int index = kit.clips().indexOf(clip);
        if (index < 0) {
            throw new IllegalArgumentException("Clip " + clip + " is not in kit " + kit.id());
        }
        // Stored as index + 1 so 0 can mean "not casting"; the third clip (index 2) is sent as 3.
        entityData.set(DATA_CLIP, (byte) (index + 1));
        // bump the sequence so clients restart the clip even when the same one replays
        entityData.set(DATA_CLIP_SEQ, entityData.get(DATA_CLIP_SEQ) + 1);
        clipStartTick = tickCount;
    }

    public void clearClip() {
        // Leaves the sequence alone, so clipAge drops to 0 and activeClip to null until the next
        // showClip.
        entityData.set(DATA_CLIP, (byte) 0);
    }

    /** Whether a clip is currently showing. */
    public boolean isCasting() {
        return entityData.get(DATA_CLIP) != 0;
    }

    @Nullable
    @Override
    public ResourceLocation activeClip() {
        int index = entityData.get(DATA_CLIP) - 1;
        List<ResourceLocation> clips = kit.clips();
        // Index 0 (not casting) becomes -1, and an index past the kit's list yields null rather
        // than an exception.
        return (index < 0 || index >= clips.size()) ? null : clips.get(index);
    }

    @Override
    public int clipSequence() {
        return entityData.get(DATA_CLIP_SEQ);
    }

    @Override
    public float clipAge(float partialTick) {
        // Age in ticks including the partial tick: a clip started at tick 100 reads 5.5 at tick
        // 105 with partialTick 0.5.
        return isCasting() ? tickCount - clipStartTick + partialTick : 0.0f;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients never receive clipStartTick, so they restart timing at their own tickCount when
        // a new sequence value arrives.
        if (DATA_CLIP_SEQ.equals(key)) {
            clipStartTick = tickCount;
        }
    }

    /**
     * Turns head yaw and pitch toward {@code point} by at most {@code maxTurnDeg} each, and records
     * that the NPC aimed this tick.
     */
    public void aimAt(Vec3 point, float maxTurnDeg) {
        Vec3 eye = getEyePosition();
        double dx = point.x - eye.x;
        double dy = point.y - eye.y;
        double dz = point.z - eye.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Converts atan2 into Minecraft yaw, where 0 faces +Z. A target straight along +Z gives
        // atan2 = 90°, and 90 - 90 = 0.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        // Negated so a target above the eye (dy > 0) gives a negative, upward pitch.
        float pitch = (float) -(Mth.atan2(dy, flat) * Mth.RAD_TO_DEG);
        // approachDegrees takes the short way around ±180 for yaw; pitch uses plain linear
        // approach.
        setYHeadRot(Mth.approachDegrees(getYHeadRot(), yaw, maxTurnDeg));
        setXRot(Mth.approach(getXRot(), pitch, maxTurnDeg));
        aimedTick = tickCount;
    }

    @Override
    public void tick() {
        super.tick();
        if (isCasting()) {
            // While casting, the body follows the head.
            setYRot(getYHeadRot());
            // Copies the previous head yaw into the previous body yaw as well, so the body's
            // interpolation follows the head and doesn't blend in from an older body angle.
            yRotO = yHeadRotO;
        }
    }

    /** Did {@link #aimAt} run on the current tick? */
    boolean aimedThisTick() {
        return aimedTick == tickCount;
    }

    @Override
    protected void registerGoals() {
        // A lower number means higher priority; floating comes before roaming and looking.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(5, new NpcRoamGoal(this));
        // Look goals only run while there is no target.
        goalSelector.addGoal(
                6, new GatedGoal(new LookAtPlayerGoal(this, Player.class, (float) SIGHT_RANGE), () -> getTarget() == null));
        goalSelector.addGoal(7, new GatedGoal(new RandomLookAroundGoal(this), () -> getTarget() == null));
        // Retaliation at priority 1 wins over picking the nearest player at priority 2.
        targetSelector.addGoal(1, new NpcHurtByTargetGoal(this));
        // Players within SIGHT_RANGE; an unseen target is kept for 600 ticks.
        targetSelector.addGoal(
                2,
                new NearestAttackableTargetGoal<>(this, Player.class, true, e -> e.distanceToSqr(this) <= SIGHT_RANGE
                                * SIGHT_RANGE)
                        .setUnseenMemoryTicks(600));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) level();
        NpcObserver observer = NpcBrain.observer();
        // The clock is read only when an observer is installed, so the timing is free otherwise.
        long began = observer == null ? 0L : System.nanoTime();
        // Suppressed powers skip the kit's passive effects.
        if (!PowerSuppression.test(this)) {
            kit.passiveTick(caster);
        }
        if (!isAlive()) {
            // the passive tick may have killed the NPC
            return;
        }
        // Stamina regenerates before the brain ticks, so moves chosen this step see the
        // regenerated amount.
        stamina.regenTick(level.getGameTime());
        brain.tick(level);
        if (observer != null) {
            // The reported cost covers the passive tick, stamina and brain; nothing is reported
            // when the passive tick killed the NPC.
            observer.tickCost(this, System.nanoTime() - began);
        }
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        return new NpcCarriage.Body(this);
    }

    /**
     * Despawns once farther from the closest player than the mob category's despawn distance,
     * unless it has a target.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayerSqr) {
        int far = getType().getCategory().getDespawnDistance();
        // A target keeps the NPC loaded at any distance. Without one, for a despawn distance of
        // 128 it despawns beyond 16384 squared blocks.
        return getTarget() == null && distanceToClosestPlayerSqr > (double) far * far;
    }

    @Override
    public void die(DamageSource cause) {
        // stop any running move on death
        if (!level().isClientSide()) {
            // Runs only on the server, where the brain and its moves are active.
            brain.interrupt();
        }
        super.die(cause);
    }

    @Override
    public void onRemovedFromLevel() {
        // stop any running move and let the kit clean up
        if (!level().isClientSide()) {
            brain.interrupt();
            // The kit's cleanup runs after the brain has stopped its move, so no move keeps
            // running into the kit's removal handling.
            kit.onRemoved(caster);
        }
        super.onRemovedFromLevel();
    }

    /** Name made of the kit's power name and the mastery tier. */
    @Override
    protected Component getTypeName() {
        return Component.translatable("entity.awakened.powered_npc.titled", kit.powerName(), mastery());
    }

    /** The name tag is always shown. */
    @Override
    public boolean shouldShowName() {
        return true;
    }

    /** Mastery awarded for defeating this NPC, growing with its tier and scaled by
     *  {@link NpcConfig#masteryMultiplier}. */
    @Override
    public double bonusMastery() {
        // At the minimum tier 3 this gives (20 + 24) = 44 times the multiplier.
        return (20 + 8.0 * mastery()) * NpcConfig.masteryMultiplier();
    }

    /** Extra XP for defeating this NPC, growing with its tier and scaled by
     *  {@link NpcConfig#xpMultiplier}. */
    @Override
    public double bonusXp() {
        // At tier 3 this gives (10 + 12) = 22 times the multiplier.
        return (10 + 4.0 * mastery()) * NpcConfig.xpMultiplier();
    }

    /** On a recent player hit, may drop a catalyst with the chance from
     *  {@link NpcConfig#catalystChance}. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // The catalyst chance depends on mastery and is rolled only when recentlyHit is set.
        if (recentlyHit && random.nextDouble() < NpcConfig.catalystChance(mastery())) {
            spawnAtLocation(AwakenedItems.CATALYST.get());
        }
    }

    /**
     * Rolls the mastery tier from {@link NpcMasteryRoll} using the level's game time.
     */
    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType reason,
            @Nullable SpawnGroupData groupData) {
        // level.getLevel() supplies the server level whose game time feeds the roll; the tier is
        // set before the superclass finalizes the spawn.
        setMastery(NpcMasteryRoll.roll(random, level.getLevel().getGameTime()));
        return super.finalizeSpawn(level, difficulty, reason, groupData);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Mastery", mastery());
        tag.putFloat("Stamina", stamina.current());
        CompoundTag saved = new CompoundTag();
        // Each var becomes a float entry under its own key inside the "Vars" compound.
        vars.forEach(saved::putFloat);
        tag.put("Vars", saved);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Saves without "Mastery" fall back to the minimum tier.
        setMastery(tag.contains("Mastery") ? tag.getInt("Mastery") : MIN_MASTERY);
        // Saves without "Stamina" start the NPC at full stamina.
        stamina.load(tag.contains("Stamina") ? tag.getFloat("Stamina") : stamina.max());
        // Cleared first so vars set before loading don't survive alongside the saved ones.
        vars.clear();
        CompoundTag saved = tag.getCompound("Vars");
        for (String key : saved.getAllKeys()) {
            vars.put(key, saved.getFloat(key));
        }
    }
}
