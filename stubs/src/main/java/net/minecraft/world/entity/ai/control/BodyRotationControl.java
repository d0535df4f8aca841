package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Stand-in for net.minecraft.world.entity.ai.control.BodyRotationControl, the host's body yaw follower. */
public class BodyRotationControl {
    protected final Mob mob;

    public BodyRotationControl(Mob mob) { this.mob = mob; }
    public void clientTick() { mob.yBodyRot = mob.getYRot(); }
}
