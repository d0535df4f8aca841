package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.Pose, the host's body pose. */
public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING, SITTING
}
