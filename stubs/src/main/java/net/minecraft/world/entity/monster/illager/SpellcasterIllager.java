package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.monster.illager.SpellcasterIllager, the host's spell-casting illager. */
public abstract class SpellcasterIllager extends Monster {
    /**
     * Extends Monster here, not AbstractIllager as in the game.
     */
    protected SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) { super(type, level); }
}
