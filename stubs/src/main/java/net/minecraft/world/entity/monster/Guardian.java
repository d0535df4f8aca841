package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.monster.Guardian, the host's guardian: its beam target is synced data (an entity id, 0 for none). */
public class Guardian extends Monster {
    private static final EntityDataAccessor<Integer> ATTACK_TARGET = SynchedEntityData.defineId(Guardian.class, EntityDataSerializers.INT);

    public Guardian(EntityType<? extends Guardian> type, Level level) { super(type, level); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(ATTACK_TARGET, 0); }
    public boolean hasActiveAttackTarget() { return entityData.get(ATTACK_TARGET) != 0; }
    /**
     * Always looks the id up in the level; the game's gives its own target on the server and
     * caches the entity on the client.
     */
    public LivingEntity getActiveAttackTarget() { return level().getEntity(entityData.get(ATTACK_TARGET)) instanceof LivingEntity living ? living : null; }
    void setActiveAttackTarget(int id) { entityData.set(ATTACK_TARGET, id); }
    @Override public boolean canBreatheUnderwater() { return true; }
}
