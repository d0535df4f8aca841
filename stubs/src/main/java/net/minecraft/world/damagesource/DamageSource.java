package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/** Stand-in for net.minecraft.world.damagesource.DamageSource, the host's class of that name: a damage type plus direct and causing entity. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity, causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public DamageType type() { return type.value(); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    /**
     * Always false in this stub, unlike the game, where it tests whether the damage type belongs
     * to the tag.
     */
    public boolean is(TagKey<DamageType> tag) { return false; }
}
