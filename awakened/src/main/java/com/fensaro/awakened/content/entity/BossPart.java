package com.fensaro.awakened.content.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.entity.PartEntity;

/** A named hitbox segment for a multipart boss; damage routes to the parent's
 *  {@code hurtPart}, so the parent keeps all damage logic in one place. */
public final class BossPart<T extends LivingEntity & MultipartThreat> extends PartEntity<T> {
    private final String name;
    private final EntityDimensions size;

    public BossPart(T parent, String name, float width, float height) {
        super(parent);
        this.name = name;
        // size is assigned after the super constructor returns, so dimensions are refreshed here
        // to pick it up.
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    public String partName() {
        return this.name;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The part's own base invulnerability is checked before anything reaches the parent.
        if (isInvulnerableToBase(source)) {
            return false;
        }
        // The parent's result is returned as-is, so the parent decides whether the hit landed.
        return this.getParent().hurtPart(this, level, source, amount);
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean is(Entity entity) {
        // a part counts as its parent, so target checks against the parent match the part too
        return this == entity || this.getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are never saved, which is why they define no synced or saved data.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }
}
