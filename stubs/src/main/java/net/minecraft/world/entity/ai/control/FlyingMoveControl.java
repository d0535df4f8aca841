package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Stand-in for net.minecraft.world.entity.ai.control.FlyingMoveControl, the host's steering for flying mobs. */
public class FlyingMoveControl extends MoveControl {
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) { super(mob); this.hoversInPlace = hoversInPlace; }
}
