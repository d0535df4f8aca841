package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.HumanoidArm, the host's main-arm side. */
public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm getOpposite() { return this == LEFT ? RIGHT : LEFT; }
}
