package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.item.PrimedTnt, the host's lit TNT. */
public class PrimedTnt extends Entity {
    /**
     * Unlike the game's, not a TraceableEntity.
     */
    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) { super(type, level); }
}
