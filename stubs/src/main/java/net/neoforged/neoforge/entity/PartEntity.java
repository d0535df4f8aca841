package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** Stand-in for NeoForge's PartEntity: a hit-box part of a bigger entity (its parent). */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
