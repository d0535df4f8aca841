package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.ExperienceOrb, the host's experience orb: keeps its value. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }
}
