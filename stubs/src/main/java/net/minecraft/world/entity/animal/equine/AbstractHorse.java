package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.animal.equine.AbstractHorse, the host's horse-like mount: keeps tamed state and owner. */
public abstract class AbstractHorse extends PathfinderMob implements OwnableEntity {
    private LivingEntity owner;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }
    /**
     * Does nothing here, unlike the game's, which sets the tamed flag.
     */
    public void setTamed(boolean v) {}
    public void setOwner(LivingEntity owner) { this.owner = owner; }
    @Override public LivingEntity getOwner() { return owner; }
}
