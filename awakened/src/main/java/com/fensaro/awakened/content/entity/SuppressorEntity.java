package com.fensaro.awakened.content.entity;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.ai.RangedKiteGoal;
import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.content.summoning.PossessMelee;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Suppressor — the flying ranged enforcer. It holds back from melee and fires a
 * <b>telegraphed</b> {@link KineticProjectile} bolt. The windup advances the
 * {@link #getAttackProgress attack-progress} animation channel and shows red charge
 * motes, so the shot is a dodge cue, not an ambush.
 */
public final class SuppressorEntity extends Monster implements RangedAttackMob, PossessMelee {

    /** Server ticks of visible charge before each shot — the dodge cue. */
    private static final int CHARGE_TICKS = 10;
    /** The bolt's direct-hit damage. */
    public static final float IMPACT_DAMAGE = 4.0F;
    /**
     * Launch speed of every bolt; the spread is passed in by the caller.
     */
    private static final float SPEED = 1.6F;
    private static final float SPREAD = 6.0F;

    /** >0 while charging; counts down to the shot. */
    private int chargeTicks;
    private float attackProgress;
    private float attackProgressO;

    public SuppressorEntity(EntityType<? extends SuppressorEntity> type, Level level) {
        super(type, level);
        // Turn limit of 20 degrees per tick; true keeps it hovering when no move is wanted.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        this.xpReward = 5;
    }

    /** Type-safe attributes: low melee (it shoots). */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.FLYING_SPEED, 0.45D)
                .add(Attributes.FOLLOW_RANGE, 36.0D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new RangedKiteGoal(this, 6.0D, 1.2D));
        // A fire call comes at most every 35 ticks within 16 blocks. A charge plus its decay lasts
        // 15 ticks, so each call normally starts a fresh charge.
        this.goalSelector.addGoal(2, new RangedAttackGoal(this, 1.0D, 35, 16.0F));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void setTarget(LivingEntity target) {
        LivingEntity previous = getTarget();
        super.setTarget(target);
        if (target != null && previous == null && level() instanceof ServerLevel level) {
            Fx.scanLock(level, position().add(0, getBbHeight() * 0.7, 0), SoundEvents.BEACON_ACTIVATE, 0.7f, 1.7f);
        }
    }

    /** Moves without block collision during its own tick and ignores gravity. */
    @Override
    public void tick() {
        // Collision is off only inside super.tick and is restored right after, so no other code
        // sees it set. Gravity is switched off again every tick.
        noPhysics = true;
        super.tick();
        noPhysics = false;
        setNoGravity(true);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Keep last tick's value so rendering can interpolate between the two.
        attackProgressO = attackProgress;
        if (chargeTicks > 0) {
            chargeTicks--;
            // The first charged tick leaves 9 and gives 0.1; the last leaves 0 and gives 1.0.
            attackProgress = 1f - (chargeTicks / (float) CHARGE_TICKS);
            spawnChargeParticles(level);
            if (chargeTicks == 0) {
                // The bolt goes out on the same tick that progress reaches 1.0.
                releaseBolt(level);
            }
        } else if (attackProgress > 0f) {
            // After a shot, progress falls 0.2 per tick, from 1.0 to 0 in five ticks.
            attackProgress = Math.max(0f, attackProgress - 0.2f);
        }
    }

    /** Starts the visible charge; the bolt is released when the charge runs out. */
    @Override
    public void performRangedAttack(LivingEntity target, float distanceFactor) {
        // Calls made while charging or while the windup is still decaying are dropped, not queued.
        if (chargeTicks <= 0 && attackProgress <= 0f) {
            chargeTicks = CHARGE_TICKS;
            if (level() instanceof ServerLevel level) {
                Fx.sound(level, position(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 0.8f, 1.4f);
            }
        }
    }

    private void releaseBolt(ServerLevel level) {
        LivingEntity target = getTarget();
        // The target can be lost or die during the ten-tick charge; the shot is then skipped and
        // the charge is still spent.
        if (target == null || !target.isAlive()) return;
        level.addFreshEntity(bolt(this, level, target, SPREAD));
        Fx.sound(level, position(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1f, 1.6f);
    }

    /**
     * Builds a suppressor bolt ({@link #IMPACT_DAMAGE} damage at {@link #SPEED speed}) aimed at the
     * target's torso.
     *
     * @param shooter the firing body — owner + muzzle source.
     * @param level   the server the bolt enters.
     * @param target  who the bolt is aimed at (its torso line).
     * @param spread  scatter of the shot.
     */
    public static KineticProjectile bolt(LivingEntity shooter, ServerLevel level, LivingEntity target, float spread) {
        // Owner = the firing body.
        KineticProjectile bolt = new KineticProjectile(AwakenedEntities.KINETIC_CHARGE.get(), shooter, level,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.FIRE_CHARGE));
        bolt.configure(IMPACT_DAMAGE, 1.0f, 1.5f, 0.3f);
        // Aims from the bolt's spawn point at the target's mid-height. shoot normalizes this
        // vector, so only its direction matters.
        Vec3 aim = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(bolt.position());
        bolt.shoot(aim.x, aim.y, aim.z, SPEED, spread);
        return bolt;
    }

    /** Red optic motes circling below the body while charging — the tell you can read. */
    private void spawnChargeParticles(ServerLevel level) {
        Vec3 core = position().add(0, getBbHeight() * 0.4, 0);
        for (int i = 0; i < 3; i++) {
            // Three motes 120 degrees apart, turning 6 degrees per tick, make one full turn every
            // 60 ticks.
            double a = Math.toRadians(120 * i + tickCount * 6);
            double r = 0.35;
            Vec3 from = core.add(Math.cos(a) * r, -0.30, Math.sin(a) * r);
            Fx.burst(level, Fx.OPTIC_RED, from, 1, 0.02, 0);
        }
    }

    /** Charge animation progress, interpolated for rendering. */
    public float getAttackProgress(float partialTick) {
        // A partialTick of 0 gives last tick's value; 1 gives the current one.
        return net.minecraft.util.Mth.lerp(partialTick, attackProgressO, attackProgress);
    }

    /** Sideways glide amount — flying mobs don't animate from ground speed, so pass it through. */
    public float getSidewaysSpeed(float partialTick) {
        Vec3 v = getDeltaMovement();
        // Degrees to radians.
        float yaw = yBodyRot * 0.017453292F;
        // Project world velocity onto the body-right vector.
        double right = v.x * net.minecraft.util.Mth.cos(yaw) + v.z * net.minecraft.util.Mth.sin(yaw);
        return (float) right;
    }

    // ---- Sound ----
    @Override protected SoundEvent getAmbientSound() { return SoundEvents.BEACON_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.NETHERITE_BLOCK_HIT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.BEACON_DEACTIVATE; }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel level) {
            Vec3 at = position().add(0, getBbHeight() * 0.5, 0);
            Fx.burst(level, Fx.OPTIC_RED, at, 18, 0.30, 0.05);
            Fx.burst(level, ParticleTypes.SMOKE, at, 14, 0.25, 0.02);
        }
    }

    /** Reports full light regardless of its surroundings. */
    @Override
    public float getLightLevelDependentMagicValue() {
        return 1.0F;
    }

}
