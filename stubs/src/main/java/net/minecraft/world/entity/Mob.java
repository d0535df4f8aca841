/*
 * Builds its controls, navigation and goals in the constructor and drives them from aiStep on a
 * server level; several hooks that the game's Mob acts on do nothing in this stub.
 */
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/** Stand-in for net.minecraft.world.entity.Mob, the host's AI-driven entity: goals, target, controls and navigation. */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final BodyRotationControl bodyRotationControl;
    private final Brain<?> brain = new Brain<>();
    private final Sensing sensing = new Sensing(this);
    protected int xpReward;
    private LivingEntity target;
    private boolean noAi, persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        lookControl = new LookControl(this);
        moveControl = new MoveControl(this);
        jumpControl = new JumpControl(this);
        navigation = createNavigation(level);
        bodyRotationControl = createBodyControl();
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {}
    protected PathNavigation createNavigation(Level level) { return new PathNavigation(this, level); }
    protected BodyRotationControl createBodyControl() { return new BodyRotationControl(this); }
    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public MoveControl getMoveControl() { return moveControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public Brain<?> getBrain() { return brain; }
    public Sensing getSensing() { return sensing; }
    /**
     * The malus is ignored here, while the game's Mob stores it per path type for its pathfinding.
     */
    public void setPathfindingMalus(PathType type, float malus) {}
    public int getMaxHeadXRot() { return 40; }

    /** The AI (goals, navigation, controls), then the walk and fall it asks for; a mob without AI stays still, as in the game. */
    @Override public void aiStep() {
        if (noAi) return;
        // A dying mob is immobile: no goals, navigation or custom AI step; it still falls.
        if (!isDeadOrDying() && level() instanceof ServerLevel level) {
            targetSelector.tick();
            goalSelector.tick();
            navigation.tick();
            customServerAiStep(level);
            moveControl.tick();
            lookControl.tick();
            jumpControl.tick();
            bodyRotationControl.clientTick();
        }
        super.aiStep();
    }
    /** The mob's walk speed, which it also walks forward at (the move control sets it). */
    @Override public void setSpeed(float v) { super.setSpeed(v); setZza(v); }
    protected void customServerAiStep(ServerLevel level) {}
    protected void updateControlFlags() {}
    /**
     * Does nothing in this stub, whereas the game's Mob despawns far or idle mobs here.
     */
    public void checkDespawn() {}
    protected SoundEvent getAmbientSound() { return null; }
    public int getAmbientSoundInterval() { return 80; }

    public LivingEntity getTarget() { return target; }
    /** A new target goes through LivingChangeTargetEvent first; cancelled, the mob keeps its old one. */
    public void setTarget(LivingEntity target) {
        if (target != this.target && NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target)).isCanceled()) return;
        this.target = target;
    }
    /**
     * Only deals the damage in this stub, while the game's Mob also applies knockback and
     * enchantment effects.
     */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return target.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean v) { noAi = v; }
    public void setAggressive(boolean v) {}
    public void setDropChance(EquipmentSlot slot, float chance) {}
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean removeWhenFarAway(double distSqr) { return !persistenceRequired; }
    /**
     * Returns the data unchanged here, while the game's Mob also randomises follow range and
     * handedness.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) { return data; }
    public void calculateEntityAnimation(boolean flying) {
        double dx = getX() - xo, dy = flying ? getY() - yo : 0, dz = getZ() - zo;
        walkAnimation.update((float) Math.min(Math.sqrt(dx * dx + dy * dy + dz * dz) * 4, 1), 0.4f);
    }
}
