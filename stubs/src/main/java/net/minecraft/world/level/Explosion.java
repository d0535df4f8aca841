package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/** Stand-in for net.minecraft.world.level.Explosion: an explosion and the entity that set it off. */
public class Explosion {
    private final Entity directSource;

    public Explosion(Entity directSource) {
        this.directSource = directSource;
    }

    public Entity getDirectSourceEntity() {
        return directSource;
    }
}
