package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Stone Mech: a hulking stone body its summoner rides and steers (see {@link StoneMechControl}). It has no AI and
 * moves only through {@link MechMotion}. Blows aimed at it or its pilot are paid from the pilot's stamina
 * ({@link #absorbAsStamina}); what stamina cannot cover wears the hull down. An unpiloted mech falls apart. The current
 * action (swing, throw, pound) and its start time are synced so the model animates on every client.
 */
public final class StoneMechEntity extends Mob {
    static final byte ACTION_NONE = 0;
    static final byte ACTION_SWING = 1;
    static final byte ACTION_THROW = 2;
    static final byte ACTION_POUND = 3;
    /** Ticks each action's animation lasts, indexed by action. */
    private static final int[] ACTION_TICKS = {1, 12, 14, 16};
    private static final int ASSEMBLE_TICKS = 30;
    /** Ticks an unpiloted mech stands before it crumbles. */
    private static final int UNPILOTED_TICKS = 20;
    /** Stamina paid per point of damage absorbed. */
    private static final float STAMINA_PER_DAMAGE = 1.5F;

    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.defineId(StoneMechEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_ACTION_START =
            SynchedEntityData.defineId(StoneMechEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_BORN =
            SynchedEntityData.defineId(StoneMechEntity.class, EntityDataSerializers.INT);

    /** Vertical speed carried between {@link MechMotion} steps, kept per side. */
    double vy;
    /** True from a leap until the mech lands, per side. */
    boolean leaping;
    private int unpiloted;

    public StoneMechEntity(EntityType<? extends StoneMechEntity> type, Level level) {
        super(type, level);
        setNoAi(true);
        xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 80.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, ACTION_NONE);
        builder.define(DATA_ACTION_START, 0);
        builder.define(DATA_BORN, 0);
    }

    /** Marks the game time it was built, which starts the assembly. */
    void assemble() {
        entityData.set(DATA_BORN, (int) level().getGameTime());
    }

    public boolean isAssembling() {
        return level().getGameTime() - entityData.get(DATA_BORN) < ASSEMBLE_TICKS;
    }

    void startAction(byte action) {
        entityData.set(DATA_ACTION, action);
        entityData.set(DATA_ACTION_START, (int) level().getGameTime());
    }

    /** The running action, or {@link #ACTION_NONE} once it has played out. */
    public byte getAction() {
        return getActionProgress() >= 1.0F ? ACTION_NONE : entityData.get(DATA_ACTION);
    }

    /** 0..1 through the current action. */
    public float getActionProgress() {
        byte a = entityData.get(DATA_ACTION);
        float t = (level().getGameTime() - entityData.get(DATA_ACTION_START)) / (float) ACTION_TICKS[a];
        return Mth.clamp(t, 0.0F, 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        if (StoneMechControl.ownerOf(this) != null) {
            unpiloted = 0;
        } else if (++unpiloted > UNPILOTED_TICKS) {
            crumble(level);
        } else {
            // No pilot to move it: it just settles under its own weight.
            MechMotion.step(this, getYRot(), getXRot(), 0.0F, 0.0F, false, false, false);
        }
    }

    /** Breaks the mech into rubble, throwing its rider off. */
    void crumble(ServerLevel level) {
        EarthFx.mechCrumble(level, position());
        ejectPassengers();
        discard();
    }

    /**
     * Pays {@code amount} of damage from the pilot's stamina instead of their body; whatever stamina cannot cover hurts
     * the hull. Infinite stamina absorbs everything.
     */
    public static void absorbAsStamina(ServerLevel level, ServerPlayer pilot, StoneMechEntity mech, DamageSource source,
                                       float amount, Vec3 at) {
        EarthFx.mechHit(level, at);
        PowerData data = PowerService.data(pilot);
        if (data.infiniteStamina() || amount <= 0.0F) {
            return;
        }
        float cost = amount * STAMINA_PER_DAMAGE;
        float uncovered = Math.max(0.0F, cost - data.stamina());
        StaminaSystem.drainSustained(data, level.getGameTime(), cost);
        if (uncovered > 0.0F) {
            mech.hullHit(level, source, uncovered / STAMINA_PER_DAMAGE);
        }
    }

    private void hullHit(ServerLevel level, DamageSource source, float amount) {
        super.hurtServer(level, source, amount);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        ServerPlayer pilot = StoneMechControl.ownerOf(this);
        if (pilot == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        // Its own pilot can't wear it down.
        if (source.getEntity() == pilot) {
            return false;
        }
        absorbAsStamina(level, pilot, this, source, amount, position());
        return true;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel level) {
            EarthFx.mechCrumble(level, position());
        }
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
