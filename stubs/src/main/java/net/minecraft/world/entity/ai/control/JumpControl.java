package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Stand-in for net.minecraft.world.entity.ai.control.JumpControl, the host's jump request. */
public class JumpControl {
    protected final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) { this.mob = mob; }
    public void jump() { jump = true; }
    public void tick() { mob.setJumping(jump); jump = false; }
}
